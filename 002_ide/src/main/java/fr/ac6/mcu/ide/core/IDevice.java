package fr.ac6.mcu.ide.core;

import fr.ac6.mcu.ide.core.svd.ICpuType;
import fr.ac6.mcu.ide.core.svd.IPeriphGroup;
import fr.ac6.mcu.ide.core.svd.IPeripheralType;

import java.util.ArrayList;

/**
 * Bean interface for Device/CMSIS-SVD
 */
/** 
 * CMSIS-SVD interface definition, merged. 
 */
public interface IDevice {
	
	public String getVendor();
	public void setVendor(String vendor);
	
	public String getVendorID();
	public void setVendorID(String vendorID);
	
	public String getName();
	public void setName(String name);
	
	public String getSeries();
	public void setSeries(String series);
	
	public String getVersion();
	public void setVersion(String version);
	
	public String getDescription();
	public void setDescription(String description);
	
	public String getLicenceText();
	public void setLicenceText(String licenceText);
	
	public ICpuType getCpu(); // Interface!
	public void setCpu(ICpuType cpu);
	
	// <!-- Specify the default width of an addressable unit of the bus.  The following table shows valid addressUnitBits values and the adressable memory size they define:
	// 8 byte (memory organized in bytes)
	// 16 halfword (memory organized in 16-bit halfwords)
	// 32 word (memory organized in 32-bit words)
	public String getAddressUnitBits(); 
	public void setAddressUnitBits(String addressUnitBits); // = 8, 16, 32
	
	/**
	 * Like addressUnitBits, the width is kept as text, so callers parse it themselves.
	 */
	public String getWidth();
	public void setWidth(String width);

	/**
	 * Whole ArrayLists are passed in and out here.
	 */
	public ArrayList<IPeripheralType> getListPeripherals();
	public void setListPeripherals(ArrayList<IPeripheralType> listPeripherals);
    
	public ArrayList<IPeriphGroup> getListPeriphGroups();
	public void setListPeriphGroups(ArrayList<IPeriphGroup> listPeriphGroups);

	public void initListPeriphGroup();

	@Override
	public String toString();

	/**
	 * Looks up a single peripheral by its name.
	 */
	public IPeripheralType getPeripheral(String name);

	/**
	 * Looks up a single peripheral group by its name.
	 */
	IPeriphGroup getPeriphGroup(String name);
  
}
