/*
 * Exercises the target database and the dialogs that pick a target for a project. The one-time
 * setup starts the workbench, points the database at two temporary folders (an empty one for user
 * boards and one holding an extra definitions file), and loads the database singleton on the UI
 * thread while the test thread answers the two dialogs that the load raises. Every later test
 * reads that same singleton, so they all rely on this load. Tests that drive dialogs open them
 * with asyncExec, find their shells by title through TestHost, act on them inside syncExec, and
 * keep their assertions on the test thread.
 */
package fr.ac6.mcu.ide.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.ui.properties.Page_BuildSettings;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSWizardHandler;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.TestHost;
import fr.ac6.mcu.ide.core.ITargetPart.DebugDevice;
import fr.ac6.mcu.ide.core.ITargetPart.DebugInterface;
import fr.ac6.mcu.ide.core.ITargetPart.MarketingStatus;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager.BoardUsageType;
import fr.ac6.mcu.ide.ui.dialogs.targetdefinition.SelectTargetControlAbstract;
import fr.ac6.mcu.ide.ui.dialogs.targetdefinition.SelectTargetDialog;

/** The target database, and a project's target chosen through the build settings page */
class TargetsTest {

	/**
	 * Shared UI display, set once in the setup; text() reads widgets through it, so the setup must
	 * have run first.
	 */
	private static Display display;
	/**
	 * Temporary folder registered as the user board repository; the custom board test checks that
	 * its board file appears here and is later deleted.
	 */
	private static File customBoards;

	@BeforeAll
	static void loadTargets() throws Exception {
		display = TestHost.workbench();
		// The extra file defines an MCU whose id repeats a shipped one, a board whose MCU id
		// matches no MCU, and a board on a known MCU; loadsShippedAndAdditionalDefinitions checks
		// how each of these three was handled.
		customBoards = Files.createTempDirectory("boards").toFile();
		File additional = Files.createTempDirectory("additional").toFile();
		Files.writeString(new File(additional, "more.xml").toPath(), "<targetDefinitions>"
				+ "<mcu id=\"stm32l053r8tx\"><name>STM32L053R8Tx</name><familyId>stm32l0</familyId><core>ARM Cortex-M0</core></mcu>"
				+ "<board id=\"x\"><name>Lost-Board</name><mcuId>stm32zz</mcuId></board>"
				+ "<board id=\"y\"><name>Extra-Board</name><mcuId>stm32f401retx</mcuId></board></targetDefinitions>");
		// Both repositories are registered before the first getInstance call below, the call that
		// loads the definitions.
		MCUIdeResources.setTestOrientedCustomBoardRepository(customBoards);
		MCUIdeResources.setTestOrientedResourcesBackDoorRepository(additional);
		AtomicReference<MCUIdeResources> loaded = new AtomicReference<>();
		// The load runs asynchronously, so the test thread stays free to answer the dialogs the
		// load opens; a syncExec here would wait for the load, which would wait for the answers.
		display.asyncExec(() -> loaded.set(MCUIdeResources.getInstance()));
		// OK on the duplicate MCU prompt lets the extra definition replace the shipped one; OK on
		// the unknown MCU prompt drops the board that refers to it.
		TestHost.answer(display, "This mcu already exists", IDialogConstants.OK_LABEL);
		TestHost.answer(display, "Not existing MCU", IDialogConstants.OK_LABEL);
		TestHost.waitFor(() -> loaded.get() != null, 30);
	}

	/**
	 * Collecting into a set means the assertions ignore iteration order and duplicate names.
	 */
	private static Set<String> names(Set<? extends ITargetPart> parts) {
		return parts.stream().map(ITargetPart::getName).collect(Collectors.toSet());
	}

