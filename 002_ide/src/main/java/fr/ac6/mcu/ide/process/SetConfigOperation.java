package fr.ac6.mcu.ide.process;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.build.BuildSetupUtilities;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.process.internal.ProjectUtilities;
import fr.ac6.mcu.ide.registry.IMCUIdeProjectNatureProvider;
import fr.ac6.mcu.ide.registry.MCUIdeRegistry;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.cdt.core.templateengine.SharedDefaults;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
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

/**
 * Wizard runnable that turns an existing CDT managed-build project into an MCU project, using the
 * values entered on the SetConfigWizardPage.
 */
public class SetConfigOperation implements IRunnableWithProgress {

	
	@Override
	public void run(IProgressMonitor monitor)
			throws InvocationTargetException, InterruptedException {
		
		// All inputs are read from the wizard page properties; none is checked for null here, so a
		// missing projectName reaches getProject unchecked.
		String projectName = (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetConfigWizardPage", "crossProjectName");
		String prefix = (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetConfigWizardPage", "crossCommandPrefix");
		String path = (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetConfigWizardPage", "crossCommandPath");
		String mcuName = (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetConfigWizardPage", "targetMcu");
		String boardName = (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetConfigWizardPage", "targetBoard");
				
		// CoreException and BuildException reach the wizard as an InvocationTargetException, so it
		// reports the failure.
		try {
			doRun(monitor, projectName, prefix, path, mcuName, boardName);
		}
		catch (CoreException e) {
			throw new InvocationTargetException(e);
		} catch (BuildException e) {			
			throw new InvocationTargetException(e);
		}
	}    
	
	/**
	 * method to separate pop-up processing from job processing  
	 */
	public void doRun(IProgressMonitor monitor,
			final String projectName, final String prefix, final String path, final String mcuName, final String boardName) throws InvocationTargetException, InterruptedException, CoreException, BuildException {

		// Set the command prefix for the sub processus to run
		SharedDefaults.getInstance().getSharedDefaultsMap().put("prefix", prefix);		
		SharedDefaults.getInstance().updateShareDefaultsMap( SharedDefaults.getInstance().getSharedDefaultsMap());

		// getProject returns a handle even for a name with no project, so existence has to be
		// checked separately.
		final    IProject        project    = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		
		if(!project.exists()){
			return;
		}

		Board board=  MCUIdeResources.getInstance().getBoardFromDb(boardName);
		Mcu mcu = MCUIdeResources.getInstance().getMcu(mcuName);

		// A null board with a known mcu gets a default board carrying only the mcu id; if both are
		// null, there is no target to set up and the project is left as it is.
		if((board ==null) && (mcu != null)){
				// no board found: build a default one for the selected mcu
				board = new Board();
				board.setMcuId(mcu.getId());
		}
		if(board == null)
			return;
		
	    IManagedBuildInfo buildinfo = ManagedBuildManager.getBuildInfo(project);
		
		// Without managed build info there are no configurations to set up, so the project is left
		// with the shared prefix default set but no nature added.
		if(buildinfo == null)
			return;
		
		monitor.subTask("Create new Ac6 MCU project ...");
		
		// Set the MCU project Nature
		ProjectUtilities.setProjectNature(project, "fr.ac6.mcu.ide.core.MCUProjectNature");
			
		// Complete the project type
		Boolean isAddonProjectNature = false;		
		// Every provider may add natures for the board; a single added nature is enough to skip
		// the single-core default nature.
		for(IMCUIdeProjectNatureProvider natureProvider:MCUIdeRegistry.getInstance().getProjectNatureProviderSet() ){
			
			for(String projectNature:natureProvider.getProjectNature(board)){

				ProjectUtilities.setProjectNature(project, projectNature);
				isAddonProjectNature = true; // a vendor specific project type has been set
			}	
		}

		// set the single core project type if no vendor specific is found		
		if(!isAddonProjectNature){
			// Set the single core MCU project target Nature
			ProjectUtilities.setProjectNature(project, "fr.ac6.mcu.ide.core.MCUSingleCoreProjectNature");
		}
		
		// Each configuration gets the same settings; mcu may be null here when no MCU matched
		// mcuName.
		monitor.subTask("Setting up project toolchain ...");

		// Update projet property according to selected data
		for(IConfiguration config:buildinfo.getManagedProject().getConfigurations()){
				
			// store prefix and compilation path within the project properties	
			BuildSetupUtilities.setPrefix(config, prefix);
			BuildSetupUtilities.setPath(config, path);
			BuildSetupUtilities.setMcu(config, mcu);
			BuildSetupUtilities.setFpu(config, mcu);
			BuildSetupUtilities.setBoard(config, board);
			
			// These calls take no selection values, so they are run after prefix, path, mcu, fpu
			// and board are stored on the configuration.
			BuildSetupUtilities.setInstructionSet(config);				
			BuildSetupUtilities.setBuildArtefactExtension(config);			
			BuildSetupUtilities.setScannerDiscovery(config, false);
			BuildSetupUtilities.setDialect(config, MCUIdePlugin.getDefault().getPreferenceStore());

			BuildSetupUtilities.setInfoParallelBuild(config, MCUIdePlugin.getDefault().getPreferenceStore());
		}
		
		// Save the data into the project properties
		ManagedBuildManager.saveBuildInfo(project, true);
		
		monitor.subTask("Add the target symbols ...");
		// update MCU specific symbol
		BuildSetupUtilities.setSymbols(project, board.getSymbols());

		// A refresh failure is only printed, because the build settings have already been saved.
		try {
			project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
		} catch (CoreException e1) {
			e1.printStackTrace();
		}
		
	}
}
