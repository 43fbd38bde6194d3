package fr.ac6.mcu.ide.core.svd;

/**
 * Bit field of a register; offset and width stay as the text from the file.
 */
public interface IFieldType extends IAbstractSVDElement {

	public String getBitOffset();

	public void setBitOffset(String bitOffset);

	
	public String getBitWidth();

	public void setBitWidth(String bitWidth);

	
	public String getAccess();

	public void setAccess(String access);
	
	
	/**
	 * Returns a string displaying information about this object
	 */
	public String toString();
	
}