	@Test
	void loadsShippedAndAdditionalDefinitions() {
		MCUIdeResources db = MCUIdeResources.getInstance();
		assertEquals(Set.of("STM32F4", "STM32L0"), names(db.getSupportedShowFamilySet(false)));
		// Three MCUs, not four: the repeated id is counted once.
		assertEquals(Set.of("STM32F407VGTx", "STM32F401RETx", "STM32L053R8Tx"), names(db.getSupportedMcuSet(true)));
		// the duplicate MCU overwrote the shipped one once confirmed; the board of an unknown MCU is left out
		assertEquals("cortex-m0", db.getMcuFromId("stm32l053r8tx").getCoreOption());
		// Four shipped boards plus the extra one; the board with the unknown MCU is missing.
		assertEquals(Set.of("STM32F4DISCOVERY", "STM3240G-EVAL", "NUCLEO-F401RE", "NUCLEO-L053R8", "Extra-Board"),
				names(db.getSupportedBoardSet(true)));
		// The board added through the extra folder is not marked tested, unlike a shipped board.
		assertFalse(db.getBoardFromDb("Extra-Board").isTested());
		assertTrue(db.getBoardFromDb("NUCLEO-F401RE").isTested());
		// Exactly one firmware server is listed.
		assertEquals(List.of("https://firmware.invalid/stm32/"), db.getListServers());
	}

	@Test
	void partsInheritFromTheirParents() {
		MCUIdeResources db = MCUIdeResources.getInstance();
		Board discovery = db.getBoardFromDb("STM32F4DISCOVERY");
		// List equality checks the order as well: family, MCU, a further symbol, then the board.
		assertEquals(List.of("STM32F4", "STM32F407VGTx", "STM32F407xx", "STM32F4DISCOVERY"), discovery.getSymbols());
		assertEquals(MarketingStatus.NEW, db.getBoardFromDb("NUCLEO-L053R8").getMarketingStatus());
		assertEquals(MarketingStatus.ACTIVE, discovery.getMarketingStatus());
		// interfaces: the board's own, else its MCU's, else the nearest family's
		assertEquals(Set.of(DebugInterface.SWD), discovery.getDbgIFSet());
		// Set equality: the evaluation board offers both interfaces, while the discovery board
		// offers only SWD.
		assertEquals(Set.of(DebugInterface.SWD, DebugInterface.JTAG), db.getBoardFromDb("STM3240G-EVAL").getDbgIFSet());
		assertEquals(Set.of(DebugInterface.SWD, DebugInterface.JTAG), db.getMcuFromId("stm32f401retx").getDbgIFSet());
		assertEquals(Set.of(DebugInterface.SWD), db.getMcuFromId("stm32l053r8tx").getDbgIFSet());
		assertEquals(Set.of(DebugDevice.STLink), db.getBoardFromDb("NUCLEO-F401RE").getDbgDEVSet());
		assertEquals(3, discovery.getMcu().getListMemories().size());
		// The size is compared as the exact string the definitions hold.
		assertEquals("0x100000", discovery.getMcu().getListMemories().get(0).getSize());
		// a firmware is the same whatever its defines, also in a hash set
		Firmware hal = new Firmware("hal", Firmware.Type.HAL_LIB);
		Firmware withDefine = new Firmware("hal", Firmware.Type.HAL_LIB);
		withDefine.getListCDefines().add(new CDefine("USE_HAL_DRIVER"));
		// Because equality and hashing ignore the define list, the hash set keeps only one of the
		// two firmwares.
		assertEquals(1, new HashSet<>(List.of(hal, withDefine)).size());
	}

