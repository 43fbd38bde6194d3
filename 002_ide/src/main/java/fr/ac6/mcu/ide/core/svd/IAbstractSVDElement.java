/*
 * Name and description accessors shared by the SVD element interfaces.
 */
package fr.ac6.mcu.ide.core.svd;

public interface IAbstractSVDElement {

	public String getName();

	public void setName(String name);
	
	public String getDescription();

	public void setDescription(String description);
}
