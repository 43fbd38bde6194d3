package fr.ac6.mcu.ide.utils.firmware.finder.zipfinder;

import fr.ac6.mcu.ide.utils.firmware.finder.IFirmwareFinderMonitorAdapter;
import fr.ac6.mcu.utils.files.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * The firmware zip of a repository folder: the file of that name directly in the folder, whose
 * MD5 sum is the expected one when one is given.
 */
public class FirmwareZipRepository {

	private final Path repository;
	private final String md5;
	private final IFirmwareFinderMonitorAdapter monitor;

	public FirmwareZipRepository(Path repository, String zipName, String md5, IFirmwareFinderMonitorAdapter monitor) {
		this.repository = repository;
		this.md5 = md5;
		this.monitor = monitor;
	}

	/** The zip of this name (or of the last segment of this URL), or null */
	public FirmwareZip getZip(String zipName) throws IOException {
		// Only the last path segment is kept, so a URL resolves to a file directly in the
		// repository.
		Path zip = repository.resolve(FileUtils.getFileName(zipName));
		// The checks short-circuit, so the whole file is hashed only when it exists and the search
		// is not cancelled. A null or empty md5 skips the check.
		if (!Files.isRegularFile(zip) || (monitor != null && monitor.isCanceled())
				|| (md5 != null && !md5.isEmpty() && !md5.equalsIgnoreCase(md5(zip)))) {
			return null;
		}
		return new FirmwareZip(zip);
	}

	/** The MD5 sum of the file, in hexadecimal */
	public static String md5(Path file) throws IOException {
		try (InputStream in = new DigestInputStream(Files.newInputStream(file), MessageDigest.getInstance("MD5"))) { //$NON-NLS-1$
			// Reads to the end so that the digest covers the whole file.
			in.transferTo(java.io.OutputStream.nullOutputStream());
			return HexFormat.of().formatHex(((DigestInputStream) in).getMessageDigest().digest());
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
