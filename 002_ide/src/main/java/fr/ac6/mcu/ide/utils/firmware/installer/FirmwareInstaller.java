package fr.ac6.mcu.ide.utils.firmware.installer;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.ITargetObject;
import fr.ac6.mcu.ide.utils.firmware.FirmwareUtilities;
import fr.ac6.mcu.ide.utils.firmware.finder.FirmwareFinder;
import fr.ac6.mcu.ide.utils.firmware.finder.FirmwareFinderFactory;
import fr.ac6.mcu.ide.utils.firmware.finder.zipfinder.FirmwareZip;
import fr.ac6.mcu.ide.utils.firmware.finder.zipfinder.FirmwareZipRepository;
import fr.ac6.mcu.utils.files.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the per-library installers: install() validates the inputs, lets doInstall() fill a
 * temporary directory, then moves the result into the repository and always removes the temporary
 * directory.
 */
public abstract class FirmwareInstaller {

	public static enum ReturnCode{
		SUCCESS,
		FAIL,
		ERROR__FIRMWARE_INPUT_INCORRECT_REPOSITORY_PATH,
		ERROR__FIRWARE_INPUT_INCORRECT_DESCRIPTION,
		ERROR__FILESYSTEM_ACCESS_ISSUE,
		ERROR__UNZIP_ISSUE,
		ERROR__UNZIP_INCORRECT_FILE,
		ERROR__DOWNLOAD_TASK_START_ISSUE,
		ERROR__DOWNLOAD_REMOTE_HOST_TIMEOUT_ISSUE,
		ERROR__DOWNLOAD_REMOTE_HOST_UNKOWN_ISSUE,
		ERROR__DOWNLOAD_REMOTE_HOST_URL_ISSUE,
		ERROR__DOWNLOAD_REMOTE_HOST_PROTOCOL_ISSUE,
		ERROR__DOWNLOAD_REMOTE_HOST_CONNECTION_ISSUE,
		ERROR__ENDUSER_LICENSE_VALIDATION_LACK,
		ERROR__ENDUSER_INTERRUPTED
	}

	/** number of threads used by the download task, read from the user preferences */
	protected final int DONWLOADTASK_THREAD_COUNT = MCUIdePlugin.getDefault().getPreferenceStore().getInt("SystemWorkbench.userDownloaderThreadCount");
	/** maximum number of attempt for the downloader to complete its task successfully */
	protected static final int DONWLOADTASK_MAX_ATTEMPT_COUNT = 3;
	/**
	 * Read once, when the class is loaded, unlike the thread count above, which is read for each
	 * instance.
	 */
	protected static final boolean DONWLOADTASK_PERFORMANCE_MODE = MCUIdePlugin.getFirmwareDownloaderPerformanceMode();
	/** time in ms to wait for the end of a http read before timeout. */
	protected static final int DONWLOADTASK_HTTP_READ_TIMEOUT = 15000;
	/** time in ms to wait for the end of the http connection before timeout. */
	protected static final int DONWLOADTASK_HTTP_CONNECTION_TIMEOUT = 30000;

	/** number of threads used by the unzip task */
	protected final static int UNZIPTASK_THREAD_COUNT = (Runtime.getRuntime().availableProcessors()/2);

	/** packages Firmware installer input parameters **/
	protected ITargetObject target = null;
	protected Firmware.Type libType = null;
	/**
	 * Holds a fixed-size list after setSearchPath(), so adding to or removing from it there would
	 * throw.
	 */
	protected List<String> searchPathList = new ArrayList<String>();
	private Path firmwareRepositoryPath = null;

	/** define the temporary directory prefix used to store temporarily downloaded files **/
	private final static String TEMPORARY_INSTALL_DIRECTORY_PREFIX = ".tmp_STM32FirmwareInstall_";

	/** define the path of the temporary directory used to store temporarily downloaded files **/
	protected Path firmwareRepositoryTempInstallPath = null;

	/** The install monitor to be passed in parameters **/
	protected IFirmwareInstallerMonitorAdapter applicationMonitor;
	/**
	 * Built in the constructor and handed to the task monitors; it forwards to applicationMonitor
	 * only when that is set.
	 */
	protected FirmwareInstallerMonitor internalMonitor;


	/** constructor **/
	public FirmwareInstaller(Firmware.Type libType) {
		this.libType = libType;
		this.internalMonitor = new FirmwareInstallerMonitor(this);
	}

