package fr.ac6.mcu.ide.core.svd;

/**
 * Read-only name and description of an SVD element.
 */
public interface ISVDElement {

	public String getName();

	public String getDescription();

	/**
	 * Returns a string displaying information about this object
	 */
	public String toString();
	
}
