/*
 * Describes the running workbench instance through a single shared object: workspace location,
 * user name, launcher path, JVM runtime name and the main window title. Callers read these through
 * the remote description interface. The first four are fixed when the object is built. The title
 * is read from the workbench shell on the UI thread both at construction and on every request.
 */
package fr.ac6.mcu.ide.ui.project.internal;

import fr.ac6.mcu.ide.ui.project.rmi.IMCURmiIntanceDescription;

import java.lang.management.ManagementFactory;
import java.rmi.RemoteException;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.Display;

public class MCUIntanceDescription implements IMCURmiIntanceDescription {

	private static MCUIntanceDescription instance;

	public static MCUIntanceDescription getInstance() {
		if (instance==null) {
			instance = new MCUIntanceDescription();
		}
		return instance;
	}

	/**
	 * Reading the shell title has to run on the UI thread; syncExec blocks until that read is
	 * finished.
	 */
	private MCUIntanceDescription() {
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				windowTitle = MCUProjectImporter.getWorkbenchShell().getText();
			}
		});
		
	}

	@Override
	public String getWorkspace() throws RemoteException {
		return workspace;
	}

	@Override
	public String getUser() throws RemoteException {
		return user;
	}

	@Override
	public String getLauncher() throws RemoteException {
		return launcher;
	}
	
	@Override
	public String getJVMName() throws RemoteException {
		return jvmName;
	}

	@Override
	public String getWindowTitle() throws RemoteException {
		// Re-read on each call, so a changed window title is reported rather than the one seen at
		// construction.
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				windowTitle = MCUProjectImporter.getWorkbenchShell().getText();
			}
		});
		return windowTitle;
	}
	
	/**
	 * Field initializers run before the constructor body, so these are set once per instance.
	 */
	public final String workspace = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
	public final String user      = System.getProperty("user.name");
	/**
	 * Null when the eclipse.launcher system property is not set.
	 */
	public final String launcher  = System.getProperty("eclipse.launcher");
	public final String jvmName   = ManagementFactory.getRuntimeMXBean().getName();
	public String windowTitle;
}
