/*
 * Adds to ITargetPart a memory list, a core option string and an Mcu, and makes instances
 * comparable.
 */
package fr.ac6.mcu.ide.core;

import java.util.ArrayList;

public interface ITargetObject extends ITargetPart, Comparable<ITargetObject> {

	public ArrayList<Memory> getListMemories();

	public void setListMemories(ArrayList<Memory> listMemories);
	
	public String getCoreOption();

	public Mcu getMcu();
	
}
