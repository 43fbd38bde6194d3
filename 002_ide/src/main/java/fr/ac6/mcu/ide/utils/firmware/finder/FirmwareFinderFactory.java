/*
 * Maps a firmware type to its finder: the standard peripheral library finder or the HAL finder.
 */
package fr.ac6.mcu.ide.utils.firmware.finder;

import fr.ac6.mcu.ide.core.Firmware;

public class FirmwareFinderFactory {

	public static FirmwareFinder createFirmwareFinder(Firmware.Type libType) {
		FirmwareFinder finder = null;
		switch (libType) {
		case STD_PERIPH_LIB: {
			finder = new FirmwareStdPeriphFinder();
			break;
		}
		case HAL_LIB: {
			finder = new FirmwareHalFinder();
			break;
		}
		}
		// Any other type leaves the finder null.
		return finder;
	}
}
