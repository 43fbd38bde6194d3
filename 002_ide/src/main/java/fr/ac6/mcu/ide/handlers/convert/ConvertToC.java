/*
 * Converts the project selected in the workbench from C++ to C by removing the C++ nature and
 * copying C++-side build and language settings onto the C side. The work runs in three stages
 * against shared project state: the nature set is rewritten if the workspace accepts it, then each
 * managed build configuration copies linker options from the C++ linker tool to the C linker tool
 * before the build info is saved, then g++ include paths, macros, library files and library paths
 * are copied into the gcc settings of each CDT configuration and the description is written back.
 * The project is then refreshed. Core failures in the first two stages become ExecutionException,
 * while build errors for a configuration and refresh failures are only printed.
 */
package fr.ac6.mcu.ide.handlers.convert;

import fr.ac6.mcu.ide.build.BuildSetupUtilities;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICFolderDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSetting;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Command handler bound to the C conversion; it holds no state, so every run works only on what
 * the current selection adapts to.
 */
public class ConvertToC extends AbstractHandler {

	public ConvertToC() {
	}

	/**
	 * Returns null on every path; the effect of a run is the project changes it makes, and it
	 * silently does nothing without an active window or an adaptable first selected element.
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window != null) {
			IStructuredSelection selection = (IStructuredSelection) window.getSelectionService().getSelection();
			Object firstElement = selection.getFirstElement();
			
			// An empty selection gives a null first element, which fails this test, so nothing is
			// changed.
			if (firstElement instanceof IAdaptable)
		    {
				IProject project = ((IAdaptable)firstElement).getAdapter(IProject.class);
    		    
    			try {			
					IProjectDescription description = project.getDescription();

					String[] natures = description.getNatureIds();
					
					// Every occurrence of the C++ nature id is dropped; if the project never had
					// it, the new array holds the same ids in the same order.
					String[] newNatures = removeElement( natures, BuildSetupUtilities.CPP_NATURE_ID);
					
					// The workspace checks the reduced nature set as a whole; when the status is
					// not OK the natures stay as they were, yet the build and language settings
					// below are still rewritten.
					IStatus status = ResourcesPlugin.getWorkspace().validateNatureSet(newNatures);

					// check the status and decide what to do
					if (status.getCode() == IStatus.OK) {
					    description.setNatureIds(newNatures);
					    // The null progress monitor means the description is applied without
					    // progress reporting.
					    project.setDescription(description, null);
					} 
				} catch (CoreException e) {
					throw new ExecutionException(e.getMessage(), e);
				}
				
				try {
					// Without managed build info the method returns here, after the nature change
					// but before any option copy, language settings update or refresh.
					IManagedBuildInfo buildinfo = ManagedBuildManager.getBuildInfo(project);
					if (buildinfo == null) {
						return null;
					}
	
					IConfiguration[] configs = buildinfo.getManagedProject().getConfigurations();
					for (IConfiguration config : configs) {
						// Writes each configuration name to standard output as it is processed.
						System.out.println(config.getName());
						
						IToolChain toolchain = config.getToolChain();
						
						// Tools are looked up by superclass id, so tools derived from these linker
						// definitions also match.
						ITool tools_c[] = toolchain.getToolsBySuperClassId("fr.ac6.managedbuild.tool.gnu.cross.c.linker");
						ITool tools_cpp[] = toolchain.getToolsBySuperClassId("fr.ac6.managedbuild.tool.gnu.cross.cpp.linker");
						try {
							if (tools_c == null || tools_cpp == null || tools_c.length == 0 || tools_cpp.length == 0) {
								// A configuration without both linker tools is skipped.
								continue;
							}
							
							// Only the first matching tool on each side is used when several
							// derive from the same id.
							ITool tool_cpp = tools_cpp[0];
							ITool tool_c = tools_c[0];
							
							IOption option;
							
							/* Linker script file */
							option = tool_cpp.getOptionBySuperClassId(BuildSetupUtilities.TOOL_CPP_LINKER_SCRIPT_ID);
							// Each option is copied only when the C++ side defines it; the target
							// is the C linker option with the matching role, found the same way by
							// superclass id.
							if (option != null) {
								String script_path = option.getStringValue();
							    
								ManagedBuildManager.setOption(
										config,
										tool_c,
										tool_c.getOptionBySuperClassId(BuildSetupUtilities.TOOL_C_LINKER_SCRIPT_ID),
										script_path);			
							}
							
							/* Linker map file */
							option = tool_cpp.getOptionBySuperClassId(BuildSetupUtilities.TOOL_CPP_LINKER_MAP_ID);
							if (option != null) {
								String map_path = option.getStringValue();
							    
								ManagedBuildManager.setOption(
										config,
										tool_c,
										tool_c.getOptionBySuperClassId(BuildSetupUtilities.TOOL_C_LINKER_MAP_ID),
										map_path);			
							}
							
