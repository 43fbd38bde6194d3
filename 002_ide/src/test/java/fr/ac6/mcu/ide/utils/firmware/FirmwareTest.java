/*
 * Exercises firmware installation, local lookup and server checking against an HTTP server the
 * test starts on 127.0.0.1. The server serves zips built in a temporary folder. Before all tests,
 * the shared resources' server list is saved and replaced by that server's URL; after all tests
 * the server stops and the saved list is restored. Install tests record the installer's events and
 * inspect what a fresh repository folder holds afterwards. Tests that change a preference, a
 * checksum or the server list put it back in finally.
 */
package fr.ac6.mcu.ide.utils.firmware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.cdt.managedbuilder.ui.wizards.NewManagedProjectWizard;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.TestHost;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.ui.dialogs.targetdefinition.SelectTargetControlAbstract;
import fr.ac6.mcu.ide.ui.properties.MCUFirmwareInstallPreferencePage;
import fr.ac6.mcu.ide.utils.firmware.finder.FirmwareFinder;
import fr.ac6.mcu.ide.utils.firmware.finder.FirmwareFinderFactory;
import fr.ac6.mcu.ide.utils.firmware.installer.FirmwareInstaller;
import fr.ac6.mcu.ide.utils.firmware.installer.FirmwareInstaller.ReturnCode;
import fr.ac6.mcu.ide.utils.firmware.installer.FirmwareInstallerFactory;
import fr.ac6.mcu.ide.utils.firmware.installer.IFirmwareInstallerMonitorAdapter;
import fr.ac6.mcu.ide.utils.firmware.remotechecker.FirmwareRemoteRepositoryChecker;
import fr.ac6.mcu.ide.utils.firmware.remotechecker.FirmwareRemoteRepositoryCheckerMonitorAdapter;

/** Firmware zips served by an HTTP server of the test on 127.0.0.1: install, finder, server check */
class FirmwareTest {

	/**
	 * Top folder inside both the base zip and the patch zip. The install checks resolve their
	 * paths under it.
	 */
	private static final String HAL_ROOT = "STM32Cube_FW_F4_V1.8.0/";
	private static HttpServer server;
	/**
	 * Folder the server reads from. Tests also read it directly to copy zips or to compare
	 * downloads byte by byte.
	 */
	private static Path served;
	/**
	 * Server list as shipped, kept so it can be restored after all tests.
	 */
	private static ArrayList<String> shippedServers;
	private static Display display;

