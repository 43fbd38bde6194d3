package fr.ac6.mcu.ide.utils.firmware.installer;

public interface IFirmwareInstallerMonitorAdapter 
{
	/**
	 * BASE is the release zip and PATCH is the patch zip applied on top of it; every task event
	 * names one of them.
	 */
	public static enum FirmwarePartNature{
		BASE,
		PATCH
	}
	
	/**
	 * Notify beginning of local ZIP finder task by the installer.
	 * In this case installer try to find local copy of firmware ZIP files (base release and patch file) inside repositories.
	 */
	void startFirmwareLocalZipFinderTask(FirmwarePartNature partNature);
	
	/**
	 * Notify end of local ZIP finder task by the installer.
	 */
	void endFirmwareLocalZipFinderTask(FirmwarePartNature partNature);
	
	/**
	 * Notify beginning of a firmware download task by the installer
	 * @param sourceFileSize size of the file to download
	 */
	void startFirmwareDownloadTask(FirmwarePartNature partNature, long sourceFileSize);
	
	/**
	 * Notify that a firmware download task has executed some processing
	 * @param byteCount size of the work completed provided in bytes
	 * @param totalByteCount size of the total work to complete
	 * @param speed average download speed
	 */
	void workedFirmwareDownloadTask(FirmwarePartNature partNature, long byteCount, long totalByteCount, long speed);
	
	/**
	 * notify end of the firmware download task to the monitor
	 */
	void endFirmwareDownloadTask(FirmwarePartNature partNature);
	
	/**
	 * Notify beginning of an unzip task
	 * @param totalFileCount size of the ZIP file (in zip file counter unit)
	 */
	void startFirmwareUnZipTask(FirmwarePartNature partNature, long totalFileCount);
	
	/**
	 * Notify that some work (extracted files) has been done.
	 * @param extractedFileCount number of file extracted from ZIP file
	 * @param totalFileCount total size of the file to extract from ZIP
	 */
	void workedFirmwareUnZipTask(FirmwarePartNature partNature, long extractedFileCount, long totalFileCount);
	
	/**
	 * Notify end of the current unzip task
	 */
	void endFirmwareUnZipTask(FirmwarePartNature partNature);
	
	/**
	 * Notify beginning of the "post install" clean up task by the installer.
	 */
	void startPostInstallCleanUpTask();
	
	/**
	 * Notify end of the post install clean up task.
	 */
	void endPostInstallCleanUpTask();
	
	/**
	 * Returns whether the install has been canceled
	 * @return {@code true} if and only if a cancel order has been passed by the client application
	 */
	boolean isCanceled();
}
