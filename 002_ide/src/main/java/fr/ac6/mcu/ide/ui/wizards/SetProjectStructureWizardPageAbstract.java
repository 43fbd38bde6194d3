/*
 * Builds the page that chooses between an empty project and one based on a HAL or StdPeriph
 * firmware, and stores every choice as CDT page properties under the subclass's page id. The
 * target is read back by getTarget from the properties SetConfigWizardPage publishes. update
 * rebuilds the driver and utility check boxes from the target's firmware script, then calls
 * publish, which writes all values and decides whether the page is complete. Selecting the
 * firmware radio or changing the library type calls locateFirmware. It fills the location from a
 * local repository, or offers to install the firmware with install or to point to a folder.
 */
package fr.ac6.mcu.ide.ui.wizards;

import fr.ac6.mcu.firmware.core.FirmwareScript;
import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.process.internal.libraries.STM32FirmwareScriptScanner;
import fr.ac6.mcu.ide.ui.dialogs.InstallDialog;
import fr.ac6.mcu.ide.ui.dialogs.LicenseDialog;
import fr.ac6.mcu.ide.ui.dialogs.SetLocalFirmwareDialog;
import fr.ac6.mcu.ide.ui.properties.MCUFirmwareInstallPreferencePage;
import fr.ac6.mcu.ide.utils.firmware.FirmwareUtilities;
import fr.ac6.mcu.ide.utils.firmware.finder.FirmwareFinder;
import fr.ac6.mcu.ide.utils.firmware.finder.FirmwareFinderFactory;
import fr.ac6.mcu.ide.utils.firmware.installer.FirmwareInstaller;
import fr.ac6.mcu.ide.utils.firmware.installer.FirmwareInstaller.ReturnCode;
import fr.ac6.mcu.ide.utils.firmware.installer.FirmwareInstallerFactory;
import fr.ac6.mcu.ide.utils.firmware.installer.IFirmwareInstallerMonitorAdapter;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Page of the new MCU project wizard choosing what the project starts with: nothing, or a firmware
 * (HAL or StdPeriph) with its drivers and utilities, kept in the project or in a static library
 * project.
 */
public abstract class SetProjectStructureWizardPageAbstract extends WizardPage {

	/** Where the firmware's drivers go */
	public enum DriverLocationType {
		/** In a static library project that the project references */
		STATIC,
		/** In the project itself */
		PROJECT
	}

	private final String pageId;
	/**
	 * When false, withoutStartup is never created and stays null, so publish skips
	 * without_startup.
	 */
	private final boolean startupChoice;
	private Button empty;
	private Button withoutStartup;
	private Combo libType;
	private Button staticLibrary;
	private Text firmwareLoc;
	private Button firmwareImport;
	/**
	 * Holds the driver and utility check boxes that update rebuilds, in two columns.
	 */
	private Composite components;
	/**
	 * Holds the driver check boxes currently shown. update empties it whenever it disposes them,
	 * so chosen never reads a disposed button.
	 */
	private final List<Button> drivers = new ArrayList<>();
	private final List<Button> utilities = new ArrayList<>();
	/** Gives the operation the page's values on every change */
	private final Listener publisher = new Listener() {
		@Override
		public void handleEvent(Event e) {
			publish();
		}
	};

