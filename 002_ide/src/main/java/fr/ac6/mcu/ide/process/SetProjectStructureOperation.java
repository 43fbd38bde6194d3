/*
 * Sets up a newly created C/C++ project from the choices saved on the project wizard pages. run
 * reads the page properties and hands them to doRun. doRun creates the src, inc and startup
 * folders, optionally imports the firmware, and then takes one of two paths. The first populates
 * the project from a firmware package: it sets build symbols and exclusions, generates files, and
 * registers source folders. The second generates only a minimal project. Source folders are found
 * by scanning the project directory on disk for .c or .cpp files, and each one is added to every
 * build configuration's source entries.
 */
package fr.ac6.mcu.ide.process;

import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.build.BuildSetupUtilities;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.engine.CustomBoardGenerator;
import fr.ac6.mcu.ide.engine.MCULinkerScriptGeneratorFactory;
import fr.ac6.mcu.ide.engine.MinimalProjectGenerator;
import fr.ac6.mcu.ide.process.internal.FirmwarePopulateEngine;
import fr.ac6.mcu.ide.process.internal.ProjectUtilities;
import fr.ac6.mcu.ide.ui.wizards.SetProjectStructureWizardPageAbstract;
import fr.ac6.mcu.ide.utils.firmware.FirmwareUtilities;
import fr.ac6.mcu.utils.files.FileUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.settings.model.CSourceEntry;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.cdt.core.settings.model.WriteAccessException;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Sets up the structure of a new project from the values entered in the
 * project wizard pages.
 */
public class SetProjectStructureOperation implements IRunnableWithProgress {

	/**
	 * Folder names created directly under the project root by createProjectDefaultStructure, each
	 * also registered as a source entry.
	 */
	public static final String SOURCES_DIR = "src"; //$NON-NLS-1$
	public static final String INCLUDES_DIR = "inc"; //$NON-NLS-1$
	public static final String STARTUP_DIR = "startup"; //$NON-NLS-1$
	/**
	 * Deleted from an empty project when the startup code is left out and no library type is set.
	 */
	private static String SYSMEM_FILE = "sysmem.c";
	/**
	 * Suffixes checked with endsWith: a file such as main.c or app.cpp makes its enclosing
	 * top-level folder a source folder.
	 */
	public static final String EXT_SOURCE_C_FILE = ".c";

	public static final String EXT_SOURCE_CPP_FILE = ".cpp";

	/**
	 * All inputs are read from the wizard page properties. A CoreException from the setup reaches
	 * the caller as an InvocationTargetException.
	 */
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			// Every input is a page property stored under a page ID and key, then cast to String;
			// a property holding another type would throw ClassCastException here.
			String projectName = (String) MBSCustomPageManager.getPageProperty(
					"fr.ac6.mcu.ide.build.SetConfigWizardPage", "crossProjectName");
			String prefix = (String) MBSCustomPageManager.getPageProperty(
					"fr.ac6.mcu.ide.build.SetConfigWizardPage", "crossCommandPrefix");
			String mcuName = (String) MBSCustomPageManager.getPageProperty(
					"fr.ac6.mcu.ide.build.SetConfigWizardPage", "targetMcu");
			String boardName = (String) MBSCustomPageManager.getPageProperty(
					"fr.ac6.mcu.ide.build.SetConfigWizardPage", "targetBoard");

			String emptyPrj = (String) MBSCustomPageManager
					.getPageProperty("fr.ac6.mcu.ide.build.SetProjectStructureWizardPage", "empty");
			String noStartup = (String) MBSCustomPageManager
					.getPageProperty("fr.ac6.mcu.ide.build.SetProjectStructureWizardPage",
							"without_startup");
			String firmImport = (String) MBSCustomPageManager.getPageProperty(
					"fr.ac6.mcu.ide.build.SetProjectStructureWizardPage", "firmware_import");
			String driverLoc = (String) MBSCustomPageManager.getPageProperty(
					"fr.ac6.mcu.ide.build.SetProjectStructureWizardPage", "driver");
			// Converts the lib_type text into a Firmware.Type before the setup starts.
			Firmware.Type libType = Firmware.Type.fromString((String) MBSCustomPageManager
					.getPageProperty("fr.ac6.mcu.ide.build.SetProjectStructureWizardPage",
							"lib_type"));
			String listDrivers = (String) MBSCustomPageManager.getPageProperty(
					"fr.ac6.mcu.ide.build.SetProjectStructureWizardPage", "list_drivers");
			String listUtilities = (String) MBSCustomPageManager.getPageProperty(
					"fr.ac6.mcu.ide.build.SetProjectStructureWizardPage", "list_utilities");
			String firmwareLoc = (String) MBSCustomPageManager.getPageProperty(
					"fr.ac6.mcu.ide.build.SetProjectStructureWizardPage", "firmwareLoc");

