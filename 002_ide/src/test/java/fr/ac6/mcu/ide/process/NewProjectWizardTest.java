/*
 * Drives the CDT new project wizard from start to finish and checks the projects it leaves in the
 * workspace. runWizard fills the name and type page, picks the target (a board is set directly on
 * the target control, an MCU is chosen through its tab and combo), hands the structure page to a
 * caller callback, then presses Finish, all inside one syncExec. The tests then inspect the
 * result: natures, source entries, generated files, compiler option lists, and command lines
 * rebuilt through the tool's generator. halFirmware points the structure page at the firmware
 * folder in the test resources and decides whether the drivers go into the project or into a
 * separate static library project.
 */
package fr.ac6.mcu.ide.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSWizardHandler;
import org.eclipse.cdt.managedbuilder.ui.wizards.NewManagedProjectWizard;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.TestHost;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.ITargetObject;
import fr.ac6.mcu.ide.ui.dialogs.targetdefinition.SelectTargetControlAbstract;

/** New MCU projects made by the new project wizard, empty or from the firmware folders of the test data */
public class NewProjectWizardTest {

	/**
	 * Resolved against the working directory when the class loads, so the path typed into the
	 * wizard is absolute.
	 */
	private static final File HAL = new File("src/test/resources/firmware/STM32Cube_FW_F4_V1.8.0").getAbsoluteFile();
	@BeforeAll
	static void startIde() throws Exception {
		// Only makes sure the workbench is running; runWizard fetches the display again itself.
		TestHost.workbench();
	}

	/**
	 * Same filter as in the targets test, but the type is unbounded so it can also find the SWT
	 * List.
	 */
	private static <T> List<T> all(Shell shell, Class<T> type) {
		return TestHost.controls(shell).stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
	}

	/** Runs the wizard: name and type, the target, then the structure page as the action sets it */
	public static IProject runWizard(String name, String type, ITargetObject target, Consumer<Shell> structure) throws Exception {
		// With setBlockOnOpen(false), open returns at once, and the rest of the runnable drives
		// the dialog page by page on the UI thread.
		TestHost.workbench().syncExec(() -> {
			WizardDialog dialog = new WizardDialog(null, new NewManagedProjectWizard());
			dialog.setBlockOnOpen(false);
			dialog.open();
			Shell shell = dialog.getShell();
			// The first Text holds the project name and the first List the project type; select
			// fires no event, so Selection is sent by hand.
			all(shell, Text.class).get(0).setText(name);
			org.eclipse.swt.widgets.List types = all(shell, org.eclipse.swt.widgets.List.class).get(0);
			types.select(types.indexOf(type));
			types.notifyListeners(SWT.Selection, new Event());
			TestHost.press(shell, IDialogConstants.NEXT_LABEL);
			// A board can be set directly on the target control; any other target is treated as an
			// MCU and chosen on the MCU tab.
			if (target instanceof Board) {
				all(shell, SelectTargetControlAbstract.class).get(0).setTargetSelection(target, false);
			} else {
				// an MCU is chosen on the MCU tab, as a user does
				CTabFolder tabs = all(shell, CTabFolder.class).get(0);
				tabs.setSelection(Arrays.stream(tabs.getItems()).filter(i -> i.getText().equals("MCU")).findFirst().orElseThrow());
				// Only a visible combo is taken, since combos on hidden tabs may offer the same
				// name.
				Combo mcus = all(shell, Combo.class).stream().filter(c -> c.isVisible() && c.indexOf(target.getName()) >= 0).findFirst().orElseThrow();
				mcus.select(mcus.indexOf(target.getName()));
				mcus.notifyListeners(SWT.Selection, new Event());
			}
			TestHost.press(shell, IDialogConstants.NEXT_LABEL);
			// The callback may do nothing at all, which leaves the structure page as it opened
			// (the empty project case).
			structure.accept(shell);
			TestHost.press(shell, IDialogConstants.FINISH_LABEL);
		});
		// getProject returns a handle whether or not the wizard created the project; a failed run
		// shows up in the assertions that follow.
		return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
	}

	private static Board board(String name) {
		return MCUIdeResources.getInstance().getBoardFromDb(name);
	}

	private static void halFirmware(Shell shell, boolean inProject) {
		// a firmware location given first: none is looked for
		all(shell, Text.class).stream().filter(t -> t.isVisible() && t.getText().isEmpty()).findFirst().orElseThrow().setText(HAL.getPath());
		TestHost.set(shell, "No firmware", false);
		TestHost.set(shell, "Firmware:", true);
		// Exactly one of the two driver placements is switched on, depending on inProject.
		TestHost.set(shell, "Drivers in a static library project", !inProject);
		TestHost.set(shell, "Drivers in the project", inProject);
		// The FatFs box is ticked only when it is shown, so firmwares without it don't fail the
		// helper.
		all(shell, Button.class).stream().filter(b -> b.isVisible() && "FatFs".equals(b.getText())).findFirst().ifPresent(b -> TestHost.set(shell, "FatFs", true));
	}

