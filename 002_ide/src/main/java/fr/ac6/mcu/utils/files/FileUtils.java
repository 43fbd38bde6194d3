package fr.ac6.mcu.utils.files;

import java.io.File;

/**
 * File helpers shared by the plug-in's features.
 */
public final class FileUtils {

	private FileUtils() {
	}

	/** The name without its last extension: "board.xml" gives "board" */
	public static String stripExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot > 0 ? fileName.substring(0, dot) : fileName;
	}

	/** The last segment of a path or URL */
	public static String getFileName(String path) {
		if (path == null) {
			return null;
		}
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar)) + 1);
	}
}
