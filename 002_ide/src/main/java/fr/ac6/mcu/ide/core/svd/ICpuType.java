/*
 * Accessor contract for SVD CPU properties: text for name, revision, endianness and NVIC priority
 * bits, and booleans for MPU, FPU and vendor SysTick presence.
 */
package fr.ac6.mcu.ide.core.svd;

public interface ICpuType {

	public String getName();

	public void setName(String name);

	public String getRevision();

	public void setRevision(String revision);

	public String getEndian();

	public void setEndian(String endian);

	public boolean isMpuPresent();

	public void setMpuPresent(boolean mpuPresent);

	public boolean isFpuPresent();

	public void setFpuPresent(boolean fpuPresent);

	public String getNvicPrioBits();

	public void setNvicPrioBits(String nvicPrioBits);	

	public boolean isVendorSystickConfig();

	public void setVendorSystickConfig(boolean vendorSystickConfig);
	
}