	private static String read(IProject project, String path) throws Exception {
		// Reads the generated file through its file system location rather than through the
		// workspace API.
		return Files.readString(project.getFile(path).getLocation().toFile().toPath());
	}

	private static IConfiguration configuration(IProject project) {
		return ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
	}

	/** The command line of the tool, as the build settings page shows it */
	public static String commandLine(IProject project, String toolId) throws Exception {
		// Uses the first tool of that superclass in the default configuration, with ${OutputFile}
		// and ${InputFiles} as placeholders for output and inputs.
		ITool tool = configuration(project).getToolsBySuperClassId(toolId)[0];
		return tool.getCommandLineGenerator().generateCommandLineInfo(tool, tool.getToolCommand(), tool.getToolCommandFlags(), "-o", "",
				"${OutputFile}", new String[] { "${InputFiles}" }, null).getCommandLine();
	}

	private static List<String> listOption(IProject project, String optionId) throws Exception {
		ITool compiler = configuration(project).getToolsBySuperClassId("fr.ac6.managedbuild.tool.gnu.cross.c.compiler")[0];
		// Reads the list option from the C compiler of the default configuration.
		return Arrays.asList(compiler.getOptionBySuperClassId(optionId).getStringListValue());
	}

	private static List<String> sourceEntries(IProject project) {
		// Each entry is the path followed by its exclusions, for example "/nucleo_empty/inc[]"
		// when nothing is excluded.
		return Arrays.stream(CoreModel.getDefault().getProjectDescription(project).getConfigurations()[0].getSourceEntries())
				.map(e -> e.getFullPath().toString() + Arrays.toString(e.getExclusionPatterns())).collect(Collectors.toList());
	}

