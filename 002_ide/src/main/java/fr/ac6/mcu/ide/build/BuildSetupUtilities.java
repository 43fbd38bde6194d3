package fr.ac6.mcu.ide.build;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.ui.UiMessages;
import fr.ac6.mcu.ide.utils.ProjectGeneratorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.CSourceEntry;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICIncludePathEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Writes the settings of new and converted MCU projects into their managed build configurations:
 * the target options of the cross tool-chain, the compilers' dialects, symbols and include paths,
 * and the source entries.
 */
public class BuildSetupUtilities {

	public static final String CPP_NATURE_ID = CCorePlugin.CC_NATURE_ID;

	public static final String TOOL_C_LINKER_SCRIPT_ID = "fr.ac6.managedbuild.tool.gnu.cross.c.linker.script"; //$NON-NLS-1$
	public static final String TOOL_CPP_LINKER_SCRIPT_ID = "fr.ac6.managedbuild.tool.gnu.cross.cpp.linker.script"; //$NON-NLS-1$
	public static final String TOOL_C_LINKER_MAP_ID = "fr.ac6.managedbuild.tool.gnu.cross.c.linker.map"; //$NON-NLS-1$
	public static final String TOOL_CPP_LINKER_MAP_ID = "fr.ac6.managedbuild.tool.gnu.cross.cpp.linker.map"; //$NON-NLS-1$
	public static final String TOOL_C_LINKER_GCSECTIONS_ID = "fr.ac6.managedbuild.tool.gnu.cross.c.linker.gcsections"; //$NON-NLS-1$
	public static final String TOOL_CPP_LINKER_GCSECTIONS_ID = "fr.ac6.managedbuild.tool.gnu.cross.cpp.linker.gcsections"; //$NON-NLS-1$
	public static final String TOOL_C_LINKER_LIBMATH_ID = "fr.ac6.managedbuild.tool.gnu.cross.c.linker.libmath"; //$NON-NLS-1$
	public static final String TOOL_CPP_LINKER_LIBMATH_ID = "fr.ac6.managedbuild.tool.gnu.cross.cpp.linker.libmath"; //$NON-NLS-1$

	private static final String OPTION_PREFIX = "fr.ac6.managedbuild.option.gnu.cross."; //$NON-NLS-1$
	private static final String[] SYMBOLS_OPTION_IDS = { "gnu.c.compiler.option.preprocessor.def.symbols", //$NON-NLS-1$
			"gnu.cpp.compiler.option.preprocessor.def" }; //$NON-NLS-1$
	private static final String[] INCLUDE_OPTION_IDS = { "gnu.c.compiler.option.include.paths", //$NON-NLS-1$
			"gnu.cpp.compiler.option.include.paths" }; //$NON-NLS-1$
	private static final String ARTIFACT_EXTENSION = "elf"; //$NON-NLS-1$

	private static void setToolChainOption(IConfiguration config, String name, String value) throws BuildException {
		// The option is found by OPTION_PREFIX plus the name, for instance
		// "fr.ac6.managedbuild.option.gnu.cross.prefix". A tool-chain lacking it, or a null value,
		// leaves the option unchanged.
		IOption option = config.getToolChain().getOptionBySuperClassId(OPTION_PREFIX + name);
		if (option != null && value != null) {
			ManagedBuildManager.setOption(config, config.getToolChain(), option, value);
		}
	}

	public static void setPrefix(IConfiguration config, String prefix) throws BuildException {
		setToolChainOption(config, "prefix", prefix); //$NON-NLS-1$
	}

	public static void setPath(IConfiguration config, String path) throws BuildException {
		setToolChainOption(config, "path", path); //$NON-NLS-1$
	}

	public static void setMcu(IConfiguration config, Mcu mcu) throws BuildException {
		setToolChainOption(config, "mcu", mcu != null ? mcu.getName() : null); //$NON-NLS-1$
	}

