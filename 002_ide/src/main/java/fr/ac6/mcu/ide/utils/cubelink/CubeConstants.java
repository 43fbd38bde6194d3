/*
 * Path parts and property keys the setup classes use to find each tool's updater config file: a
 * root directory, a config directory under it, a plugin subdirectory, the file name, and the key
 * naming the firmware repository path. The test-server variants differ from the normal ones only
 * in the plugin subdirectory.
 */
package fr.ac6.mcu.ide.utils.cubelink;

import java.io.File;

public class CubeConstants {
    
    public enum CubeTool {
        MX,
        MX_TESTSERVERMODE,
        UPDATER,
        UPDATER_TESTSERVERMODE
    }
    
    /**
     * Read from the user.home system property once, at class initialization.
     */
    public static final String STM32CUBEMX_ROOT_DIRECTORY = System.getProperty("user.home");
    public static final String STM32CUBEMX_CONFIG_DIRECTORY = ".stm32cubemx";
    public static final String STM32CUBEMX_UPDATER_PLUGIN_DIRECTORY = "plugins" + File.separator + "updater";
    public static final String STM32CUBEMX_UPDATER_CONFIG_FILE = "updater.ini";
    public static final String STM32CUBEMX_REPOSITORY_KEY = "RepositoryPath";
    public static final String STM32CUBEMX_TEST_ROOT_DIRECTORY = System.getProperty("user.home");
    public static final String STM32CUBEMX_TEST_CONFIG_DIRECTORY = ".stm32cubemx";
    /**
     * One directory below the normal MX plugin directory.
     */
    public static final String STM32CUBEMX_TEST_UPDATER_PLUGIN_DIRECTORY = "plugins" + File.separator + "updater" + File.separator + "testserver";
    public static final String STM32CUBEMX_TEST_UPDATER_CONFIG_FILE = "updater.ini";
    public static final String STM32CUBEMX_TEST_REPOSITORY_KEY = "RepositoryPath";

    public static final String STM32CUBEUPDATER_ROOT_DIRECTORY = System.getProperty("user.home");
    public static final String STM32CUBEUPDATER_CONFIG_DIRECTORY = ".stm32cubeup";
    /**
     * Empty, so the updater setup's plugin directory resolves to the config directory itself and
     * the file is looked for directly inside it.
     */
    public static final String STM32CUBEUPDATER_UPDATER_PLUGIN_DIRECTORY = "";
    public static final String STM32CUBEUPDATER_UPDATER_CONFIG_FILE = "updater.ini";
    public static final String STM32CUBEUPDATER_REPOSITORY_KEY = "RepositoryPath";
    public static final String STM32CUBEUPDATER_TEST_ROOT_DIRECTORY = System.getProperty("user.home");
    public static final String STM32CUBEUPDATER_TEST_CONFIG_DIRECTORY = ".stm32cubeup";
    public static final String STM32CUBEUPDATER_TEST_UPDATER_PLUGIN_DIRECTORY = "testserver";
    public static final String STM32CUBEUPDATER_TEST_UPDATER_CONFIG_FILE = "updater.ini";
    public static final String STM32CUBEUPDATER_TEST_REPOSITORY_KEY = "RepositoryPath";
    
}
