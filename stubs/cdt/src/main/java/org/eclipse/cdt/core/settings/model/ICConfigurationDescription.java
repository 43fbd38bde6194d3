/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.core.settings.model;

import java.util.Map;

import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.core.runtime.CoreException;

public interface ICConfigurationDescription extends ICResourceDescription {
	String getId();

	String getName();

	ICProjectDescription getProjectDescription();

	CConfigurationData getConfigurationData();

	ICSourceEntry[] getSourceEntries();

	void setSourceEntries(ICSourceEntry[] entries) throws CoreException, WriteAccessException;

	Map<String, String> getReferenceInfo();

	void setReferenceInfo(Map<String, String> references) throws WriteAccessException;

	ICFolderDescription getRootFolderDescription();
}
