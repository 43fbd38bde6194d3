/*
 * Wraps the path of a firmware zip and, when built, opens the zip once to record the folder that
 * its first entry sits in. Construction throws IOException for an empty or unreadable zip.
 */
package fr.ac6.mcu.ide.utils.firmware.finder.zipfinder;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** A firmware zip file of a repository */
public class FirmwareZip {

	/** What the zip holds */
	public static class ZipDescription {
		private final String rootDirectoryName;

		ZipDescription(String rootDirectoryName) {
			this.rootDirectoryName = rootDirectoryName;
		}

		/** The folder at the top of the zip's entries */
		public String getRootDirectoryName() {
			return rootDirectoryName;
		}
	}

	private final Path path;
	private final ZipDescription zipDescription;

	FirmwareZip(Path path) throws IOException {
		this.path = path;
		try (ZipFile zip = new ZipFile(path.toFile())) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			if (!entries.hasMoreElements()) {
				throw new IOException("Empty zip: " + path); //$NON-NLS-1$
			}
			ZipEntry first = entries.nextElement();
			// Only the first entry is read. "STM32Cube_FW_F4_V1.8.0/Drivers/a.c" gives
			// "STM32Cube_FW_F4_V1.8.0", and an entry without a slash gives its whole name.
			this.zipDescription = new ZipDescription(first.getName().split("/")[0]); //$NON-NLS-1$
		}
	}

	public Path getPath() {
		return path;
	}

	public ZipDescription getZipDescription() {
		return zipDescription;
	}
}