	/**
	 * Writes each map entry as one zip entry of that name, holding its value in UTF-8. Map.of
	 * gives no fixed order, so the entry order in the zip may vary.
	 */
	private static void zip(Path zip, Map<String, String> files) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			for (Map.Entry<String, String> file : files.entrySet()) {
				out.putNextEntry(new ZipEntry(file.getKey()));
				out.write(file.getValue().getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	@BeforeAll
	static void serveZips() throws Exception {
		display = TestHost.workbench();
		served = Files.createTempDirectory("served");
		// The base zip holds a header and a source. The patch zip below holds only a newer source,
		// so after an install the source shows the patch content while the header still comes from
		// the base.
		zip(served.resolve("stm32cube_fw_f4_v180.zip"), Map.of(HAL_ROOT + "Drivers/STM32F4xx_HAL_Driver/Inc/stm32f4xx_hal.h", "/* 1.8.0 */",
				HAL_ROOT + "Drivers/STM32F4xx_HAL_Driver/Src/stm32f4xx_hal.c", "/* 1.8.0 */"));
		zip(served.resolve("stm32cube_fw_f4_v181.zip"), Map.of(HAL_ROOT + "Drivers/STM32F4xx_HAL_Driver/Src/stm32f4xx_hal.c", "/* 1.8.1 */"));
		zip(served.resolve("stm32cube_fw_l0_v170.zip"), Map.of("STM32Cube_FW_L0_V1.7.0/Drivers/x.h", ""));
		zip(served.resolve("stm32f4xx_dsp_stdperiph_lib_v180.zip"), Map.of("STM32F4xx_DSP_StdPeriph_Lib_V1.8.0/Libraries/x.h", ""));
		// Port 0 lets the system pick a free port. A backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The request path, without its leading slash, names a file in the served folder.
			Path file = served.resolve(exchange.getRequestURI().getPath().substring(1));
			String range = exchange.getRequestHeaders().getFirst("Range");
			// A ranged request on an existing file gets only the requested slice. The header is
			// read as two numbers around a dash after "bytes=".
			if (Files.isRegularFile(file) && range != null) {
				// "bytes=a-b": that slice of the file
				String[] bounds = range.substring("bytes=".length()).split("-");
				byte[] bytes = Files.readAllBytes(file);
				int first = Integer.parseInt(bounds[0]);
				int last = Integer.parseInt(bounds[1]);
				// Both bounds are inclusive, so the length is last - first + 1. For example,
				// "bytes=0-99" gives 100 bytes with status 206.
				exchange.sendResponseHeaders(206, last - first + 1);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes, first, last - first + 1);
				}
			} else if (Files.isRegularFile(file)) {
				// Plain requests advertise range support. For HEAD, a length of -1 sends no body,
				// and the copy is skipped.
				exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
				exchange.sendResponseHeaders(200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : Files.size(file));
				try (OutputStream out = exchange.getResponseBody()) {
					if (!"HEAD".equals(exchange.getRequestMethod())) {
						Files.copy(file, out);
					}
				}
			} else {
				// A missing file gets 404 with no body, and the exchange is closed at once.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			}
		});
		server.start();
		// Saved before the test server's URL replaces it.
		shippedServers = MCUIdeResources.getInstance().getListServers();
		setServers("http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
		MCUIdeResources.getInstance().setListServers(shippedServers);
	}

	private static void setServers(String url) {
		// A fresh mutable list holding only the one URL.
		MCUIdeResources.getInstance().setListServers(new ArrayList<>(List.of(url)));
	}

	/**
	 * Looks up a board by name in the shared resources' board database.
	 */
	private static Board board(String name) {
		return MCUIdeResources.getInstance().getBoardFromDb(name);
	}

	/** Records the installer's events, a run of "worked" events as one, from any of the download threads */
	private static class Events implements IFirmwareInstallerMonitorAdapter {
		/**
		 * Filled from any download thread. That is why add is synchronized.
		 */
		final List<String> events = new ArrayList<>();

		private synchronized void add(String event) {
			// An event equal to the last one recorded is dropped. So a run of progress calls, such
			// as many "downloading BASE" calls, appears once, while the same event after a
			// different one is still kept.
			if (events.isEmpty() || !events.get(events.size() - 1).equals(event)) {
				events.add(event);
			}
		}

		@Override public void startFirmwareLocalZipFinderTask(FirmwarePartNature part) { add("find " + part); }
		@Override public void endFirmwareLocalZipFinderTask(FirmwarePartNature part) { add("found " + part); }
		@Override public void startFirmwareDownloadTask(FirmwarePartNature part, long size) { add("download " + part); }
		@Override public void workedFirmwareDownloadTask(FirmwarePartNature part, long bytes, long total, long speed) { add("downloading " + part); }
		@Override public void endFirmwareDownloadTask(FirmwarePartNature part) { add("downloaded " + part); }
		@Override public void startFirmwareUnZipTask(FirmwarePartNature part, long files) { add("unzip " + part); }
		@Override public void workedFirmwareUnZipTask(FirmwarePartNature part, long done, long total) { add("unzipping " + part); }
		@Override public void endFirmwareUnZipTask(FirmwarePartNature part) { add("unzipped " + part); }
		@Override public void startPostInstallCleanUpTask() { add("clean"); }
		@Override public void endPostInstallCleanUpTask() { add("cleaned"); }
		/**
		 * The recorder never asks the installer to stop.
		 */
		@Override public boolean isCanceled() { return false; }
	}

