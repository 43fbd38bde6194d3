/*
 * Base class and factory for the per-OS installers that associate .project and .cproject files
 * with the project importer. getInstance picks a subclass from Platform.getOS(); any other OS gets
 * this base class, whose install methods return false. installRegistry runs both installs on one
 * instance and reports the two results. Subclasses share the debug and commandWrapper helpers.
 */
package fr.ac6.mcu.ide.ui.project.registry.internal;

import fr.ac6.mcu.ide.MCUIdePlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;

public class MCURegistry {
	/**
	 * Passed to the checkbox question dialog as its identifier.
	 */
	public static final String DIALOG_IDENTIFIER = "InstallAssociationDialog"; 
			
	/**
	 * Returns a new instance on every call, so the per-instance result caches in the subclasses
	 * last only as long as that instance.
	 */
	public static MCURegistry getInstance() {
		MCURegistry reg;
		
		if (Platform.getOS().equals("win32")) {
			reg = new MCUWinRegistry();
		} else if (Platform.getOS().equals("linux")) {
			reg = new MCULinRegistry();
		} else if (Platform.getOS().equals("macosx")) {
		    reg = new MCUMacRegistry();
		} else {
			MCUIdePlugin.logErrorMessage(
					".cproject/.project importer support is not implement for this OS (" + Platform.getOS() + ")");
			reg = new MCURegistry();
		}
		
		return reg;
	}

	public static boolean[] installRegistry(boolean force, boolean interactive) {
		// Index 0 holds the .cproject result and index 1 the .project result; both calls use the
		// same instance so the second can reuse the first's cached outcome.
		boolean[] ret = new boolean[2];
		MCURegistry reg = MCURegistry.getInstance();

		ret[0] = reg.installDotCProjetRegistry(force, interactive);
		ret[1] = reg.installDotProjetRegistry(force, interactive);

		return ret;
	}
	
	public boolean installDotCProjetRegistry(boolean force, boolean interactive) {
		return false;
	}
	
	public boolean installDotProjetRegistry(boolean force, boolean interactive) {
		return false;
	}

	// ====== Helper methods ==========
	
	protected void debug(String msg) {
		MCUIdePlugin.debugLog("fr.ac6.mcu.ide/debug/project_importer", msg);
	}

	/**
	 * Runs the command with stderr merged into stdout and returns every output line. Returns null
	 * if the process cannot start, reading fails, the wait is interrupted, or the exit value is
	 * positive. The full transcript and exit value go to the debug log.
	 */
	protected List<String> commandWrapper(String... command) {
		StringBuilder dbgOuput = new StringBuilder();
		List<String> output = new ArrayList<String>();
		ProcessBuilder ps = new ProcessBuilder(command);
		
		ps.redirectErrorStream(true);
		
		BufferedReader in = null;
		// Stays at MIN_VALUE in the log when the process never reached an exit value.
		int exitVal = Integer.MIN_VALUE;
		
		for (String s: command) {
			dbgOuput.append(s);
			dbgOuput.append(' ');
		}
		dbgOuput.append('\n');
		
		try {
			Process pr = ps.start();
			in = new BufferedReader(new InputStreamReader(pr.getInputStream()));
			String line;

			// Output is read to the end before waitFor so the child cannot stall on a full pipe.
			while ((line = in.readLine()) != null) {
				output.add(line);
				dbgOuput.append(line);
				dbgOuput.append('\n');
			}
			// Only a positive exit value counts as failure; for example, update-mime-database
			// exiting with 1 yields null.
			if (pr.waitFor() > 0) {
				output = null;
			}
			
			try {
				exitVal = pr.exitValue();
			} catch (IllegalThreadStateException e) {
				MCUIdePlugin.logException(e);
				output = null;
			}

		} catch (IOException e) {
			MCUIdePlugin.logException(e);
			output = null;
		} catch (InterruptedException e) {
			MCUIdePlugin.logException(e);
			output = null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					MCUIdePlugin.logException(e);
				}
			}
		}
		
		debug(String.format("registry cmd wrapper:\n%sExit value = %d", dbgOuput.toString(), exitVal));
		return output;
	}
}
