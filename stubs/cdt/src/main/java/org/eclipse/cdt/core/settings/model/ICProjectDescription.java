/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.core.settings.model;

import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public interface ICProjectDescription {
	IProject getProject();

	ICConfigurationDescription[] getConfigurations();

	ICConfigurationDescription getConfigurationByName(String name);

	ICConfigurationDescription getActiveConfiguration();

	ICConfigurationDescription createConfiguration(String buildSystemId, CConfigurationData data)
			throws WriteAccessException, CoreException;
}
