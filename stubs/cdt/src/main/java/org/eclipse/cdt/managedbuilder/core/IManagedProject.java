/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.resources.IResource;

public interface IManagedProject extends IBuildObject {
	IConfiguration[] getConfigurations();

	IResource getOwner();
}
