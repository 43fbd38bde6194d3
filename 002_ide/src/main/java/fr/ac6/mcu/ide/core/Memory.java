/*
 * Describes one memory region of an MCU: name, address, size, algorithm, alignment, bus size, chip
 * count, page size and kind. Type names the region kind and maps each kind to its XML key. Sizes
 * are decimal or 0x-prefixed strings that are decoded only when requested.
 */
package fr.ac6.mcu.ide.core;

public class Memory {

	public enum Type {
		RAM ("RAM", "RAM"),ROM ("ROM", "ROM"), DATARAM ("DataRAM", "DataRAM"), FLASH("Flash", "Flash");
		
		private final String xmlKey;
		private final String decorationLabel;
		
		Type (String xmlKey, String decorationLabel){
			this.xmlKey = xmlKey;
			this.decorationLabel = decorationLabel;
		}

		public static Type fromXmlKey(String xmlKey) {

			if (xmlKey != null) {
				for (Type type : values()) {
					// Matching ignores case, so "flash" and "FLASH" both give FLASH; a null or
					// unknown key gives null.
					if (xmlKey.equalsIgnoreCase(type.xmlKey)) {
						return type;
					}
				}
			}

			return null;
		}

		public String getDecorationLabel() {
			return decorationLabel;
		}

		public String getXmlKey() {
			return xmlKey;
		}
	}

	public static String ELEMENT_NAME = "memory";
	public static String NAME = "name";
	public static String ADDRESS = "address";
	public static String SIZE = "size";
	public static String ALGO = "algo";
	public static String MIN_ALIGN = "minalign";
	public static String BUS_SIZE = "bussize";
	public static String NB_CHIPS = "nbchips";
	public static String PAGE_SIZE = "pagesize";
	public static String TYPE = "type";

	public static String MEMORY_DEFAULT_ALIGN = "4";

	private String address;
	private String size;
	private String algo;
	private String minAlign;
	private int busSize;
	private int nbChips;
	private String pageSize;
	private Memory.Type type;
	private String name;

	public Memory() {
	}

	public Memory(String name, Memory.Type type) {
		this();
		setName(name);
		setType(type);
		// Only this constructor sets the default alignment "4"; the no-argument constructor leaves
		// minAlign null.
		setMinAlign(MEMORY_DEFAULT_ALIGN);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getAlgo() {
		return algo;
	}

	public void setAlgo(String algo) {
		this.algo = algo;
	}

	public String getMinAlign() {
		return minAlign;
	}

	public void setMinAlign(String align) {
		this.minAlign = align;

	}

	public int getBusSize() {
		return busSize;
	}

	public void setBusSize(int busSize) {
		this.busSize = busSize;
	}

	public int getNbChips() {
		return nbChips;
	}

	public void setNbChips(int nbChips) {
		this.nbChips = nbChips;
	}

	public String getPageSize() {
		return pageSize;
	}

	public void setPageSize(String pageSize) {
		this.pageSize = pageSize;
	}

	public Memory.Type getType() {
		return type;
	}

	public void setType(Memory.Type type) {
		this.type = type;
	}
	
	public int getBytesSize() {
		// Integer.decode accepts decimal, 0x or # hex, and leading-0 octal; e.g. "0x20000" gives
		// 131072. A null size throws.
		return Integer.decode(getSize());
	}
	
	public int getKBytesSize() {
		// Uses integer division: 131072 bytes gives 128, and any size under 1024 bytes gives 0.
		return getBytesSize() / 1024;
	}
	
	@Override
	public String toString() {
		
		// The type must be set, because its decoration label is read here.
		return "Memory " + getName() + " - type : " + getType().getDecorationLabel() + " - size : " + getSize();
	}
}
