/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.ui.wizards;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * The new C/C++ project wizard: a name and a project type, then the pages contributed to
 * org.eclipse.cdt.managedbuilder.ui.newWizardPages for that project type. Finish creates the
 * managed build project, then runs the operations of those pages in page order.
 */
public class NewManagedProjectWizard extends Wizard implements INewWizard {
	public static final String PAGES_EXTENSION_POINT = "org.eclipse.cdt.managedbuilder.ui.newWizardPages";

	private final IProjectType[] projectTypes = Arrays.stream(ManagedBuildManager.getDefinedProjectTypes())
			.filter(t -> t.getName() != null).toArray(IProjectType[]::new);
	/** The custom pages, with the project types that they are for (none: all of them) */
	private final Map<IWizardPage, IConfigurationElement> customPages = new LinkedHashMap<>();
	private MainPage main;

	/** The project's name and type */
	private class MainPage extends WizardPage {
		Text name;
		List types;
		Button cpp;

		MainPage() {
			super("main");
			setTitle("C/C++ Project");
			setDescription("Create a C or C++ project of the chosen type.");
		}

		@Override
		public void createControl(Composite parent) {
			Composite composite = new Composite(parent, SWT.NONE);
			composite.setLayout(new GridLayout(2, false));
			new Label(composite, SWT.NONE).setText("Project name:");
			name = new Text(composite, SWT.BORDER);
			name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			new Label(composite, SWT.NONE).setText("Project type:");
			types = new List(composite, SWT.BORDER | SWT.SINGLE);
			types.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			for (IProjectType type : projectTypes) {
				types.add(type.getName());
			}
			types.select(0);
			cpp = new Button(composite, SWT.CHECK);
			cpp.setText("C++ project");
			name.addListener(SWT.Modify, e -> setPageComplete(validate()));
			types.addListener(SWT.Selection, e -> setPageComplete(validate()));
			setControl(composite);
			setPageComplete(false);
		}

		private boolean validate() {
			String text = name.getText().trim();
			String error = text.isEmpty() ? "Enter a project name."
					: !ResourcesPlugin.getWorkspace().validateName(text, org.eclipse.core.resources.IResource.PROJECT).isOK()
							? "Invalid project name."
							: ResourcesPlugin.getWorkspace().getRoot().getProject(text).exists() ? "A project of this name exists."
									: types.getSelectionIndex() < 0 ? "Choose a project type." : null;
			setErrorMessage(error);
			return error == null;
		}
	}

	public NewManagedProjectWizard() {
		setWindowTitle("New C/C++ Project");
		setNeedsProgressMonitor(true);
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}

	/** The project name of the first page */
	public String getProjectName() {
		return main.name.getText().trim();
	}

	private IProjectType selectedType() {
		return projectTypes[Math.max(main.types.getSelectionIndex(), 0)];
	}

	@Override
	public void addPages() {
		main = new MainPage();
		addPage(main);
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(PAGES_EXTENSION_POINT)) {
			try {
				IWizardPage page = (IWizardPage) element.createExecutableExtension("pageClass");
				customPages.put(page, element);
				addPage(page);
			} catch (CoreException e) {
				ILog.of(getClass()).log(e.getStatus());
			}
		}
	}

	/** Whether the custom page is for the chosen project type */
	private boolean isShown(IWizardPage page) {
		IConfigurationElement[] filters = customPages.get(page).getChildren("projectType");
		return filters.length == 0
				|| Arrays.stream(filters).anyMatch(f -> selectedType().getId().equals(f.getAttribute("projectTypeID")));
	}

	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		IWizardPage next = super.getNextPage(page);
		while (next != null && !isShown(next)) {
			next = super.getNextPage(next);
		}
		return next;
	}

	@Override
	public boolean canFinish() {
		if (!main.isPageComplete()) {
			return false;
		}
		for (IWizardPage page : customPages.keySet()) {
			if (isShown(page) && !page.isPageComplete()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean performFinish() {
		try {
			getContainer().run(false, true,
					monitor -> {
						try {
							MBSWizardHandler.createProject(getProjectName(), null, selectedType().getId(), main.cpp.getSelection(), monitor);
						} catch (CoreException e) {
							throw new InvocationTargetException(e);
						}
					});
			java.util.List<IRunnableWithProgress> operations = new ArrayList<>();
			for (Map.Entry<IWizardPage, IConfigurationElement> page : customPages.entrySet()) {
				if (isShown(page.getKey()) && page.getValue().getAttribute("operationClass") != null) {
					operations.add((IRunnableWithProgress) page.getValue().createExecutableExtension("operationClass"));
				}
			}
			for (IRunnableWithProgress operation : operations) {
				getContainer().run(false, true, operation);
			}
			return true;
		} catch (InvocationTargetException | InterruptedException | CoreException e) {
			ILog.of(getClass()).error("Project creation failed", e);
			((WizardPage) getContainer().getCurrentPage()).setErrorMessage(e.getMessage());
			return false;
		}
	}
}
