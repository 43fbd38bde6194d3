/*
 * Locates an installed HAL firmware package for the target's MCU by querying a package repository
 * built on each search path in turn. It first looks up the firmware alone and, if nothing matches,
 * looks it up by the MCU's top family, returning the parent directory of the first package found.
 */
package fr.ac6.mcu.ide.utils.firmware.finder;

import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.utils.firmware.finder.packagefinder.FirmwarePackage;
import fr.ac6.mcu.ide.utils.firmware.finder.packagefinder.FirmwarePackageRepository;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

public class FirmwareHalFinder extends FirmwareFinder {

	public FirmwareHalFinder() {
		super(Firmware.Type.HAL_LIB);
	}

	@Override
	protected Path find(Firmware firmware) {
		// get Mcu
		Mcu mcu = target.getMcu();
		// Without an MCU neither lookup runs, and the finder caches a null directory.
		if (mcu == null)
			return null;
		Path firmwareLocalPath = null;

		// check mcu.firmware
		if ((firmwareLocalPath = getFirmwarePackage(firmware)) != null)
			return firmwareLocalPath;

		// check Family
		Family family = mcu.getTopFamily();
		if (family == null)
			return null;
		firmwareLocalPath = getFirmwarePackage(firmware, family);
		if (firmwareLocalPath != null)
			return firmwareLocalPath;

		return null;
	}

	private Path getFirmwarePackage(Firmware firmware) {
		FirmwarePackage firmwarePackage = null;
		for (String searchPath : searchPathList) {
			try {
				firmwarePackage = new FirmwarePackageRepository(new File(searchPath).toPath(),
						firmware, internalMonitor).getPackage(firmware);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (firmwarePackage != null)
				return firmwarePackage.getParentDirectory();
		}
		return null;
	}

	private Path getFirmwarePackage(Firmware firmware, Family family) {
		FirmwarePackage firmwarePackage = null;
		// The family lookup runs only when the family itself lists this firmware.
		if (family.getListFirmwares().contains(firmware))
			for (String searchPath : searchPathList) {
				try {
					firmwarePackage = new FirmwarePackageRepository(new File(searchPath).toPath(),
							family,
							firmware, internalMonitor).getPackage(family, firmware);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (firmwarePackage != null)
					return firmwarePackage.getParentDirectory();
			}
		return null;
	}

}
