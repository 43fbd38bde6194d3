/*
 * Converts the project selected in the workbench from C to C++ by adding the C++ nature and
 * copying C-side build and language settings onto the C++ side. The nature set is extended and
 * applied if the workspace accepts it, then each managed build configuration copies linker options
 * from the C linker tool to the C++ linker tool and the build info is saved. Next, gcc include
 * paths, macros, library files and library paths are copied into the g++ settings of each CDT
 * configuration, the description is written back, and the project is refreshed. Core failures
 * become ExecutionException, while build errors for a configuration and refresh failures are only
 * printed.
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
 * Command handler bound to the C++ conversion; it keeps no state between runs and acts only on the
 * project the current selection adapts to.
 */
public class ConvertToCpp extends AbstractHandler {

	public ConvertToCpp() {
	}

	/**
	 * Returns null on every path; the result of a run is the project changes, and nothing happens
	 * without an active window or an adaptable first selected element.
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window != null) {
			IStructuredSelection selection = (IStructuredSelection) window.getSelectionService().getSelection();
			Object firstElement = selection.getFirstElement();
			
			// An empty selection yields a null first element, which fails this test, so the
			// project is left alone.
			if (firstElement instanceof IAdaptable)
		    {
				IProject project = ((IAdaptable)firstElement).getAdapter(IProject.class);
    		    
    			try {			
					IProjectDescription description = project.getDescription();

					String[] natures = description.getNatureIds();
					// The new array is one slot longer and gets the C++ nature id at the end, for
					// example {a, b} becomes {a, b, CPP}; the id is appended even if already
					// present.
					String[] newNatures = new String[natures.length + 1];
					System.arraycopy(natures, 0, newNatures, 0, natures.length);
					newNatures[natures.length] = BuildSetupUtilities.CPP_NATURE_ID;
					
					// The workspace validates the extended set as a whole; a status other than OK
					// leaves the natures unchanged, but the settings below are still rewritten.
					IStatus status = ResourcesPlugin.getWorkspace().validateNatureSet(newNatures);

					// check the status and decide what to do
					if (status.getCode() == IStatus.OK) {
					    description.setNatureIds(newNatures);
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
						
						IToolChain toolchain = config.getToolChain();
						
						// Tools are matched by superclass id, so tools derived from these linker
						// definitions are found as well.
						ITool tools_c[] = toolchain.getToolsBySuperClassId("fr.ac6.managedbuild.tool.gnu.cross.c.linker");
						ITool tools_cpp[] = toolchain.getToolsBySuperClassId("fr.ac6.managedbuild.tool.gnu.cross.cpp.linker");
						try {
							// A configuration without both linker tools is skipped.
							if (tools_c == null || tools_cpp == null || tools_c.length == 0 || tools_cpp.length == 0) {
								continue;
							}
							
							// Only the first matching tool on each side is used.
							ITool tool_c = tools_c[0];
							ITool tool_cpp = tools_cpp[0];
							
							IOption option;
							
							/* Linker script file */
							option = tool_c.getOptionBySuperClassId(BuildSetupUtilities.TOOL_C_LINKER_SCRIPT_ID);
							// Each option is copied only when the C side defines it; the target
							// C++ option is found by its own superclass id.
							if (option != null) {
								String script_path = option.getStringValue();
							    
								ManagedBuildManager.setOption(
										config,
										tool_cpp,
										tool_cpp.getOptionBySuperClassId(BuildSetupUtilities.TOOL_CPP_LINKER_SCRIPT_ID),
										script_path);			
							}
							
							/* Linker map file */
							option = tool_c.getOptionBySuperClassId(BuildSetupUtilities.TOOL_C_LINKER_MAP_ID);
							if (option != null) {
								String map_path = option.getStringValue();
							    
								ManagedBuildManager.setOption(
										config,
										tool_cpp,
										tool_cpp.getOptionBySuperClassId(BuildSetupUtilities.TOOL_CPP_LINKER_MAP_ID),
										map_path);			
							}
							
