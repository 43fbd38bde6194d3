package fr.ac6.mcu.ide.process.internal;

import fr.ac6.mcu.firmware.core.FirmwareScript;
import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.build.BuildSetupUtilities;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.utils.firmware.FirmwareUtilities;
import fr.ac6.mcu.utils.files.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.build.core.scannerconfig.ScannerConfigBuilder;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.CIncludePathEntry;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICIncludePathEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;

/**
 * This class is used to populate a project with firmware source codes (library and projects).
 */
public class FirmwarePopulateEngine {

	private static String LIBNAME_SUFFIX = "_lib";
	public static final String PATH_SEPARATOR = "/";
	public static final String EXT_HEADER_FILE = ".h";
	private static final String VAR_PROJECT_DIR = "${ProjDirPath}";

	private IProject parentProject;
	private String libProjectName;
	private IProject libProject;
	private boolean alreadyExists = false;
	private Board board;
	private Mcu mcu;
	private String prefix;
	private Firmware.Type libType;
	private FirmwareScript firmwareScript;
	private ArrayList<String> listComponents;

	/**
	 * Initializes a newly created firmware populate engine.
	 * 
	 * @param parentProject
	 *            the project in which to populate the firmware
	 * @param board
	 *            the board to populate
	 * @param libType
	 *            the firmware type
	 * @param listComponents
	 *            the list of components to add into the lib
	 * @param prefix
	 *            the prefix set in the library build configurations
	 */
	public FirmwarePopulateEngine(IProject parentProject, Board board, Firmware.Type libType, ArrayList<String> listComponents, String prefix) {
		this.parentProject = parentProject;
		this.board = board;
		this.mcu = board.getMcu();
		this.prefix = prefix;
		this.listComponents = listComponents;
		this.libType = libType;

		this.libProjectName = getLibProjectname(this.board, libType);

		this.firmwareScript = FirmwareUtilities.getFirmwareScript(this.board, this.libType);
	}

