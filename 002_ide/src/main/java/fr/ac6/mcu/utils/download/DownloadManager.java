package fr.ac6.mcu.utils.download;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs download tasks, each on a thread of its own. The defaults set here apply to the tasks added
 * afterwards.
 */
public class DownloadManager {

	private final List<DownloadTask> tasks = new ArrayList<>();
	/**
	 * This set keeps a second startAllTasks call from running the same task on another thread.
	 */
	private final Set<DownloadTask> started = new HashSet<>();
	private int defaultThreadCount = 1;
	private int defaultAllowedAttemptCount = 1;
	private int defaultHttpReadTimeOut = 15000;
	private int defaultHttpConnectionTimeOut = 30000;

	/**
	 * Defaults are copied into a task when it is added, so a later change does not reach tasks
	 * already added.
	 */
	public void setDefaultThreadCount(int threadCount) {
		defaultThreadCount = threadCount;
	}

	/** Has no effect: a download does not depend on it */
	public void setDefaultPerformanceMode(boolean performanceMode) {
	}

	public void setDefaultAllowedAttempCount(int attemptCount) {
		defaultAllowedAttemptCount = attemptCount;
	}

	public void setDefaultHttpReadTimeOut(int milliseconds) {
		defaultHttpReadTimeOut = milliseconds;
	}

	public void setDefaultHttpConnectionTimeOut(int milliseconds) {
		defaultHttpConnectionTimeOut = milliseconds;
	}

	/** @return false when the task is already there */
	public synchronized boolean addTask(DownloadTask task) {
		// DownloadTask keeps Object's equals, so only the same instance counts as already there.
		if (tasks.contains(task)) {
			return false;
		}
		task.setThreadCount(defaultThreadCount);
		task.setAllowedAttemptCount(defaultAllowedAttemptCount);
		task.setHttpReadTimeOut(defaultHttpReadTimeOut);
		task.setHttpConnectionTimeOut(defaultHttpConnectionTimeOut);
		tasks.add(task);
		return true;
	}

	public synchronized boolean removeTask(DownloadTask task) {
		return tasks.remove(task);
	}

	/**
	 * Starts the tasks that have not started yet, and returns at once.
	 * 
	 * @return whether there was a task to run
	 */
	public synchronized boolean startAllTasks() throws IOException {
		boolean any = false;
		for (final DownloadTask task : tasks) {
			if (started.add(task)) {
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						task.run();
					}
				}, "Download task"); //$NON-NLS-1$
				// Daemon threads do not keep the JVM alive when a download is still running at
				// exit.
				thread.setDaemon(true);
				thread.start();
				any = true;
			}
		}
		return any;
	}

	/**
	 * This is true when there are no tasks at all. A task that was added but never started stays
	 * unfinished.
	 */
	public synchronized boolean isAllTaskFinished() {
		for (DownloadTask task : tasks) {
			if (!task.isFinished()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * This only raises a flag, and each task stops after the block it is reading.
	 */
	public synchronized void cancelAllTask() {
		for (DownloadTask task : tasks) {
			task.cancel();
		}
	}
}