							/* Linker remove unused sections */							
							if ((option = tool_cpp.getOptionBySuperClassId(BuildSetupUtilities.TOOL_CPP_LINKER_GCSECTIONS_ID)) != null) {
								// Boolean options are copied with their current value, so a false
								// on the C++ side also clears the C option.
								boolean remove_unused_sections = option.getBooleanValue();
							    
								ManagedBuildManager.setOption(
										config,
										tool_c,
										tool_c.getOptionBySuperClassId(BuildSetupUtilities.TOOL_C_LINKER_GCSECTIONS_ID),
										remove_unused_sections);			
							}
							
							/* Linker libmath */							
							if ((option = tool_cpp.getOptionBySuperClassId(BuildSetupUtilities.TOOL_CPP_LINKER_LIBMATH_ID)) != null) {
								boolean libmath = option.getBooleanValue();
							    
								ManagedBuildManager.setOption(
										config,
										tool_c,
										tool_c.getOptionBySuperClassId(BuildSetupUtilities.TOOL_C_LINKER_LIBMATH_ID),
										libmath);			
							}
							
							/* Linker do not start */							
							if ((option = tool_cpp.getOptionBySuperClassId("gnu.cpp.link.option.nostart")) != null) {
								// From here on the option ids are literals rather than shared
								// constants, and each C++ id has a C counterpart of the same
								// suffix.
								boolean nostart = option.getBooleanValue();
							    
								ManagedBuildManager.setOption(
										config,
										tool_c,
										tool_c.getOptionBySuperClassId("gnu.c.link.option.nostart"),
										nostart);			
							}
							
							/* Linker do not use the standard system default libraries */							
							if ((option = tool_cpp.getOptionBySuperClassId("gnu.cpp.link.option.nodeflibs")) != null) {
								boolean nodeflibs = option.getBooleanValue();
							    
								ManagedBuildManager.setOption(
										config,
										tool_c,
										tool_c.getOptionBySuperClassId("gnu.c.link.option.nodeflibs"),
										nodeflibs);			
							}
							
							/* Linker do not use the standard system standard libraries */							
							if ((option = tool_cpp.getOptionBySuperClassId("gnu.cpp.link.option.nostdlibs")) != null) {
								boolean nodeflibs = option.getBooleanValue();
							    
								ManagedBuildManager.setOption(
										config,
										tool_c,
										tool_c.getOptionBySuperClassId("gnu.c.link.option.nostdlibs"),
										nodeflibs);			
							}
							
							/* Linker strip symbols */							
							if ((option = tool_cpp.getOptionBySuperClassId("gnu.cpp.link.option.strip")) != null) {
								boolean strip = option.getBooleanValue();
							    
								ManagedBuildManager.setOption(
										config,
										tool_c,
										tool_c.getOptionBySuperClassId("gnu.c.link.option.strip"),
										strip);			
							}
							
							/* Linker flags */							
							if ((option = tool_cpp.getOptionBySuperClassId("gnu.cpp.link.option.flags")) != null) {
								// The C++ flags option maps to the C option with the different id
								// suffix ldflags; the single string is copied as is.
								String strip = option.getStringValue();
							    
								ManagedBuildManager.setOption(
										config,
										tool_c,
										tool_c.getOptionBySuperClassId("gnu.c.link.option.ldflags"),
										strip);			
							}
							
							/* Linker other objects */							
							if ((option = tool_cpp.getOptionBySuperClassId("gnu.cpp.link.option.other")) != null) {
								// This option is read with getStringListValue, while user objects,
								// libraries and paths below use getBasicStringListValue.
								String[] mcu_lib_specs = option.getStringListValue();
							    
								ManagedBuildManager.setOption(
										config,
										tool_c,
										tool_c.getOptionBySuperClassId("gnu.c.link.option.other"),
										mcu_lib_specs);			
							}
							
							/* Linker user objet files */							
							if ((option = tool_cpp.getOptionBySuperClassId("gnu.cpp.link.option.userobjs")) != null) {
								String[] user_objs = option.getBasicStringListValue();
							    
								ManagedBuildManager.setOption(
										config,
										tool_c,
										tool_c.getOptionBySuperClassId("gnu.c.link.option.userobjs"),
										user_objs);			
							}
							
							/* Linker libraries */							
							if ((option = tool_cpp.getOptionBySuperClassId("gnu.cpp.link.option.libs")) != null) {
								String[] libs = option.getBasicStringListValue();
							    
								ManagedBuildManager.setOption(
										config,
										tool_c,
										tool_c.getOptionBySuperClassId("gnu.c.link.option.libs"),
										libs);			
							}
							
