/*
 * Holds the CPU properties of an SVD device: name, revision, endianness, MPU and FPU presence,
 * NVIC priority bits and the vendor SysTick flag, with plain accessors. The static strings are key
 * names that match each field. The flags stay false until they are set.
 */
package fr.ac6.mcu.ide.core.svd;

public class CpuType {

	public static String NAME = "name";

	public static String REVISION = "revision";

	public static String ENDIAN = "endian";

	public static String MPU_PRESENT = "mpuPresent";

	public static String FPU_PRESENT = "fpuPresent";

	public static String NVIC_PRIO_BITS = "nvicPrioBits";

	public static String VENDOR_SYSTICK_CONFIG = "vendorSystickConfig";

	private String name;

	private String revision;

	private String endian;

	private boolean mpuPresent;

	private boolean fpuPresent;

	/**
	 * Kept as raw text; callers convert it if they need a number.
	 */
	private String nvicPrioBits;

	private boolean vendorSystickConfig;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRevision() {
		return revision;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	public String getEndian() {
		return endian;
	}

	public void setEndian(String endian) {
		this.endian = endian;
	}

	public boolean isMpuPresent() {
		return mpuPresent;
	}

	public void setMpuPresent(boolean mpuPresent) {
		this.mpuPresent = mpuPresent;
	}

	public boolean isFpuPresent() {
		return fpuPresent;
	}

	public void setFpuPresent(boolean fpuPresent) {
		this.fpuPresent = fpuPresent;
	}

	public String getNvicPrioBits() {
		return nvicPrioBits;
	}

	public void setNvicPrioBits(String nvicPrioBits) {
		this.nvicPrioBits = nvicPrioBits;
	}

	public boolean isVendorSystickConfig() {
		return vendorSystickConfig;
	}

	public void setVendorSystickConfig(boolean vendorSystickConfig) {
		this.vendorSystickConfig = vendorSystickConfig;
	}

}
