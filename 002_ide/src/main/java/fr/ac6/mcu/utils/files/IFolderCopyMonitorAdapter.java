package fr.ac6.mcu.utils.files;

import java.io.File;

/**
 * Progress of a folder copy: startTask once with the number of files, worked after each file,
 * endTask at the end. The copy stops when isCanceled answers true.
 */
public interface IFolderCopyMonitorAdapter {

	/**
	 * The count covers files only, not folders. endTask is also called after a cancellation.
	 */
	void startTask(File sourceDirectory, long sourceFileCount);

	void worked();

	boolean isCanceled();

	void endTask();
}
