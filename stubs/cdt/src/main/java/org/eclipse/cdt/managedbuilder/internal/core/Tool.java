/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineGenerator;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionApplicability;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.runtime.IConfigurationElement;

public class Tool extends HoldsOptions implements ITool {
	private final IBuildObject parent;
	private String superClassId;
	private String command;
	private IManagedCommandLineGenerator commandLineGenerator;

	Tool(IConfigurationElement element, IBuildObject parent) throws Exception {
		super(element.getAttribute("id"), element.getAttribute("name"), null);
		this.parent = parent;
		this.superClassId = element.getAttribute("superClass");
		this.command = element.getAttribute("command");
		if (element.getAttribute("commandLineGenerator") != null) {
			commandLineGenerator = (IManagedCommandLineGenerator) element.createExecutableExtension("commandLineGenerator");
		}
		for (IConfigurationElement option : element.getChildren("option")) {
			addOption(BuildModel.addOption(new Option(option, this)));
		}
	}

	/** The tool of a project configuration's tool-chain, or of a resource configuration */
	public Tool(Tool superClass, IBuildObject parent) {
		super(superClass, superClass.getBaseId() + "." + BuildModel.nextNumber());
		this.parent = parent;
	}

	void resolve() {
		if (superClassId != null) {
			superClass = BuildModel.tool(superClassId);
			superClassId = null;
		}
	}

	@Override
	public IBuildObject getParent() {
		return parent;
	}

	@Override
	public ITool getSuperClass() {
		return (ITool) superClass;
	}

	@Override
	public String getToolCommand() {
		return command != null || superClass == null ? command : getSuperClass().getToolCommand();
	}

	@Override
	public IManagedCommandLineGenerator getCommandLineGenerator() {
		if (commandLineGenerator != null) {
			return commandLineGenerator;
		}
		return superClass != null ? getSuperClass().getCommandLineGenerator() : new ManagedCommandLineGenerator();
	}

	/**
	 * Option values go into the flags as they stand, with no build macros resolved; CDT resolves
	 * them in a tool's command flags.
	 */
	@Override
	public String[] getToolCommandFlags() {
		List<String> flags = new ArrayList<>();
		IBuildObject configuration = parent instanceof ToolChain ? ((ToolChain) parent).getParent() : parent;
		for (IOption option : getOptions()) {
			IOptionApplicability applicability = option.getApplicabilityCalculator();
			if (applicability == null || applicability.isOptionUsedInCommandLine(configuration, this, option)) {
				flags.addAll(((Option) option).commandFlags());
			}
		}
		return flags.toArray(new String[0]);
	}

	IConfiguration configuration() {
		return parent instanceof ToolChain ? ((ToolChain) parent).getParent() : null;
	}
}
