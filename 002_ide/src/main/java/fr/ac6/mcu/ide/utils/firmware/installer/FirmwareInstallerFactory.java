package fr.ac6.mcu.ide.utils.firmware.installer;

import fr.ac6.mcu.ide.core.Firmware;

public class FirmwareInstallerFactory 
{
	public FirmwareInstallerFactory() {}

	/**
	 * 
	 * @param libType HAL or STD_PERIPH libray type to install
	 * @return the installer for the given library type, or {@code null} if none
	 */
	public FirmwareInstaller getFirmwareInstaller(Firmware.Type libType){
		FirmwareInstaller installer = null;
		// A null libType throws a NullPointerException here rather than returning null.
		switch(libType){
		case STD_PERIPH_LIB:
			installer = new FirmwareGenericInstaller(Firmware.Type.STD_PERIPH_LIB);
			break;
		case HAL_LIB:
			installer = new FirmwareGenericInstaller(Firmware.Type.HAL_LIB);
			break;
		default:
			break;
		}

		return installer;

	}



}
