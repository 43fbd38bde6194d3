/*
 * Serves as the single internal monitor of a FirmwareInstaller, created in its constructor, and
 * relays every progress and cancel call to the application monitor that install() stores. The
 * per-task adapters in this package call into it, and install() calls its clean-up methods
 * directly. Each method looks the application monitor up again on every call, so notifications
 * sent before install() assigns one, or when null was passed, are dropped.
 */
package fr.ac6.mcu.ide.utils.firmware.installer;

public class FirmwareInstallerMonitor implements IFirmwareInstallerMonitorAdapter
{
	/**
	 * Back-reference used to reach the current application monitor through getParentMonitor().
	 */
	private FirmwareInstaller installer;
	
	@SuppressWarnings("unused")
	private FirmwareInstallerMonitor(){}
	
	public FirmwareInstallerMonitor(FirmwareInstaller installer){
		this.installer = installer;
	}
	
	public FirmwareInstaller getFirmwareInstaller(){
		return this.installer;
	}
	
	@Override
	public void startFirmwareLocalZipFinderTask(FirmwarePartNature partNature){
		if (this.installer.getParentMonitor()!=null) this.installer.getParentMonitor().startFirmwareLocalZipFinderTask(partNature);
	}
	
	@Override
	public void endFirmwareLocalZipFinderTask(FirmwarePartNature partNature){
		if (this.installer.getParentMonitor()!=null) this.installer.getParentMonitor().endFirmwareLocalZipFinderTask(partNature);
	}
	
	@Override
	public void startFirmwareDownloadTask(FirmwarePartNature partNature, long sourceFileSize){
		if (this.installer.getParentMonitor()!=null) this.installer.getParentMonitor().startFirmwareDownloadTask(partNature, sourceFileSize);
	}
	
	/**
	 * Values are forwarded as received; this class keeps no progress state of its own.
	 */
	@Override
	public void workedFirmwareDownloadTask(FirmwarePartNature partNature, long byteCount, long totalByteCount, long speed){
		if (this.installer.getParentMonitor()!=null) this.installer.getParentMonitor().workedFirmwareDownloadTask(partNature, byteCount, totalByteCount, speed);
	}
	
	@Override
	public void endFirmwareDownloadTask(FirmwarePartNature partNature){
		if (this.installer.getParentMonitor()!=null) this.installer.getParentMonitor().endFirmwareDownloadTask(partNature);
	}
	
	@Override
	public void startFirmwareUnZipTask(FirmwarePartNature partNature, long totalFileCount){
		if (this.installer.getParentMonitor()!=null) this.installer.getParentMonitor().startFirmwareUnZipTask(partNature, totalFileCount);
	}
	
	@Override
	public void workedFirmwareUnZipTask(FirmwarePartNature partNature, long extractedFileCount, long totalFileCount){
		if (this.installer.getParentMonitor()!=null) this.installer.getParentMonitor().workedFirmwareUnZipTask(partNature, extractedFileCount, totalFileCount);
	}
	
	@Override
	public void endFirmwareUnZipTask(FirmwarePartNature partNature){
		if (this.installer.getParentMonitor()!=null) this.installer.getParentMonitor().endFirmwareUnZipTask(partNature);
	}
	
	/**
	 * install() invokes this directly, after doInstall() returns and before the unpacked files are
	 * moved.
	 */
	@Override
	public void startPostInstallCleanUpTask(){
		if (this.installer.getParentMonitor()!=null) this.installer.getParentMonitor().startPostInstallCleanUpTask();
	}
	
	@Override
	public void endPostInstallCleanUpTask(){
		if (this.installer.getParentMonitor()!=null) this.installer.getParentMonitor().endPostInstallCleanUpTask();
	}
	
	@Override
	public boolean isCanceled(){
		// With no application monitor, this reports not canceled, so the install keeps running.
		if (this.installer.getParentMonitor()!=null) return this.installer.getParentMonitor().isCanceled();
		else return false;
	}
}