	@Test
	void targetSelectionConfirmsTheTargetOfTheSelectedTab() throws Exception {
		Board discovery = MCUIdeResources.getInstance().getBoardFromDb("STM32F4DISCOVERY");
		// a preselected board is chosen and valid from the start; assertions stay out of the UI thread, which only logs errors
		boolean[] valid = new boolean[1];
		// Carries the board out of the UI runnable so it can be checked on the test thread.
		AtomicReference<Board> chosen = new AtomicReference<>();
		display.syncExec(() -> {
			Shell shell = new Shell(display);
			// Anonymous subclass with empty update hooks; only setValid matters, and it keeps the
			// last flag it received in the array read after syncExec returns.
			SelectTargetControlAbstract control = new SelectTargetControlAbstract(shell, discovery, false, true, null) {
				@Override public void doOnFamilyUpdate() { }
				@Override public void doOnMcuUpdate() { }
				@Override public void doOnBoardUpdate() { }
				@Override public void doOnSizeUpdate() { }
				@Override public void setValid(boolean isValid) { valid[0] = isValid; }
			};
			chosen.set(control.getBoard());
			// Disposing the shell leaves no stray window behind for later shell lookups by title.
			shell.dispose();
		});
		assertTrue(valid[0]);
		assertEquals(discovery, chosen.get());

		// OK follows the selected tab: the MCU tab has no MCU chosen; closing the window confirms nothing
		AtomicReference<Boolean> confirmed = new AtomicReference<>();
		// open blocks the UI runnable until the dialog closes, so it runs asynchronously and its
		// result arrives later through confirmed.
		display.asyncExec(() -> confirmed.set(new SelectTargetDialog(new Shell(display), false, null).open()));
		Shell select = TestHost.shell(display, "Target Selection", 30);
		List<Boolean> okEnabled = new ArrayList<>();
		display.syncExec(() -> {
			// Picking the board fills the board tab only; the MCU tab still has nothing chosen.
			choose(select, "STM32F4DISCOVERY");
			Button ok = all(select, Button.class).stream().filter(b -> IDialogConstants.OK_LABEL.equals(b.getText())).findFirst().orElseThrow();
			CTabFolder tabs = all(select, CTabFolder.class).get(0);
			// setSelection on a CTabFolder sends no Selection event, so one is fired by hand. Tab
			// 0, the MCU tab with no MCU, gives false; tab 1, the board tab, gives true, which
			// matches the list checked below.
			for (int tab : new int[] { 0, 1 }) {
				tabs.setSelection(tab);
				tabs.notifyListeners(SWT.Selection, new Event());
				okEnabled.add(ok.isEnabled());
			}
			// Closing the window instead of pressing OK makes open return false.
			select.close();
		});
		assertEquals(List.of(false, true), okEnabled);
		TestHost.waitFor(() -> confirmed.get() != null, 10);
		assertFalse(confirmed.get());
	}

	/**
	 * Filters every control TestHost finds in the shell by runtime class and casts it, keeping
	 * their order.
	 */
	private static <T extends Control> List<T> all(Shell shell, Class<T> type) {
		return TestHost.controls(shell).stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
	}

	/**
	 * Selects every TabFolder item with that label, not just the first one, and fires Selection
	 * because setSelection does not fire it. CTabFolder tabs are not searched here.
	 */
	private static void showTab(Shell shell, String name) {
		for (TabFolder folder : all(shell, TabFolder.class)) {
			for (TabItem item : folder.getItems()) {
				if (item.getText().equals(name)) {
					folder.setSelection(item);
					folder.notifyListeners(SWT.Selection, new Event());
				}
			}
		}
	}

	/** Chooses an item of the combo offering it */
	private static void choose(Shell shell, String item) {
		// Takes the first combo that offers the item; orElseThrow fails the test when no combo
		// offers it.
		Combo combo = all(shell, Combo.class).stream().filter(c -> Arrays.asList(c.getItems()).contains(item)).findFirst()
				.orElseThrow();
		combo.select(combo.indexOf(item));
		// The Selection event lets the page react as it would to a user's pick, since select alone
		// fires nothing.
		combo.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Reads widget texts on the UI thread and returns the first text containing the fragment, or
	 * "" when none does, so a failed search shows up as a failed contains check.
	 */
	private static String text(Shell shell, String containing) {
		String[] found = new String[1];
		display.syncExec(() -> found[0] = all(shell, Text.class).stream().map(Text::getText)
				.filter(t -> t.contains(containing)).findFirst().orElse(""));
		return found[0];
	}

	/** A managed C project of the MCU nature, as the page shows its Target tab for */
	private static IProject mcuProject(String name) throws Exception {
		// Creates a managed project from the cross executable type; the natures are replaced next,
		// because setNatureIds replaces the whole list.
		IProject project = MBSWizardHandler.createProject(name, null, "fr.ac6.managedbuild.target.gnu.cross.exe", false,
				new NullProgressMonitor());
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { "org.eclipse.cdt.core.cnature", "fr.ac6.mcu.ide.core.MCUProjectNature" });
		project.setDescription(description, null);
		return project;
	}

