package fr.ac6.mcu.utils.zip;

/**
 * Progress of an extraction: startTask with the number of entries, worked after each one, endTask
 * at the end. The extraction stops when isCanceled answers true.
 */
public interface IUnZipMonitorAdapter {

	/**
	 * The count includes folder entries. endTask is not called when the extraction is cancelled.
	 */
	void startTask(long zipFileCount);

	void worked(long extractedFileCount, long totalFileCount);

	void endTask();

	boolean isCanceled();
}
