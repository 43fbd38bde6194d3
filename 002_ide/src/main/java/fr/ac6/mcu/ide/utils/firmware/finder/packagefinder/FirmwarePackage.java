package fr.ac6.mcu.ide.utils.firmware.finder.packagefinder;

import java.nio.file.Path;

/** An unpacked HAL firmware package of a repository */
public class FirmwarePackage {

	private final Path directory;

	/**
	 * Created by FirmwarePackageRepository once the folder is found to hold a Drivers folder.
	 */
	FirmwarePackage(Path directory) {
		this.directory = directory;
	}

	/** The root folder of the package */
	public Path getParentDirectory() {
		return directory;
	}
}
