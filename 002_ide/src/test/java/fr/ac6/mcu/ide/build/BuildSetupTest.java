/*
 * Starts the workbench once for the class and then drives the plug-in through the managed build
 * API, project explorer commands and the compiler preferences dialog. Each test creates a project,
 * sets options on its tools or tool chain, runs a command or the dialog, then reads options,
 * natures and language settings back. All widget work goes through display.syncExec, because SWT
 * widgets may only be used on the UI thread. The static display field must therefore be set by
 * startIde before any test runs.
 */
package fr.ac6.mcu.ide.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.CIncludePathEntry;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSetting;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSWizardHandler;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.TestHost;
import fr.ac6.mcu.ide.process.NewProjectWizardTest;
import fr.ac6.mcu.ide.ui.properties.MCUCompilerOptionsPreferencePage;

/** Conversion between C and C++, the compiler preferences, and the float ABI rule */
class BuildSetupTest {

	/**
	 * Project type id handed to createProject, so these projects are made without the wizard and
	 * carry no board settings.
	 */
	private static final String EXE = "fr.ac6.managedbuild.target.gnu.cross.exe";
	/**
	 * Set once in startIde; every helper that touches widgets hands its work to this display.
	 */
	private static Display display;

	@BeforeAll
	static void startIde() throws Exception {
		display = TestHost.workbench();
	}

	private static IConfiguration configuration(IProject project) {
		return ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
	}

	/**
	 * Takes the first tool deriving from the given super class id; an id that matches none throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static ITool tool(IProject project, String id) {
		return configuration(project).getToolsBySuperClassId(id)[0];
	}

	/**
	 * Reads the first configuration's root folder and throws NoSuchElementException when no
	 * language has this id; the conversion test uses it to compare include paths between the gcc
	 * and g++ languages.
	 */
	private static ICLanguageSetting language(IProject project, String id) {
		ICConfigurationDescription description = CoreModel.getDefault().getProjectDescription(project).getConfigurations()[0];
		return Arrays.stream(description.getRootFolderDescription().getLanguageSettings())
				.filter(l -> id.equals(l.getLanguageId())).findFirst().orElseThrow();
	}