	/** The MCU's own unit with the hardware float ABI, or none for an MCU without one */
	public static void setFpu(IConfiguration config, Mcu mcu) throws BuildException {
		if (mcu != null) {
			// Without an FPU, the "fpu.no" value is set and the float ABI is left as it was. With
			// an FPU, the ABI becomes hard.
			setToolChainOption(config, "fpu", mcu.hasFpu() ? mcu.getFpuOptionValue() : OPTION_PREFIX + "fpu.no"); //$NON-NLS-1$ //$NON-NLS-2$
			if (mcu.hasFpu()) {
				setToolChainOption(config, "floatabi", OPTION_PREFIX + "floatabi.hard"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	public static void setBoard(IConfiguration config, Board board) throws BuildException {
		setToolChainOption(config, "board", board != null ? board.getName() : null); //$NON-NLS-1$
	}

	/** Cortex-M cores run Thumb-2 code only */
	public static void setInstructionSet(IConfiguration config) throws BuildException {
		setToolChainOption(config, "instructionSet", OPTION_PREFIX + "instructionSet.thumbII"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static void setBuildArtefactExtension(IConfiguration config) {
		// An extension already set is kept.
		if (config.getArtifactExtension() == null || config.getArtifactExtension().isEmpty()) {
			config.setArtifactExtension(ARTIFACT_EXTENSION);
		}
	}

	/**
	 * The stand-in of CDT runs no compiler to discover its built-in settings, so there is nothing
	 * to turn on or off.
	 */
	public static void setScannerDiscovery(IConfiguration config, boolean enabled) {
	}

	/** The preferred dialects, where they differ from the compilers' defaults */
	public static void setDialect(IConfiguration config, IPreferenceStore store) throws BuildException {
		String cDialect = ProjectGeneratorUtils.isCDialectCProjectMustBeChanged();
		String cppDialect = ProjectGeneratorUtils.isCPPDialectCPPProjectMustBeChanged();
		for (ITool tool : config.getTools()) {
			IOption option = tool.getOptionBySuperClassId("gnu.c.compiler.option.dialect.std"); //$NON-NLS-1$
			// An empty dialect string leaves the compiler default. Every tool holding the option
			// is set.
			if (option != null && !cDialect.isEmpty()) {
				ManagedBuildManager.setOption(config, tool, option, cDialect);
			}
			option = tool.getOptionBySuperClassId("gnu.cpp.compiler.option.dialect.std"); //$NON-NLS-1$
			if (option != null && !cppDialect.isEmpty()) {
				ManagedBuildManager.setOption(config, tool, option, cppDialect);
			}
		}
	}

	public static void setInfoParallelBuild(IConfiguration config, IPreferenceStore store) {
		ProjectGeneratorUtils.setInfoParallelBuild(config);
	}

	private static IConfiguration[] getConfigurations(IProject project) throws CoreException {
		IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);
		if (info == null) {
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(),
					UiMessages.BuildSetup_InvalidProjectNature_Error_Text));
		}
		return info.getManagedProject().getConfigurations();
	}

	/** Adds the values that the list options of these ids lack, in every configuration */
	private static void addToListOptions(IProject project, String[] optionIds, Collection<String> values) throws CoreException {
		try {
			for (IConfiguration config : getConfigurations(project)) {
				for (ITool tool : config.getTools()) {
					for (String optionId : optionIds) {
						IOption option = tool.getOptionBySuperClassId(optionId);
						if (option != null) {
							// Existing values keep their order; new ones are appended and
							// duplicates dropped. ["A","B"] plus ["B","C"] gives ["A","B","C"].
							Set<String> merged = new LinkedHashSet<>(Arrays.asList(option.getStringListValue()));
							merged.addAll(values);
							ManagedBuildManager.setOption(config, (IHoldsOptions) tool, option, merged.toArray(new String[0]));
						}
					}
				}
			}
		} catch (BuildException e) {
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), e.getMessage(), e));
		}
		// Saved once, after every configuration is updated.
		ManagedBuildManager.saveBuildInfo(project, true);
	}

	/** Adds the symbols to those that the C and C++ compilers already define */
	public static void setSymbols(IProject project, List<String> symbols) throws CoreException {
		addToListOptions(project, SYMBOLS_OPTION_IDS, symbols);
	}

	/** Adds include paths, such as "${ProjDirPath}/Inc", to the C and C++ compilers */
	public static void setIncludeLocalPath(IProject project, Set<String> paths) throws CoreException {
		addToListOptions(project, INCLUDE_OPTION_IDS, paths);
	}

	/** Adds include paths; a workspace path (such as "/lib/Inc") is given through workspace_loc */
	public static void setIncludePath(IProject project, ArrayList<ICIncludePathEntry> entries) throws CoreException {
		List<String> paths = new ArrayList<>();
		for (ICIncludePathEntry entry : entries) {
			// A workspace path "/lib/Inc" becomes "${workspace_loc:/lib/Inc}"; other names are
			// added as they are.
			paths.add((entry.getFlags() & ICSettingEntry.VALUE_WORKSPACE_PATH) != 0 ? "${workspace_loc:" + entry.getName() + "}" //$NON-NLS-1$ //$NON-NLS-2$
					: entry.getName());
		}
		addToListOptions(project, INCLUDE_OPTION_IDS, paths);
	}

	/** Excludes the project-relative paths from the build of every configuration */
	public static void setExcludedPath(IProject project, ArrayList<IPath> paths) throws CoreException {
		// Nothing to exclude leaves the project description untouched.
		if (paths == null || paths.isEmpty()) {
			return;
		}
		ICProjectDescription description = CoreModel.getDefault().getProjectDescription(project);
		for (ICConfigurationDescription config : description.getConfigurations()) {
			List<ICSourceEntry> entries = new ArrayList<>();
			for (ICSourceEntry entry : config.getSourceEntries()) {
				Set<IPath> exclusions = new LinkedHashSet<>(Arrays.asList(entry.getExclusionPatterns()));
				for (IPath path : paths) {
					// exclusion patterns are relative to the entry's folder
					IPath full = project.getFullPath().append(path);
					// Paths outside an entry's folder are not added to that entry.
					if (entry.getFullPath().isPrefixOf(full)) {
						exclusions.add(full.makeRelativeTo(entry.getFullPath()));
					}
				}
				// Existing exclusions are kept and duplicates dropped; the flags are carried over.
				entries.add(new CSourceEntry(entry.getFullPath(), exclusions.toArray(new IPath[0]), entry.getFlags()));
			}
			config.setSourceEntries(entries.toArray(new ICSourceEntry[0]));
		}
		// Written back once, for all configurations.
		CoreModel.getDefault().setProjectDescription(project, description, true, null);
	}

	/** The indexer's preference scope of the project: 0 for the workspace's, 1 for its own */
	public static void setIndexerMode(IProject project, int mode) throws CoreException {
		try {
			ProjectScope scope = new ProjectScope(project);
			// Without the flush, the value would stay only in memory and not reach the project's
			// settings.
			scope.getNode(CCorePlugin.PLUGIN_ID).node("indexer").putInt("preferenceScope", mode); //$NON-NLS-1$ //$NON-NLS-2$
			scope.getNode(CCorePlugin.PLUGIN_ID).flush();
		} catch (BackingStoreException e) {
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), e.getMessage(), e));
		}
	}
}
