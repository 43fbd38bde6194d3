package fr.ac6.mcu.firmware;

import fr.ac6.mcu.firmware.core.FirmwareScript;
import fr.ac6.mcu.ide.MCUIdePlugin;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

/**
 * The firmware scripts: how the files of a firmware package go into projects. A script is the
 * file "&lt;name&gt;_&lt;version tag&gt;.fws" (for instance "stm32f4_hal_v180.fws") of a script folder.
 */
public class MCUFirmwarePlugin {

	public static final String SCRIPTS_DIRECTORY = "firmware_scripts"; //$NON-NLS-1$
	public static final String SCRIPT_EXTENSION = ".fws"; //$NON-NLS-1$

	/** The script of the shipped script folder, or null */
	public static FirmwareScript getFirmwareScript(String scriptName, String version) {
		try {
			return getFirmwareScriptFrom(new File(MCUIdePlugin.getResourceLocation(), SCRIPTS_DIRECTORY), scriptName, version);
		} catch (URISyntaxException | IOException e) {
			MCUIdePlugin.log(e);
			return null;
		}
	}

	/**
	 * @param version the version tag, or null for the newest version of the script
	 * @return the script of the folder, or null when the folder has none of this name and version
	 */
	public static FirmwareScript getFirmwareScriptFrom(File directory, String scriptName, String version) {
		// listFiles gives null for a missing or unreadable folder.
		File[] files = directory.listFiles();
		if (files == null) {
			return null;
		}
		File script = null;
		for (File f : files) {
			// The name must start with the script name plus "_v", so a version tag starts with
			// "v". Without a version, the greatest name in string order wins.
			if (f.getName().endsWith(SCRIPT_EXTENSION) && f.getName().startsWith(scriptName + "_v") //$NON-NLS-1$
					&& (version == null || f.getName().equals(scriptName + "_" + version + SCRIPT_EXTENSION)) //$NON-NLS-1$
					&& (script == null || f.getName().compareTo(script.getName()) > 0)) {
				script = f;
			}
		}
		try {
			// A script that fails to parse is logged and treated as absent.
			return script != null ? new FirmwareScript(script) : null;
		} catch (IOException e) {
			MCUIdePlugin.log(e);
			return null;
		}
	}
}
