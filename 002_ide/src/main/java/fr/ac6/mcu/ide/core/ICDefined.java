/*
 * Lets a type read and replace its list of CDefine entries.
 */
package fr.ac6.mcu.ide.core;

import java.util.ArrayList;

public interface ICDefined {

	public ArrayList<CDefine> getListCDefines();

	public void setListCDefines(ArrayList<CDefine> listCDefines);
	
}
