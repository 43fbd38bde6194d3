/*
 * Helpers that create, open and reconfigure workspace projects. setProjectLanguage and the public
 * setProjectNature both go through one private routine. That routine rewrites the nature list of
 * the project description and saves it only when the workspace accepts the new set. getProject
 * looks up a project by name and can create and open it. convertToCDTProject turns an existing
 * project into a managed-build C project whose configurations are cloned from the cross
 * toolchain's library configurations, and createExternalFirmwareProject imports a firmware folder
 * into a new, closed project carrying the firmware nature.
 */
package fr.ac6.mcu.ide.process.internal;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.build.BuildSetupUtilities;
import fr.ac6.mcu.ide.ui.UiMessages;
import fr.ac6.mcu.utils.files.FileUtils;
import fr.ac6.mcu.utils.files.IFolderCopyMonitorAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;

public class ProjectUtilities {


	/**
	 * Source language of a project; C removes the C++ nature and CPP adds it, see
	 * setProjectLanguage.
	 */
	public enum ProjectLanguage {
		C,
		CPP
	};

	public enum ProjectType {
		Executable,
		Library
	};

	public static void setProjectLanguage(IProject project, ProjectLanguage projectLanguage)
			throws CoreException {
		// C and C++ differ here only by the presence of the C++ nature; no other nature is
		// touched.
		if(ProjectLanguage.C.equals(projectLanguage)) {
			ProjectUtilities.setProjectNature(project, BuildSetupUtilities.CPP_NATURE_ID, false);
		}
		else if(ProjectLanguage.CPP.equals(projectLanguage)) {
			ProjectUtilities.setProjectNature(project, BuildSetupUtilities.CPP_NATURE_ID, true);
		}
		else {
			// Both enum values are handled above, so only a null language reaches this branch and
			// fails.
			throw new CoreException(new Status(IStatus.ERROR,
					MCUIdePlugin.getUniqueIdentifier(),
					String.format(UiMessages.BuildSetup_NonSupportedLanguage_Error_Text,
					projectLanguage)));
		}
	}

	/**
	 * Always adds the given nature, never removes it.
	 */
	public static void setProjectNature(IProject project, String projectNatureId)
			throws CoreException {
		setProjectNature(project, projectNatureId, true);
	}

	/**
	 * addMode true appends the nature to the end of the current list, false drops every copy of
	 * it. A null project or a null or empty nature fails before the description is read.
	 */
	private static void setProjectNature(IProject project, String projectNature, boolean addMode)
			throws CoreException {
		if(project == null) {
			throw new CoreException(new Status(IStatus.ERROR,
					MCUIdePlugin.getUniqueIdentifier(),
					UiMessages.BuildSetup_NullProject_Error_Text));
		}

		if(projectNature == null || projectNature.isEmpty()) {
			throw new CoreException(new Status(IStatus.ERROR,
					MCUIdePlugin.getUniqueIdentifier(),
					UiMessages.BuildSetup_InvalidProjectNature_Error_Text));
		}

		try {
			IProjectDescription description = project.getDescription();
			String [] natures = description.getNatureIds();
			String [] newNatures;
			if(addMode) {
				// Example: natures {a, b} plus x gives {a, b, x}.
				newNatures = new String[natures.length + 1];
				System.arraycopy(natures, 0, newNatures, 0, natures.length);
				newNatures[natures.length] = projectNature;
			}
			else {
				newNatures = removeElement(natures, projectNature);
			}
			// The new list is written back only if the workspace validates it; otherwise the
			// method returns quietly and the project keeps its natures.
			IStatus status = ResourcesPlugin.getWorkspace().validateNatureSet(newNatures);
			if (status.getCode() == IStatus.OK) {
				description.setNatureIds(newNatures);
				project.setDescription(description, null);
			}
		} catch (CoreException e) {
			throw e;
		}
	}

	/**
	 * Builds a new array of the items not equal to toRemove, keeping their order: {a, x, b, x}
	 * minus x gives {a, b}. Input with no match yields a copy of equal length.
	 */
	private static String [] removeElement(String [] input, String toRemove) {
		ArrayList<String> result = new ArrayList<String>();
		String[] output = new String [0];

		for (String item : input) {
			if (!toRemove.equals(item)) {
				result.add(item);
			}
		}

		return result.toArray(output);
	}

	/**
	 * Returns null only when the project does not exist and doCreate is false; otherwise the
	 * returned project exists and is open, having been created and/or opened on the given monitor.
	 */
	public static IProject getProject(String name, IProgressMonitor monitor, boolean doCreate) throws CoreException {
		IProject project = null;

		project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if(!project.exists()) {
			// might be a new project
			if(!doCreate) {
				return null;
			}
			else {
				project.create(monitor);
			}
		}
		if (!project.isOpen()) {
			// might be a closed project
			project.open(monitor);
		}
		return project;
	}

