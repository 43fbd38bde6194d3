/*
 * Locates the updater tool's config file under the user home from the non-test updater constants.
 * Returns null as soon as a directory or the file is missing or of the wrong kind.
 */
package fr.ac6.mcu.ide.utils.cubelink;

import java.io.File;

public class CubeUpdaterSetup extends CubeSetup {

	@Override
	public File getConfigFile() {
		
		File configDir = new File(CubeConstants.STM32CUBEUPDATER_ROOT_DIRECTORY + File.separator + CubeConstants.STM32CUBEUPDATER_CONFIG_DIRECTORY);
		if (!configDir.exists()) {
			return null;
		}
		
		if (!configDir.isDirectory()) {
			return null;
		}
		
        // With an empty plugin directory constant, this path is the config directory plus a
        // trailing separator. Both checks here repeat the ones above, and the file is looked for
        // in the config directory.
        File updaterConfigDir = new File(configDir + File.separator + CubeConstants.STM32CUBEUPDATER_UPDATER_PLUGIN_DIRECTORY);
        if (!updaterConfigDir.exists()) {
            return null;
        }

        if (!updaterConfigDir.isDirectory()) {
            return null;
        }
        
        File configFile = new File(updaterConfigDir, CubeConstants.STM32CUBEUPDATER_UPDATER_CONFIG_FILE);
        if (!configFile.exists()) {
            return null;
        }

        if (!configFile.isFile()) {
            return null;
        }
        
        return configFile;
	}

	@Override
	public String getFirmwareRepositoryPropertyKey() {
		return CubeConstants.STM32CUBEUPDATER_REPOSITORY_KEY;
	}

	
}
