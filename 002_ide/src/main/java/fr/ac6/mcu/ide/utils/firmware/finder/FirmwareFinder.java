/*
 * Caches the local directory of one firmware type for one target, found across a list of search
 * paths, and recomputes it lazily. setTarget and setSearchPath clear the cache through
 * setAsOutDated when their inputs change. getLocalDirectory and isLocalDirectoryAvailable call
 * isUpToDate(true), which runs doFind to resolve the target's firmware and pass it to the
 * subclass's find. Each of those calls stores the caller's monitor, and internalMonitor forwards
 * task and cancel calls to it.
 */
package fr.ac6.mcu.ide.utils.firmware.finder;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.ITargetObject;
import fr.ac6.mcu.ide.ui.properties.MCUFirmwareInstallPreferencePage;
import fr.ac6.mcu.ide.utils.firmware.FirmwareUtilities;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class FirmwareFinder {

	protected ITargetObject target = null;
	protected Firmware.Type libType = null;
	protected List<String> searchPathList = new ArrayList<String>();
	protected boolean isUpToDate;
	protected Path localDirectory;
	private IFirmwareFinderMonitorAdapter applicationMonitor;
	protected FirmwareFinderMonitor internalMonitor;

	protected void init() {
		// Clearing localDirectory along with the flag keeps getLocalDirectory from returning a
		// directory found for earlier inputs.
		isUpToDate = false;
		localDirectory = null;
	}

	public FirmwareFinder(Firmware.Type libType) {
		this.libType = libType;
		this.internalMonitor = new FirmwareFinderMonitor(this);
		init();
	}

	// Virtuals //
	protected abstract Path find(Firmware firmware);

	private void doFind() {
		if (target == null || libType == null) {
			setAsOutDated();
			return;
		}
		Firmware firmware = FirmwareUtilities.getFirmware(target, libType);
		// With no firmware of this type the flag stays false, so each later refreshing call tries
		// the lookup again.
		if (firmware == null)
			return;

		// find local directory
		internalMonitor.startTask();
			localDirectory = find(firmware); // virtual
		internalMonitor.endTask();
		
		// The result counts as fresh even when find returned null, so isLocalDirectoryAvailable
		// then reports false without searching again until something marks it out of date.
		isUpToDate = true;
	}

	public boolean isUpToDate(boolean doStatusRefresh) {
		if (doStatusRefresh && (!isUpToDate))
			doFind();
		return isUpToDate;
	}

	public boolean isUpToDate() {
		return isUpToDate(false);
	}

	public void setTarget(ITargetObject target) {
		// A null or first target, or one that is not equal to the current target, clears the
		// cache, while an equal target keeps it.
		if (target == null)
			setAsOutDated();
		else if (this.target == null)
			setAsOutDated();
		else if (!target.equals(this.target)) {
			setAsOutDated();
		}
		this.target = target;
	}

	public void setSearchPath(String[] pathList) {
		if (pathList == null) {
			setAsOutDated();
			this.searchPathList.clear();
		}

		List<String> searchPathList = new ArrayList<String>();
		if (pathList != null) {
			for (String pathStr : pathList) {
				// Empty strings and paths that are not existing directories are dropped before the
				// comparison.
				if (pathStr == null || pathStr.isEmpty())
					continue;
				File pathFile = new File(pathStr);
				if (pathFile.isDirectory())
					searchPathList.add(pathStr);
			}
		}
		// Order is ignored here: replacing ["a","b"] with ["b","a"] gives equal sizes and an empty
		// difference, so the cache is kept.
		if (this.searchPathList.size() == searchPathList.size()) {
			// Compare
			List<String> diffList = new ArrayList<String>();
			diffList.addAll(searchPathList);
			diffList.removeAll(this.searchPathList);
			if (diffList.size() == 0) {
				// same path
			} else {
				this.searchPathList.clear();
				this.searchPathList.addAll(searchPathList);
				setAsOutDated();
			}
		} else {
			this.searchPathList.clear();
			this.searchPathList.addAll(searchPathList);
			setAsOutDated();
		}

		// add backdoor
		if (MCUIdePlugin.hasAdditional() && (target instanceof Board) && (!((Board)target).isTested())) {
			String firmwareRepositoryBackDoor = MCUIdePlugin.getAdditionalFile() + File.separator + "firmwares";
			if (!this.searchPathList.contains(firmwareRepositoryBackDoor)) {
				// Inserting at index 0 makes the additional firmwares folder the first place
				// searched.
				this.searchPathList.add(0, firmwareRepositoryBackDoor);
				setAsOutDated();
			}
		}

		// check prefs
		if (MCUFirmwareInstallPreferencePage.updateCubeLinkRepositoryPaths()) {
			setAsOutDated();
			String installRepositoryDirs = MCUIdePlugin.getDefault().getPreferenceStore()
					.getString("SystemWorkbench.userFirmwareRepositoryLocations");
			if (installRepositoryDirs == null)
				return;

			String[] downloadRepositoryDirsArray = installRepositoryDirs.split(File.pathSeparator);
			List<String> firmwareRepositoryList = new ArrayList<String>();
			firmwareRepositoryList.addAll(Arrays.asList(downloadRepositoryDirsArray));
			for (String firmwareRepository : firmwareRepositoryList) {
				if (!this.searchPathList.contains(firmwareRepository))
					this.searchPathList.add(firmwareRepository);
			}
		}

	}

	public Path getLocalDirectory(IFirmwareFinderMonitorAdapter monitor) {
		// The monitor is stored before the refresh so that a search started here reports through
		// it.
		applicationMonitor = monitor;
		if (isUpToDate(true))
			return localDirectory;
		return null;
	}

	public Firmware getFirmware(IFirmwareFinderMonitorAdapter monitor) {
		if (getLocalDirectory(monitor) != null)
			return FirmwareUtilities.getFirmware(target, libType);
		return null;
	}

	public void setAsOutDated() {
		init();
	}

	public Firmware.Type getLibType() {
		return libType;
	}

	public boolean isLocalDirectoryAvailable(IFirmwareFinderMonitorAdapter monitor) {
		applicationMonitor = monitor;
		if (isUpToDate(true))
			return (localDirectory != null);
		return false;
	}

	protected IFirmwareFinderMonitorAdapter getParentMonitor() {
		return applicationMonitor;
	}

}
