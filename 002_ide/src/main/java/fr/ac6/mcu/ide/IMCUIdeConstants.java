/*
 * Shared constants for the plugin, all implicitly public static final because they are interface
 * fields. They cover ids derived from the plugin's unique identifier, folder names joined with the
 * platform separator, tuning values for the firmware downloader, OpenOCD script folder names, and
 * title/message pairs shown in error and confirmation dialogs. PLUGIN_ID comes from a method call,
 * so it and PREFIX are evaluated when the interface is first initialized rather than inlined at
 * compile time.
 */
package fr.ac6.mcu.ide;

import java.io.File;

/**
 * General constants
 */

public interface IMCUIdeConstants {

	/**
	 * Not a compile-time constant: MCUIdePlugin.getUniqueIdentifier() runs when this interface is
	 * initialized, and every constant built from it inherits that timing.
	 */
	String PLUGIN_ID = MCUIdePlugin.getUniqueIdentifier();

	/**
	 * The plugin id followed by a dot; appending a short name to it yields an id qualified by the
	 * plugin's namespace.
	 */
	String PREFIX = PLUGIN_ID + "."; //$NON-NLS-1$

	String TOOLS_DIRECTORY = "tools";
	String RESOURCES_DIRECTORY = "resources";
	String FIRMWARES_DIRECTORY = "firmwares";
	/**
	 * Joined with File.separatorChar, so it reads Ac6\SW4STM32 on Windows and Ac6/SW4STM32 on
	 * Linux or macOS.
	 */
	String ROAMING_DIRECTORY = "Ac6" + File.separatorChar + "SW4STM32";

	int DOWNLOADER_THREAD_COUNT = 4; // Nbre thread par défaut
	/**
	 * Defined from the default rather than as its own literal, so the cap always equals
	 * DOWNLOADER_THREAD_COUNT, currently 4.
	 */
	int DOWNLOADER_MAX_THREAD_COUNT = DOWNLOADER_THREAD_COUNT; // Nbre thread max autorisé
	int FIRMWARES_DOWNLOADER_MAX_ATTEMPT_COUNT = 3;
	boolean FIRMWARES_DOWNLOADER_PERFORMANCE_MODE = false;
	int FIRMWARES_DOWNLOADER_HTTP_READ_TIMEOUT = 15000;
	int FIRMWARES_DOWNLOADER_HTTP_CONNECTION_TIMEOUT = 30000;

	String OPENOCD_DIR = "openocd";
	String SCRIPTS_DIR = "scripts";
	/**
	 * Yields "openocd/scripts" or "openocd\scripts", depending on the platform separator.
	 */
	String OPENOCD_SCRIPTS_DIR = OPENOCD_DIR + File.separatorChar + SCRIPTS_DIR;
	String OPENOCD_SCRIPTS_BOARD_DEFAULT_DIR = "board";
	String OPENOCD_SCRIPTS_BOARD_ST_DIR = "st_board";
	// Errors messages
	String INTERNAL_ERROR_LOADING_BOARD = "Loading board definition error";
	/**
	 * Each *_MSG constant below is paired with the shorter constant before it, which serves as the
	 * dialog title.
	 */
	String INTERNAL_ERROR_LOADING_ADDITIONAL_BOARD = "Loading additional board definition error";
	String INTERNAL_ERROR_LOADING_BOARD_MSG = "Board definition not found";
	String INTERNAL_ERROR_LOADING_CMSIS = "Loadind board cmsis error";
	String INTERNAL_ERROR_LOADING_CMSIS_MSG = "Cannot load board cmsis definition";
	String INTERNAL_ERROR_LOADING_CMSIS_MSG0 = "Board cmsis definition not found";
	String INTERNAL_ERROR_LOADING_CMSIS_MSG1 = "Cannot parse board cmsis definition";
	String INTERNAL_ERROR_LOADING_CMSIS_MSG2 = "Cmsis definition format is not correct";
	String INTERNAL_ERROR_LOADING_CMSIS_MSG3 = "Cmsis definition is invalid";
	String INTERNAL_ERROR_TOOLCHAIN_VALUE = "Auto-set toolchain value error";
	String INTERNAL_ERROR_TOOLCHAIN_VALUE_MSG = "Cannot set the toolchain default options";
	String INTERNAL_ERROR_MAIN_TEMPLATE = "Creating main error";
	String INTERNAL_ERROR_MAIN_TEMPLATE_MSG0 = "Add Main failure: cannot read main template source";
	String INTERNAL_ERROR_MAIN_TEMPLATE_MSG1 = "Add Main failure: cannot copy main template";
	String INTERNAL_ERROR_MINIMAL_TEMPLATE = "Creating minimal project error";
	String INTERNAL_ERROR_MINIMAL_TEMPLATE_MSG0 = "Create minimal project failure: cannot read template source";
	String INTERNAL_ERROR_MINIMAL_TEMPLATE_MSG1 = "Create minimal project failure: cannot copy template";
	String INTERNAL_ERROR_DOWNLOAD_FIRMWARE = "Cannot download board firmware";
	String INTERNAL_ERROR_DOWNLOAD_FIRMWARE_MSG0 = "Downloading firmware failure: firmware url invalid";
	String INTERNAL_ERROR_DOWNLOAD_FIRMWARE_MSG1 = "Downloading firmware failure: proxy configuration or firmware link down";
	String INTERNAL_ERROR_EXTRACT_FIRMWARE = "Cannot extract board firmware";
	String INTERNAL_ERROR_EXTRACT_FIRMWARE_MSG0 = "Extracting firmware failure: firmware archive corrupted";

	String INTERNAL_ERROR_PARENT_MCU_BOARD = "Not existing MCU";
	/**
	 * Ends with ": " so that a board name can be appended directly.
	 */
	String INTERNAL_ERROR_PARENT_MCU_BOARD_MSG = "The following board has an unknown MCU : ";

	String INTERNAL_CONFIRM_DUPLICATED_BOARD = "This board already exists";
	/**
	 * Ends with ":" and no trailing space; text appended here starts right after the colon.
	 */
	String INTERNAL_CONFIRM_DUPLICATED_BOARD_MSG = "Do you want to overwrite the board :";

	String INTERNAL_CONFIRM_DUPLICATED_MCU = "This mcu already exists";
	String INTERNAL_CONFIRM_DUPLICATED_MCU_MSG = "Do you want to overwrite the mcu :";

	String INTERNAL_CONFIRM_DUPLICATED_FAMILY = "This serie already exists";
	String INTERNAL_CONFIRM_DUPLICATED_FAMILY_MSG = "Do you want to overwrite the serie :";

}
