/*
 * Contract for an SVD peripheral. Besides name and description, it carries version, group name and
 * base address as text, plus lists of registers, address blocks and interrupts. getRegister and
 * getInterrupt each take a name and return a single register or interrupt.
 */
package fr.ac6.mcu.ide.core.svd;

import java.util.ArrayList;

public interface IPeripheralType extends IAbstractSVDElement {

	public String getVersion();
	
	public void setVersion(String version);

	public String getGroupName();
	
	public void setGroupName(String groupName);

	public String getBaseAddress();
	
	public void setBaseAddress(String baseAddress);
	
	public ArrayList<IRegisterType> getListRegisters();
	
	public void setListRegisters(ArrayList<IRegisterType> registers);
	
	public ArrayList<IAddressBlockType> getListAddressBlock();
	
	public void setListAddressBlock(ArrayList<IAddressBlockType> addressBlocks);
	
	public ArrayList<IInterruptType> getListInterrupts();
	
	public void setListInterrupt(ArrayList<IInterruptType> listInterrupts);
	
	/**
	 * Returns a string displaying information about this object
	 */
	public String toString();

	public IRegisterType getRegister(String name);

	public IInterruptType getInterrupt(String name);
	
}
