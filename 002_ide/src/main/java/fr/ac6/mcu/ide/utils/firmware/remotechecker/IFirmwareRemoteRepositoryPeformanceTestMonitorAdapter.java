package fr.ac6.mcu.ide.utils.firmware.remotechecker;

/**
 * Callbacks for the download speed test, called from the worker thread.
 */
public interface IFirmwareRemoteRepositoryPeformanceTestMonitorAdapter 
{

	/**
	 * Start Task.
	 * Called by thread executing task at beginning.
	 * @param sourceFileSize: File size in bytes
	 */
	public void startTask(long sourceFileSize);

	/**
	 * Task work progress.
	 * Called by thread executing task during download
	 * @param byteCount Amount of already download byte. Use to calculate download progress percentage 
	 */
	public void worked(long byteCount);

	/**
	 * Always called once when the test finishes, whether it was skipped, failed or succeeded.
	 */
	public void endTask();

	public boolean isCanceled();
}
