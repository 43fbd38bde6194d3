package fr.ac6.mcu.utils.zip;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/** Extraction of a zip file */
public final class UnZip {

	private UnZip() {
	}

	/**
	 * Extracts every entry under the destination folder, replacing files of the same name.
	 * 
	 * @return false when the monitor cancelled the extraction
	 * @throws ZipException when the file is no zip
	 */
	public static boolean unzip(Path zip, Path destination, IUnZipMonitorAdapter monitor) throws IOException {
		try (ZipFile file = new ZipFile(zip.toFile())) {
			// Entries are listed first so the total is known up front. The monitor must not be
			// null.
			List<? extends ZipEntry> entries = Collections.list(file.entries());
			monitor.startTask(entries.size());
			long done = 0;
			for (ZipEntry entry : entries) {
				// Entries already extracted stay on disk when the extraction is cancelled.
				if (monitor.isCanceled()) {
					return false;
				}
				Path target = destination.resolve(entry.getName());
				if (entry.isDirectory()) {
					Files.createDirectories(target);
				} else {
					// Parent folders are created because a zip may lack folder entries.
					Files.createDirectories(target.getParent());
					try (InputStream in = file.getInputStream(entry)) {
						Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
					}
				}
				monitor.worked(++done, entries.size());
			}
			monitor.endTask();
			return true;
		}
	}
}
