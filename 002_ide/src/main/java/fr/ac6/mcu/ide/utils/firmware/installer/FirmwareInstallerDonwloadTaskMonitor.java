/*
 * Relays one downloader's progress callbacks, received through IDownloadTaskMonitorAdapter, to the
 * installer-wide monitor, tagging every event with the firmware part (base release or patch) given
 * at construction so the application can tell which file is being fetched.
 */
package fr.ac6.mcu.ide.utils.firmware.installer;

import fr.ac6.mcu.utils.download.IDownloadTaskMonitorAdapter;

public class FirmwareInstallerDonwloadTaskMonitor implements IDownloadTaskMonitorAdapter 
{
	private FirmwareInstallerMonitor monitor;
	/**
	 * Fixed at construction, so an instance only ever reports for a single part.
	 */
	private IFirmwareInstallerMonitorAdapter.FirmwarePartNature partNature;
	
	@SuppressWarnings("unused")
	private FirmwareInstallerDonwloadTaskMonitor(){}
	
	public FirmwareInstallerDonwloadTaskMonitor(FirmwareInstallerMonitor monitor, IFirmwareInstallerMonitorAdapter.FirmwarePartNature partNature){
		this.monitor = monitor;
		this.partNature = partNature;
	}
	
	public FirmwareInstallerMonitor getParent(){
		return monitor;
	}
	
	public void startTask(long sourceFileSize){
		monitor.startFirmwareDownloadTask(partNature, sourceFileSize);
	}
	
	/**
	 * The counts and speed pass through unchanged, so any progress ratio is left to the
	 * application.
	 */
	public void worked(long byteCount, long totalByteCount, long speed){
		monitor.workedFirmwareDownloadTask(partNature, byteCount, totalByteCount, speed);
	}
	
	public void endTask(boolean isSuccessful){
		monitor.endFirmwareDownloadTask(partNature);
	}

	public boolean isCanceled(){
		return monitor.isCanceled();
	}
}
