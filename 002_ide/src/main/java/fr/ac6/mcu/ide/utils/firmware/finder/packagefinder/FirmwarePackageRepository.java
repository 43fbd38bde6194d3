package fr.ac6.mcu.ide.utils.firmware.finder.packagefinder;

import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.utils.firmware.finder.IFirmwareFinderMonitorAdapter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

/**
 * The HAL firmware packages unpacked in a repository folder: a package is the folder named after
 * the firmware's brand and release, such as "STM32Cube_FW_F4_V1.8.0", holding its drivers.
 */
public class FirmwarePackageRepository {

	private static final String DRIVERS_DIRECTORY = "Drivers"; //$NON-NLS-1$

	private final Path repository;
	private final IFirmwareFinderMonitorAdapter monitor;

	public FirmwarePackageRepository(Path repository, Firmware firmware, IFirmwareFinderMonitorAdapter monitor) throws IOException {
		// A missing or non-folder repository fails at construction, not on each lookup.
		if (!repository.toFile().isDirectory()) {
			throw new IOException("Not a firmware repository: " + repository); //$NON-NLS-1$
		}
		this.repository = repository;
		this.monitor = monitor;
	}

	public FirmwarePackageRepository(Path repository, Family family, Firmware firmware, IFirmwareFinderMonitorAdapter monitor)
			throws IOException {
		this(repository, firmware, monitor);
	}

	/** The package of the firmware, or null when the repository has none */
	public FirmwarePackage getPackage(Firmware firmware) {
		String name = firmware.getBrandName();
		File[] folders = repository.toFile().listFiles();
		// listFiles() gives null on an I/O error. A cancelled search is reported as not found.
		if (name == null || folders == null || (monitor != null && monitor.isCanceled())) {
			return null;
		}
		for (File folder : folders) {
			// The name matches without regard to case, and the folder must hold Drivers. The first
			// match in listing order wins.
			if (folder.isDirectory() && folder.getName().equalsIgnoreCase(name) && new File(folder, DRIVERS_DIRECTORY).isDirectory()) {
				return new FirmwarePackage(folder.toPath());
			}
		}
		return null;
	}

	/** The package of the family's firmware, or null when the repository has none */
	public FirmwarePackage getPackage(Family family, Firmware firmware) {
		return getPackage(firmware);
	}
}
