/*
 * Callbacks that a caller supplies to follow the progress of a firmware search and to cancel it.
 */
package fr.ac6.mcu.ide.utils.firmware.finder;

public interface IFirmwareFinderMonitorAdapter {
	public void startTask();
	public boolean isCanceled();
	public void endTask();
}
