package fr.ac6.mcu.firmware.core.script;

/** A script of a component's own, kept in the firmware package */
public class SSubScript {

	private final String srcPath;

	/**
	 * Kept as written in the script line.
	 */
	public SSubScript(String srcPath) {
		this.srcPath = srcPath;
	}

	/** Path in the firmware package, '/'-separated */
	public String getSrcPath() {
		return srcPath;
	}
}
