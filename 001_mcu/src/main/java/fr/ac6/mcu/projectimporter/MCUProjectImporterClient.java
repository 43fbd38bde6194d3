package fr.ac6.mcu.projectimporter;

import fr.ac6.mcu.ide.ui.project.rmi.IMCUImporterStatus;
import fr.ac6.mcu.ide.ui.project.rmi.IMCURmiIntanceDescription;
import fr.ac6.mcu.ide.ui.project.rmi.IMCURmiProjectImporter;

import java.awt.Desktop;
import java.awt.desktop.OpenFilesEvent;
import java.awt.desktop.OpenFilesHandler;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-alone project importer: hands each project path it is given (a .project or .cproject file,
 * or a project folder) to the IDE instances running on this machine, or starts a new IDE with it.
 */
public class MCUProjectImporterClient {

	private static final String HOST = "127.0.0.1";

	public static void main(final String[] args) {
		// With no arguments, on a desktop that delivers opened files as events, main only
		// registers the handler and returns; the handler imports the files and then exits.
		if (args.length == 0 && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_OPEN_FILE)) {
			// macOS hands the files that the user opens to the application as an event, not as arguments
			Desktop.getDesktop().setOpenFileHandler(new OpenFilesHandler() {
				@Override
				public void openFiles(final OpenFilesEvent event) {
					final List<String> paths = new ArrayList<>();
					for (final File file : event.getFiles()) {
						paths.add(file.getAbsolutePath());
					}
					importProjects(paths);
					// Exits after the first event, so one run imports one batch of files.
					System.exit(0);
				}
			});
			return;
		}
		final List<String> paths = new ArrayList<>();
		for (final String arg : args) {
			paths.add(toPath(arg));
		}
		importProjects(paths);
		// Exits explicitly, so that no thread left by RMI or a dialog keeps the process running.
		System.exit(0);
	}

	public static void log(final Exception e) {
		System.err.println("[" + IMCURmiProjectImporter.IMPORTER_NAME + "] " + e);
	}

	/** Imports each path; with no instance running, one new instance is started for them all */
	static void importProjects(final List<String> paths) {
		// A single new instance is started only when none runs, and it gets every path at once.
		// Otherwise each path is imported on its own. An empty list does nothing.
		if (!paths.isEmpty() && findInstances().isEmpty()) {
			startNewInstance(paths.toArray(new String[0]));
			return;
		}
		for (final String path : paths) {
			importProject(path);
		}
	}

	/** Imports into the only instance, into the instances that the user chooses, or into a new one */
	static void importProject(final String path) {
		// Instances are looked up again for each path, so one started for an earlier path can be
		// found.
		final Map<IMCURmiIntanceDescription, IMCURmiProjectImporter> instances = findInstances();
		try {
			if (instances.isEmpty()) {
				startNewInstance(path);
			} else if (instances.size() == 1) {
				final IMCURmiProjectImporter importer = instances.values().iterator().next();
				// Tested first, so that a path this instance cannot import is reported in that
				// IDE's own GUI rather than imported.
				final IMCUImporterStatus status = importer.testImportProject(path);
				if (status.isDoable()) {
					importer.importProject(path);
				} else {
					importer.report(IMCURmiProjectImporter.LEVEL_GUI | IMCURmiProjectImporter.LEVEL_ERROR,
							IMCURmiProjectImporter.IMPORTER_NAME, status.getErrorMessage());
				}
			} else {
				// With several instances, the user picks. Closing the dialog any other way imports
				// nothing.
				final MCUInstanceSelectorJDailog dialog = new MCUInstanceSelectorJDailog(instances, path);
				dialog.setVisible(true);
				if (dialog.getCloseAction() == MCUInstanceSelectorJDailog.OK_ID) {
					for (final IMCURmiIntanceDescription description : dialog.getSelections()) {
						instances.get(description).importProject(path);
					}
				} else if (dialog.getCloseAction() == MCUInstanceSelectorJDailog.NEW_INSTANCE_ID) {
					startNewInstance(path);
				}
			}
		} catch (final RemoteException e) {
			log(e);
		}
	}

	/** The running instances whose API version is this client's, on the project importer ports */
	static Map<IMCURmiIntanceDescription, IMCURmiProjectImporter> findInstances() {
		final Map<IMCURmiIntanceDescription, IMCURmiProjectImporter> instances = new LinkedHashMap<>();
		// Every port of the inclusive range is probed. A port with no registry or no importer stub
		// is skipped, and the map keeps port order.
		for (int port = IMCURmiProjectImporter.PROJECT_IMPORTER_RANGE[0]; port <= IMCURmiProjectImporter.PROJECT_IMPORTER_RANGE[1]; port++) {
			try {
				final Registry registry = LocateRegistry.getRegistry(HOST, port);
				final IMCURmiProjectImporter importer = (IMCURmiProjectImporter) registry
						.lookup(IMCURmiProjectImporter.RMI_IMPORTER_STUBNAME);
				// Only instances speaking this client's API version are kept, so later calls on
				// the interface match.
				if (importer.getAPIVersion() == IMCURmiProjectImporter.VERSION) {
					instances.put((IMCURmiIntanceDescription) registry.lookup(IMCURmiProjectImporter.RMI_DESCRIPTION_STUBNAME),
							importer);
				}
			} catch (final RemoteException | NotBoundException e) {
				// no instance on this port
			}
		}
		return instances;
	}

	/**
	 * Starts the IDE found above this client's folder (on macOS, the launcher of the enclosing application,
	 * beside the folder of the importer application); it imports the paths itself at startup
	 */
	static void startNewInstance(final String... paths) {
		try {
			// Starts from this class's jar or folder and climbs the parents. The nearest folder
			// holding a launcher wins, and within a folder the first name in the list wins.
			File folder = new File(MCUProjectImporterClient.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			File launcher = null;
			while (folder != null && launcher == null) {
				for (final String name : new String[] { "eclipse", "eclipse.exe", "MacOS/eclipse" }) {
					if (new File(folder, name).isFile() && launcher == null) {
						launcher = new File(folder, name);
					}
				}
				folder = folder.getParentFile();
			}
			if (launcher == null) {
				System.err.println("[" + IMCURmiProjectImporter.IMPORTER_NAME + "] no IDE launcher found");
				return;
			}
			final List<String> command = new ArrayList<>();
			command.add(launcher.getAbsolutePath());
			command.addAll(Arrays.asList(paths));
			// The new IDE shares this console and is not waited for.
			new ProcessBuilder(command).inheritIO().start();
		} catch (final URISyntaxException | IOException e) {
			log(e);
		}
	}

	/** A desktop association may hand file URLs instead of paths */
	private static String toPath(final String arg) {
		// File URLs go through URI, which decodes escapes: "file:/tmp/my%20proj" gives "/tmp/my
		// proj".
		if (arg.startsWith("file:")) {
			return new File(URI.create(arg)).getAbsolutePath();
		}
		return new File(arg).getAbsolutePath();
	}
}
