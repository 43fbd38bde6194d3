/*
 * Creates and fills library and firmware projects in the workspace. createNewCDTProject builds a
 * managed C project from a blank description, with one configuration per library configuration of
 * the cross toolchain. replaceCProjectManifest writes the .cproject settings file directly from a
 * template located by getManifestTemplate. It puts the project name and two ids from
 * getRandomNumber in place of the template's macros. createFirmwareProject copies a firmware
 * folder into a new project that carries the firmware nature and leaves that project closed.
 */
package fr.ac6.mcu.ide.process.internal;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.ui.UiMessages;
import fr.ac6.mcu.utils.files.FileUtils;
import fr.ac6.mcu.utils.files.IFolderCopyMonitorAdapter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.core.templateengine.process.ProcessHelper;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;

public class TargetLibrariesManager {

	/**
	 * Macro names expanded in the .cproject template; each is replaced by the value mapped to it
	 * in replaceCProjectManifest.
	 */
	private static final String REMPLACE_PROJECT_NAME_MACRO 	= "PROJECT_NAME";
	private static final String REMPLACE_DEBUG_ID_MACRO 			= "DEBUG_ID";
	private static final String REMPLACE_RELEASE_ID_MACRO 		= "RELEASE_ID";

	/**
	 * A new description carrying only the project's name is used, so natures or settings in the
	 * project's current description are not carried into the CDT project. Configurations are
	 * cloned in the order the extension registry returns them.
	 */
	public static IProject createNewCDTProject(IProject project, IProgressMonitor monitor) throws OperationCanceledException, CoreException {
		IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(project.getName());

		IProject cdtProject = CCorePlugin.getDefault().createCDTProject(description, project, monitor);
		ICProjectDescriptionManager mngr = CoreModel.getDefault().getProjectDescriptionManager();
		ICProjectDescription des = mngr.createProjectDescription(cdtProject, false);

		ManagedProject mProj = new ManagedProject(des);

	    IConfiguration[] configs = ManagedBuildManager.getExtensionConfigurations(
	    		ManagedBuildManager.getExtensionToolChain("fr.ac6.managedbuild.toolchain.gnu.cross.base"),
	    		ManagedBuildManager.getProjectType("fr.ac6.managedbuild.target.gnu.cross.lib"));
	    for(IConfiguration icf : configs) {
	    	// Only concrete Configuration instances can be cloned; others are skipped.
	    	if(!(icf instanceof Configuration)) {
	    		continue;
	    	}
	    	Configuration cf = (Configuration) icf;
	    	// A new child id keeps each clone distinct from its template.
	    	String id = ManagedBuildManager.calculateChildId(cf.getId(), null);
	    	Configuration config = new Configuration(mProj, cf, id, false, true);
	    	ICConfigurationDescription cfgDes;
	    	// The configuration data is registered in the description, then linked back to the
	    	// clone before its artifact info is exported.
	    	cfgDes = des.createConfiguration(ManagedBuildManager.CFG_DATA_PROVIDER_ID, config.getConfigurationData());
            config.setConfigurationDescription(cfgDes);
            config.exportArtifactInfo();

            IBuilder bld = config.getEditableBuilder();
            if (bld != null) {
            	//		  Change the builder in the new configuration to require CDT managed build managed make file generation
            	bld.setManagedBuildOn(true);
            }
            // The clone keeps the template's name, and its artifact takes the project name, so
            // project mylib gets artifact name mylib.
            config.setName(icf.getName());
            config.setArtifactName(cdtProject.getName());
	    }

	    // Saves the description with every configuration added in the loop.
	    mngr.setProjectDescription(cdtProject, des);
	    return cdtProject;
	}