	/**
	 * Populates the firmware in static library mode
	 * 
	 * @param monitor
	 *            Progression monitor
	 * @param firmwareLoc
	 *            Location of the unpacked firmware
	 * @param type
	 *            project type
	 * @throws CoreException
	 *             if population fails
	 */
	public void doRelyingOnStaticLibraryMode(IProgressMonitor monitor, String firmwareLoc, ProjectUtilities.ProjectType type) throws CoreException {
		createStaticLibProject(this.board, this.libType, monitor);

		// A library project that already existed is assumed to be populated and configured, so
		// only the selected components are added to it.
		if(!alreadyExists){
			populateAutoLib(monitor, firmwareLoc);
			try {
				addOptionsToLibProject(monitor);
			} catch (BuildException e1) {
				throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), e1.getMessage(), e1));
			}
		}
		// Runs in both cases, so components chosen for this project reach a shared library
		// project.
		populateAddLib(monitor, firmwareLoc);
		
		// Include paths are recomputed after population because they come from the header folders
		// found on disk.
		addOptionIncludesToProject(this.libProject, monitor);

		if(ProjectUtilities.ProjectType.Executable.equals(type)){
			populateProject(monitor, firmwareLoc);
		}

		// Last, so the parent's own header folders added by populateProject are found.
		addOptionIncludesToParentProject(monitor);
	}


	/**
	 * Populates the firmware in internal library mode
	 * 
	 * @param monitor
	 *            Progression monitor
	 * @param firmwareLoc
	 *            Location of the unpacked firmware
	 * @param type
	 *            project type
	 * @throws CoreException
	 *             if population fails
	 */
	public void doRelyingOnInProjectLibraryMode(IProgressMonitor monitor, String firmwareLoc, ProjectUtilities.ProjectType type) throws CoreException {
		populateLibIntoProject(monitor, firmwareLoc);
		if(ProjectUtilities.ProjectType.Executable.equals(type)){
			populateProject(monitor, firmwareLoc);
		}

		// In this mode the library sources live in the parent project, so one scan covers both.
		addOptionIncludesToProject(this.parentProject, monitor);

	}

	/**
	 * Gives the library project name according to provided data.
	 * 
	 * @param board
	 *            The board to use to compute the library project project name
	 * @param libType
	 *            the firmware type to use to compute the library project name
	 * @return Library project name
	 */
	public static String getLibProjectname(Board board, Firmware.Type libType){
		// For example, board "Board1" with a type whose toString is "X" gives "board1_x_lib";
		// getLibProject must use this same name to find an existing library.
		return (board.getName() + "_" + libType.toString() + LIBNAME_SUFFIX).toLowerCase();		
	}

	/** 
	 * Gives the library project object
	 * 
	 * @return Library project object if it has been set, null otherwise
	 */
	public IProject getLibProject(){
		return libProject;
	}

	/** 
	 * Gives the library project handle in the workspace according to provided data.
	 * 
	 * @param board
	 *            the board
	 * @param libType
	 *            the firmware type
	 * @return Library project object
	 */
	public static IProject getLibProject(Board board, Firmware.Type libType){
		return ResourcesPlugin.getWorkspace().getRoot().getProject(getLibProjectname(board, libType));		
	}


	private void createStaticLibProject(Board board, Firmware.Type libType, IProgressMonitor monitor) throws CoreException {
		this.libProject = getLibProject(board, libType);

		// alreadyExists is set only for a project found before this call. A creation failure is
		// passed on to the caller.
		if(!this.libProject.exists()){
			try {
				this.libProject = ProjectUtilities.getProject(this.libProjectName, monitor, true);
				ProjectUtilities.convertToCDTProject(this.libProject, monitor);
			} catch (CoreException e) {
				throw e;
			}
		}else {
			alreadyExists = true;
		}
	}

	private void addOptionsToLibProject(IProgressMonitor monitor) throws CoreException, BuildException
	{
		monitor.subTask("Configure library option");

		IManagedBuildInfo buildinfo = ManagedBuildManager.getBuildInfo(this.libProject);
		// A project without managed build info keeps its defaults and gets no include paths or
		// symbols here.
		if (buildinfo == null)
			return;

		// Change the build options
		IConfiguration[] configs = buildinfo.getManagedProject().getConfigurations();
		for (IConfiguration config : configs) {
			BuildSetupUtilities.setPrefix(config, this.prefix);
			BuildSetupUtilities.setMcu(config, mcu);
			BuildSetupUtilities.setFpu(config, mcu);
			BuildSetupUtilities.setBoard(config, board);
			BuildSetupUtilities.setDialect(config, MCUIdePlugin.getDefault().getPreferenceStore());
			BuildSetupUtilities.setInfoParallelBuild(config, MCUIdePlugin.getDefault().getPreferenceStore());
			BuildSetupUtilities.setScannerDiscovery(config, false);
		}
		// Saved before the scanner configuration builder runs on each configuration.
		ManagedBuildManager.saveBuildInfo(this.libProject, true);

		// Run the scanner configuration builder on each configuration
		for (IConfiguration config : configs) {
			ScannerConfigBuilder.build(config, 1, new NullProgressMonitor());
		}

		addOptionIncludesToProject(this.libProject, monitor);

		// Firmware symbols come first and the library type's build symbol last; when no firmware
		// is found, only the type symbol is set.
		List<String> symbolList = new ArrayList<>();
		Firmware fw = FirmwareUtilities.getFirmware(this.board, this.libType);
		if(fw !=null)
			symbolList.addAll(fw.getSymbols());
		symbolList.add(libType.getBuildSymbol());
		BuildSetupUtilities.setSymbols(this.libProject, symbolList);		
	}

	private void addOptionIncludesToProject(IProject project, IProgressMonitor monitor) throws CoreException {

		// Quietly skips a library project that could not be created.
		if(!project.exists()) {
			return;
		}

		monitor.subTask("Configure library option");
		// A set, so each include path is added only once.
		Set<String> includePathSet = new HashSet<String>();

		for (String include : getLibraryIncludes(project)) {
			includePathSet.add(VAR_PROJECT_DIR + include);
		}

		// Update project include paths
		BuildSetupUtilities.setIncludeLocalPath(project, includePathSet);

	}

	private void addOptionIncludesToParentProject(IProgressMonitor monitor) throws CoreException {
		if(this.libProject.exists()){

			try {
				// Add project reference between new lib project and current project
				IProjectDescription desc = this.parentProject.getDescription();
				IProject[] refList = desc.getReferencedProjects();
				IProject[] newRefList = refList;
				// Appends the library to the existing references.
				newRefList = insertIntoArray(newRefList, this.libProject); 
				desc.setReferencedProjects(newRefList);
				parentProject.setDescription(desc, monitor);
				
				// Add library configuration reference into current project
				ICProjectDescription cdesc = CoreModel.getDefault().getProjectDescription(parentProject);			
                for (ICConfigurationDescription conf : cdesc.getConfigurations()){					
					Map<String, String> map = conf.getReferenceInfo();
					ICProjectDescription libProjDesc = CoreModel.getDefault().getProjectDescription(this.libProject);
					// Assumes the library project has a configuration with the same name as each
					// parent configuration, for example Debug mapped to Debug.
					map.put(this.libProject.getName(), libProjDesc.getConfigurationByName(conf.getName()).getId());						
					conf.setReferenceInfo(map);
				}
				CoreModel.getDefault().setProjectDescription(parentProject, cdesc, true, null);

				// Update project include paths
				ArrayList<ICIncludePathEntry> includeEntries = new ArrayList<ICIncludePathEntry>();

				for (String include : getLibraryIncludes(this.libProject)) {
					// Library folders are given as workspace paths, "/<lib project name><folder>",
					// so they resolve wherever the library project lives.
					includeEntries.add(new CIncludePathEntry("/" + this.libProject.getName() + include, ICSettingEntry.VALUE_WORKSPACE_PATH));
				}
				// The parent's own header folders stay relative to ${ProjDirPath}.
				for (String include : getLibraryIncludes(this.parentProject)) {
					includeEntries.add(new CIncludePathEntry(VAR_PROJECT_DIR + include, 4));
				}
				BuildSetupUtilities.setIncludePath(parentProject, includeEntries);

			} catch (CoreException e) {
				throw e;
			}
		}
	}

	@SuppressWarnings("unused")
	private void populateAutoLib(IProgressMonitor monitor, String firmwareLoc) {
		if(MCUIdePlugin.hasAdditional()){
			String[] additionnalLoc = new String[1];
			// An additional installation adds its "builtin" folder as an extra firmware source
			// location; the same pattern applies in the other populate methods.
			additionnalLoc[0] = new File(MCUIdePlugin.getAdditionalFile(), "builtin").getAbsolutePath();
			// Without an unpacked firmware location or a firmware script nothing is populated.
			if(firmwareLoc != null && firmwareScript != null){
				firmwareScript.populateAutoLibrary(firmwareLoc, additionnalLoc, this.libProject);
			}
		}else{
			if(firmwareLoc != null && firmwareScript != null){
				firmwareScript.populateAutoLibrary(firmwareLoc, null, this.libProject);
			}
		}
	}

	@SuppressWarnings("unused")
	private void populateAddLib(IProgressMonitor monitor, String firmwareLoc) {
		if(MCUIdePlugin.hasAdditional()){
			String[] additionnalLoc = new String[1];
			additionnalLoc[0] = new File(MCUIdePlugin.getAdditionalFile(), "builtin").getAbsolutePath();
			if(firmwareLoc != null && firmwareScript != null){
				firmwareScript.populateAddLibrary(firmwareLoc, additionnalLoc, listComponents, libProject);
			}
		}else{
			if(firmwareLoc != null && firmwareScript != null){
				firmwareScript.populateAddLibrary(firmwareLoc, null, listComponents, libProject);
			}
		}
	}

	@SuppressWarnings("unused")
	private void populateLibIntoProject(IProgressMonitor monitor, String firmwareLoc) {
		if(MCUIdePlugin.hasAdditional()){
			String[] additionnalLoc = new String[1];
			additionnalLoc[0] = new File(MCUIdePlugin.getAdditionalFile(), "builtin").getAbsolutePath();
			if(firmwareLoc != null && firmwareScript != null){
				firmwareScript.populateLibrary(firmwareLoc, additionnalLoc, listComponents, parentProject);
			}
		}else{
			if(firmwareLoc != null && firmwareScript != null){
				firmwareScript.populateLibrary(firmwareLoc, null, listComponents, parentProject);
			}
		}
	}

	@SuppressWarnings("unused")
	private void populateProject(IProgressMonitor monitor, String firmwareLoc) {

		if(MCUIdePlugin.hasAdditional()){
			String[] additionnalLoc = new String[1];
			additionnalLoc[0] = new File(MCUIdePlugin.getAdditionalFile(), "builtin").getAbsolutePath();
			if(firmwareLoc != null && firmwareScript != null){
				firmwareScript.populateProject(firmwareLoc, additionnalLoc, listComponents, parentProject);
			}
		}else{
			if(firmwareLoc != null && firmwareScript != null){
				firmwareScript.populateProject(firmwareLoc, null, listComponents, parentProject);
			}
		}
	}

	private ArrayList<String> getLibraryIncludes(IProject project){
		return getListIncludeRelativePath(new File(project.getLocation().toString()));
	}

	private static ArrayList<File> getListIncludeFile(File libFile){
		ArrayList<File> listIncludes= new ArrayList<>();
		// Collects directories, not headers: a directory is listed once if it directly holds at
		// least one .h file, and subdirectories are searched recursively.
		for (File f: libFile.listFiles()) {
			if( f.isFile() && f.getName().endsWith(EXT_HEADER_FILE) && !listIncludes.contains(libFile)){
				listIncludes.add(libFile);
			}
			if(f.isDirectory()) {
				listIncludes.addAll(getListIncludeFile(f));
			}
		}
		return listIncludes;		
	}

	private static ArrayList<String> getListIncludeRelativePath(File rootFile){
		ArrayList<String> listIncludesPath= new ArrayList<>();
		for(File f : getListIncludeFile(rootFile)){
			// For example, root /ws/proj and folder /ws/proj/inc give "/inc"; a root holding
			// headers gives "". Backslashes become "/" so the paths are the same on Windows.
			listIncludesPath.add(f.getAbsolutePath().replace(rootFile.getAbsolutePath(),"").replace("\\", PATH_SEPARATOR));
		}
		return listIncludesPath;				
	}

	/**
	 * Checks if the native firmware is used or the external one
	 * 
	 * @return true if the firmware is a native firmware, false if it
	 *         is external (in both case, a firmware script is always used)
	 */
	public boolean isNativeFirmware(){
		// True when the script file name, without extension, contains "<formatted board
		// name>_<type>". Without a script nothing is native.
		return firmwareScript != null && FileUtils.stripExtension(firmwareScript.getFile().getName()).contains(MCUIdeResources.formattedStr(this.board.getName()) + "_" + this.libType.toString());
	}

	/**
	 *  Get excluded files and folders path from 'libProj' when it is copied into 'proj'.
	 *
	 *  @param proj Importing lib project
	 *  @param libProj lib source code project
	 *  @return the exclude relative path list for each project
	 */
 	public Map<IProject, ArrayList<IPath>> getExclude(IProject proj, IProject libProj){
		Map<IProject, ArrayList<IPath>> map;
		if (firmwareScript == null) {
			return new HashMap<>();
		}
		try {
			// With no library project, the project is both the importer and the source of the
			// library files, as in in-project library mode.
			map = firmwareScript.getExcluded(proj, (libProj == null)? proj:libProj, listComponents);
			return map;
		} catch (CoreException e) {
			e.printStackTrace();
		}
		// Null, not an empty map, when the firmware script fails.
		return null;	
	}

	/**
	 *  Get the extra symbolic constant list to add to projects
	 *
	 *  @return the extra symbol list
	 */
	public List<String> getExtraSymbolList(){
		return firmwareScript != null ? firmwareScript.getExtraSymbolList(listComponents) : new ArrayList<String>();
	}

	/**
	 * insert a project into an IProject list
	 * 
	 * @param tab
	 *            the list on which the project must be added
	 * @param element
	 *            the project to add
	 * @return
	 *            the list after the insertion
	 */
	private static IProject[] insertIntoArray(IProject[] tab, IProject element){
		int taille = tab.length;
		IProject[] dest = new IProject[taille+1];
		// Copies into a new array one element longer, so the caller's array is never modified.
		System.arraycopy(tab, 0, dest, 0, taille);
		dest[taille] = element;
		return dest;
	}
}
