/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.envvar.IConfigurationEnvironmentVariableSupplier;
import org.eclipse.core.runtime.IConfigurationElement;

public class ToolChain extends HoldsOptions implements IToolChain {
	private final IConfiguration parent;
	private String superClassId;
	private IConfigurationEnvironmentVariableSupplier environmentSupplier;
	private final List<Tool> ownTools = new ArrayList<>();

	ToolChain(IConfigurationElement element, IConfiguration parent) throws Exception {
		super(element.getAttribute("id"), element.getAttribute("name"), null);
		this.parent = parent;
		this.superClassId = element.getAttribute("superClass");
		if (element.getAttribute("configurationEnvironmentSupplier") != null) {
			environmentSupplier = (IConfigurationEnvironmentVariableSupplier) element
					.createExecutableExtension("configurationEnvironmentSupplier");
		}
		for (IConfigurationElement option : element.getChildren("option")) {
			addOption(BuildModel.addOption(new Option(option, this)));
		}
		for (IConfigurationElement tool : element.getChildren("tool")) {
			ownTools.add(BuildModel.addTool(new Tool(tool, this)));
		}
	}

	/** The tool-chain of a project configuration: tools and options of its own */
	ToolChain(ToolChain superClass, IConfiguration parent) {
		super(superClass, superClass.getBaseId() + "." + BuildModel.nextNumber());
		this.parent = parent;
		for (ITool tool : superClass.getTools()) {
			ownTools.add(new Tool((Tool) tool, this));
		}
	}

	void resolve() {
		if (superClassId != null) {
			superClass = BuildModel.toolChain(superClassId);
			superClassId = null;
		}
	}

	@Override
	public IConfiguration getParent() {
		return parent;
	}

	@Override
	public IToolChain getSuperClass() {
		return (IToolChain) superClass;
	}

	@Override
	public ITool[] getTools() {
		List<ITool> tools = new ArrayList<>(ownTools);
		if (superClass != null) {
			for (ITool inherited : getSuperClass().getTools()) {
				if (ownTools.stream().noneMatch(own -> own.derivesFrom(inherited.getId()))) {
					tools.add(inherited);
				}
			}
		}
		return tools.toArray(new ITool[0]);
	}

	@Override
	public ITool[] getToolsBySuperClassId(String toolId) {
		return java.util.Arrays.stream(getTools()).filter(t -> ((Tool) t).derivesFrom(toolId)).toArray(ITool[]::new);
	}

	@Override
	public IConfigurationEnvironmentVariableSupplier getEnvironmentVariableSupplier() {
		if (environmentSupplier != null) {
			return environmentSupplier;
		}
		return superClass != null ? getSuperClass().getEnvironmentVariableSupplier() : null;
	}
}
