package fr.ac6.mcu.ide.core;

/**
 * The CMSIS-SVD description named by a target part's svd key.
 */
public class Svd {

	/**
	 * The trimmed svd element text, kept exactly as written in the definition file.
	 */
	private final String file;

	public Svd(String file) {
		this.file = file;
	}

	@Override
	public String toString() {
		return file;
	}
}
