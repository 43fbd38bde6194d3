package fr.ac6.mcu.ide.core.svd;

/**
 * Address block of a peripheral; values stay as the text found in the file.
 */
public interface IAddressBlockType {

	public String getOffset();

	public void setOffset(String offset);
	
	public String getSize();

	public void setSize(String size);
	
	public String getUsage();

	public void setUsage(String usage);

	/**
	 * Returns a string displaying information about this object
	 */
	public String toString();

}
