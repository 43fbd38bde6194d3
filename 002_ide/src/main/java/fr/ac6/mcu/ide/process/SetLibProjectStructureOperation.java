/*
 * Turns the wizard's target and library-layout choices into files, symbols and build settings for
 * an existing managed-build project. run reads the values stored by the configuration and
 * structure wizard pages and passes them to doRun, rethrowing a CoreException as an
 * InvocationTargetException. doRun resolves the board and copies a custom board definition into
 * the project. It gathers the extra driver and utility names, may import external firmware, and
 * then has FirmwarePopulateEngine lay out the sources. Last, it writes symbols and excluded paths
 * to the project and, when the engine created one, to its library project.
 */
package fr.ac6.mcu.ide.process;

import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.build.BuildSetupUtilities;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.process.internal.FirmwarePopulateEngine;
import fr.ac6.mcu.ide.process.internal.ProjectUtilities;
import fr.ac6.mcu.ide.ui.wizards.SetProjectStructureWizardPageAbstract;
import fr.ac6.mcu.ide.utils.firmware.FirmwareUtilities;
import fr.ac6.mcu.utils.files.FileUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class SetLibProjectStructureOperation implements IRunnableWithProgress {

	@Override
	public void run(IProgressMonitor monitor)
			throws InvocationTargetException, InterruptedException {
		
		// The configuration-page keys give the project, toolchain prefix and target, while the
		// structure-page keys below control what doRun imports and generates.
		String projectName = (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetConfigWizardPage", "crossProjectName");
		String prefix = (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetConfigWizardPage", "crossCommandPrefix");
		String mcuName = (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetConfigWizardPage", "targetMcu");
		String boardName = (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetConfigWizardPage", "targetBoard");
		
		String emptyPrj = (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetLibProjectStructureWizardPage", "empty");
		String firmImport = (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetLibProjectStructureWizardPage", "firmware_import");
		String driverLoc = (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetLibProjectStructureWizardPage", "driver");
		// The stored lib_type string becomes a Firmware.Type here, so doRun works only with the
		// enum.
		Firmware.Type libType = Firmware.Type.fromString((String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetLibProjectStructureWizardPage", "lib_type"));
		
		String listDrivers = (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetLibProjectStructureWizardPage", "list_drivers");
		String listUtilities = (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetLibProjectStructureWizardPage", "list_utilities");
		String firmwareLoc = (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetLibProjectStructureWizardPage", "firmwareLoc");
		
		// A CoreException reaches the caller as an InvocationTargetException, like the other checked
		// exceptions.
		try {
			doRun(monitor, projectName, prefix, mcuName, boardName, emptyPrj, firmImport, driverLoc, libType,
					listDrivers, listUtilities, firmwareLoc);
		}
		catch (CoreException e) {
			throw new InvocationTargetException(e);
		}
	}    
	/**
	 * method to separate pop-up processing from job processing  
	 */
	public void doRun(IProgressMonitor monitor,
			String projectName, String prefix, String mcuName, String boardName, final String emptyPrj, final String firmImport,
			final String driverLoc, final Firmware.Type libType, final String listDrivers, final String listUtilities, final String firmwareLoc) throws InvocationTargetException, InterruptedException, CoreException {
       
	    // getProject returns a handle even for a project that does not exist, so exists() decides
	    // whether anything is set up at all.
	    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
			
		if(!project.exists())
			return;

		Board board = MCUIdeResources.getInstance().getBoardFromDb(boardName);
		Mcu mcu = MCUIdeResources.getInstance().getMcu(mcuName);

		// A null board with a null mcu does not stop the run here: board stays null, and the
		// custom-definition copy below checks for that.
		if ((board == null) && (mcu != null)) {
			// no board found: build a default one for the selected mcu
			board = new Board();
			board.setMcuId(mcu.getId());
		}
			
        IManagedBuildInfo buildinfo = ManagedBuildManager.getBuildInfo(project);
			
		if (buildinfo == null)
			return;

		// copy the custom board definition file into the project
		try {
			// Only custom boards have a definition file to copy; an IOException is printed and
			// setup continues.
			if ((board != null) && board.isCustom()) {
				FileUtils.copyFileIntoProject(board.getDefFile(), project);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		final ArrayList<String> listAdditionals = new ArrayList<>();

		// A list is split only when it contains a ':'; for example "usb:fatfs" adds two names,
		// while a lone "usb" adds nothing.
		if ((listDrivers != null) && listDrivers.contains(":")) {
			final List<String> listAddDrivers = Arrays.asList(listDrivers.split(":"));

			if (listAddDrivers != null) {
				listAdditionals.addAll(listAddDrivers);
			}
		}

		if ((listUtilities != null) && listUtilities.contains(":")) {
			final List<String> listAddUtilities = Arrays.asList(listUtilities.split(":"));

			if (listAddUtilities != null) {
				listAdditionals.addAll(listAddUtilities);
			}
		}

		// Boolean.TRUE.toString() is "true" and equals is case-sensitive, so any other value,
		// "TRUE" included, skips the import.
		if (firmImport.equals(Boolean.TRUE.toString())) {
			// import the external firmware
			ProjectUtilities.createExternalFirmwareProject(firmwareLoc, monitor);
		}

		// Population runs only for the exact string "false"; otherwise the project keeps just the
		// board file and any imported firmware.
		if (emptyPrj.equals(Boolean.FALSE.toString())) {

			// populate the project with the firmware
			final FirmwarePopulateEngine engine = new FirmwarePopulateEngine(project, board, libType,
					listAdditionals, prefix);

			// valueOf needs a DriverLocationType constant name and throws IllegalArgumentException
			// for anything else; an empty firmwareLoc is passed on as null, the same as a missing
			// one.
			if (SetProjectStructureWizardPageAbstract.DriverLocationType.STATIC.equals(SetProjectStructureWizardPageAbstract.DriverLocationType.valueOf(driverLoc))) {
				engine.doRelyingOnStaticLibraryMode(monitor,
						((firmwareLoc == null) ? null : (firmwareLoc.isEmpty() ? null : firmwareLoc)),
						ProjectUtilities.ProjectType.Library);
			}
			else if (SetProjectStructureWizardPageAbstract.DriverLocationType.PROJECT.equals(SetProjectStructureWizardPageAbstract.DriverLocationType.valueOf(driverLoc))) {

				engine.doRelyingOnInProjectLibraryMode(monitor,
						((firmwareLoc == null) ? null : (firmwareLoc.isEmpty() ? null : firmwareLoc)),
						ProjectUtilities.ProjectType.Library);
			}

			// When the engine made no library project this is null, and symbols and exclusions go
			// only to the main project.
			final IProject libProject = engine.getLibProject();

			final List<String> symbolList = new ArrayList<>();

			// add the libType symbol equivalent to the firmware family
			final Firmware fw = FirmwareUtilities.getFirmware(board, libType);

			// The firmware family symbols come first, and the library type's own build symbol is
			// appended after them.
			if (fw != null) {
				symbolList.addAll(fw.getSymbols());
			}

			// add the libType symbol
			symbolList.add(libType.getBuildSymbol());

			// Both projects get the same symbol list, then the engine's extra symbols in a second
			// setSymbols call.
			BuildSetupUtilities.setSymbols(project, symbolList);

			if (libProject != null)
				BuildSetupUtilities.setSymbols(libProject, symbolList);

			BuildSetupUtilities.setSymbols(project, engine.getExtraSymbolList());

			if (libProject != null)
				BuildSetupUtilities.setSymbols(libProject, engine.getExtraSymbolList());

			// Update excluded path source from the build path of the root and lib project
			BuildSetupUtilities.setExcludedPath(project, engine.getExclude(project, (libProject != null) ? libProject : project).get(project));

			// getExclude returns a map keyed by project, so each project reads its own excluded
			// paths from it.
			if (libProject != null)
				BuildSetupUtilities.setExcludedPath(libProject, engine.getExclude(project, (libProject != null) ? libProject : project).get(libProject));

			// The refresh lets the workspace see files written to disk; a failure is printed, not
			// rethrown.
			try {
				project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
				if (libProject != null)
					libProject.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
			}
			catch (CoreException e) {
				e.printStackTrace();
			}
		}
		
	}	
}