	/**
	 * Builds an installer of the given type. The repository is both its only search path and its
	 * install target. The installer runs with the recorder as its monitor.
	 */
	private static ReturnCode install(Firmware.Type type, String board, Path repository, Events events) {
		FirmwareInstaller installer = new FirmwareInstallerFactory().getFirmwareInstaller(type);
		installer.setTarget(board(board));
		installer.setSearchPath(new String[] { repository.toString() });
		installer.setFirmwareRepositoryPath(repository);
		return installer.install(events);
	}

	@Test
	void installsAHalReleaseWithItsPatch() throws Exception {
		Path repository = Files.createTempDirectory("repository");
		Events events = new Events();
		assertEquals(ReturnCode.SUCCESS, install(Firmware.Type.HAL_LIB, "STM32F4DISCOVERY", repository, events));
		// The patch's source has replaced the base one.
		assertEquals("/* 1.8.1 */", Files.readString(repository.resolve(HAL_ROOT + "Drivers/STM32F4xx_HAL_Driver/Src/stm32f4xx_hal.c")));
		assertTrue(Files.exists(repository.resolve(HAL_ROOT + "Drivers/STM32F4xx_HAL_Driver/Inc/stm32f4xx_hal.h")));
		// Files.mismatch returns -1 only when both files are identical. So each zip was downloaded
		// in full and kept in the repository.
		assertEquals(-1, Files.mismatch(served.resolve("stm32cube_fw_f4_v180.zip"), repository.resolve("stm32cube_fw_f4_v180.zip")));
		assertEquals(-1, Files.mismatch(served.resolve("stm32cube_fw_f4_v181.zip"), repository.resolve("stm32cube_fw_f4_v181.zip")));
		// Three entries: the two zips and the release folder. On failure, the message lists what
		// is there.
		assertEquals(3, repository.toFile().list().length, String.join(",", repository.toFile().list()));
		// Order expected: find, download and unzip for the base, then the same for the patch, then
		// cleanup. Each progress event appears once because the recorder collapses repeats.
		assertEquals(List.of("find BASE", "found BASE", "download BASE", "downloading BASE", "downloaded BASE", "unzip BASE",
				"unzipping BASE", "unzipped BASE", "find PATCH", "found PATCH", "download PATCH", "downloading PATCH",
				"downloaded PATCH", "unzip PATCH", "unzipping PATCH", "unzipped PATCH", "clean", "cleaned"), events.events);

		// the finder locates the installed package in the second of its search paths
		FirmwareFinder finder = FirmwareFinderFactory.createFirmwareFinder(Firmware.Type.HAL_LIB);
		finder.setTarget(board("STM32F4DISCOVERY"));
		// The first search path is an empty folder, so the hit must come from the second.
		finder.setSearchPath(new String[] { Files.createTempDirectory("empty").toString(), repository.toString() });
		// The result is the extracted release folder, not the zip.
		assertEquals(repository.resolve("STM32Cube_FW_F4_V1.8.0"), finder.getLocalDirectory(null));
	}

	@Test
	void stdPeriphZipIsFoundWithItsExtractedFolder() throws Exception {
		Path first = Files.createTempDirectory("first");
		Path second = Files.createTempDirectory("second");
		// The first folder holds only the zip, and the second only the extracted folder. The
		// finder returns the extracted folder even though the zip comes earlier in the search
		// order.
		Files.copy(served.resolve("stm32f4xx_dsp_stdperiph_lib_v180.zip"), first.resolve("stm32f4xx_dsp_stdperiph_lib_v180.zip"));
		Files.createDirectories(second.resolve("STM32F4xx_DSP_StdPeriph_Lib_V1.8.0/Libraries"));
		FirmwareFinder finder = FirmwareFinderFactory.createFirmwareFinder(Firmware.Type.STD_PERIPH_LIB);
		finder.setTarget(board("STM32F4DISCOVERY"));
		finder.setSearchPath(new String[] { first.toString(), second.toString() });
		assertEquals(second.resolve("STM32F4xx_DSP_StdPeriph_Lib_V1.8.0"), finder.getLocalDirectory(null));
	}

