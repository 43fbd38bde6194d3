/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.runtime.IPath;

public interface ICSourceEntry extends ICSettingEntry {
	IPath getFullPath();

	IPath[] getExclusionPatterns();
}
