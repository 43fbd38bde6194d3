/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.ui.wizards;

import java.net.URI;
import java.util.Arrays;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/** Creates a managed build project of a project type, as the new project wizard does on Finish */
public class MBSWizardHandler {

	/**
	 * @param location the project's folder, null for the default one in the workspace
	 * @param cpp whether the project also gets the C++ nature
	 */
	public static IProject createProject(String name, URI location, String projectTypeId, boolean cpp,
			IProgressMonitor monitor) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(name);
		description.setLocationURI(location);
		CCorePlugin.getDefault().createCDTProject(description, project, monitor);
		if (cpp) {
			IProjectDescription current = project.getDescription();
			String[] natures = Arrays.copyOf(current.getNatureIds(), current.getNatureIds().length + 1);
			natures[natures.length - 1] = CCorePlugin.CC_NATURE_ID;
			current.setNatureIds(natures);
			project.setDescription(current, monitor);
		}
		ICProjectDescriptionManager manager = CoreModel.getDefault().getProjectDescriptionManager();
		ICProjectDescription projectDescription = manager.createProjectDescription(project, false);
		ManagedProject managedProject = new ManagedProject(projectDescription);
		for (IConfiguration definition : ManagedBuildManager.getProjectType(projectTypeId).getConfigurations()) {
			Configuration configuration = new Configuration(managedProject, (Configuration) definition,
					ManagedBuildManager.calculateChildId(definition.getId(), null), false, true);
			ICConfigurationDescription configurationDescription = projectDescription
					.createConfiguration(ManagedBuildManager.CFG_DATA_PROVIDER_ID, configuration.getConfigurationData());
			configuration.setConfigurationDescription(configurationDescription);
			configuration.setArtifactName(name);
		}
		manager.setProjectDescription(project, projectDescription);
		return project;
	}
}
