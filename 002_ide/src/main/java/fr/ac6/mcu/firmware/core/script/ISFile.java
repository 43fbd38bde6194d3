package fr.ac6.mcu.firmware.core.script;

/** A folder or file of a firmware package that a script copies, and where it goes in a project */
public class ISFile {

	private final String srcPath;
	private final String destPath;

	/**
	 * Kept as written in the script line, '/'-separated and relative.
	 */
	public ISFile(String srcPath, String destPath) {
		this.srcPath = srcPath;
		this.destPath = destPath;
	}

	/** Path in the firmware package, '/'-separated */
	public String getSrcPath() {
		return srcPath;
	}

	/** Path in the project, '/'-separated */
	public String getDestPath() {
		return destPath;
	}
}
