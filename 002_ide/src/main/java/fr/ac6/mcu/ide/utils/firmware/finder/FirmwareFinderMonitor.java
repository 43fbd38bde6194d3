/*
 * Relays a finder's progress calls to the monitor that the finder's caller last supplied, and
 * looks it up at each call so that a newer caller's monitor takes effect.
 */
package fr.ac6.mcu.ide.utils.firmware.finder;

public class FirmwareFinderMonitor implements IFirmwareFinderMonitorAdapter {

	@SuppressWarnings("unused")
	private FirmwareFinderMonitor() {
	}

	private FirmwareFinder finder;

	public FirmwareFinderMonitor(FirmwareFinder finder) {
		this.finder = finder;
	}

	@Override
	public void startTask() {
		if (finder.getParentMonitor() != null)
			finder.getParentMonitor().startTask();
	}

	@Override
	public void endTask() {
		if (finder.getParentMonitor() != null)
			finder.getParentMonitor().endTask();
	}

	@Override
	public boolean isCanceled() {
		if (finder.getParentMonitor() != null)
			return finder.getParentMonitor().isCanceled();
		// Without a caller monitor the search is never reported as canceled.
		return false;
	}

	public FirmwareFinder getFirmwareFinder() {
		return finder;
	}
}
