/*
 * Preference page with two editors: the list of firmware repositories, kept in one string joined
 * by the path separator, and the number of download threads. Before the page's controls are built,
 * init merges into that list the repositories of the Cube tools installed on this machine. A
 * button runs the download server check in the background and shows the result in a label when the
 * check ends. initDefaults must have been applied to the store for the defaults below to take
 * effect.
 */
package fr.ac6.mcu.ide.ui.properties;

import fr.ac6.mcu.ide.IMCUIdeConstants;
import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.utils.cubelink.CubeConstants.CubeTool;
import fr.ac6.mcu.ide.utils.cubelink.CubeLinker;
import fr.ac6.mcu.ide.utils.firmware.remotechecker.FirmwareRemoteRepositoryChecker;
import fr.ac6.mcu.ide.utils.firmware.remotechecker.FirmwareRemoteRepositoryCheckerMonitorAdapter;
import fr.ac6.mcu.ide.utils.ui.fieldeditors.CheckedPathEditor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Where firmware packages are looked for and installed (the first repository receives the
 * downloads), and how many threads download them. The repositories of the Cube tools found on
 * this machine are added to the list. The download servers can be checked from here.
 */
public class MCUFirmwareInstallPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public static final String PAGE_ID = "fr.ac6.mcu.ide.ui.properties.firmwareDownloadPreferencePage"; //$NON-NLS-1$

	/**
	 * The value holds several folders joined by File.pathSeparator, with the first one receiving
	 * downloads.
	 */
	public static final String PREF_USER_FIRMWARE_REPOSITORY_LOCATIONS = "SystemWorkbench.userFirmwareRepositoryLocations"; //$NON-NLS-1$
	public static final String PREF_USER_DOWNLOADER_THREAD_COUNT = "SystemWorkbench.userDownloaderThreadCount"; //$NON-NLS-1$

	public MCUFirmwareInstallPreferencePage() {
		super(GRID);
		setPreferenceStore(MCUIdePlugin.getDefault().getPreferenceStore());
		setDescription("Firmware repositories: packages are looked for in each of them and installed in the first one.");
	}

	@Override
	public void init(IWorkbench workbench) {
		// Runs before the field editors load their values, so the page already shows any Cube
		// repositories that were added.
		updateCubeLinkRepositoryPaths();
	}

	@Override
	protected void createFieldEditors() {
		CheckedPathEditor repositories = new CheckedPathEditor(PREF_USER_FIRMWARE_REPOSITORY_LOCATIONS,
				"Firmware repositories:", "Choose a firmware repository", getFieldEditorParent());
		// An empty list or a repeated folder is rejected by the editor.
		repositories.setEmptyListAllowed(false);
		repositories.setDuplicatedItemsListAllowed(false);
		addField(repositories);
		IntegerFieldEditor threads = new IntegerFieldEditor(PREF_USER_DOWNLOADER_THREAD_COUNT, "Download threads:",
				getFieldEditorParent());
		// Thread counts outside 1 to DOWNLOADER_MAX_THREAD_COUNT make the page invalid.
		threads.setValidRange(1, IMCUIdeConstants.DOWNLOADER_MAX_THREAD_COUNT);
		addField(threads);

		Composite check = new Composite(getFieldEditorParent(), SWT.NONE);
		check.setLayout(new GridLayout(2, false));
		// Spans three columns of the parent grid so the row lies under the editors.
		check.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		Button button = new Button(check, SWT.PUSH);
		button.setText("Check the download servers");
		Label status = new Label(check, SWT.NONE);
		status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		button.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				checkServers(button, status);
			}
		});
	}

	/** Checks the download servers in the background, then shows whether they answer and how fast */
	private static void checkServers(Button button, Label status) {
		// The button stays disabled until the result is posted, so two checks cannot overlap.
		button.setEnabled(false);
		status.setText("Checking...");
		FirmwareRemoteRepositoryChecker checker = new FirmwareRemoteRepositoryChecker();
		checker.doCheck(new FirmwareRemoteRepositoryCheckerMonitorAdapter() {
			// The progress callbacks are ignored; only the end of the performance test updates the
			// page.
			@Override
			public void workedPingTask() {
			}

			@Override
			public void startPingTask(int serverCount) {
			}

			@Override
			public void endPingTask() {
			}

			@Override
			public void workedPerformanceTestTask(long byteCount) {
			}

			@Override
			public void startPerformanceTestTask(long sourceFileSize) {
			}

			@Override
			public void endPerformanceTestTask() {
				// Only Boolean.TRUE counts as reachable, so a null status reads as unreachable.
				String text = Boolean.TRUE.equals(checker.getStatus()) ? "Reachable" : "Unreachable"; //$NON-NLS-1$
				if (checker.getAverageSpeed() != null) {
					// Speeds are divided by 1024 with integer division, so 204800 bytes per second
					// shows as 200 KB/s.
					text += String.format(", %d KB/s on average, %d KB/s at most", checker.getAverageSpeed() / 1024, //$NON-NLS-1$
							checker.getMaxSpeed() / 1024);
				}
				final String result = text;
				// The label and button are changed through asyncExec so that the update runs on
				// the display thread.
				status.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						// The page may have closed while the check was running, so disposed
						// widgets are left alone.
						if (!status.isDisposed()) {
							status.setText(result);
							button.setEnabled(true);
							status.getParent().layout(true);
						}
					}
				});
			}

			@Override
			public boolean isCanceled() {
				// Closing the page disposes the label, which makes the checker see the check as
				// cancelled.
				return status.isDisposed();
			}
		});
	}

	public static void initDefaults(IPreferenceStore store) {
		// The default repository is the firmware folder under the roaming location.
		store.setDefault(PREF_USER_FIRMWARE_REPOSITORY_LOCATIONS,
				MCUIdePlugin.getRoamingLocation() + File.separator + IMCUIdeConstants.FIRMWARES_DIRECTORY);
		store.setDefault(PREF_USER_DOWNLOADER_THREAD_COUNT, IMCUIdeConstants.DOWNLOADER_THREAD_COUNT);
	}

	/**
	 * Adds the firmware repositories of the Cube tools (those of their test server mode when test
	 * servers are set) that the repository list lacks.
	 * 
	 * @return whether the repository list holds any folder to search
	 */
	public static boolean updateCubeLinkRepositoryPaths() {
		IPreferenceStore store = MCUIdePlugin.getDefault().getPreferenceStore();
		List<String> repositories = new ArrayList<>();
		// Empty pieces are dropped, so an empty preference string gives an empty list rather than
		// one blank path.
		for (String repository : store.getString(PREF_USER_FIRMWARE_REPOSITORY_LOCATIONS).split(File.pathSeparator)) {
			if (!repository.isEmpty()) {
				repositories.add(repository);
			}
		}
		boolean testMode = MCUIdePlugin.getTestServersUrl() != null;
		boolean changed = false;
		// When test servers are set, the test-server-mode Cube tools are queried instead of the
		// regular ones.
		for (CubeTool tool : testMode ? new CubeTool[] { CubeTool.MX_TESTSERVERMODE, CubeTool.UPDATER_TESTSERVERMODE }
				: new CubeTool[] { CubeTool.MX, CubeTool.UPDATER }) {
			File repository = new CubeLinker(tool).getFirmwareRepository();
			// Paths are compared as exact strings, so the same folder spelled differently is added
			// a second time.
			if (repository != null && !repositories.contains(repository.getAbsolutePath())) {
				repositories.add(repository.getAbsolutePath());
				changed = true;
			}
		}
		if (changed) {
			// The store is written only when a path was added, keeping the user's order and
			// appending the new entries after it.
			store.setValue(PREF_USER_FIRMWARE_REPOSITORY_LOCATIONS, String.join(File.pathSeparator, repositories));
		}
		// True when at least one repository remains, whether it was stored before or just added.
		return !repositories.isEmpty();
	}
}
