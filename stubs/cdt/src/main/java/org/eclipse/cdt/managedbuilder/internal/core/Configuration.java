/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.Arrays;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFolderInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.core.runtime.IConfigurationElement;

/** A configuration: a definition of a project type, or a project's own, cloned from one */
public class Configuration implements IConfiguration {
	private final String id;
	private String name;
	private final IBuildObject parent;
	private final Configuration superClass;
	private final ToolChain toolChain;
	private final Builder builder;
	private String artifactName;
	private String artifactExtension;
	private ICConfigurationDescription description;

	Configuration(IConfigurationElement element, ProjectType parent) throws Exception {
		this.id = element.getAttribute("id");
		this.name = element.getAttribute("name");
		this.parent = parent;
		this.superClass = null;
		this.artifactExtension = element.getAttribute("artifactExtension");
		IConfigurationElement[] toolChains = element.getChildren("toolChain");
		this.toolChain = toolChains.length > 0 ? BuildModel.addToolChain(new ToolChain(toolChains[0], this)) : null;
		this.builder = new Builder();
	}

	public Configuration(ManagedProject managedProject, Configuration cloneConfig, String id, boolean cloneChildren,
			boolean temporary) {
		this.id = id;
		this.name = cloneConfig.getName();
		this.parent = managedProject;
		this.superClass = cloneConfig;
		this.artifactExtension = cloneConfig.artifactExtension;
		this.toolChain = new ToolChain(cloneConfig.toolChain, this);
		this.builder = new Builder(cloneConfig.builder);
		managedProject.addConfiguration(this);
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getBaseId() {
		return superClass != null ? superClass.getBaseId() : id;
	}

	@Override
	public IToolChain getToolChain() {
		return toolChain;
	}

	@Override
	public ITool[] getTools() {
		return toolChain.getTools();
	}

	@Override
	public ITool[] getToolsBySuperClassId(String toolId) {
		return toolChain.getToolsBySuperClassId(toolId);
	}

	@Override
	public IBuilder getBuilder() {
		return builder;
	}

	/**
	 * Gives the same object as getBuilder, whereas CDT first makes an editable copy when the
	 * builder is a definition.
	 */
	public IBuilder getEditableBuilder() {
		return builder;
	}

	/**
	 * Makes a new folder info around the tool chain on each call, rather than keeping one root
	 * folder info as CDT does.
	 */
	@Override
	public IFolderInfo getRootFolderInfo() {
		return () -> toolChain;
	}

	@Override
	public IManagedProject getManagedProject() {
		return parent instanceof IManagedProject ? (IManagedProject) parent : null;
	}

	public void setArtifactName(String artifactName) {
		this.artifactName = artifactName;
	}

	@Override
	public String getArtifactExtension() {
		return artifactExtension;
	}

	@Override
	public void setArtifactExtension(String extension) {
		artifactExtension = extension;
	}

	/**
	 * Makes a new data object on each call, whereas CDT keeps one per configuration.
	 */
	public CConfigurationData getConfigurationData() {
		return new CConfigurationData(id, name, this);
	}

	public void setConfigurationDescription(ICConfigurationDescription description) {
		this.description = description;
	}

	public ICConfigurationDescription getConfigurationDescription() {
		return description;
	}

	/** Artifact settings are read from the configuration itself here: nothing to publish */
	public void exportArtifactInfo() {
	}

	public void setParallelDef(boolean parallel) {
		builder.setParallelBuildOn(parallel);
	}

	public void setParallelNumber(int jobs) {
		builder.setParallelizationNum(jobs);
	}

	/** Whether this configuration is, or was cloned from, one of the given configurations */
	boolean derivesFrom(IConfiguration[] configurations) {
		return Arrays.asList(configurations).contains(this) || (superClass != null && superClass.derivesFrom(configurations));
	}
}