	@Test
	void emptyProjectHasTheTargetFiles() throws Exception {
		IProject project = runWizard("nucleo_empty", "Executable", board("NUCLEO-F401RE"), shell -> {
		});
		assertTrue(project.hasNature("fr.ac6.mcu.ide.core.MCUProjectNature"));
		assertTrue(project.hasNature("fr.ac6.mcu.ide.core.MCUSingleCoreProjectNature"));
		// Sorted, because only the set of source folders matters here, not their order.
		assertEquals(List.of("/nucleo_empty/inc[]", "/nucleo_empty/src[]", "/nucleo_empty/startup[]"),
				sourceEntries(project).stream().sorted().collect(Collectors.toList()));
		String linker = read(project, "LinkerScript.ld");
		assertTrue(linker.contains("ROM (rx)\t\t: ORIGIN = 0x8000000, LENGTH = 512K"), linker);
		assertTrue(linker.contains("RAM (xrw)\t\t: ORIGIN = 0x20000000, LENGTH = 96K"), linker);
		// 0x20018000 is the RAM origin 0x20000000 plus 96K, that is 96 × 1024 = 98304 = 0x18000.
		assertTrue(linker.contains("_estack = 0x20018000;"), linker);
		assertTrue(read(project, "startup/startup_stm32.s").contains(".cpu cortex-m4"));
		assertTrue(project.getFile("startup/sysmem.c").exists());
		assertTrue(project.getFile("NUCLEO-F401RE.xml").exists());
		// In order: family, MCU, a further symbol, and the board name with "_" in place of "-".
		assertEquals(List.of("STM32F4", "STM32F401RETx", "STM32F401xE", "NUCLEO_F401RE"),
				listOption(project, "gnu.c.compiler.option.preprocessor.def.symbols"));
		assertEquals("NUCLEO-F401RE", configuration(project).getToolChain()
				.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board").getStringValue());
		// the MCU's unit with the hardware ABI, and the generated linker script
		String linkerCommand = commandLine(project, "fr.ac6.managedbuild.tool.gnu.cross.c.linker");
		assertTrue(linkerCommand.startsWith("arm-none-eabi-gcc -mcpu=cortex-m4 -mthumb -mfloat-abi=hard -mfpu=fpv4-sp-d16 "), linkerCommand);
		assertTrue(linkerCommand.contains(" -T${ProjDirPath}/LinkerScript.ld "), linkerCommand);
	}

	@Test
	void halProjectHoldsItsDrivers() throws Exception {
		IProject project = runWizard("hal_in_project", "Executable", board("STM32F4DISCOVERY"), shell -> halFirmware(shell, true));
		assertTrue(project.getFile("HAL_Driver/Src/stm32f4xx_hal.c").exists());
		assertTrue(project.getFile("CMSIS/device/stm32f4xx.h").exists());
		assertTrue(project.getFile("src/system_stm32f4xx.c").exists());
		assertTrue(project.getFile("Middlewares/Third_Party/FatFs/src/ff.c").exists());
		// Only FatFs was ticked, so the USB device library is not copied.
		assertFalse(project.getFile("Middlewares/ST/STM32_USB_Device_Library/Core/Src/usbd_core.c").exists());
		assertTrue(listOption(project, "gnu.c.compiler.option.preprocessor.def.symbols").containsAll(List.of("USE_HAL_DRIVER", "USE_FATFS")));
		assertTrue(listOption(project, "gnu.c.compiler.option.include.paths").contains("${ProjDirPath}/HAL_Driver/Inc"));
		// The MSP template stays in the project but is excluded from the build.
		assertTrue(sourceEntries(project).contains("/hal_in_project/HAL_Driver[Src/stm32f4xx_hal_msp_template.c]"), sourceEntries(project).toString());
		// the family's script is no board's own: the minimal target files are added
		assertTrue(project.getFile("startup/startup_stm32.s").exists());
		assertTrue(project.getFile("LinkerScript.ld").exists());
	}

	@Test
	void halProjectThroughAStaticLibrary() throws Exception {
		IProject project = runWizard("hal_with_lib", "Executable", board("STM32F4DISCOVERY"), shell -> halFirmware(shell, false));
		// The library project is named after the board in lower case, followed by "_hal_lib".
		IProject lib = ResourcesPlugin.getWorkspace().getRoot().getProject("stm32f4discovery_hal_lib");
		assertTrue(lib.getFile("HAL_Driver/Src/stm32f4xx_hal.c").exists());
		assertTrue(lib.getFile("Middlewares/Third_Party/FatFs/src/ff.c").exists());
		assertFalse(project.getFile("HAL_Driver").exists());
		assertTrue(project.getFile("src/system_stm32f4xx.c").exists());
		// The executable references only the library project and reaches its headers through a
		// workspace path.
		assertEquals(List.of(lib), Arrays.asList(project.getDescription().getReferencedProjects()));
		assertTrue(listOption(project, "gnu.c.compiler.option.include.paths").contains("${workspace_loc:/stm32f4discovery_hal_lib/HAL_Driver/Inc}"));
		assertTrue(listOption(lib, "gnu.c.compiler.option.preprocessor.def.symbols").containsAll(List.of("USE_HAL_DRIVER", "USE_FATFS")));
		// The template exclusion has moved into the library project's source entries.
		assertTrue(Arrays.stream(CoreModel.getDefault().getProjectDescription(lib).getConfigurations()[0].getSourceEntries())
				.map(ICSourceEntry::getExclusionPatterns).flatMap(Arrays::stream)
				.anyMatch(p -> p.toString().endsWith("stm32f4xx_hal_msp_template.c")));
	}

	@Test
	void libraryProjectHoldsTheFirmware() throws Exception {
		// an MCU without a board: its generic board is no custom board
		IProject project = runWizard("f4_library", "Static Library", MCUIdeResources.getInstance().getMcu("STM32F401RETx"),
				shell -> halFirmware(shell, true));
		assertTrue(project.getFile("HAL_Driver/Inc/stm32f4xx_hal.h").exists());
		// Unlike the executables, the library gets no system source file in src.
		assertFalse(project.getFile("src/system_stm32f4xx.c").exists());
		assertTrue(listOption(project, "gnu.c.compiler.option.preprocessor.def.symbols").containsAll(List.of("STM32F401xE", "USE_HAL_DRIVER")));
	}

	@Test
	void unknownTargetLeavesTheProjectWithoutMcuNature() throws Exception {
		IProject project = MBSWizardHandler.createProject("unknown_target", null, "fr.ac6.managedbuild.target.gnu.cross.exe", false,
				new NullProgressMonitor());
		// Arguments: project name, toolchain prefix, an empty string, an MCU and a board that the
		// database doesn't know; afterwards the project still has no MCU nature.
		new SetConfigOperation().doRun(new NullProgressMonitor(), "unknown_target", "arm-none-eabi-", "", "STM32Z", "Z-BOARD");
		assertFalse(project.hasNature("fr.ac6.mcu.ide.core.MCUProjectNature"));
	}

	@Test
	void firmwareWithoutScriptStillGivesATargetProject() throws Exception {
		IProject project = runWizard("l0_stdperiph", "Executable", board("NUCLEO-L053R8"), shell -> {
			// Every visible combo is set to "stdperiph"; where it is missing, indexOf returns -1,
			// which SWT's select ignores as out of range.
			TestHost.controls(shell).stream().filter(c -> c instanceof Combo && c.isVisible()).map(Combo.class::cast).forEach(c -> {
				c.select(c.indexOf("stdperiph"));
				c.notifyListeners(SWT.Selection, new Event());
			});
			halFirmware(shell, true);
		});
		assertTrue(read(project, "startup/startup_stm32.s").contains(".cpu cortex-m0"));
		// no unit: the soft ABI
		String compilerCommand = commandLine(project, "fr.ac6.managedbuild.tool.gnu.cross.c.compiler");
		// Both conditions in one assert: the soft ABI is present and no -mfpu flag appears.
		assertTrue(compilerCommand.contains("-mfloat-abi=soft") && !compilerCommand.contains("-mfpu"), compilerCommand);
		assertTrue(listOption(project, "gnu.c.compiler.option.preprocessor.def.symbols").contains("USE_STDPERIPH_DRIVER"));
		assertFalse(project.getFile("HAL_Driver").exists());
	}
}
