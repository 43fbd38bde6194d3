/*
 * Holds the name and description that every SVD element exposes, as mutable protected fields.
 * Subclasses get both values from the two-argument constructor or the setters, and get the
 * interface's accessors from here.
 */
package fr.ac6.mcu.ide.core.svd;

/**
 * Name and description shared by the SVD model elements.
 */
public abstract class AbstractSVDElement implements IAbstractSVDElement {

	protected String name;
	protected String description;

	public AbstractSVDElement() {
	}

	public AbstractSVDElement(String name, String description) {
		this.name = name;
		this.description = description;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}
}
