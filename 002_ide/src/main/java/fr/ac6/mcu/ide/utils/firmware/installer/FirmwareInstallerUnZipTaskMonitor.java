/*
 * Adapts the unzip utility's IUnZipMonitorAdapter callbacks to the installer-wide monitor,
 * stamping each with the base or patch part given at construction so extraction progress is
 * reported per firmware part.
 */
package fr.ac6.mcu.ide.utils.firmware.installer;

import fr.ac6.mcu.utils.zip.IUnZipMonitorAdapter;

public class FirmwareInstallerUnZipTaskMonitor implements IUnZipMonitorAdapter
{
	private FirmwareInstallerMonitor monitor;
	private IFirmwareInstallerMonitorAdapter.FirmwarePartNature partNature;
	
	@SuppressWarnings("unused")
	private FirmwareInstallerUnZipTaskMonitor(){}
	
	public FirmwareInstallerUnZipTaskMonitor(FirmwareInstallerMonitor monitor, IFirmwareInstallerMonitorAdapter.FirmwarePartNature partNature){
		this.monitor = monitor;
		this.partNature = partNature;
	}
	
	public FirmwareInstallerMonitor getParent(){
		return monitor;
	}
	
	/**
	 * Counts here are ZIP entries, not bytes; the count given at start becomes the total for the
	 * unzip task.
	 */
	public void startTask(long zipFileCount){
		monitor.startFirmwareUnZipTask(partNature, zipFileCount);
	}
	
	public void worked(long extractedFileCount, long totalFileCount){
		monitor.workedFirmwareUnZipTask(partNature, extractedFileCount, totalFileCount);
	}
	
	public void endTask(){
		monitor.endFirmwareUnZipTask(partNature);
	}

	public boolean isCanceled(){
		return monitor.isCanceled();
	}
}
