/*
 * Each step reports failure as a ReturnCode rather than throwing, and the first failing code is
 * what doInstall returns. The release zip is handled before the patch, and both are extracted into
 * firmwareRepositoryTempInstallPath. installPart tries the folders of searchPathList in order.
 * Only when none yields the zip does download run a DownloadTask against the resources' server
 * list. Progress of the search, download and extraction steps goes to internalMonitor, tagged with
 * the part being installed.
 */
package fr.ac6.mcu.ide.utils.firmware.installer;

import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.utils.firmware.finder.zipfinder.FirmwareZip;
import fr.ac6.mcu.ide.utils.firmware.finder.zipfinder.FirmwareZipRepository;
import fr.ac6.mcu.ide.utils.firmware.installer.IFirmwareInstallerMonitorAdapter.FirmwarePartNature;
import fr.ac6.mcu.utils.download.DownloadManager;
import fr.ac6.mcu.utils.download.DownloadTask;
import fr.ac6.mcu.utils.zip.UnZip;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.UnknownHostException;
import java.net.http.HttpTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipException;

/**
 * Installs a firmware release and its patch: each zip is taken from the search path when a copy
 * is there, else downloaded from the firmware servers, then checked against its MD5 sum and
 * unzipped into the temporary folder, the patch over the release.
 */
public class FirmwareGenericInstaller extends FirmwareInstaller {

	public FirmwareGenericInstaller(Firmware.Type libType) {
		super(libType);
	}

	@Override
	protected ReturnCode doInstall(Firmware firmware) {
		// The patch is only attempted when the release step returned SUCCESS; a firmware with no
		// patch file name stops after the release.
		ReturnCode code = installPart(FirmwarePartNature.BASE, firmware.getReleaseFileName(), firmware.getReleaseMd5());
		if (code == ReturnCode.SUCCESS && firmware.getPatchFileName() != null) {
			code = installPart(FirmwarePartNature.PATCH, firmware.getPatchFileName(), firmware.getPatchMd5());
		}
		return code;
	}

	private ReturnCode installPart(FirmwarePartNature part, String zipName, String md5) {
		// A null name means the firmware description lacks this zip, so nothing is searched or
		// downloaded.
		if (zipName == null) {
			return ReturnCode.ERROR__FIRWARE_INPUT_INCORRECT_DESCRIPTION;
		}
		// Both the copy and the download branch leave the zip at this path, which sits inside the
		// folder it is then extracted into.
		Path zip = firmwareRepositoryTempInstallPath.resolve(zipName);
		try {
			// a copy of the zip in a repository spares the download
			FirmwareInstallerZipFinderMonitor finderMonitor = new FirmwareInstallerZipFinderMonitor(internalMonitor, part);
			finderMonitor.startTask();
			FirmwareZip local = null;
			// The loop stops at the first folder that yields a zip, so earlier search path entries
			// win; with an empty list local stays null and the zip is downloaded.
			for (int i = 0; i < searchPathList.size() && local == null; i++) {
				local = new FirmwareZipRepository(new File(searchPathList.get(i)).toPath(), zipName, md5, finderMonitor).getZip(zipName);
			}
			finderMonitor.endTask();
			if (local != null) {
				// REPLACE_EXISTING lets a zip of the same name already in the temporary folder be
				// overwritten.
				Files.copy(local.getPath(), zip, StandardCopyOption.REPLACE_EXISTING);
			} else {
				ReturnCode code = download(part, zipName);
				if (code != ReturnCode.SUCCESS) {
					return code;
				}
				// A null or empty expected sum skips the check, and the comparison ignores case; a
				// mismatch is reported with the same code as a broken zip.
				if (md5 != null && !md5.isEmpty() && !md5.equalsIgnoreCase(FirmwareZipRepository.md5(zip))) {
					return ReturnCode.ERROR__UNZIP_INCORRECT_FILE;
				}
			}
			// A false result from unzip is reported as a user interruption; ZipException is caught
			// before IOException because it is a subclass, so a corrupt archive gets its own code.
			boolean done = UnZip.unzip(zip, firmwareRepositoryTempInstallPath, new FirmwareInstallerUnZipTaskMonitor(internalMonitor, part));
			return done ? ReturnCode.SUCCESS : ReturnCode.ERROR__ENDUSER_INTERRUPTED;
		} catch (ZipException e) {
			return ReturnCode.ERROR__UNZIP_INCORRECT_FILE;
		} catch (IOException e) {
			return ReturnCode.ERROR__UNZIP_ISSUE;
		}
	}

	private ReturnCode download(FirmwarePartNature part, String zipName) {
		DownloadManager manager = new DownloadManager();
		// These defaults must be set before addTask, which copies them into the task when it is
		// added.
		manager.setDefaultThreadCount(DONWLOADTASK_THREAD_COUNT);
		manager.setDefaultAllowedAttempCount(DONWLOADTASK_MAX_ATTEMPT_COUNT);
		manager.setDefaultHttpReadTimeOut(DONWLOADTASK_HTTP_READ_TIMEOUT);
		manager.setDefaultHttpConnectionTimeOut(DONWLOADTASK_HTTP_CONNECTION_TIMEOUT);
		DownloadTask task = new DownloadTask(MCUIdeResources.getInstance().getListServers(), zipName,
				firmwareRepositoryTempInstallPath, new FirmwareInstallerDonwloadTaskMonitor(internalMonitor, part));
		manager.addTask(task);
		try {
			manager.startAllTasks();
			// startAllTasks returns at once, so this thread polls every 100 ms until the task's
			// thread marks it finished.
			while (!manager.isAllTaskFinished()) {
				Thread.sleep(100);
			}
		} catch (IOException e) {
			return ReturnCode.ERROR__DOWNLOAD_TASK_START_ISSUE;
		} catch (InterruptedException e) {
			// The task is canceled and the interrupt flag restored so that callers up the stack
			// still see the interruption.
			manager.cancelAllTask();
			Thread.currentThread().interrupt();
			return ReturnCode.ERROR__ENDUSER_INTERRUPTED;
		}
		if (task.isSuccessful()) {
			return ReturnCode.SUCCESS;
		}
		IOException error = task.getError();
		// A cancel from the monitor wins over any recorded error, and a failed task with no error
		// is also taken as a cancel. UnknownHostException is looked for as the cause too, for when
		// another exception wraps it. Any IOException not matched below falls through to the
		// connection code.
		if (internalMonitor.isCanceled() || error == null) {
			return ReturnCode.ERROR__ENDUSER_INTERRUPTED;
		} else if (error instanceof HttpTimeoutException) {
			return ReturnCode.ERROR__DOWNLOAD_REMOTE_HOST_TIMEOUT_ISSUE;
		} else if (error instanceof UnknownHostException || error.getCause() instanceof UnknownHostException) {
			return ReturnCode.ERROR__DOWNLOAD_REMOTE_HOST_UNKOWN_ISSUE;
		} else if (error instanceof MalformedURLException) {
			return ReturnCode.ERROR__DOWNLOAD_REMOTE_HOST_URL_ISSUE;
		} else if (error instanceof ProtocolException) {
			return ReturnCode.ERROR__DOWNLOAD_REMOTE_HOST_PROTOCOL_ISSUE;
		}
		return ReturnCode.ERROR__DOWNLOAD_REMOTE_HOST_CONNECTION_ISSUE;
	}
}
