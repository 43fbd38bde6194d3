/*
 * Writes a throwable to this bundle's Eclipse log as an error status tagged with the plug-in id.
 */
package fr.ac6.mcu.externaltools;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/** The external tools plug-in's log */
public class MCUExternalToolsPlugin {

	public static final String PLUGIN_ID = "fr.ac6.mcu.externaltools"; //$NON-NLS-1$

	public static void log(Throwable t) {
		// String.valueOf turns a null exception message into the text "null".
		ILog.of(MCUExternalToolsPlugin.class).log(new Status(IStatus.ERROR, PLUGIN_ID, String.valueOf(t.getMessage()), t));
	}
}