	@Test
	void customBoardIsCreatedChosenAndRemovedThroughTheBuildSettings() throws Exception {
		IProject project = mcuProject("targets");
		// The property dialog blocks while open, so it is opened asynchronously on the build
		// settings page.
		display.asyncExec(() -> PreferencesUtil.createPropertyDialogOn(null, project, Page_BuildSettings.ID, null, null).open());

		// the project has no target yet: the page asks for one, here a new custom board
		Shell select = TestHost.shell(display, "Target Selection", 30);
		// Pressing asynchronously, because the New board dialog it opens is modal and would block
		// a syncExec.
		display.asyncExec(() -> TestHost.press(select, "New board..."));
		Shell newBoard = TestHost.shell(display, "New board", 30);
		display.syncExec(() -> {
			choose(newBoard, "STM32F401RETx");
			// The first Text of the dialog is taken to be the board name.
			all(newBoard, Text.class).get(0).setText("My Board");
			TestHost.press(newBoard, IDialogConstants.OK_LABEL);
		});
		// After OK, the board file is expected in the user board folder right away and in the
		// project a little later, hence the wait below.
		display.syncExec(() -> TestHost.press(select, IDialogConstants.OK_LABEL));
		assertTrue(new File(customBoards, "My Board.xml").isFile());
		TestHost.waitFor(() -> project.getFile("My Board.xml").exists(), 10);

		// the choice is stored once the dialog has returned to the page
		IConfiguration configuration = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
		MCUIdeProjectTargetPartsManager manager = new MCUIdeProjectTargetPartsManager(project, BoardUsageType.PRJ_BUILD);
		// Polls until the choice has reached the configuration, since it is stored only once the
		// dialog hands back to the page.
		TestHost.waitFor(() -> manager.getBoard(configuration) != null, 10);
		assertEquals("My Board", manager.getBoard(configuration).getName());
		assertTrue(manager.getBoard(configuration).isCustom());
		assertEquals("STM32F401RETx", manager.getMcu().getName());
		assertNotNull(MCUIdeResources.getInstance().getBoardFromDb("My Board"));

		// the FPU offers "No unit" and the MCU's own unit; the command lines carry the target's flags
		Shell page = TestHost.shell(display, "Properties for targets", 30);
		display.syncExec(() -> {
			showTab(page, "Tool Chain");
			// The FPU combo is the one offering "No unit"; exactly two entries are expected.
			Combo fpu = all(page, Combo.class).stream().filter(c -> c.indexOf("No unit") >= 0).findFirst().orElseThrow();
			assertEquals(List.of("No unit", "fpv4-sp-d16"), Arrays.asList(fpu.getItems()));
			choose(page, "fpv4-sp-d16");
			// The hardware float ABI choice is what puts -mfloat-abi=hard into the expected line;
			// the second assert argument shows the actual line on failure.
			choose(page, "Hardware implementation");
			showTab(page, "Command Lines");
		});
		assertTrue(text(page, "arm-none-eabi-gcc").contains(
				"arm-none-eabi-gcc -mcpu=cortex-m4 -mthumb -mfloat-abi=hard -mfpu=fpv4-sp-d16"), text(page, "gcc"));
		display.syncExec(() -> showTab(page, "Environment"));
		assertTrue(text(page, "compiler_prefix (replace)").contains("compiler_prefix (replace) = arm-none-eabi-"));

		// removing the board takes it out of the database, the user's boards and the project
		display.asyncExec(() -> TestHost.press(page, "Remove board"));
		TestHost.answer(display, "Remove custom board", IDialogConstants.OK_LABEL);
		// JFace stores the Window as the shell's data, which is how the dialog behind the page is
		// reached here to close it.
		display.syncExec(() -> ((PreferenceDialog) page.getData()).close());
		assertFalse(new File(customBoards, "My Board.xml").exists());
		assertFalse(project.getFile("My Board.xml").exists());
		assertNull(MCUIdeResources.getInstance().getBoardFromDb("My Board"));
	}