	/** Runs a command of the project's context menu with the project selected in the explorer */
	private static void runOnProject(IProject project, String commandId) {
		// The command gets no parameters, so the project reaches it only through this selection in
		// the Project Explorer. Any failure becomes an AssertionError so the test fails instead of
		// losing the error on the UI thread.
		display.syncExec(() -> {
			try {
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				((ISetSelectionTarget) page.showView("org.eclipse.ui.navigator.ProjectExplorer"))
						.selectReveal(new StructuredSelection(project));
				PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(commandId, null);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	void convertsToCppAndBack() throws Exception {
		// The C linker's GCSECTIONS option and a C include path are set first, so the conversion
		// can be checked to carry both over.
		IProject project = MBSWizardHandler.createProject("convert", null, EXE, false, new NullProgressMonitor());
		IConfiguration config = configuration(project);
		ITool cLinker = tool(project, "fr.ac6.managedbuild.tool.gnu.cross.c.linker");
		ManagedBuildManager.setOption(config, cLinker, cLinker.getOptionBySuperClassId(BuildSetupUtilities.TOOL_C_LINKER_GCSECTIONS_ID), true);
		List<ICLanguageSettingEntry> includes = List.of(new CIncludePathEntry("/convert/inc", 0));
		language(project, "org.eclipse.cdt.core.gcc").setSettingEntries(ICLanguageSettingEntry.INCLUDE_PATH, includes);

		// After the conversion the project must have the C++ nature, and the C++ linker must call
		// g++ with the linker script. It must also have GCSECTIONS on and the same include paths
		// under the g++ language.
		runOnProject(project, "fr.ac6.mcu.ide.commands.convertToCpp");
		assertTrue(project.hasNature(BuildSetupUtilities.CPP_NATURE_ID));
		ITool cppLinker = tool(project, "fr.ac6.managedbuild.tool.gnu.cross.cpp.linker");
		String cppLinkerCommand = NewProjectWizardTest.commandLine(project, "fr.ac6.managedbuild.tool.gnu.cross.cpp.linker");
		assertTrue(cppLinkerCommand.startsWith("arm-none-eabi-g++ ") && cppLinkerCommand.contains(" -T${ProjDirPath}/LinkerScript.ld "), cppLinkerCommand);
		assertTrue(cppLinker.getOptionBySuperClassId(BuildSetupUtilities.TOOL_CPP_LINKER_GCSECTIONS_ID).getBooleanValue());
		assertEquals(includes, language(project, "org.eclipse.cdt.core.g++").getSettingEntriesList(ICLanguageSettingEntry.INCLUDE_PATH));

		// A map file is set on the C++ linker so converting back can be checked to carry it to the
		// C linker's MAP option.
		ManagedBuildManager.setOption(config, cppLinker, cppLinker.getOptionBySuperClassId(BuildSetupUtilities.TOOL_CPP_LINKER_MAP_ID), "convert.map");
		runOnProject(project, "fr.ac6.mcu.ide.commands.convertToC");
		assertFalse(project.hasNature(BuildSetupUtilities.CPP_NATURE_ID));
		assertTrue(project.hasNature("org.eclipse.cdt.core.cnature"));
		assertEquals("convert.map", tool(project, "fr.ac6.managedbuild.tool.gnu.cross.c.linker")
				.getOptionBySuperClassId(BuildSetupUtilities.TOOL_C_LINKER_MAP_ID).getStringValue());
	}

	/**
	 * Opens the page without blocking and lets the action work on its widgets before pressing
	 * Apply and Close. Everything runs in one syncExec, so the dialog is closed before the call
	 * returns.
	 */
	private static void openPreferences(java.util.function.Consumer<PreferenceDialog> action) {
		display.syncExec(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, MCUCompilerOptionsPreferencePage.PAGE_ID, null, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			action.accept(dialog);
			TestHost.press(dialog.getShell(), "Apply and Close");
		});
	}

	@Test
	void preferencesPersistAndApplyToNewConfigurations() throws Exception {
		IPreferenceStore store = MCUIdePlugin.getDefault().getPreferenceStore();
		// With the C dialect unset, the combo below is expected to show this default text.
		assertEquals("Compiler default", store.getDefaultString(MCUCompilerOptionsPreferencePage.PREF_USER_CDIALECT_COMPILER_OPTION));
		// the dialect lists come from the build definitions; OK keeps what is stored
		store.setValue(MCUCompilerOptionsPreferencePage.PREF_USER_CPPDIALECT_FOR_CPPProject_COMPILER_OPTION, "ISO C++17 (-std=c++17)");
		openPreferences(dialog -> {
			// The C dialect combo is picked out as the one listing the C99 entry.
			Combo c = (Combo) TestHost.controls(dialog.getShell()).stream()
					.filter(w -> w instanceof Combo && ((Combo) w).indexOf("ISO C99 (-std=c99)") >= 0).findFirst().orElseThrow();
			assertEquals("Compiler default", c.getText());
		});
		assertEquals("ISO C++17 (-std=c++17)", store.getString(MCUCompilerOptionsPreferencePage.PREF_USER_CPPDIALECT_FOR_CPPProject_COMPILER_OPTION));

		openPreferences(dialog -> {
			Combo c = (Combo) TestHost.controls(dialog.getShell()).stream()
					.filter(w -> w instanceof Combo && ((Combo) w).indexOf("ISO C99 (-std=c99)") >= 0).findFirst().orElseThrow();
			// select fires no listeners, so a Selection event is sent by hand; press flips the
			// parallel build check box and notifies it.
			c.select(c.indexOf("ISO C99 (-std=c99)"));
			c.notifyListeners(SWT.Selection, new Event());
			TestHost.press(dialog.getShell(), "Enable parallel build");
		});
		assertEquals("ISO C99 (-std=c99)", store.getString(MCUCompilerOptionsPreferencePage.PREF_USER_CDIALECT_COMPILER_OPTION));
		assertTrue(store.getBoolean(MCUCompilerOptionsPreferencePage.PREF_USER_PARALLEL_BUILD_ENABLE));

		// a new project of the wizard takes them
		IProject project = NewProjectWizardTest.runWizard("dialect", "Executable", MCUIdeResources.getInstance().getBoardFromDb("NUCLEO-F401RE"),
				shell -> {
				});
		// The enum ids show that the wizard's project took both stored dialects: c99 for C and
		// c++17 for C++.
		assertEquals("gnu.c.compiler.dialect.c99", tool(project, "fr.ac6.managedbuild.tool.gnu.cross.c.compiler")
				.getOptionBySuperClassId("gnu.c.compiler.option.dialect.std").getSelectedEnum());
		assertEquals("gnu.cpp.compiler.dialect.c++17", tool(project, "fr.ac6.managedbuild.tool.gnu.cross.cpp.compiler")
				.getOptionBySuperClassId("gnu.cpp.compiler.option.dialect.std").getSelectedEnum());
		assertTrue(configuration(project).getBuilder().isParallelBuildOn());
		// Only the parallel build flag is reset here; both dialect values stay stored in the
		// preference store.
		store.setToDefault(MCUCompilerOptionsPreferencePage.PREF_USER_PARALLEL_BUILD_ENABLE);
	}

	@Test
	void softFloatAbiTurnsTheConfigurationFpuOff() throws Exception {
		IProject project = MBSWizardHandler.createProject("softfloat", null, EXE, false, new NullProgressMonitor());
		IConfiguration[] configs = ManagedBuildManager.getBuildInfo(project).getManagedProject().getConfigurations();
		// Every configuration gets the same FPU first, so the check below can show that the ABI
		// change touches only the first one.
		for (IConfiguration config : configs) {
			IOption fpu = config.getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.fpu");
			ManagedBuildManager.setOption(config, config.getToolChain(), fpu, "fr.ac6.managedbuild.option.gnu.cross.fpu.fpv4-sp-d16");
		}
		IOption abi = configs[0].getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.floatabi");
		// Soft float ABI on the first configuration must switch its FPU to none while the second
		// keeps fpv4-sp-d16. Reading configs[1] requires the project type to give at least two
		// configurations.
		ManagedBuildManager.setOption(configs[0], configs[0].getToolChain(), abi, "fr.ac6.managedbuild.option.gnu.cross.floatabi.soft");
		assertEquals("fr.ac6.managedbuild.option.gnu.cross.fpu.no", configs[0].getToolChain()
				.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.fpu").getSelectedEnum());
		assertEquals("fr.ac6.managedbuild.option.gnu.cross.fpu.fpv4-sp-d16", configs[1].getToolChain()
				.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.fpu").getSelectedEnum());
		// the no-link option stays hidden but on the command line
		ITool compiler = configs[0].getToolsBySuperClassId("fr.ac6.managedbuild.tool.gnu.cross.c.compiler")[0];
		// getToolCommandFlags lists the flags that reach the compiler command, so finding -c there
		// shows the hidden option still applies.
		assertTrue(Arrays.asList(compiler.getToolCommandFlags()).contains("-c"));
	}
}
