/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.core.settings.model;

public interface ICSettingEntry {
	int VALUE_WORKSPACE_PATH = 1 << 3;

	int INCLUDE_PATH = 1;
	int MACRO = 1 << 1;
	int LIBRARY_PATH = 1 << 2;
	int LIBRARY_FILE = 1 << 3;
	int MACRO_FILE = 1 << 5;

	String getName();

	String getValue();

	int getFlags();
}