	/**
	 * Install the requested firmware
	 * @param monitor adapter that should be passed by the application to monitor the install process
	 * @return the status of the install
	 */
	public ReturnCode install(IFirmwareInstallerMonitorAdapter monitor){
		// Steps run in this order: check the repository, resolve the firmware, create the
		// temporary directory, call doInstall(), then move the results and clean up.
		ReturnCode returnCode = ReturnCode.SUCCESS;

		/** check firmware repository path parameter is set **/
		if (firmwareRepositoryPath == null){
			return ReturnCode.ERROR__FIRMWARE_INPUT_INCORRECT_REPOSITORY_PATH;
		}

		/** check firmware repository exists **/
		if (!firmwareRepositoryPath.toFile().exists()){
			return ReturnCode.ERROR__FIRMWARE_INPUT_INCORRECT_REPOSITORY_PATH;
		}

		/** check firmware repository is a directory **/
		if (!firmwareRepositoryPath.toFile().isDirectory()){
			return ReturnCode.ERROR__FIRMWARE_INPUT_INCORRECT_REPOSITORY_PATH;
		}


		/** check if a firmware description can be answer by the class to the install query **/
		Firmware firmware = null;
		// Both the target and the library type must be set before a Firmware can be looked up.
		if ((target != null) && (libType != null)){
			/** load the Firmware instance for the given target and the given library nature **/
			firmware = FirmwareUtilities.getFirmware(target, libType);

			if(firmware == null){
				return ReturnCode.ERROR__FIRWARE_INPUT_INCORRECT_DESCRIPTION;
			}
		}
		else{
			return ReturnCode.ERROR__FIRWARE_INPUT_INCORRECT_DESCRIPTION;
		}

		/** set the client application monitor to the Installer **/
		applicationMonitor = monitor;


		/** create the temporary directory **/
		try {
			// The temporary directory is created inside the repository, so the later moves stay on
			// the same file system.
			firmwareRepositoryTempInstallPath = Files.createTempDirectory(
					firmwareRepositoryPath, TEMPORARY_INSTALL_DIRECTORY_PREFIX);
			if (firmwareRepositoryTempInstallPath == null){
				returnCode = ReturnCode.ERROR__FILESYSTEM_ACCESS_ISSUE;
				return returnCode;
			}
		} catch (IOException e) {
			e.printStackTrace();
			returnCode = ReturnCode.ERROR__FILESYSTEM_ACCESS_ISSUE;
			return returnCode;
		}

		/** install the firmware **/
		returnCode = doInstall(firmware);

		/** notify the beginning of the clean up task **/
		internalMonitor.startPostInstallCleanUpTask();
		/** perform 2nd phase of firmware install **/
		try {


			// On any failure from doInstall() the moves are skipped, and only the temporary
			// directory is deleted.
			if(returnCode.equals(ReturnCode.SUCCESS)){

				FirmwareFinder zipFinder = FirmwareFinderFactory.createFirmwareFinder(libType);
				zipFinder.setTarget(target);
				List<String> extendedSearchPathList = new ArrayList<String>();
				//setting to a new search path the path of the directory were installer has temporarily placed the 
				//firmware files
				extendedSearchPathList.add(firmwareRepositoryTempInstallPath.toFile().getAbsolutePath());
				//adding the other paths 
				extendedSearchPathList.addAll(searchPathList);
				// The temporary directory comes first, so the finder looks there before the
				// caller's search paths.
				zipFinder.setSearchPath(extendedSearchPathList.toArray(new String[0]));

				/** the destination installation directory is not defined **/
				Path firmwareLocalTempDirectory = zipFinder.getLocalDirectory(null);

				if (firmwareLocalTempDirectory != null) {
					// The final directory is named after the directory the finder found in the
					// temporary directory.
					Path firmwareLocalFinalDirectory = firmwareRepositoryPath.resolve(firmwareLocalTempDirectory.toFile().getName());

					if (firmwareRepositoryPath.resolve(firmwareLocalTempDirectory.toFile().getName()).toFile().exists()){
						/**
						 * the directory already exists so we move to a temporary destination
						 */
						firmwareLocalFinalDirectory = Files.createTempDirectory(firmwareRepositoryPath, firmwareLocalTempDirectory.toFile().getName()+"__");
						// remove it
						FileUtils.delete(firmwareLocalFinalDirectory);

					}

					FileUtils.move(firmwareLocalTempDirectory, firmwareLocalFinalDirectory);

					/** collect the firmware zip files into firmware repository root **/
					moveFirmwareZipFile(firmware.getRelease());
					// Release and patch zips are moved to the repository root; a null name is
					// skipped.
					moveFirmwareZipFile(firmware.getPatch());
				}
			}



		} catch (IOException e) {
			e.printStackTrace();
			returnCode = ReturnCode.ERROR__FILESYSTEM_ACCESS_ISSUE;
		}
		finally {
			/** delete the temporary directory **/
			try {
				// The one-second pause runs before every deletion of the temporary directory, even
				// after a failure.
				Thread.sleep(1000);
				FileUtils.delete(firmwareRepositoryTempInstallPath);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Called again here, even though startPostInstallCleanUpTask() ran before the try block;
		// it runs after cleanup whatever the outcome.
		internalMonitor.endPostInstallCleanUpTask();

		return returnCode;
	}

	/**
	 * Failures are only printed and never change the result of install().
	 */
	private void moveFirmwareZipFile(String fileName){

		FirmwareZip firmwareZip = null;

		if(fileName != null)
			try {
				// Returns without moving when the zip is not found in the temporary directory.
				firmwareZip = (new FirmwareZipRepository(firmwareRepositoryTempInstallPath, fileName, null, null)).getZip(fileName);
			} catch (IOException e) {
				e.printStackTrace();
			}


		if (firmwareZip != null){
			try {
				FileUtils.move(firmwareZip.getPath(), new File(firmwareRepositoryPath.toFile(), firmwareZip.getPath().toFile().getName()).toPath());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Overridable by each {@code FirmwareInstaller} class
	 * @param firmware : the firmware to install
	 * @return the result of this installation
	 */
	abstract protected ReturnCode doInstall(Firmware firmware);

	protected IFirmwareInstallerMonitorAdapter getParentMonitor(){
		return applicationMonitor;
	}


	/** setters **/
	public void setTarget(ITargetObject target){
		this.target  = target;
	}

	public void setSearchPath(String[] pathList){
		// Wraps the array without copying it, so later changes to the caller's array show up in
		// this list; a null array throws.
		this.searchPathList = Arrays.asList(pathList);
	}

	public void setFirmwareRepositoryPath(Path firmwareRepositoryPath){
		this.firmwareRepositoryPath = firmwareRepositoryPath;
	}

}
