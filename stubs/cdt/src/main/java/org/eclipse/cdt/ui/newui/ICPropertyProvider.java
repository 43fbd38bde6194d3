/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.ui.newui;

import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.core.resources.IProject;

/** The page that hosts property tabs */
public interface ICPropertyProvider {
	IProject getProject();

	boolean isForProject();

	ICResourceDescription getResDesc();
}
