/*
 * Returns the updater.ini file found under the test root directory in .stm32cubeup/testserver, or
 * null when any step is missing or of the wrong kind, and names the key that holds the firmware
 * repository path.
 */
package fr.ac6.mcu.ide.utils.cubelink;

import java.io.File;

public class CubeUpdaterTestModeSetup extends CubeSetup {

	@Override
	public File getConfigFile() {
		File configDir = new File(CubeConstants.STM32CUBEUPDATER_TEST_ROOT_DIRECTORY + File.separator + ".stm32cubeup");
		if (!configDir.exists())
			return null;
		if (!configDir.isDirectory())
			return null;

		File updaterConfigDir = new File(configDir + File.separator + "testserver");
		if (!updaterConfigDir.exists())
			return null;
		if (!updaterConfigDir.isDirectory())
			return null;

		File configFile = new File(updaterConfigDir, "updater.ini");
		if (!configFile.exists())
			return null;
		// Because this check uses isFile, a directory named updater.ini also yields null.
		if (!configFile.isFile())
			return null;

		return configFile;
	}

	@Override
	public String getFirmwareRepositoryPropertyKey() {
		return "RepositoryPath";
	}

}
