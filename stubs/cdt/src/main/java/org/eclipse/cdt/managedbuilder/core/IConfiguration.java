/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IConfiguration extends IBuildObject {
	IToolChain getToolChain();

	ITool[] getTools();

	ITool[] getToolsBySuperClassId(String id);

	IBuilder getBuilder();

	IFolderInfo getRootFolderInfo();

	IManagedProject getManagedProject();

	String getArtifactExtension();

	void setArtifactExtension(String extension);
}
