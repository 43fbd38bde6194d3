/*
 * Reports the start and end of the search for local copies of a firmware ZIP, under the part set
 * at construction, to the installer-wide monitor, and lets the finder poll for cancellation
 * through it.
 */
package fr.ac6.mcu.ide.utils.firmware.installer;

import fr.ac6.mcu.ide.utils.firmware.finder.IFirmwareFinderMonitorAdapter;

public class FirmwareInstallerZipFinderMonitor implements IFirmwareFinderMonitorAdapter
{
	private FirmwareInstallerMonitor monitor;
	private IFirmwareInstallerMonitorAdapter.FirmwarePartNature partNature;
	
	@SuppressWarnings("unused")
	private FirmwareInstallerZipFinderMonitor(){}
	
	public FirmwareInstallerZipFinderMonitor(FirmwareInstallerMonitor monitor, IFirmwareInstallerMonitorAdapter.FirmwarePartNature partNature){
		this.monitor = monitor;
		this.partNature = partNature;
	}
	
	public FirmwareInstallerMonitor getParentMonitor(){
		return monitor;
	}
	
	@Override
	public void startTask(){
		monitor.startFirmwareLocalZipFinderTask(partNature);
	}
	
	/**
	 * Read again on each call, so the answer follows the application monitor's current state.
	 */
	@Override
	public boolean isCanceled(){
		return monitor.isCanceled();
	}
	
	@Override
	public void endTask(){
		monitor.endFirmwareLocalZipFinderTask(partNature);
	}
}
