/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedCommandLineGenerator {
	IManagedCommandLineInfo generateCommandLineInfo(ITool tool, String commandName, String[] flags, String outputFlag,
			String outputPrefix, String outputName, String[] inputResources, String commandLinePattern);
}
