package fr.ac6.mcu.ide.utils.firmware.remotechecker;

/**
 * Callbacks for the reachability check, called from the worker thread.
 */
public interface IFirmwareRemoteRepositoryPingMonitorAdapter 
{

	/**
	 * Start Task.
	 * Called by thread executing task at beginning.
	 * @param server: Total number of progress steps
	 */
	public void startTask(int server);

	/**
	 * Task work progress.
	 * Called by thread executing task to report one progress step

	 */

	public void worked();
	/**
	 * Called once when the ping ends, whatever the result.
	 */
	public void endTask();
	public boolean isCanceled();
}
