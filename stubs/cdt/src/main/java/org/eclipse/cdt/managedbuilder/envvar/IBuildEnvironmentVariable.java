/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.envvar;

public interface IBuildEnvironmentVariable {
	int ENVVAR_REPLACE = 1;
	int ENVVAR_PREPEND = 3;
	int ENVVAR_APPEND = 4;

	String getName();

	String getValue();

	int getOperation();

	String getDelimiter();
}
