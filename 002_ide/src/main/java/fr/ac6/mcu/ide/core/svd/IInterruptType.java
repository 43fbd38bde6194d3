package fr.ac6.mcu.ide.core.svd;

/**
 * Interrupt of a peripheral, carrying its number as an int.
 */
public interface IInterruptType extends IAbstractSVDElement {
	
	public int getValue();

	public void setValue(int value);
	
	/**
	 * Returns a string displaying information about this object
	 */
	public String toString();
	
}
