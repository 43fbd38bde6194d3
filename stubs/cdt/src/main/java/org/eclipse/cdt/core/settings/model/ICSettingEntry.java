/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.core.settings.model;

public interface ICSettingEntry {
	int BUILTIN = 1;
	int READONLY = 1 << 1;
	int LOCAL = 1 << 2;
	int VALUE_WORKSPACE_PATH = 1 << 3;
	int RESOLVED = 1 << 4;
	int UNDEFINED = 1 << 5;

	int INCLUDE_PATH = 1;
	int MACRO = 1 << 1;
	int LIBRARY_PATH = 1 << 2;
	int LIBRARY_FILE = 1 << 3;
	int INCLUDE_FILE = 1 << 4;
	int MACRO_FILE = 1 << 5;
	int SOURCE_PATH = 1 << 7;

	int getKind();

	String getName();

	String getValue();

	int getFlags();
}
