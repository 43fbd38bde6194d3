/*
 * Holds an SVD device description: vendor and version data, its CpuType, and a list of
 * PeripheralType entries. initListPeriphGroup derives listPeriphGroups from the peripherals' group
 * names, so it needs the peripherals loaded first. getPeripheral and getPeriphGroup then look
 * entries up by exact name. The static strings are key names that match each field.
 */
package fr.ac6.mcu.ide.core.svd;

import java.util.ArrayList;

public class Device {

	public static String VENDOR = "vendor";

	public static String VENDOR_ID = "vendorID";

	public static String NAME = "name";

	public static String SERIES = "series";

	public static String VERSION = "version";

	public static String DESCRIPTION = "description";

	public static String LICENCE_TEXT = "licenceText";

	public static String CPU = "cpu";

	public static String ADDRESS_UNIT_BITS = "addressUnitBits";

	public static String WIDTH = "width";

	public static String PERIPHERALS = "peripherals";

	private String vendor;

	private String vendorID;

	private String name;

	private String series;

	private String version;

	private String description;

	private String licenceText;

	private CpuType cpu;

	private String addressUnitBits;

	private String width;

	private ArrayList<PeripheralType> listPeripherals = new ArrayList<>();

	/**
	 * Filled by initListPeriphGroup, or replaced as a whole through the setter.
	 */
	private ArrayList<PeriphGroup> listPeriphGroups = new ArrayList<>();

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getVendorID() {
		return vendorID;
	}

	public void setVendorID(String vendorID) {
		this.vendorID = vendorID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSeries() {
		return series;
	}

	public void setSeries(String series) {
		this.series = series;

	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLicenceText() {
		return licenceText;
	}

	public void setLicenceText(String licenceText) {
		this.licenceText = licenceText;
	}

	public CpuType getCpu() {
		return cpu;
	}

	public void setCpu(CpuType cpu) {
		this.cpu = cpu;
	}

	public String getAddressUnitBits() {
		return addressUnitBits;
	}

	public void setAddressUnitBits(String addressUnitBits) {
		this.addressUnitBits = addressUnitBits;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public ArrayList<PeripheralType> getListPeripherals() {
		return listPeripherals;
	}

	public void setListPeripherals(ArrayList<PeripheralType> listPeripherals) {
		this.listPeripherals = listPeripherals;
	}

	public ArrayList<PeriphGroup> getListPeriphGroups() {
		return listPeriphGroups;
	}

	public void setListPeriphGroups(ArrayList<PeriphGroup> listPeriphGroups) {
		this.listPeriphGroups = listPeriphGroups;
	}

	/**
	 * Initializes the list of peripheral groups contained in this device 
	 */
	public void initListPeriphGroup() {
		
		// A peripheral with a group name adds a group only if no group of that name exists yet,
		// and the group takes the description of the first peripheral seen. E.g. GPIOA and GPIOB
		// in GPIO plus USART1 in USART give two groups, with GPIO described by GPIOA's text.
		// Existing groups are kept, so repeated calls add no duplicates.
		for (PeripheralType p : listPeripherals) {

			boolean isNewGroup = true;
			
			for (PeriphGroup group : listPeriphGroups) {
				if (p.getGroupName() == null) {
					isNewGroup = false;
					break;				
				}
				else if (group.equals(p.getGroupName())) {
					isNewGroup = false;
					break;
				}
			}
			
			// The null check is still needed here: while listPeriphGroups is empty the inner loop
			// never runs, so isNewGroup stays true even for an ungrouped peripheral.
			if (isNewGroup && p.getGroupName() != null) {
				listPeriphGroups.add(new PeriphGroup(p.getGroupName(), p.getDescription()));
			}
		}
	}

	@Override
	public String toString() {
		return "Device : \n" + "- name : " + getName() + "\n" + "- version : " + getVersion() + "\n" + "- vendor : "
				+ getVendor() + "\n";
	}

	/**
	 * Search and returns the SVD peripheral with the given name
	 * @param peripheralName the name of the peripheral
	 * @return the peripheral in the SVD file, or null if not found
	 */
	public PeripheralType getPeripheral(String peripheralName) {
		
		for (PeripheralType periph : getListPeripherals()) {
			
			// The match is exact and case-sensitive, and the first hit wins; every listed
			// peripheral must have a non-null name.
			if (periph.getName().equals(peripheralName)) {
				return periph;

			}
		}
		
		return null;
	}

	public PeriphGroup getPeriphGroup(String groupName) {

		for (PeriphGroup group : getListPeriphGroups()) {
			
			// Groups are looked up the same way: the first exact name match, or null.
			if (group.getName().equals(groupName)) {
				return group;
			}
		}
		
		return null;
	}
}
