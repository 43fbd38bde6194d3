/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.codan.core.model;

import org.eclipse.core.resources.IResource;

public interface ICheckerInvocationContext {
	IResource getResource();
}
