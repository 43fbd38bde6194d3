/*
 * Finds the extracted directory of a standard peripheral library release in two passes over the
 * search paths. The first pass asks a zip repository on each path for the archive named by the
 * firmware's release and checked against its MD5. The second walks each path's tree for a
 * directory named after the archive's root directory, and the visitor stores the match in the path
 * field.
 */
package fr.ac6.mcu.ide.utils.firmware.finder;

import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.utils.firmware.finder.zipfinder.FirmwareZip;
import fr.ac6.mcu.ide.utils.firmware.finder.zipfinder.FirmwareZipRepository;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.EnumSet;

public class FirmwareStdPeriphFinder extends FirmwareFinder {

	/**
	 * Integer.MAX_VALUE lets the walk descend to any depth.
	 */
	private final static int MAX_DEPTH = Integer.MAX_VALUE;

	public FirmwareStdPeriphFinder() {
		super(Firmware.Type.STD_PERIPH_LIB);
	}

	private Path path;

	@Override
	protected Path find(Firmware firmware) {
		String firmwareFile = firmware.getRelease();
		String firmwareFileMd5 = firmware.getReleaseMd5();
		FirmwareZip firmwareZip = null;
		if (firmwareFile == null)
			return null;

		for (String searchPath : searchPathList) {
			try {
				firmwareZip = new FirmwareZipRepository(new File(searchPath).toPath(), firmwareFile,
						firmwareFileMd5, internalMonitor).getZip(firmwareFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (firmwareZip != null)
				break;
		}

		// Without a matching archive no directory search takes place, even if an extracted tree
		// exists.
		if (firmwareZip == null)
			return null;

		// Search into extracted directory, in each search path until found
		path = null;
		for (String searchPath : searchPathList) {
			String firmwareRootDirectoryName = firmwareZip.getZipDescription().getRootDirectoryName();
			try {
				Files.walkFileTree(new File(searchPath).toPath(), EnumSet.noneOf(FileVisitOption.class), MAX_DEPTH,
						new SimpleFileVisitor<Path>() {
							public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs)
									throws IOException {
								// Cancellation ends the walk of the current path only, and the
								// loop then tries the next path, which stops at its first
								// directory for the same reason.
								if ((internalMonitor != null) && internalMonitor.isCanceled())
									return FileVisitResult.TERMINATE;
								if (path.toFile().getName().equals(firmwareRootDirectoryName)) {
									FirmwareStdPeriphFinder.this.path = path;
									return FileVisitResult.TERMINATE;
								}
								return FileVisitResult.CONTINUE;
							}

							@Override
							public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
								return FileVisitResult.SKIP_SUBTREE;
							}
						});
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (path != null)
				return path;
		}
		return null;
	}

}
