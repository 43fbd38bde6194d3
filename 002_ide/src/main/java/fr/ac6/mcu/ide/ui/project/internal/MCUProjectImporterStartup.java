/*
 * Starts the project importer's RMI service and imports project paths given on the command line
 * once the workbench has started. earlyStartup schedules a background system job that searches for
 * a free port, exports the importer, instance description and status singletons on it, and binds
 * them in a registry created on that same port. It then installs the registry outside
 * non-intrusive runtime and imports each .project or .cproject argument. A -projectImporterPort
 * application argument pins the service to a single port attempt.
 */
package fr.ac6.mcu.ide.ui.project.internal;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.ui.project.registry.internal.MCURegistry;
import fr.ac6.mcu.ide.ui.project.rmi.IMCUImporterStatus;
import fr.ac6.mcu.ide.ui.project.rmi.IMCURmiIntanceDescription;
import fr.ac6.mcu.ide.ui.project.rmi.IMCURmiProjectImporter;
import fr.ac6.mcu.utils.MCUUtilsActivator;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IStartup;

/**
 * To be run after normal startup
 *
 */
public class MCUProjectImporterStartup implements IStartup {

	/**
	 * Application argument naming a fixed RMI port; the argument after it holds the number.
	 */
	public static final String PROJECT_IMPORTER_PORT = "-projectImporterPort";

	@Override
	public void earlyStartup() {
		// The job runs in the background, so command-line projects may be imported before the RMI
		// server is listening.
		startRMIService();
		if (!MCUUtilsActivator.isNonIntrusiveRuntime())
			MCURegistry.installRegistry(false, true);
		handleArguments();
	}

	private void startRMIService() {
		Job starterJob = new Job("Starting RMI Server...") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {

				boolean started = false;

				MCUIdePlugin.debugLog("fr.ac6.mcu.ide/debug/project_importer", "Starting RMI Server...");

				// Scans the inclusive range from RANGE[0] to RANGE[1]; the started check leaves
				// the loop after the first success.
				for (int port = IMCURmiProjectImporter.PROJECT_IMPORTER_RANGE[0]; port <= IMCURmiProjectImporter.PROJECT_IMPORTER_RANGE[1]; port++) {

					if (started)
						break;

					boolean fixedPortBool = false;
					// A fixed port overrides the loop variable, and fixedPortBool stops after that
					// single attempt, so a busy fixed port leaves the service unstarted instead of
					// falling back to the range.
					Integer fixedPort = getFixedProjectImporterPort();
					if (fixedPort != null) {
						port = fixedPort;
						fixedPortBool = true;
					}

					ServerSocket ss = null;
					try {
						// Probe only: a taken port throws BindException and the loop moves on; the
						// socket is closed before exporting so RMI can bind the port.
						ss = new ServerSocket(port);
						ss.setReuseAddress(true);
						ss.close();

						try {
							// All three objects and the registry share one port, so a client needs
							// only that number and the names ProjectImporter, InstanceDescription
							// and ImportStatus.
							IMCURmiProjectImporter skeletonImporter = (IMCURmiProjectImporter) UnicastRemoteObject.exportObject(MCUProjectImporter.getInstance(), port);
							IMCURmiIntanceDescription skeletonDescription = (IMCURmiIntanceDescription) UnicastRemoteObject.exportObject(MCUIntanceDescription.getInstance(), port);
							IMCUImporterStatus skeletonStatus = (IMCUImporterStatus) UnicastRemoteObject.exportObject(MCUImporterStatus.getInstance(), port);
							Registry registry = LocateRegistry.createRegistry(port);
							registry.rebind("ProjectImporter", skeletonImporter);
							registry.rebind("InstanceDescription", skeletonDescription);
							registry.rebind("ImportStatus", skeletonStatus);
							started = true;

							MCUIdePlugin.logInfoMessage("Started RMI Server, listening on port " + port);

						} catch (RemoteException e) {
							// Unexporting all three lets the next port in the range export them
							// again; an object never exported raises NoSuchObjectException, which
							// is ignored.
							MCUIdePlugin.log(e);
							// Unexported, so the next port can export them again
							for (Remote exported : new Remote[] { MCUProjectImporter.getInstance(), MCUIntanceDescription.getInstance(), MCUImporterStatus.getInstance() }) {
								try {
									UnicastRemoteObject.unexportObject(exported, true);
								} catch (NoSuchObjectException e1) {
									// not exported on this port
								}
							}
						}

					} catch (BindException e) {
						// Do nothing, a listening port is already in use, try another one
					} catch (Exception e) {
						MCUIdePlugin.log(e);
					} finally {
						if (ss != null) {
							try {
								ss.close();
							} catch (IOException e) {
								MCUIdePlugin.log(e);
							}
						}
					}
					
					if (fixedPortBool)
						break;
				}
				// CANCEL_STATUS when no port in the range, or the fixed port, could be used.
				return (started ? Status.OK_STATUS : Status.CANCEL_STATUS);
			}
		};

		starterJob.setSystem(true);
		starterJob.schedule();
	}

	private void handleArguments() {
		String[] args = Platform.getCommandLineArgs();
		if (args == null)
			return;

		for (String arg : args) {
			// Consider all string that could be file pathes: they have a '.cproject'
			// or '.project' extension
			if (arg.endsWith(".cproject") || arg.endsWith(".project")) {
				MCUIdePlugin.debugLog("fr.ac6.mcu.ide/debug/project_importer", "Importing " + arg + " from command-line argument");
				// Each matching argument is imported in turn on the startup thread; a .cproject
				// path resolves to the .project in the same folder.
				MCUProjectImporter.getInstance().importProjectImpl(arg);
			}
		}
	}

	/**
	 * Returns the last parsable number following a -projectImporterPort argument, or null when the
	 * flag is absent, has no following value or is not a number.
	 */
	public static Integer getFixedProjectImporterPort() {

		Integer port = null;

		if (MCUUtilsActivator.hasRuntimeArgument(PROJECT_IMPORTER_PORT)) {
			String[] args = Platform.getApplicationArgs();
			for (int i = 0; i < args.length; i++) {
				if (PROJECT_IMPORTER_PORT.equals(args[i]) && args.length > i+1) {
					try {
						port = Integer.parseInt(args[i+1]);
					} catch (NumberFormatException e) {
						MCUIdePlugin.log(e);
					}
				}
			}
		} else {
			return port;
		}
		return port;
	}
}
