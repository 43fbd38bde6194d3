/*
 * A named group of SVD peripherals with a description; Device creates one for each distinct group
 * name.
 */
package fr.ac6.mcu.ide.core.svd;

public class PeriphGroup extends AbstractSVDElement {

	public PeriphGroup() {
		
	}
	
	public PeriphGroup(String name, String description) {
		super(name, description);
	}
	
	/**
	 * An overload taking a String, not an override of equals(Object); name must be non-null.
	 */
	public boolean equals(String groupName) {
		return name.equals(groupName);
	}
	
	/**
	 * Returns a string displaying information about this object
	 */
	@Override
	public String toString() {
		return "Periph Group : " + name + " - " + description;
	}
	
}