	public static IProject convertToCDTProject(IProject project, IProgressMonitor monitor) throws CoreException {
		// Builds the CDT project from the project's current description, then a fresh C project
		// description that is filled below and saved at the end.
		IProject cdtProject = CCorePlugin.getDefault().createCDTProject(project.getDescription(), project, monitor);
		ICProjectDescriptionManager mngr = CoreModel.getDefault().getProjectDescriptionManager();
		ICProjectDescription des = mngr.createProjectDescription(cdtProject, false);

		ManagedProject mProj = new ManagedProject(des);

	    // Template configurations come from the library project type of the cross toolchain.
	    IConfiguration[] configs = ManagedBuildManager.getExtensionConfigurations(
	    		ManagedBuildManager.getExtensionToolChain("fr.ac6.managedbuild.toolchain.gnu.cross.base"),
	    		ManagedBuildManager.getProjectType("fr.ac6.managedbuild.target.gnu.cross.lib"));

	    // sorted by name so configurations are created in a stable order
	    TreeMap<String, IConfiguration> configurationMap = new TreeMap<String, IConfiguration>();
		// Configurations sharing a name collapse to the last one seen in the array.
		for(IConfiguration icf : configs) {
			configurationMap.put(icf.getName(), icf);
		}

		for(String name : configurationMap.keySet()) {
			IConfiguration icf = configurationMap.get(name);
			// Only concrete Configuration instances can be cloned; others are skipped.
			if(!(icf instanceof Configuration)) {
				continue;
			}
			Configuration cf = (Configuration) icf;
			// Each clone gets a new child id derived from its template's id, keeping it distinct
			// from the template.
			String id = ManagedBuildManager.calculateChildId(cf.getId(), null);
			Configuration config = new Configuration(mProj, cf, id, false, true);
			ICConfigurationDescription cfgDes;
			// The clone's data is registered in the project description, then linked back to the
			// clone before its artifact info is exported.
			cfgDes = des.createConfiguration(ManagedBuildManager.CFG_DATA_PROVIDER_ID, config.getConfigurationData());
			config.setConfigurationDescription(cfgDes);
			config.exportArtifactInfo();

			IBuilder bld = config.getEditableBuilder();
			if (bld != null) {
				//		  Change the builder in the new configuration to require CDT managed build managed make file generation
				bld.setManagedBuildOn(true);
			}
			// The clone keeps the template's name, and its build artifact is named after the
			// project.
			config.setName(icf.getName());
			config.setArtifactName(cdtProject.getName());
		}

		// Nothing is stored until this call, which commits every configuration created in the
		// loop.
		mngr.setProjectDescription(cdtProject, des);
		return cdtProject;
	}

	/**
	 * The project is named after the folder's last path segment, so /work/fw/board_fw becomes
	 * project board_fw, and an existing project of that name is returned untouched. Returns null
	 * for a null, empty, missing or non-folder path and after a failure.
	 */
	public static IProject createExternalFirmwareProject(String firmwareLocation,
			final IProgressMonitor monitor) {

		File firmwareFile = null;
		if(firmwareLocation != null && !firmwareLocation.isEmpty()) {
			firmwareFile = new File(firmwareLocation);
		}
		if(firmwareFile != null && firmwareFile.exists() && firmwareFile.isDirectory()){
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			IWorkspaceRoot root = workspace.getRoot();
			IProject project = root.getProject(firmwareFile.getName());
			if(project.exists()) {
				return project;
			}
			try {
				monitor.beginTask("Importing firmware into workspace (please wait...)", IProgressMonitor.UNKNOWN);
				project.create(new SubProgressMonitor(monitor, IProgressMonitor.UNKNOWN));
				project.open(new SubProgressMonitor(monitor, IProgressMonitor.UNKNOWN));

				ProjectUtilities.setProjectNature(project, "fr.ac6.mcu.ide.core.MCUFirmwareProjectNature");
				//Copy content
				try {
					// Copies the folder contents into the project's location on disk; the adapter
					// forwards file progress to the monitor.
					FileUtils.copyContentFolderInto(firmwareFile, new File(project.getLocation().toOSString()), new IFolderCopyMonitorAdapter(){

						@Override
						public void worked() {
							monitor.worked(1);
						}

						@Override
						public void startTask(File sourceDirectory, long sourceFileCount) {
							// Restarts the monitor's task with the file count as total work,
							// narrowed from long to int.
							monitor.beginTask(String.format(UiMessages.TargetLibrariesManager_FirmwareCopyTask_StartMonitor_Text,sourceDirectory.getName()), (new Long(sourceFileCount)).intValue());
						}

						@Override
						public boolean isCanceled() {
							// Always false, so the copy runs to the end whatever the monitor's
							// state.
							return false;
						}

						@Override
						public void endTask() {
							monitor.done();
						}

					});
				}
				catch(IOException e) {
					e.printStackTrace();
					// A half-filled project is not kept, so a later call imports the firmware again
					project.delete(true, true, null);
					return null;
				}
				// The copy bypasses the workspace, so a full refresh is needed for the files to
				// show as resources before the project is closed.
				project.refreshLocal(IResource.DEPTH_INFINITE, new SubProgressMonitor(monitor, IProgressMonitor.UNKNOWN));
				project.close(new SubProgressMonitor(monitor, IProgressMonitor.UNKNOWN));
				monitor.done();
			}
			catch (CoreException e) {
				e.printStackTrace();
				return null;
			}
			return project;
		}
		return null;
	}
}