	@Test
	void eachConfigurationKeepsItsOwnTargetOnTheTargetTab() throws Exception {
		IProject project = mcuProject("configurations");
		// Configurations come back as Debug then Release, the order the final assertion expects.
		IConfiguration[] configurations = ManagedBuildManager.getBuildInfo(project).getManagedProject().getConfigurations();
		for (IConfiguration configuration : configurations) {
			// Both configurations start from the same MCU and board, set directly in the model
			// before the page opens.
			configuration.getToolChain().getOptionBySuperClassId(MCUIdeProjectTargetPartsManager.MCU_OPTION_ID).setValue("STM32F401RETx");
			configuration.getToolChain().getOptionBySuperClassId(MCUIdeProjectTargetPartsManager.BOARD_OPTION_ID).setValue("NUCLEO-F401RE");
		}
		display.asyncExec(() -> PreferencesUtil.createPropertyDialogOn(null, project, Page_BuildSettings.ID, null, null).open());
		Shell page = TestHost.shell(display, "Properties for configurations", 30);

		// another board in Debug, then Release chosen without applying: Release keeps its own target
		display.syncExec(() -> {
			// The board is picked while Debug is shown, then the configuration combo switches to
			// Release; the dialog is closed without OK.
			choose(page, "STM32F4DISCOVERY");
			choose(page, "Release");
			((PreferenceDialog) page.getData()).close();
		});
		// Each entry joins the configuration name and its MCU option; Debug now holds the
		// discovery board's MCU and Release keeps its original MCU.
		List<String> mcus = new ArrayList<>();
		for (IConfiguration configuration : configurations) {
			mcus.add(configuration.getName() + " " + configuration.getToolChain()
					.getOptionBySuperClassId(MCUIdeProjectTargetPartsManager.MCU_OPTION_ID).getStringValue());
		}
		assertEquals(List.of("Debug STM32F407VGTx", "Release STM32F401RETx"), mcus);
	}

	@Test
	void commandLineFollowsTheConfigurationMcu() throws Exception {
		// Unlike mcuProject, this project gets no MCU nature; the command line still follows the
		// MCU option.
		IProject project = MBSWizardHandler.createProject("m0", null, "fr.ac6.managedbuild.target.gnu.cross.exe", false,
				new NullProgressMonitor());
		IConfiguration configuration = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
		configuration.getToolChain().getOptionBySuperClassId(MCUIdeProjectTargetPartsManager.MCU_OPTION_ID).setValue("STM32L053R8Tx");
		configuration.getToolChain().getOptionBySuperClassId(MCUIdeProjectTargetPartsManager.BOARD_OPTION_ID).setValue("NUCLEO-L053R8");
		String line = compilerLine(configuration);
		assertTrue(line.startsWith("arm-none-eabi-gcc -mcpu=cortex-m0 -mthumb -mfloat-abi=soft"), line);
		assertFalse(line.contains("-mfpu"), line);
		// the other configuration's command line takes its own MCU
		IConfiguration release = ManagedBuildManager.getBuildInfo(project).getManagedProject().getConfigurations()[1];
		release.getToolChain().getOptionBySuperClassId(MCUIdeProjectTargetPartsManager.MCU_OPTION_ID).setValue("STM32F401RETx");
		assertTrue(compilerLine(release).startsWith("arm-none-eabi-gcc -mcpu=cortex-m4"), compilerLine(release));
		// no FPU to offer but "No unit", and the slow flash data option is hidden on Cortex-M0
		assertEquals(List.of("No unit"), Arrays.asList(configuration.getToolChain()
				.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.fpu").getApplicableValues()));
		ITool compiler = configuration.getToolsBySuperClassId("fr.ac6.managedbuild.tool.gnu.cross.c.compiler")[0];
		// The slow data option is found by the simple class name of its applicability calculator;
		// orElseThrow fails the test if no such option exists.
		IOption slowData = Arrays.stream(compiler.getOptions()).filter(o -> o.getApplicabilityCalculator() != null
				&& o.getApplicabilityCalculator().getClass().getSimpleName().startsWith("SlowData")).findFirst().orElseThrow();
		assertFalse(slowData.getApplicabilityCalculator().isOptionVisible(configuration, compiler, slowData));
	}

	/**
	 * Uses the pattern "${COMMAND} ${FLAGS}", so the line holds only the command and its flags,
	 * without output or inputs; callers therefore check its start.
	 */
	private static String compilerLine(IConfiguration configuration) throws Exception {
		ITool compiler = configuration.getToolsBySuperClassId("fr.ac6.managedbuild.tool.gnu.cross.c.compiler")[0];
		return compiler.getCommandLineGenerator().generateCommandLineInfo(compiler, compiler.getToolCommand(),
				compiler.getToolCommandFlags(), "-o", "", "main.o", new String[] { "main.c" }, "${COMMAND} ${FLAGS}").getCommandLine();
	}
}
