/*
 * Installer for STD_PERIPH_LIB whose doInstall step returns SUCCESS at once without fetching
 * anything.
 */
package fr.ac6.mcu.ide.utils.firmware.installer;

import fr.ac6.mcu.ide.core.Firmware;

public class FirmwareStdPeriphInstaller extends FirmwareInstaller{

	public FirmwareStdPeriphInstaller() {
		super(Firmware.Type.STD_PERIPH_LIB);
	}

	@Override
	public ReturnCode doInstall(Firmware firmware) {
		return ReturnCode.SUCCESS;
	}

}