			try {
				doRun(monitor, projectName, prefix, mcuName, boardName, emptyPrj, noStartup, firmImport, driverLoc,
						libType, listDrivers, listUtilities, firmwareLoc);
			} catch (CoreException e) {
				// Wraps the checked CoreException, because IRunnableWithProgress.run only allows
				// InvocationTargetException and InterruptedException.
				throw new InvocationTargetException(e);
			}
	}

	/**
	 * Does the actual setup from explicit arguments, so it can be called without the wizard. Flag
	 * arguments are compared against the literal strings "true" and "false". It returns without
	 * doing anything if the named project does not exist in the workspace.
	 */
	public void doRun(IProgressMonitor monitor, String projectName, String prefix, String mcuName, String boardName,
			String emptyPrj, String noStartup, String firmImport, String driverLoc, Firmware.Type libType,
			String listDrivers, String listUtilities, String firmwareLoc)
			throws InvocationTargetException, InterruptedException, CoreException {

		Board board = MCUIdeResources.getInstance().getBoardFromDb(boardName);
		Mcu mcu = MCUIdeResources.getInstance().getMcu(mcuName);
		
		// if requested target board is generic
		if(board == null && mcu != null) {
			board = new Board();
			board.setMcuId(mcu.getId());
		}

		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		if (!project.exists())
			return;

		// Create default structure : src, inc, startup...
		createProjectDefaultStructure(project, monitor);

		// Collect additional drivers and utilities
		ArrayList<String> listAdditionals = new ArrayList<String>();
		// The list is split only when it contains a colon: "A:B" adds A and B, while a single name
		// "A" with no colon adds nothing.
		if (listDrivers != null && listDrivers.contains(":")) {
			List<String> listAddDrivers = Arrays.asList(listDrivers.split(":"));
			if (listAddDrivers != null)
				listAdditionals.addAll(listAddDrivers);
		}

		if (listUtilities != null && listUtilities.contains(":")) {
			List<String> listAddUtilities = Arrays.asList(listUtilities.split(":"));
			if (listAddUtilities != null)
				listAdditionals.addAll(listAddUtilities);
		}

		// Runs before the firmware engine, so that the imported firmware project exists when the
		// project is populated.
		if (firmImport.equals("true")) {
			ProjectUtilities.createExternalFirmwareProject(firmwareLoc, monitor);
		}

		// Only non-generic boards get their custom board description added to the project.
		if(!board.isGeneric()) {
		new CustomBoardGenerator(board, MCUIdeProjectTargetPartsManager.BoardUsageType.NEW_PRJ_SETUP).addCustomBoardToProject(project);
		}
		// The string "false" selects full population from firmware. Any other value falls through
		// to the minimal branch.
		if (emptyPrj.equals("false")) {
			FirmwarePopulateEngine engine = new FirmwarePopulateEngine(project, board, libType, listAdditionals, prefix);
			

			// Enum.valueOf throws IllegalArgumentException for an unknown name. An empty
			// firmwareLoc is passed as null in both modes. For a value that is neither STATIC nor
			// PROJECT, no library mode runs.
			if (SetProjectStructureWizardPageAbstract.DriverLocationType.STATIC
					.equals(SetProjectStructureWizardPageAbstract.DriverLocationType.valueOf(driverLoc))) {
				engine.doRelyingOnStaticLibraryMode(monitor, firmwareLoc == null ? null : firmwareLoc.isEmpty() ? null : firmwareLoc, ProjectUtilities.ProjectType.Executable);
			} else if (SetProjectStructureWizardPageAbstract.DriverLocationType.PROJECT
					.equals(SetProjectStructureWizardPageAbstract.DriverLocationType.valueOf(driverLoc))) {
				engine.doRelyingOnInProjectLibraryMode(monitor, firmwareLoc == null ? null : firmwareLoc.isEmpty() ? null : firmwareLoc, ProjectUtilities.ProjectType.Executable);
			}
			
			// A null result means no separate library project, so every later step applies to the
			// main project alone.
			IProject libProj = engine.getLibProject();

			// Set defaults build symbols from board and lib type
			List<String> symbolList = new ArrayList<String>();			
			// The defaults are the firmware's own symbols, if a firmware matches the board and
			// library type, followed by the library type's build symbol. The same list goes to the
			// main project and to the library project.
			Firmware fw =  FirmwareUtilities.getFirmware(board, libType);
			if(fw != null) {
				symbolList.addAll(fw.getSymbols());
			}
			symbolList.add(libType.getBuildSymbol());
			BuildSetupUtilities.setSymbols(project, symbolList);
			if(libProj != null) {
				BuildSetupUtilities.setSymbols(libProj, symbolList);
			}
			
			// Set additional build symbols from the engine
			BuildSetupUtilities.setSymbols(project, engine.getExtraSymbolList());
			if(libProj != null) {
				BuildSetupUtilities.setSymbols(libProj, engine.getExtraSymbolList());
			}

			// Custom boards get a custom minimal project. Other boards get a minimal project only
			// when the firmware is not native, plus a linker script.
			if (board.isCustom()) {
				MinimalProjectGenerator.generateCustomMinimal(project, board);

			} else {
				// Non-native firmware needs a minimal project
				if(!engine.isNativeFirmware()) {
					MinimalProjectGenerator.generateIncompletFirwareMinimal(project, board);
				}

				// Generate Linker Script if none exists yet
				IFile fileLD = project.getFile("LinkerScript.ld");
				if (!fileLD.exists()) {
					MCULinkerScriptGeneratorFactory.createLinkerScriptGenerator(project).generate(board);
				}

			}

			// Init source entries
			for (IFolder ifolder : getListSourceFolder(project)) {
				try {
					createSourceFolder(monitor, project, ifolder);
				} catch (WriteAccessException e) {
					e.printStackTrace();
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
			
			// Exclude path for project starting from source entries.

			try {
				// Firmware driver paths excluded from main project
				BuildSetupUtilities.setExcludedPath(project,
						engine.getExclude(project, libProj != null ? libProj : project).get(project));
				if (libProj != null) {
					BuildSetupUtilities.setExcludedPath(libProj,
							engine.getExclude(project, libProj != null ? libProj : project).get(libProj));
				}

				// Set indexer mode
				BuildSetupUtilities.setIndexerMode(libProj != null ? libProj : project, 1);

				// Refreshes both projects to full depth, so the workspace sees the files created
				// on disk.
				project.refreshLocal(IResource.DEPTH_INFINITE,  new NullProgressMonitor());
				if(libProj != null) {
					libProj.refreshLocal(IResource.DEPTH_INFINITE,  new NullProgressMonitor());
				}
				
			} catch (CoreException e1) {
				e1.printStackTrace();
			}

		} else {

			// A null or "false" without_startup produces a minimal project. Otherwise sysmem.c is
			// removed, but only when no library type is set.
			if (noStartup == null || noStartup.equals("false")) {
				MinimalProjectGenerator.generateMinimal(project, board);
			} else {
				if (libType == null || libType.toString().isEmpty()) {
					FileUtils.removeFileInProject(project, SYSMEM_FILE);
				}

			}

		}

	}

	/**
	 * Folders that already exist are neither recreated nor registered here. A CoreException on one
	 * folder stops the remaining folders and is only printed.
	 */
	private void createProjectDefaultStructure(IProject project, IProgressMonitor monitor) {
		try {
			IFolder ifolder = project.getFolder(SOURCES_DIR);
			if (!ifolder.exists()) {
				ifolder.create(true, true, monitor);
				createSourceFolder(monitor, project, ifolder);
			}
			ifolder = project.getFolder(INCLUDES_DIR);
			if (!ifolder.exists()) {
				ifolder.create(true, true, monitor);
				createSourceFolder(monitor, project, ifolder);
			}

			ifolder = project.getFolder(STARTUP_DIR);
			if (!ifolder.exists()) {
				ifolder.create(true, true, monitor);
				createSourceFolder(monitor, project, ifolder);
			}

		} catch (CoreException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Rebuilds every configuration's source entries so that they include the folder. The
	 * description is read once, changed for each configuration, and saved once at the end.
	 */
	private void createSourceFolder(IProgressMonitor monitor, IProject projectHandle, IFolder folder)
			throws CoreException, WriteAccessException {
		ICSourceEntry folderEntry = new CSourceEntry(folder, null, 0);
		ICProjectDescription description = CCorePlugin.getDefault().getProjectDescription(projectHandle);
		for (ICConfigurationDescription config : description.getConfigurations()) {

			ICSourceEntry[] entries = config.getSourceEntries();

			// Drop entries pointing at the project root
			Set<ICSourceEntry> set = new HashSet<ICSourceEntry>();
			boolean isPresent = false;
			for (int i = 0; i < entries.length; i++) {
				// A path with one segment, such as "/proj", is the project root and is left out of
				// the new set. "/proj/src" has two segments and is kept.
				if (new Path(entries[i].getValue()).segmentCount() == 1) {
				} else {

					// Check whether the folder is already a source entry
					if (new Path(entries[i].getValue()).equals(new Path(folderEntry.getName()))) {
						// When the folder is already listed, the existing entry is kept and no
						// second entry for the same path is added.
						isPresent = true;
					}
					set.add(entries[i]);
				}

			}

			// append new source folder
			if (!isPresent)
				set.add(folderEntry);

			config.setSourceEntries(set.toArray(new ICSourceEntry[set.size()]));
		}

		// Saves all the changed configurations in a single call; until then, the changes exist
		// only in the description object.
		CCorePlugin.getDefault().setProjectDescription(projectHandle, description, false, monitor);
	}
	

	/**
	 * Maps each source folder found on disk to a project folder of the same name, so only folders
	 * at the top level of the project location are returned.
	 */
	public static ArrayList<IFolder> getListSourceFolder(IProject proj) {
		ArrayList<IFolder> listSrcFolder = new ArrayList<IFolder>();
		ArrayList<File> listFiles = getListSourceFolder(new File(proj.getLocation().toOSString()));
		for (File f : listFiles) {
			listSrcFolder.add(proj.getFolder(f.getName()));
		}
		return listSrcFolder;
	}

	private static ArrayList<File> getListSourceFolder(File libFile) {
		ArrayList<File> listIncludes = new ArrayList<File>();
		// Looks only at the direct children of the directory. Plain files at this level are
		// skipped.
		for (File f : libFile.listFiles()) {
			if (f.isDirectory()) {
				if (isSourceFolder(f)) {
					listIncludes.add(f);
				}
			}
		}
		return listIncludes;
	}

	private static boolean isSourceFolder(File folder) {
		if (folder.isDirectory()) {
			boolean containsSrc = false;
			// Stops scanning as soon as one child yields a source file.
			for (File f : folder.listFiles()) {
				containsSrc |= containsSourceFile(f);
				if (containsSrc) {
					break;
				}
			}
			return containsSrc;
		}
		return false;
	}

	/**
	 * Checks recursively, depth first. A file matches by its suffix, and a directory matches when
	 * any of its descendants does; for example, src/drivers/uart.c makes src match.
	 */
	private static boolean containsSourceFile(File file) {
		if (file.isFile()) {
			if (file.getName().endsWith(EXT_SOURCE_C_FILE) || file.getName().endsWith(EXT_SOURCE_CPP_FILE)) {
				return true;
			}
		}
		if (file.isDirectory()) {
			boolean containsSrc = false;
			for (File f : file.listFiles()) {
				containsSrc |= containsSourceFile(f);
				if (containsSrc) {
					break;
				}
			}
			return containsSrc;
		}
		return false;
	}


}
