package fr.ac6.mcu.ide.core;

/**
 * A peripheral listed in a target part's peripherals key.
 */
public class Peripheral {

	/**
	 * The trimmed text of one peripheral element, which toString returns.
	 */
	private final String name;

	public Peripheral(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