							/* Linker remove unused sections */							
							if ((option = tool_c.getOptionBySuperClassId(BuildSetupUtilities.TOOL_C_LINKER_GCSECTIONS_ID)) != null) {
								// Boolean options carry their current value, so a false on the C
								// side also clears the C++ option.
								boolean remove_unused_sections = option.getBooleanValue();
							    
								ManagedBuildManager.setOption(
										config,
										tool_cpp,
										tool_cpp.getOptionBySuperClassId(BuildSetupUtilities.TOOL_CPP_LINKER_GCSECTIONS_ID),
										remove_unused_sections);			
							}
							
							/* Linker libmath */							
							if ((option = tool_c.getOptionBySuperClassId(BuildSetupUtilities.TOOL_C_LINKER_LIBMATH_ID)) != null) {
								boolean libmath = option.getBooleanValue();
							    
								ManagedBuildManager.setOption(
										config,
										tool_cpp,
										tool_cpp.getOptionBySuperClassId(BuildSetupUtilities.TOOL_CPP_LINKER_LIBMATH_ID),
										libmath);			
							}
							
							/* Linker do not start */							
							if ((option = tool_c.getOptionBySuperClassId("gnu.c.link.option.nostart")) != null) {
								// From here the ids are literals, and each C id has a C++
								// counterpart with the same suffix.
								boolean nostart = option.getBooleanValue();
							    
								ManagedBuildManager.setOption(
										config,
										tool_cpp,
										tool_cpp.getOptionBySuperClassId("gnu.cpp.link.option.nostart"),
										nostart);			
							}
							
							/* Linker do not use the standard system default libraries */							
							if ((option = tool_c.getOptionBySuperClassId("gnu.c.link.option.nodeflibs")) != null) {
								boolean nodeflibs = option.getBooleanValue();
							    
								ManagedBuildManager.setOption(
										config,
										tool_cpp,
										tool_cpp.getOptionBySuperClassId("gnu.cpp.link.option.nodeflibs"),
										nodeflibs);			
							}
							
							/* Linker do not use the standard system standard libraries */							
							if ((option = tool_c.getOptionBySuperClassId("gnu.c.link.option.nostdlibs")) != null) {
								boolean nodeflibs = option.getBooleanValue();
							    
								ManagedBuildManager.setOption(
										config,
										tool_cpp,
										tool_cpp.getOptionBySuperClassId("gnu.cpp.link.option.nostdlibs"),
										nodeflibs);			
							}
							
							/* Linker strip symbols */							
							if ((option = tool_c.getOptionBySuperClassId("gnu.c.link.option.strip")) != null) {
								boolean strip = option.getBooleanValue();
							    
								ManagedBuildManager.setOption(
										config,
										tool_cpp,
										tool_cpp.getOptionBySuperClassId("gnu.cpp.link.option.strip"),
										strip);			
							}
							
							/* Linker flags */							
							if ((option = tool_c.getOptionBySuperClassId("gnu.c.link.option.ldflags")) != null) {
								// The C ldflags option maps to the C++ option with the different
								// id suffix flags; the string is copied unchanged.
								String strip = option.getStringValue();
							    
								ManagedBuildManager.setOption(
										config,
										tool_cpp,
										tool_cpp.getOptionBySuperClassId("gnu.cpp.link.option.flags"),
										strip);			
							}
							
							/* Linker other objects */							
							if ((option = tool_c.getOptionBySuperClassId("gnu.c.link.option.other")) != null) {
								// Read with getStringListValue, while user objects, libraries and
								// paths below use getBasicStringListValue.
								String[] mcu_lib_specs = option.getStringListValue();
							    
								ManagedBuildManager.setOption(
										config,
										tool_cpp,
										tool_cpp.getOptionBySuperClassId("gnu.cpp.link.option.other"),
										mcu_lib_specs);			
							}
							
							/* Linker user objet files */							
							if ((option = tool_c.getOptionBySuperClassId("gnu.c.link.option.userobjs")) != null) {
								String[] user_objs = option.getBasicStringListValue();
							    
								ManagedBuildManager.setOption(
										config,
										tool_cpp,
										tool_cpp.getOptionBySuperClassId("gnu.cpp.link.option.userobjs"),
										user_objs);			
							}
							
