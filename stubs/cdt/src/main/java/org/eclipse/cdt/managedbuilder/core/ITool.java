/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface ITool extends IHoldsOptions {
	IBuildObject getParent();

	ITool getSuperClass();

	String getToolCommand();

	IManagedCommandLineGenerator getCommandLineGenerator();

	/** The flags that the tool's options put on the command line */
	String[] getToolCommandFlags() throws BuildException;
}
