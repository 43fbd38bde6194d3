package fr.ac6.mcu.ide;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceLocator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class MCUIdePlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "fr.ac6.mcu.ide"; //$NON-NLS-1$

	/** System property, or environment variable, listing test firmware servers (comma separated) */
	public static final String TEST_SERVERS_PROPERTY = "fr.ac6.mcu.ide.testServers"; //$NON-NLS-1$
	public static final String TEST_SERVERS_ENV = "MCU_TEST_SERVERS"; //$NON-NLS-1$

	private static final String CUSTOM_BOARD_DIRECTORY = "boards"; //$NON-NLS-1$
	private static final String ADDITIONAL_DIRECTORY = "additional"; //$NON-NLS-1$

	private static MCUIdePlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set after super.start and cleared before super.stop. Outside that span getDefault is
		// null; only log and debugLog check for that.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/** Returns the shared instance */
	public static MCUIdePlugin getDefault() {
		return plugin;
	}

	public static String getUniqueIdentifier() {
		return PLUGIN_ID;
	}

	/** Absolute path of the plug-in's resources folder */
	public static String getResourceLocation() throws URISyntaxException, IOException {
		// resolved first, so that a plug-in folder gives its own resources rather than a copy
		URL url = FileLocator.toFileURL(FileLocator.resolve(getDefault().getBundle().getEntry(IMCUIdeConstants.RESOURCES_DIRECTORY)));
		// The plug-in resources are turned into a file-system path. URIUtil accepts URLs with
		// unescaped characters such as spaces.
		return new File(URIUtil.toURI(url)).getAbsolutePath();
	}

	/** User data folder, shared by every workspace */
	public static String getRoamingLocation() {
		// APPDATA is set on Windows; elsewhere the home folder is used.
		String appData = System.getenv("APPDATA"); //$NON-NLS-1$
		String base = appData != null ? appData : System.getProperty("user.home"); //$NON-NLS-1$
		return base + File.separator + IMCUIdeConstants.ROAMING_DIRECTORY;
	}

	/** Folder of the user-defined board definition files */
	public static String getCustomBoardLocation() {
		// A test repository set in MCUIdeResources takes precedence over the roaming folder.
		if (MCUIdeResources.testOrientedCustomBoardRepository != null) {
			return MCUIdeResources.testOrientedCustomBoardRepository.getAbsolutePath();
		}
		return getRoamingLocation() + File.separator + CUSTOM_BOARD_DIRECTORY;
	}

	/** Folder of the OpenOCD scripts of the custom boards */
	public static String getCustomBoardOpenOCDScriptLocation() {
		return getCustomBoardLocation() + File.separator + IMCUIdeConstants.OPENOCD_SCRIPTS_DIR;
	}

	/** Folder of the additional (untested) targets and firmwares, when there is one */
	public static File getAdditionalFile() {
		// As above, a test repository takes precedence.
		if (MCUIdeResources.testOrientedResourcesBackDoorRepository != null) {
			return MCUIdeResources.testOrientedResourcesBackDoorRepository;
		}
		return new File(getRoamingLocation(), ADDITIONAL_DIRECTORY);
	}

	public static boolean hasAdditional() {
		return getAdditionalFile().isDirectory();
	}

	/** Test firmware servers, put before the servers of the target definitions; null when unset */
	public static ArrayList<String> getTestServersUrl() {
		// The system property wins; the environment variable is only its default.
		String servers = System.getProperty(TEST_SERVERS_PROPERTY, System.getenv(TEST_SERVERS_ENV));
		if (servers == null || servers.isBlank()) {
			return null;
		}
		// Blanks around commas are dropped: " a , b " gives ["a", "b"].
		return new ArrayList<>(Arrays.asList(servers.trim().split("\\s*,\\s*"))); //$NON-NLS-1$
	}

	/** Folder of the plug-in's own settings files */
	public static File getPluginConfigurationLocation() {
		return getDefault().getStateLocation().toFile();
	}

	/** Folder of the make tool shipped beside the resources, or null to use the one on the PATH */
	public static String getMakeLocation() throws URISyntaxException, IOException, InterruptedException {
		// Looks in the TOOLS_DIRECTORY sibling of the resources folder, under "make".
		File make = new File(new File(getResourceLocation()).getParentFile(),
				IMCUIdeConstants.TOOLS_DIRECTORY + File.separator + "make"); //$NON-NLS-1$
		return make.isDirectory() ? make.getAbsolutePath() : null;
	}

	public static boolean getFirmwareDownloaderPerformanceMode() {
		return IMCUIdeConstants.FIRMWARES_DOWNLOADER_PERFORMANCE_MODE;
	}

	/** Image descriptor of a file of this plug-in, given by its plug-in relative path */
	public static ImageDescriptor getImageDescriptor(String path) {
		// Null when the plug-in has no such file.
		return ResourceLocator.imageDescriptorFromBundle(PLUGIN_ID, path).orElse(null);
	}

	/** Image of a file of this plug-in, kept in the plug-in's image registry, which disposes it */
	public static Image getImage(String path) {
		// Registered once per path; later calls return the same cached image.
		if (getDefault().getImageRegistry().getDescriptor(path) == null) {
			getDefault().getImageRegistry().put(path, getImageDescriptor(path));
		}
		return getDefault().getImageRegistry().get(path);
	}

	/** Parent shell for dialogs: the active workbench shell when called on the UI thread, else null */
	public static Shell getShell() {
		// Display.getCurrent is non-null only on a UI thread.
		if (PlatformUI.isWorkbenchRunning() && Display.getCurrent() != null) {
			return getActiveWorkbenchShell();
		}
		return null;
	}

	public static Shell getActiveWorkbenchShell() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return null;
		}
		final Shell[] shell = new Shell[1];
		// syncExec blocks the caller until the UI thread has run this.
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				shell[0] = window != null ? window.getShell() : null;
			}
		});
		return shell[0];
	}

	/** Logs the error and shows it in a dialog; callable from any thread */
	public static void errorDialog(final Shell shell, final String title, final String message, Throwable t) {
		// The exception's own message is preferred in the log; the dialog still shows the given
		// message.
		final IStatus status = new Status(IStatus.ERROR, PLUGIN_ID, t != null && t.getMessage() != null ? t.getMessage() : message, t);
		log(status);
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		Display display = PlatformUI.getWorkbench().getDisplay();
		Runnable open = new Runnable() {
			@Override
			public void run() {
				// A null or disposed shell is replaced by the active workbench shell. This runs on
				// the UI thread, so getShell does not block.
				ErrorDialog.openError(shell != null && !shell.isDisposed() ? shell : getShell(), title, message, status);
			}
		};
		// On the UI thread the dialog opens at once; from other threads it is queued, and the
		// caller does not wait.
		if (Display.getCurrent() == display) {
			open.run();
		} else {
			display.asyncExec(open);
		}
	}

	public static void log(Throwable t) {
		log(new Status(IStatus.ERROR, PLUGIN_ID, String.valueOf(t.getMessage()), t));
	}

	public static void logException(Throwable t) {
		log(t);
	}

	public static void logErrorMessage(String message) {
		log(new Status(IStatus.ERROR, PLUGIN_ID, message));
	}

	public static void logInfoMessage(String message) {
		log(new Status(IStatus.INFO, PLUGIN_ID, message));
	}

	/** Prints the message when the plug-in is debugging and the given debug option is on */
	public static void debugLog(String option, String message) {
		if (getDefault() != null && getDefault().isDebugging() && Platform.getDebugBoolean(option)) {
			System.out.println("[" + option + "] " + message); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static void log(IStatus status) {
		// Before start or after stop, the status goes to standard error.
		if (getDefault() != null) {
			getDefault().getLog().log(status);
		} else {
			System.err.println(status);
		}
	}
}
