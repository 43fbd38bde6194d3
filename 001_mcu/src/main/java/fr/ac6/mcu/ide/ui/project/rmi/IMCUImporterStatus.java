package fr.ac6.mcu.ide.ui.project.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Status of the import operation (to enable feedback in the frontend)
 *
 */
public interface IMCUImporterStatus extends Remote {
	/**
	 * Each call is a remote round trip, so a caller reading several fields pays one network call
	 * per field.
	 */
	public boolean isDoable() throws RemoteException;
	public String getErrorMessage() throws RemoteException;
	public boolean exist() throws RemoteException;
}
