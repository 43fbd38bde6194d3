/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.ui.properties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionApplicability;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.envvar.IBuildEnvironmentVariable;
import org.eclipse.cdt.ui.newui.AbstractCPropertyTab;
import org.eclipse.cdt.ui.newui.ICPropertyProvider;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * The C/C++ build settings of a project: a configuration choice, the tabs contributed to
 * org.eclipse.cdt.ui.cPropertyTab for this page, the tool-chain's and tools' options, each tool's command
 * line and the build environment.
 */
public class Page_BuildSettings extends PropertyPage implements ICPropertyProvider {
	public static final String ID = "org.eclipse.cdt.managedbuilder.ui.properties.Page_BuildSettings";

	private ICConfigurationDescription[] configurations;
	private ICConfigurationDescription current;
	private final List<AbstractCPropertyTab> tabs = new ArrayList<>();
	private Composite options;
	private Text commandLines;
	private Text environment;

	@Override
	public IProject getProject() {
		return getElement().getAdapter(IProject.class);
	}

	@Override
	public boolean isForProject() {
		// This stub always answers true because it builds the page for a project only. CDT's page
		// answers from the element it was opened on, so it gives false for a folder or a file.
		return true;
	}

	@Override
	public ICResourceDescription getResDesc() {
		return current;
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		new Label(composite, SWT.NONE).setText("Configuration:");
		Combo configurationCombo = new Combo(composite, SWT.READ_ONLY);
		ICProjectDescription description = CoreModel.getDefault().getProjectDescription(getProject());
		configurations = description != null ? description.getConfigurations() : new ICConfigurationDescription[0];
		for (ICConfigurationDescription configuration : configurations) {
			configurationCombo.add(configuration.getName());
		}
		TabFolder folder = new TabFolder(composite, SWT.NONE);
		folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		if (configurations.length == 0) {
			return composite;
		}
		current = description.getActiveConfiguration() != null ? description.getActiveConfiguration() : configurations[0];
		configurationCombo.select(Arrays.asList(configurations).indexOf(current));

		List<IConfigurationElement> contributions = new ArrayList<>();
		for (IConfigurationElement element : Platform.getExtensionRegistry()
				.getConfigurationElementsFor("org.eclipse.cdt.ui.cPropertyTab")) {
			if (ID.equals(element.getAttribute("parent"))) {
				contributions.add(element);
			}
		}
		contributions.sort(Comparator.comparing(e -> e.getAttribute("weight") != null ? e.getAttribute("weight") : ""));
		for (IConfigurationElement element : contributions) {
			try {
				AbstractCPropertyTab tab = (AbstractCPropertyTab) element.createExecutableExtension("class");
				tab.setPage(this);
				if (!tab.canBeVisible()) {
					continue;
				}
				TabItem item = new TabItem(folder, SWT.NONE);
				item.setText(element.getAttribute("name"));
				Composite holder = new Composite(folder, SWT.NONE);
				holder.setLayout(new GridLayout());
				tab.createControls(holder);
				item.setControl(holder);
				tabs.add(tab);
			} catch (CoreException e) {
				Platform.getLog(getClass()).log(e.getStatus());
			}
		}
		ScrolledComposite scrolled = new ScrolledComposite(folder, SWT.V_SCROLL | SWT.H_SCROLL);
		options = new Composite(scrolled, SWT.NONE);
		options.setLayout(new GridLayout(2, false));
		scrolled.setContent(options);
		addTab(folder, "Tool Chain", scrolled);
		commandLines = new Text(folder, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
		addTab(folder, "Command Lines", commandLines);
		environment = new Text(folder, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
		addTab(folder, "Environment", environment);

		// what the build computes is shown again whenever its tab is chosen
		folder.addListener(SWT.Selection, e -> refresh());
		configurationCombo.addListener(SWT.Selection, e -> {
			current = configurations[configurationCombo.getSelectionIndex()];
			for (AbstractCPropertyTab tab : tabs) {
				tab.handleConfigurationChange(current);
			}
			refresh();
		});
		for (AbstractCPropertyTab tab : tabs) {
			tab.handleConfigurationChange(current);
		}
		refresh();
		return composite;
	}

	/** The visible options of a holder that take a single value: a choice, a check or a text */
	private void addOptions(IConfiguration configuration, IHoldsOptions holder, String title) {
		Label header = new Label(options, SWT.NONE);
		header.setText(title);
		header.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		for (IOption option : holder.getOptions()) {
			IOptionApplicability applicability = option.getApplicabilityCalculator();
			try {
				if (option.getName() == null || option.getValueType() > IOption.STRING
						|| (applicability != null && !applicability.isOptionVisible(configuration, holder, option))) {
					continue;
				}
				new Label(options, SWT.NONE).setText("  " + option.getName() + ":");
				if (option.getValueType() == IOption.ENUMERATED) {
					Combo combo = new Combo(options, SWT.READ_ONLY);
					String[] names = option.getApplicableValues();
					combo.setItems(names);
					combo.select(Arrays.asList(names).indexOf(option.getEnumName(option.getSelectedEnum())));
					String[] ids = Arrays.stream(names).map(name -> enumeratedId(option, name)).toArray(String[]::new);
					combo.addListener(SWT.Selection, e -> {
						setOption(holder, option, ids[combo.getSelectionIndex()]);
						// a value handler may have changed other options
						options.getDisplay().asyncExec(this::refresh);
					});
				} else if (option.getValueType() == IOption.BOOLEAN) {
					Button check = new Button(options, SWT.CHECK);
					check.setSelection(option.getBooleanValue());
					check.addListener(SWT.Selection, e -> setOption(holder, option, check.getSelection()));
				} else {
					Text text = new Text(options, SWT.BORDER);
					text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
					text.setText(option.getStringValue());
					text.addListener(SWT.Modify, e -> setOption(holder, option, text.getText()));
				}
			} catch (BuildException e) {
				new Label(options, SWT.NONE).setText(e.getMessage());
			}
		}
	}

	private static void addTab(TabFolder folder, String name, Control control) {
		TabItem item = new TabItem(folder, SWT.NONE);
		item.setText(name);
		item.setControl(control);
	}

	private IConfiguration configuration() {
		return AbstractCBuildPropertyTab.getCfg(current);
	}

	/** Shows the visible options, the command lines and the environment */
	private void refresh() {
		IConfiguration configuration = configuration();
		IToolChain toolChain = configuration.getToolChain();
		for (Control control : options.getChildren()) {
			control.dispose();
		}
		addOptions(configuration, toolChain, "Tool chain");
		for (ITool tool : configuration.getTools()) {
			addOptions(configuration, tool, tool.getName());
		}
		options.setSize(options.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		options.layout(true);

		StringBuilder lines = new StringBuilder();
		for (ITool tool : configuration.getTools()) {
			try {
				lines.append(tool.getName()).append(":\n  ")
						.append(tool.getCommandLineGenerator().generateCommandLineInfo(tool, tool.getToolCommand(),
								tool.getToolCommandFlags(), "-o", "", "${OutputFile}", new String[] { "${InputFiles}" },
								"${COMMAND} ${FLAGS} ${OUTPUT_FLAG} ${OUTPUT_PREFIX}${OUTPUT} ${INPUTS}").getCommandLine())
						.append("\n");
			} catch (BuildException e) {
				lines.append(e.getMessage()).append("\n");
			}
		}
		commandLines.setText(lines.toString());

		StringBuilder variables = new StringBuilder();
		if (toolChain.getEnvironmentVariableSupplier() != null) {
			for (IBuildEnvironmentVariable variable : toolChain.getEnvironmentVariableSupplier().getVariables(configuration, null)) {
				String operation = variable.getOperation() == IBuildEnvironmentVariable.ENVVAR_PREPEND ? "prepend"
						: variable.getOperation() == IBuildEnvironmentVariable.ENVVAR_APPEND ? "append" : "replace";
				variables.append(variable.getName()).append(" (").append(operation).append(") = ")
						.append(variable.getValue()).append("\n");
			}
		}
		environment.setText(variables.toString());
	}

	private static String enumeratedId(IOption option, String name) {
		try {
			return option.getEnumeratedId(name);
		} catch (BuildException e) {
			return null;
		}
	}

	private void setOption(IHoldsOptions holder, IOption option, Object value) {
		try {
			if (value instanceof Boolean) {
				ManagedBuildManager.setOption(configuration(), holder, option, (Boolean) value);
			} else {
				ManagedBuildManager.setOption(configuration(), holder, option, (String) value);
			}
		} catch (BuildException e) {
			setErrorMessage(e.getMessage());
		}
	}

	@Override
	public boolean performOk() {
		for (AbstractCPropertyTab tab : tabs) {
			tab.handleApply(current);
		}
		return ManagedBuildManager.saveBuildInfo(getProject(), true);
	}
}