	/**
	 * @param startupChoice whether an empty project may go without startup files
	 */
	protected SetProjectStructureWizardPageAbstract(String pageId, boolean startupChoice) {
		super(pageId);
		this.pageId = pageId;
		this.startupChoice = startupChoice;
		setTitle("Project Firmware Configuration");
		setDescription("Start from an empty project, or from a firmware package of the target.");
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(3, false));
		empty = new Button(composite, SWT.RADIO);
		empty.setText("No firmware");
		empty.setSelection(true);
		// The "No firmware" radio spans 2 of the 3 columns when the startup check box shares its
		// row, and all 3 otherwise.
		empty.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, startupChoice ? 2 : 3, 1));
		if (startupChoice) {
			withoutStartup = new Button(composite, SWT.CHECK);
			withoutStartup.setText("Without startup files");
			withoutStartup.addListener(SWT.Selection, publisher);
		}
		Button firmware = new Button(composite, SWT.RADIO);
		firmware.setText("Firmware:");
		libType = new Combo(composite, SWT.READ_ONLY);
		libType.setItems(Firmware.Type.HAL_LIB.toString(), Firmware.Type.STD_PERIPH_LIB.toString());
		// HAL is the first item, so it is the default library type.
		libType.select(0);
		libType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		// update enables or disables every child of this group together, according to the "No
		// firmware" radio.
		Group location = new Group(composite, SWT.NONE);
		location.setText("Firmware");
		location.setLayout(new GridLayout(3, false));
		location.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		new Label(location, SWT.NONE).setText("Location:");
		firmwareLoc = new Text(location, SWT.BORDER);
		firmwareLoc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button browse = new Button(location, SWT.PUSH);
		browse.setText("Browse...");
		browse.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				String folder = new DirectoryDialog(getShell()).open();
				if (folder != null) {
					firmwareLoc.setText(folder);
				}
			}
		});
		firmwareImport = new Button(location, SWT.CHECK);
		firmwareImport.setText("Import the firmware folder into the workspace");
		firmwareImport.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		staticLibrary = new Button(location, SWT.RADIO);
		staticLibrary.setText("Drivers in a static library project");
		// inProject needs no listener of its own. When the radios switch, SWT also sends a
		// Selection event to staticLibrary as it is deselected, which republishes the driver
		// location.
		staticLibrary.setSelection(true);
		staticLibrary.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		Button inProject = new Button(location, SWT.RADIO);
		inProject.setText("Drivers in the project");
		inProject.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		components = new Composite(location, SWT.NONE);
		components.setLayout(new GridLayout(2, true));
		components.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));

		// Picking the firmware radio deselects this one, so its Selection event also runs update
		// before the firmware radio's listener calls locateFirmware.
		empty.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				update();
			}
		});
		libType.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				// The old location is cleared because locateFirmware leaves a non-empty location
				// untouched. Clearing it lets the firmware of the new type be looked up.
				firmwareLoc.setText(""); //$NON-NLS-1$
				update();
				locateFirmware();
			}
		});
		firmware.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				locateFirmware();
			}
		});
		firmwareLoc.addListener(SWT.Modify, publisher);
		firmwareImport.addListener(SWT.Selection, publisher);
		staticLibrary.addListener(SWT.Selection, publisher);
		setControl(composite);
		update();
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			// The target may have changed on the configuration page since the page was last shown,
			// so the driver and utility lists are rebuilt.
			update();
		}
	}

	/** The target chosen on the configuration page: its board, else its MCU's generic board */
	protected static Board getTarget() {
		// When no board of that name exists but the MCU is known, a bare Board carrying only the
		// MCU id stands in as the target. With neither, the result is null.
		String boardName = (String) MBSCustomPageManager.getPageProperty(SetConfigWizardPage.PAGE_ID, "targetBoard"); //$NON-NLS-1$
		Board board = MCUIdeResources.getInstance().getBoardFromDb(boardName);
		Mcu mcu = MCUIdeResources.getInstance().getMcu((String) MBSCustomPageManager.getPageProperty(SetConfigWizardPage.PAGE_ID, "targetMcu")); //$NON-NLS-1$
		if (board == null && mcu != null) {
			board = new Board();
			board.setMcuId(mcu.getId());
		}
		return board;
	}

	/**
	 * Fills the firmware location with the firmware of the target found in the repositories; when
	 * there is none, offers to install it or to point to it.
	 */
	private void locateFirmware() {
		Board board = getTarget();
		Firmware.Type type = Firmware.Type.fromString(libType.getText());
		// Returns without searching when "No firmware" is chosen, no target is set, a location is
		// already filled in (the user's own folder is kept), or the board has no firmware of this
		// type.
		if (empty.getSelection() || board == null || !firmwareLoc.getText().trim().isEmpty()
				|| FirmwareUtilities.getFirmware(board, type) == null) {
			return;
		}
		FirmwareFinder finder = FirmwareFinderFactory.createFirmwareFinder(type);
		finder.setTarget(board);
		finder.setSearchPath(new String[0]);
		Path found = finder.getLocalDirectory(null);
		if (found == null) {
			// The dialog's answer picks the step: install the firmware, point to a local folder,
			// or, for any other answer, leave the location empty.
			String choice = new InstallDialog(getShell()).open();
			if (InstallDialog.CHOICE_INSTALL.equals(choice)) {
				ReturnCode code = install(board, type);
				finder.setAsOutDated();
				found = code == ReturnCode.SUCCESS ? finder.getLocalDirectory(null) : null;
				// On failure, found stays null, so the location is left unchanged and the error
				// shows the return code.
				if (code != ReturnCode.SUCCESS) {
					MessageDialog.openError(getShell(), "Firmware installation", "The firmware is not installed: " + code);
				}
			} else if (InstallDialog.CHOICE_NOTICE.equals(choice)) {
				String location = new SetLocalFirmwareDialog(getShell()).open();
				// A cancelled or blank answer gives null, and the location stays empty.
				found = location != null && !location.trim().isEmpty() ? new File(location.trim()).toPath() : null;
			}
		}
		if (found != null) {
			firmwareLoc.setText(found.toString());
		}
	}

	/**
	 * Installs the firmware of the target into the first firmware repository, once the user has
	 * accepted its license.
	 */
	private ReturnCode install(Board board, Firmware.Type type) {
		if (!new LicenseDialog(getShell()).open()) {
			// A refused license returns at once, before any repository folder is created.
			return ReturnCode.ERROR__ENDUSER_LICENSE_VALIDATION_LACK;
		}
		// The preference holds repository folders joined by the platform path separator. All of
		// them are searched, and the first one receives the install. For example, "/a:/b" on Linux
		// installs into /a.
		String[] repositories = MCUIdePlugin.getDefault().getPreferenceStore()
				.getString(MCUFirmwareInstallPreferencePage.PREF_USER_FIRMWARE_REPOSITORY_LOCATIONS).split(File.pathSeparator);
		File repository = new File(repositories[0]);
		repository.mkdirs();
		FirmwareInstaller installer = new FirmwareInstallerFactory().getFirmwareInstaller(type);
		installer.setTarget(board);
		installer.setSearchPath(repositories);
		installer.setFirmwareRepositoryPath(repository.toPath());
		// A one-element array lets the anonymous runnable hand back its result. The interrupted
		// code remains if run fails before the installer returns.
		final ReturnCode[] code = { ReturnCode.ERROR__ENDUSER_INTERRUPTED };
		try {
			// Forking keeps the installer off the UI thread, and the cancel button reaches the
			// installer through ProgressMonitorAdapter.isCanceled.
			getContainer().run(true, true, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) {
					monitor.beginTask("Installing the firmware", IProgressMonitor.UNKNOWN);
					code[0] = installer.install(new ProgressMonitorAdapter(monitor));
					monitor.done();
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			// Exceptions are only logged, and the caller then receives whatever code was last
			// stored.
			MCUIdePlugin.log(e);
		}
		return code[0];
	}

	/** Shows the steps of an installation in a progress monitor */
	private static class ProgressMonitorAdapter implements IFirmwareInstallerMonitorAdapter {
		private final IProgressMonitor monitor;

		ProgressMonitorAdapter(IProgressMonitor monitor) {
			this.monitor = monitor;
		}

		@Override
		public void startFirmwareLocalZipFinderTask(FirmwarePartNature partNature) {
			monitor.subTask("Looking for the " + partNature + " zip in the repositories");
		}

		@Override
		public void endFirmwareLocalZipFinderTask(FirmwarePartNature partNature) {
		}

		@Override
		public void startFirmwareDownloadTask(FirmwarePartNature partNature, long sourceFileSize) {
			monitor.subTask("Downloading the " + partNature + " zip");
		}

		@Override
		public void workedFirmwareDownloadTask(FirmwarePartNature partNature, long byteCount, long totalByteCount, long speed) {
			// Byte counts are shown in whole kilobytes. For example, 1536000 of 3072000 bytes
			// reads "1500 / 3000 KB".
			monitor.subTask(String.format("Downloading the %s zip: %d / %d KB", partNature, byteCount / 1024, totalByteCount / 1024));
		}

		@Override
		public void endFirmwareDownloadTask(FirmwarePartNature partNature) {
		}

		@Override
		public void startFirmwareUnZipTask(FirmwarePartNature partNature, long totalFileCount) {
			monitor.subTask("Extracting the " + partNature + " zip");
		}

		@Override
		public void workedFirmwareUnZipTask(FirmwarePartNature partNature, long extractedFileCount, long totalFileCount) {
			monitor.subTask(String.format("Extracting the %s zip: %d / %d files", partNature, extractedFileCount, totalFileCount));
		}

		@Override
		public void endFirmwareUnZipTask(FirmwarePartNature partNature) {
		}

		@Override
		public void startPostInstallCleanUpTask() {
			monitor.subTask("Cleaning up");
		}

		@Override
		public void endPostInstallCleanUpTask() {
		}

		@Override
		public boolean isCanceled() {
			// The installer polls this to stop when the user cancels the wizard's progress
			// monitor.
			return monitor.isCanceled();
		}
	}

	/** Lists the drivers and utilities of the firmware script of the target */
	private void update() {
		// Old check boxes are disposed and both lists emptied before the new ones are built, so no
		// stale button is published.
		for (Control control : components.getChildren()) {
			control.dispose();
		}
		drivers.clear();
		utilities.clear();
		Board board = getTarget();
		FirmwareScript script = board == null ? null
				: FirmwareUtilities.getFirmwareScript(board, Firmware.Type.fromString(libType.getText()));
		new Label(components, SWT.NONE).setText("Drivers:");
		new Label(components, SWT.NONE).setText("Utilities:");
		// TreeSets sort the names and drop duplicates, so the boxes appear in alphabetical order.
		Set<String> driverNames = new TreeSet<>(STM32FirmwareScriptScanner.getSTLibraries(script));
		Set<String> utilityNames = new TreeSet<>(STM32FirmwareScriptScanner.getThirdParties(script));
		// Each pass fills one grid row: a driver on the left and a utility on the right. For 3
		// drivers and 1 utility there are 3 rows, and rows 2 and 3 get a blank label on the right.
		for (int i = 0; i < Math.max(driverNames.size(), utilityNames.size()); i++) {
			addChoice(driverNames, i, drivers);
			addChoice(utilityNames, i, utilities);
		}
		for (Control control : firmwareLoc.getParent().getChildren()) {
			control.setEnabled(!empty.getSelection());
		}
		// The whole group is laid out again, because the number of rows may have changed.
		components.getParent().layout(true, true);
		publish();
	}

	private void addChoice(Set<String> names, int index, List<Button> buttons) {
		if (index < names.size()) {
			Button button = new Button(components, SWT.CHECK);
			// The set is copied to a list on each call to reach its index in sorted order.
			button.setText(new ArrayList<>(names).get(index));
			button.setEnabled(!empty.getSelection());
			button.addListener(SWT.Selection, publisher);
			buttons.add(button);
		} else {
			// An empty label fills the cell, so the other column's boxes stay aligned.
			new Label(components, SWT.NONE);
		}
	}

	/** The chosen names, each followed by ':' as the operations split them */
	private static String chosen(List<Button> buttons) {
		// Builds a string of the selected names, each followed by a colon. For example, "CMSIS"
		// and "HAL" selected give "CMSIS:HAL:", and nothing selected gives "".
		StringBuilder names = new StringBuilder();
		for (Button button : buttons) {
			if (button.getSelection()) {
				names.append(button.getText()).append(':');
			}
		}
		return names.toString();
	}

	/** Gives the operation the page's values */
	private void publish() {
		MBSCustomPageManager.addPageProperty(pageId, "empty", String.valueOf(empty.getSelection())); //$NON-NLS-1$
		if (withoutStartup != null) {
			MBSCustomPageManager.addPageProperty(pageId, "without_startup", String.valueOf(withoutStartup.getSelection())); //$NON-NLS-1$
		}
		// Importing is published as false whenever "No firmware" is chosen, whatever the check box
		// shows.
		MBSCustomPageManager.addPageProperty(pageId, "firmware_import", String.valueOf(!empty.getSelection() && firmwareImport.getSelection())); //$NON-NLS-1$
		MBSCustomPageManager.addPageProperty(pageId, "driver", //$NON-NLS-1$
				(staticLibrary.getSelection() ? DriverLocationType.STATIC : DriverLocationType.PROJECT).name());
		MBSCustomPageManager.addPageProperty(pageId, "lib_type", libType.getText()); //$NON-NLS-1$
		MBSCustomPageManager.addPageProperty(pageId, "list_drivers", chosen(drivers)); //$NON-NLS-1$
		MBSCustomPageManager.addPageProperty(pageId, "list_utilities", chosen(utilities)); //$NON-NLS-1$
		MBSCustomPageManager.addPageProperty(pageId, "firmwareLoc", firmwareLoc.getText().trim()); //$NON-NLS-1$
		// An empty project is always complete. Otherwise a non-blank firmware location is needed,
		// and the error message is shown until one is given.
		boolean complete = empty.getSelection() || !firmwareLoc.getText().trim().isEmpty();
		setErrorMessage(complete ? null : "Choose the folder of the firmware.");
		setPageComplete(complete);
	}
}