	/**
	 * Writes the project's .cproject file from the static library template,
	 * expanding the project name and configuration id macros.
	 */
	public static void replaceCProjectManifest(IProject project) throws CoreException {
		// If reading the template fails, an error dialog is shown and no .cproject is created.
		InputStream contents = null;
		Set<String> listItem = new HashSet<String>();
		Map<String, String> mapRemplace = new HashMap<String, String>();
		URL path;
		String manifestPath = getManifestTemplate();
		listItem.add(REMPLACE_PROJECT_NAME_MACRO);
		listItem.add(REMPLACE_DEBUG_ID_MACRO);
		listItem.add(REMPLACE_RELEASE_ID_MACRO);
		mapRemplace.put(REMPLACE_PROJECT_NAME_MACRO, project.getName());
		// The debug and release ids come from two separate draws, so each configuration id gets
		// its own number.
		mapRemplace.put(REMPLACE_DEBUG_ID_MACRO, new Integer(getRandomNumber()).toString());
		mapRemplace.put(REMPLACE_RELEASE_ID_MACRO, new Integer(getRandomNumber()).toString());

		try {
			if (manifestPath == null)
				throw new FileNotFoundException("cproject_template");
			// The template text is read through the file returned by createTemporaryFileClone, not
			// from the template path itself.
			File templateFile = FileUtils.createTemporaryFileClone(new File(manifestPath));
			path = templateFile.toURI().toURL();
			String fileContents = ProcessHelper.readFromFile(path);
			// getReplaceKeys collects the macro names present in the text, and each occurrence is
			// replaced by its value from mapRemplace; a PROJECT_NAME macro in a project named
			// mylib becomes mylib.
			fileContents = ProcessHelper.getValueAfterExpandingMacros(fileContents, ProcessHelper.getReplaceKeys(fileContents), mapRemplace);
			// The expanded text is encoded with the platform's default charset.
			contents = new ByteArrayInputStream(fileContents.getBytes());
		}
		catch ( IOException e ) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Creating main error",
					"Add Main failure: cannot read main template source",	e);
			e.printStackTrace();
			// The failure is shown to the user and also rethrown, so callers still receive it as a
			// CoreException.
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), e.getMessage(), e));
		}

		// .cproject sits at the project root; create with force true writes it, but fails with a
		// CoreException if the file already exists.
		IFile iFile = project.getFile(".cproject");
		if ( !iFile.getParent().exists() ) {
				ProcessHelper.mkdirs(project, project.getFolder(iFile.getParent().getProjectRelativePath()));
		}
		iFile.create(contents, true, null);
		// Refreshes bring the workspace in line with the newly written file and the rest of the
		// project.
		iFile.refreshLocal(IResource.DEPTH_ONE, null);
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
	}

	/**
	 * Builds resource location, templates dir, static_lib and cproject_template joined by the
	 * platform separator, without checking that the file exists. Returns null when the resource
	 * location cannot be resolved, which the caller turns into a FileNotFoundException.
	 */
	private static String getManifestTemplate() {
		String manifestPath = null;

		try {
			manifestPath = 	MCUIdePlugin.getResourceLocation() + File.separatorChar +
					MCUIdeResources.TEMPLATES_DIR + File.separatorChar +
					"static_lib" + File.separatorChar +
					"cproject_template";
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return manifestPath;
	}

	/**
	 * Each call draws from a new, self-seeded generator. A negative draw has its sign flipped.
	 */
	public static int getRandomNumber() {
		Random randomNumber=null;
		randomNumber = new Random();

		int i = randomNumber.nextInt();
		// Example: a draw of -1234 becomes 1234; zero and positive draws are returned unchanged.
		if ( i < 0 ) i *= -1;

		return ( i );
	}

	/**
	 * Imports a firmware folder as a closed project named after the folder. If a project of that
	 * name exists, it is returned unchanged. Null is returned for a null, empty, missing or
	 * non-folder location, and after a CoreException or IOException, whose error is printed.
	 */
	public static IProject createFirmwareProject(String firmwareLocation, ITargetPart target, Firmware.Type type, final IProgressMonitor monitor) {
		File firmwareFile = null;
		if(firmwareLocation != null && !firmwareLocation.isEmpty()) {
			firmwareFile = new File(firmwareLocation);
		}
		if(firmwareFile != null && firmwareFile.exists() && firmwareFile.isDirectory()){
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			IWorkspaceRoot root = workspace.getRoot();
			// The project name is the folder's last path segment, so /work/fw/board_fw gives
			// board_fw.
			IProject project = root.getProject(firmwareFile.getName());
			if(project.exists()) {
				return project;
			}
			try {
				monitor.beginTask("Importing firmware into workspace (please wait...)", IProgressMonitor.UNKNOWN);
				project.create(new SubProgressMonitor(monitor, IProgressMonitor.UNKNOWN));
				project.open(new SubProgressMonitor(monitor, IProgressMonitor.UNKNOWN));
				// The firmware nature is appended to the natures the new project got on creation
				// and saved only if the workspace validates the resulting set; otherwise the
				// project is kept without it.
				IProjectDescription description = project.getDescription();
				String [] natures = description.getNatureIds();
				String [] newNatures = new String[natures.length + 1];
				System.arraycopy(natures, 0, newNatures, 0, natures.length);
				newNatures[natures.length] = "fr.ac6.mcu.ide.core.MCUFirmwareProjectNature";
				IStatus status = ResourcesPlugin.getWorkspace().validateNatureSet(newNatures);
				if (status.getCode() == IStatus.OK) {
					description.setNatureIds(newNatures);
					project.setDescription(description, new SubProgressMonitor(monitor, IProgressMonitor.UNKNOWN));
				}
				//Copy content
				FileUtils.copyContentFolderInto(firmwareFile, new File(project.getLocation().toOSString()), new IFolderCopyMonitorAdapter(){

					// The adapter forwards per-file progress of the copy into the project's disk
					// location to the monitor.
					@Override
					public void worked() {
						monitor.worked(1);
					}

					@Override
					public void startTask(File sourceDirectory, long sourceFileCount) {
						// Starts a new task sized by the file count, narrowed from long to int.
						monitor.beginTask(String.format(UiMessages.TargetLibrariesManager_FirmwareCopyTask_StartMonitor_Text,sourceDirectory.getName()), (new Long(sourceFileCount)).intValue());
					}

					@Override
					public boolean isCanceled() {
						// Always false, so the copy runs to the end whatever the monitor's state.
						return false;
					}

					@Override
					public void endTask() {
						monitor.done();
					}

				});
				// The refresh makes the copied files visible as workspace resources; the project
				// is then closed, which is the state a fresh import is returned in.
				project.refreshLocal(IResource.DEPTH_INFINITE, new SubProgressMonitor(monitor, IProgressMonitor.UNKNOWN));
				project.close(new SubProgressMonitor(monitor, IProgressMonitor.UNKNOWN));
				monitor.done();
			}
			catch (CoreException e) {
				e.printStackTrace();
				return null;
			}
			catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			return project;
		}
		return null;
	}
}