							/* Linker libraries paths */							
							if ((option = tool_cpp.getOptionBySuperClassId("gnu.cpp.link.option.paths")) != null) {
								String[] paths = option.getBasicStringListValue();
							    
								ManagedBuildManager.setOption(
										config,
										tool_c,
										tool_c.getOptionBySuperClassId("gnu.c.link.option.paths"),
										paths);			
							}
						} catch (BuildException e) {
							// A BuildException stops the remaining option copies for this
							// configuration only; options already set stay set and the loop goes
							// on to the next configuration.
							e.printStackTrace();
						}
					}
					
					// save the modification
					ManagedBuildManager.saveBuildInfo(project, true);

					// now we modify the project language settings
					ICProjectDescription cdesc = CoreModel.getDefault().getProjectDescription(project);
					
					// Changes go into this project description and only take effect when it is set
					// back on the project after the loop.
					for (ICConfigurationDescription conf: cdesc.getConfigurations()) {
						//get C++ settings for current config
						ICLanguageSetting cpplang = getLanguageSetting(conf, "org.eclipse.cdt.core.g++");
						// Without g++ settings there is nothing to copy for this configuration.
						if (cpplang == null) {
							// A configuration without g++ language settings keeps its C settings
							// unchanged.
							continue;
						}
						//get include paths, macros and libraries from C++ settings to apply them to C settings
						List<ICLanguageSettingEntry> projectIncludePaths = cpplang.getSettingEntriesList(ICLanguageSettingEntry.INCLUDE_PATH);
						List<ICLanguageSettingEntry> listMacro = cpplang.getSettingEntriesList(ICLanguageSettingEntry.MACRO);
						List<ICLanguageSettingEntry> listLibFile = cpplang.getSettingEntriesList(ICLanguageSettingEntry.LIBRARY_FILE);
						List<ICLanguageSettingEntry> listLibPath = cpplang.getSettingEntriesList(ICLanguageSettingEntry.LIBRARY_PATH);
						
						//get C settings
						ICLanguageSetting clang = getLanguageSetting(conf, "org.eclipse.cdt.core.gcc");
						// When no gcc setting exists, the lists read above are discarded for this
						// configuration.
						if (clang != null) {
							// A null list leaves that entry kind of the C setting untouched, while
							// an empty list replaces it with nothing.
							if (projectIncludePaths != null)
								clang.setSettingEntries(ICLanguageSettingEntry.INCLUDE_PATH, projectIncludePaths);
							if (listMacro != null)
								clang.setSettingEntries(ICLanguageSettingEntry.MACRO, listMacro);
							if (listLibFile != null)
								clang.setSettingEntries(ICLanguageSettingEntry.LIBRARY_FILE, listLibFile);
							if (listLibPath != null)
								clang.setSettingEntries(ICLanguageSettingEntry.LIBRARY_PATH, listLibPath);
							
							// Macro files are not copied; the C side is always left with an empty
							// macro file list.
							clang.setSettingEntries(ICLanguageSettingEntry.MACRO_FILE, new ArrayList<ICLanguageSettingEntry>());
						}
					}
					
					// Writes the modified description back so the new C language entries apply to
					// the project.
					CoreModel.getDefault().setProjectDescription(project, cdesc, true, null); // update settings
				} catch (CoreException e) {
					throw new ExecutionException(e.getMessage(), e);
				}
				
				try {
					// Refreshes the whole resource tree; a failure here is only printed and the
					// command still succeeds.
					project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}
	
	/**
	 * Builds a new array with every element equal to deleteMe removed and the rest kept in order,
	 * for example {A, CPP, B} with CPP gives {A, B}; deleteMe must not be null, but null items in
	 * input are kept.
	 */
	private static String[] removeElement(String[] input, String deleteMe) 
	{
	    List<String> result = new ArrayList<String>();

	    for (String item : input)
	        if (!deleteMe.equals(item))
	            result.add(item);

	    // The zero-length array only fixes the element type; toArray allocates one of the right
	    // size.
	    return result.toArray(new String[0]);
	}
	
	/**
	 * Searches only the root folder of the configuration and returns the first language setting
	 * whose id equals the one asked for, or null when none matches.
	 */
	private ICLanguageSetting getLanguageSetting(ICConfigurationDescription conf, String lang_Setting_id) {
		// get the root configuration folder
		ICFolderDescription folderDescription = conf.getRootFolderDescription();
		
		// get the language settings
		ICLanguageSetting[] langSettings = folderDescription.getLanguageSettings();
		ICLanguageSetting langSetting = null;
		
		// search the one with the good id
		for (ICLanguageSetting setting : langSettings)
		{
		   // Settings without a language id are skipped rather than compared.
		   if (setting.getLanguageId() != null && setting.getLanguageId().equals(lang_Setting_id)) {
			   langSetting = setting;
			   break;
		   }
		}
		
		return langSetting;
	}
}
