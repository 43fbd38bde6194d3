package fr.ac6.mcu.ide.core.svd;

/**
 * Named group of peripherals, matched by name rather than by object.
 */
public interface IPeriphGroup extends IAbstractSVDElement {

	/**
	 * An overload, not an override of Object.equals, so hash-based collections do not use it.
	 */
	public boolean equals(String groupName);
	
	/**
	 * Returns a string displaying information about this object
	 */
	public String toString();
	
}
