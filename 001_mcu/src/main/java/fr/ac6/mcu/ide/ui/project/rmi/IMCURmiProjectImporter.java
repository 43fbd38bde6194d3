package fr.ac6.mcu.ide.ui.project.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMI remote interface of the System Workbench project importer
 */
public interface IMCURmiProjectImporter extends Remote {
	public final static int DEFAULT_PROJECT_IMPORTER_PORT = 21112;
	/**
	 * Two entries: the default port and the default plus ten, so 21112 to 21122 when read as an
	 * inclusive range.
	 */
	public static final int[] PROJECT_IMPORTER_RANGE = new int [] {
		DEFAULT_PROJECT_IMPORTER_PORT,
		DEFAULT_PROJECT_IMPORTER_PORT + 10
	};
	/**
	 * These names are the registry keys for binding and looking up the remote objects, so both
	 * sides must use the same strings.
	 */
	public final static String RMI_IMPORTER_STUBNAME = "ProjectImporter";
	public final static String RMI_DESCRIPTION_STUBNAME = "InstanceDescription";
	public final static String RMI_IMPORT_STATUS_STUBNAME = "ImportStatus";
 	/**
 	 * The current API version our Importer implements and complies to
 	 */
	public final static long VERSION = 2L;
	public static final String CPROJECT_EXT = ".cproject";
	public static final String PROJECT_EXT = ".project";
	public final static String IMPORTER_NAME = "System Workbench (project importer)";
	/**
	 * Evaluates to ".osx.project", built from the project extension.
	 */
	public final static String CUBEMX_MACOSX_FILE = ".osx" + PROJECT_EXT;
	/**
	 * Interface fields are implicitly public static final even without those modifiers.
	 */
	final int LEVEL_CONSOLE = 0;
	final int LEVEL_GUI = 1;
	/**
	 * LEVEL_CONSOLE and LEVEL_INFO share the value 0, so a severity of 0 cannot tell them apart.
	 */
	final int LEVEL_INFO = 0;
	final int LEVEL_ERROR = 16;

	/**
	 * Return the API's version for compatibility check
	 *
	 * @return
	 * @throws RemoteException
	 */
	public long getAPIVersion() throws RemoteException;

	/**
	 * Imports the project in the remote System Workbench Instance
	 *
	 * @param aPathname
	 * @throws RemoteException
	 */
	public void importProject(final String aPathname) throws RemoteException;

	/**
	 * Try to the import action, collecting conflicts and informations about the
	 * import
	 *
	 * @param aPathName
	 * @return
	 * @throws RemoteException
	 */
	public IMCUImporterStatus testImportProject(String aPathName) throws RemoteException;

	/**
	 * Reports from the System Workbench instance to the client
	 *
	 * @param severity
	 * @param origin
	 * @param message
	 * @throws RemoteException
	 */
	public void report(final int severity, final String origin, final String message) throws RemoteException;
}
