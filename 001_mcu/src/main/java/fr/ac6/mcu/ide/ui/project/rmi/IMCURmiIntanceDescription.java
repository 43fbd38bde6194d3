package fr.ac6.mcu.ide.ui.project.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface of a System Workbench instance descriptor
 *
 */
public interface IMCURmiIntanceDescription extends Remote {
	/**
	 * Gets the current opened workspace
	 *
	 * @return
	 * @throws RemoteException
	 */
	public String getWorkspace() throws RemoteException;

	/**
	 * Gets the logged in user name when the remote instance has been
	 * started
	 *
	 * @return
	 * @throws RemoteException
	 */
	public String getUser() throws RemoteException;

	/**
	 * Gets the launcher used when the remote instance has been started
	 *
	 * @return
	 * @throws RemoteException
	 */
	public String getLauncher() throws RemoteException;

	/**
	 * Gets the JVM name parameter that can be used to identify the instance
	 *
	 * @return
	 * @throws RemoteException
	 */
	public String getJVMName() throws RemoteException;

	/**
	 * Gets the window title
	 *
	 * @return
	 * @throws RemoteException
	 */
	public String getWindowTitle() throws RemoteException;
}
