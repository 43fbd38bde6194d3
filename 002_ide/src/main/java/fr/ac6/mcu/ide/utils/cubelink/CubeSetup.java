/*
 * Per-tool lookup of the config file, null when absent, and the repository property key.
 */
package fr.ac6.mcu.ide.utils.cubelink;

import java.io.File;

public abstract class CubeSetup {

	public abstract File getConfigFile();
	
	public abstract String getFirmwareRepositoryPropertyKey();

	
}