	@Test
	void badChecksumAndUnreachableServerGiveTheirCodes() throws Exception {
		Path repository = Files.createTempDirectory("repository");
		// Takes the first standard-peripheral firmware of the family record. The checksum set on
		// it stays on that shared record, hence the reset to null in finally.
		Firmware stdPeriph = MCUIdeResources.getInstance().getFamily("STM32F4").getListFirmwares().stream()
				.filter(f -> f.getType() == Firmware.Type.STD_PERIPH_LIB).findFirst().orElseThrow();
		stdPeriph.setReleaseMd5("00000000000000000000000000000000");
		try {
			// With that checksum set, the install is expected to end with the unzip error code.
			assertEquals(ReturnCode.ERROR__UNZIP_INCORRECT_FILE, install(Firmware.Type.STD_PERIPH_LIB, "STM32F4DISCOVERY", repository, new Events()));
		} finally {
			stdPeriph.setReleaseMd5(null);
		}
		int closedPort;
		// Opens a socket on a free port and closes it at once. The port number is then known, and
		// nothing listens there during the next install unless another process takes it.
		try (ServerSocket socket = new ServerSocket(0, 0, java.net.InetAddress.getByName("127.0.0.1"))) {
			closedPort = socket.getLocalPort();
		}
		setServers("http://127.0.0.1:" + closedPort + "/");
		try {
			assertEquals(ReturnCode.ERROR__DOWNLOAD_REMOTE_HOST_CONNECTION_ISSUE,
					install(Firmware.Type.HAL_LIB, "NUCLEO-L053R8", repository, new Events()));
		} finally {
			// Points back at the test server for later tests, whatever the result.
			setServers("http://127.0.0.1:" + server.getAddress().getPort() + "/");
		}
		// Neither failed install leaves anything in the repository.
		assertEquals(0, repository.toFile().list().length);
	}

	@Test
	void checkerReportsTheServersReachableWithTheirSpeeds() throws Exception {
		FirmwareRemoteRepositoryChecker checker = new FirmwareRemoteRepositoryChecker();
		// Released in endPerformanceTestTask, the callback the test waits for.
		CountDownLatch done = new CountDownLatch(1);
		checker.doCheck(new FirmwareRemoteRepositoryCheckerMonitorAdapter() {
			@Override public void workedPingTask() { }
			@Override public void startPingTask(int serverCount) { }
			@Override public void endPingTask() { }
			@Override public void workedPerformanceTestTask(long byteCount) { }
			@Override public void startPerformanceTestTask(long sourceFileSize) { }
			@Override public void endPerformanceTestTask() { done.countDown(); }
			@Override public boolean isCanceled() { return false; }
		});
		// Allows up to 60 seconds for the check to finish.
		assertTrue(done.await(60, TimeUnit.SECONDS));
		assertEquals(Boolean.TRUE, checker.getStatus());
		// Requires a positive average speed that is no greater than the maximum speed.
		assertTrue(checker.getAverageSpeed() > 0 && checker.getMaxSpeed() >= checker.getAverageSpeed());
	}

	@Test
	void cubeRepositoryIsAddedToTheRepositories() throws Exception {
		Path cube = Files.createTempDirectory("cube");
		// The file sits under the real user home, so the test writes it there and deletes it in
		// finally.
		Path config = Path.of(System.getProperty("user.home"), ".stm32cubemx", "plugins", "updater", "updater.ini");
		Files.createDirectories(config.getParent());
		// Only the RepositoryPath line is checked by the assertion; the other lines surround it.
		Files.writeString(config, "# Cube settings\nRepositoryPath=" + cube + "\nProxy=none\n");
		IPreferenceStore store = MCUIdePlugin.getDefault().getPreferenceStore();
		try {
			assertTrue(MCUFirmwareInstallPreferencePage.updateCubeLinkRepositoryPaths());
			// The stored locations are one string split on the platform path separator.
			assertTrue(List.of(store.getString(MCUFirmwareInstallPreferencePage.PREF_USER_FIRMWARE_REPOSITORY_LOCATIONS)
					.split(File.pathSeparator)).contains(cube.toString()));
		} finally {
			Files.delete(config);
			store.setToDefault(MCUFirmwareInstallPreferencePage.PREF_USER_FIRMWARE_REPOSITORY_LOCATIONS);
		}
	}

