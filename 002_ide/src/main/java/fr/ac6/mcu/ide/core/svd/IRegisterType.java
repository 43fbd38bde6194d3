/*
 * Contract for an SVD register: display name, address offset, size, access, reset value and reset
 * mask, all as text, plus its list of fields. Callers must parse any numeric values themselves.
 */
package fr.ac6.mcu.ide.core.svd;

import java.util.ArrayList;

public interface IRegisterType extends IAbstractSVDElement {

	public String getDisplayName();

	public void setDisplayName(String displayName);

	public String getAddressOffset();

	public void setAddressOffset(String addressOffset);

	public String getSize();

	public void setSize(String size);
	
	public String getAccess();

	public void setAccess(String access);
	
	public String getResetValue();

	public void setResetValue(String resetValue);
	
	public String getResetMask();

	public void setResetMask(String resetMask);	
	
	public ArrayList<IFieldType> getListFields();

	public void setListFields(ArrayList<IFieldType> fields);
	
	/**
	 * Returns a string displaying information about this object
	 */
	public String toString();
	
}
