/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedCommandLineInfo {
	String getCommandLine();
}
