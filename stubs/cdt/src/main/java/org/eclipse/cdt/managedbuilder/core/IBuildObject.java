/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IBuildObject {
	String getId();

	String getName();

	/** Id of the build definition that this object is, or derives from */
	String getBaseId();
}
