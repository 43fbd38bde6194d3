package fr.ac6.mcu.utils.download;

/**
 * Progress of a download: startTask once the size is known (-1 when the server does not tell it),
 * worked after each received block, endTask at the end. The download stops when isCanceled
 * answers true.
 */
public interface IDownloadTaskMonitorAdapter {

	/**
	 * Called again on each new attempt or server. With a download in parts, worked is called from
	 * several threads.
	 */
	void startTask(long sourceFileSize);

	/**
	 * @param byteCount bytes received so far
	 * @param totalByteCount bytes to receive, -1 when unknown
	 * @param byteSpeed current speed, in bytes per second
	 */
	void worked(long byteCount, long totalByteCount, long byteSpeed);

	void endTask(boolean isSuccessful);

	boolean isCanceled();
}