							/* Linker libraries */							
							if ((option = tool_c.getOptionBySuperClassId("gnu.c.link.option.libs")) != null) {
								String[] libs = option.getBasicStringListValue();
							    
								ManagedBuildManager.setOption(
										config,
										tool_cpp,
										tool_cpp.getOptionBySuperClassId("gnu.cpp.link.option.libs"),
										libs);			
							}
							
							/* Linker libraries paths */							
							if ((option = tool_c.getOptionBySuperClassId("gnu.c.link.option.paths")) != null) {
								String[] paths = option.getBasicStringListValue();
							    
								ManagedBuildManager.setOption(
										config,
										tool_cpp,
										tool_cpp.getOptionBySuperClassId("gnu.cpp.link.option.paths"),
										paths);			
							}														
						} catch (BuildException e) {
							// A BuildException abandons the remaining copies for this
							// configuration only; earlier options stay set and the next
							// configuration is still processed.
							e.printStackTrace();
						}
					}
					
					// save the modification
					ManagedBuildManager.saveBuildInfo(project, true);

					// now we modify the project language settings
					ICProjectDescription cdesc = CoreModel.getDefault().getProjectDescription(project);
					
					// Edits collect in this description and apply only when it is set back on the
					// project after the loop.
					for (ICConfigurationDescription conf: cdesc.getConfigurations()) {
						//get C settings for current config
						ICLanguageSetting clang = getLanguageSetting(conf, "org.eclipse.cdt.core.gcc");
						// Without gcc settings there is nothing to copy for this configuration.
						if (clang == null) {
							// A configuration without gcc language settings keeps its C++ settings
							// as they are.
							continue;
						}
						//get include paths, macros and libraries from C settings to apply them to C++ settings
						List<ICLanguageSettingEntry> projectIncludePaths = clang.getSettingEntriesList(ICLanguageSettingEntry.INCLUDE_PATH);
						List<ICLanguageSettingEntry> listMacro = clang.getSettingEntriesList(ICLanguageSettingEntry.MACRO);
						List<ICLanguageSettingEntry> listLibFile = clang.getSettingEntriesList(ICLanguageSettingEntry.LIBRARY_FILE);
						List<ICLanguageSettingEntry> listLibPath = clang.getSettingEntriesList(ICLanguageSettingEntry.LIBRARY_PATH);
						
						//get C++ settings
						ICLanguageSetting cpplang = getLanguageSetting(conf, "org.eclipse.cdt.core.g++");
						// If no g++ setting exists, the lists read above are dropped for this
						// configuration.
						if (cpplang != null) {
							// A null list leaves that entry kind of the C++ setting untouched; an
							// empty list clears it.
							if (projectIncludePaths != null)
								cpplang.setSettingEntries(ICLanguageSettingEntry.INCLUDE_PATH, projectIncludePaths);
							if (listMacro != null)
								cpplang.setSettingEntries(ICLanguageSettingEntry.MACRO, listMacro);
							if (listLibFile != null)
								cpplang.setSettingEntries(ICLanguageSettingEntry.LIBRARY_FILE, listLibFile);
							if (listLibPath != null)
								cpplang.setSettingEntries(ICLanguageSettingEntry.LIBRARY_PATH, listLibPath);
							
							// Macro files are not carried over; the C++ side always ends with an
							// empty macro file list.
							cpplang.setSettingEntries(ICLanguageSettingEntry.MACRO_FILE, new ArrayList<ICLanguageSettingEntry>());
						}
					}
					
					// Writes the updated description back so the new C++ language entries take
					// effect.
					CoreModel.getDefault().setProjectDescription(project, cdesc, true, null); // update settings
					try {
						// Refresh runs only after the description was written; a refresh failure
						// is printed and does not fail the command.
						project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
					} catch (CoreException e) {
						e.printStackTrace();
					}
				} catch (CoreException e) {
					throw new ExecutionException(e.getMessage(), e);
				}
			}
		}

		return null;
	}
	
	/**
	 * Looks only at the root folder of the configuration and returns the first language setting
	 * with exactly this id, or null when none matches.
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
		   // Settings whose language id is null are skipped instead of compared.
		   if (setting.getLanguageId() != null && setting.getLanguageId().equals(lang_Setting_id)) {
			   langSetting = setting;
			   break;
		   }
		}
		
		return langSetting;
	}
}