	@Test
	void wizardInstallsAMissingFirmwareOnceTheLicenseIsAccepted() throws Exception {
		Path repository = Files.createTempDirectory("repository");
		IPreferenceStore store = MCUIdePlugin.getDefault().getPreferenceStore();
		// The user repository list is set to only the fresh folder, so the install lands there.
		store.setValue(MCUFirmwareInstallPreferencePage.PREF_USER_FIRMWARE_REPOSITORY_LOCATIONS, repository.toString());
		Shell[] shell = new Shell[1];
		display.syncExec(() -> {
			WizardDialog dialog = new WizardDialog(null, new NewManagedProjectWizard());
			// A non-blocking open lets this runnable go on driving the wizard.
			dialog.setBlockOnOpen(false);
			dialog.open();
			shell[0] = dialog.getShell();
			((Text) TestHost.controls(shell[0]).stream().filter(c -> c instanceof Text).findFirst().orElseThrow()).setText("installed_hal");
			TestHost.press(shell[0], IDialogConstants.NEXT_LABEL);
			TestHost.controls(shell[0]).stream().filter(c -> c instanceof SelectTargetControlAbstract).map(SelectTargetControlAbstract.class::cast)
					.findFirst().orElseThrow().setTargetSelection(board("STM32F4DISCOVERY"), false);
			TestHost.press(shell[0], IDialogConstants.NEXT_LABEL);
			// Selects drivers in the project and clears the other two options, leaving the
			// firmware choice to the steps below.
			TestHost.set(shell[0], "Drivers in the project", true);
			TestHost.set(shell[0], "Drivers in a static library project", false);
			TestHost.set(shell[0], "No firmware", false);
		});
		try {
			// refused: nothing is installed
			display.asyncExec(() -> TestHost.set(shell[0], "Firmware:", true));
			// First pass: the license dialog is closed with Ok without accepting. The repository
			// must then stay empty.
			TestHost.answer(display, "Firmware installation", "Launch library installation");
			TestHost.answer(display, "License Agreement", "Ok");
			TestHost.answer(display, "Firmware installation", IDialogConstants.OK_LABEL);
			assertEquals(0, repository.toFile().list().length);

			display.asyncExec(() -> TestHost.set(shell[0], "Firmware:", true));
			TestHost.answer(display, "Firmware installation", "Launch library installation");
			// Second pass: acceptance is ticked before Ok, which lets the install run.
			Shell license = TestHost.shell(display, "License Agreement", 30);
			display.syncExec(() -> {
				TestHost.press(license, "I accept the agreement.");
				TestHost.press(license, "Ok");
			});
			// Waits up to 60 seconds for the release folder to appear in the repository.
			TestHost.waitFor(() -> Files.isDirectory(repository.resolve("STM32Cube_FW_F4_V1.8.0")), 60);
			String[] location = new String[1];
			// Polls on the UI thread until a visible text shows a path with the release name. The
			// array carries that text out of the runnable.
			TestHost.waitFor(() -> {
				display.syncExec(() -> location[0] = TestHost.controls(shell[0]).stream()
						.filter(c -> c instanceof Text && c.isVisible() && ((Text) c).getText().contains("STM32Cube_FW_F4"))
						.map(c -> ((Text) c).getText()).findFirst().orElse(null));
				return location[0] != null;
			}, 30);
			display.syncExec(() -> TestHost.press(shell[0], IDialogConstants.FINISH_LABEL));
			// After Finish, the repository holds no leftover entry named with the .tmp_ prefix.
			assertFalse(Files.list(repository).anyMatch(p -> p.getFileName().toString().startsWith(".tmp_")));
		} finally {
			store.setToDefault(MCUFirmwareInstallPreferencePage.PREF_USER_FIRMWARE_REPOSITORY_LOCATIONS);
		}
	}
}
