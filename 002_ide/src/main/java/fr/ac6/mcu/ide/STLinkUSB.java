package fr.ac6.mcu.ide;

import java.io.File;

/**
 * Loads the STLink USB driver library STLinkUSBDriver
 */
public class STLinkUSB {
	
	/**
	 * Bare name for System.loadLibrary, which adds the platform prefix and suffix itself.
	 */
	private static String STLINK_DRIVER_NAME = "STLinkUSBDriver";
	private static String STLINK_DRIVER_WIN = "STLinkUSBDriver.dll";
	private static String STLINK_DRIVER_LINUX = "libSTLinkUSBDriver.so";
	private static String STLINK_DRIVER_MAC = "libSTLinkUSBDriver.dylib";

	
	static {
		// Set only when both load attempts fail; it is shared by all three OS blocks.
		boolean stLinklibLoadError = false;
		//	=========== Win version
		if (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0) {
			// Failure is caught and logged here, so loading this class never throws for a missing
			// driver.
			try {
				// Default case: load the library from the library path
				System.loadLibrary(STLINK_DRIVER_NAME);
			} catch (UnsatisfiedLinkError e2) {
				// Fallback: load the library from the working directory
				try {
					System.load(System.getProperty("user.dir") + File.separatorChar + STLINK_DRIVER_WIN);
				} catch (UnsatisfiedLinkError e1) {
					stLinklibLoadError = true;
					System.out.println("STLink driver not found");
					// log the error			
					MCUIdePlugin.logException(e1);

				}
				// Reached only after the first attempt failed, so success here means the copy in
				// the working directory was used.
				if (stLinklibLoadError == false ) {
					System.out.println("Loading library " + STLINK_DRIVER_WIN + " from local directory");
				}
			}
		}
		//	=========== Linux version
		if (System.getProperty("os.name").toLowerCase().indexOf("nux") >= 0) {
			try {
				// Default case: load the library from the library path
				System.loadLibrary(STLINK_DRIVER_NAME);
			} catch (UnsatisfiedLinkError e2) {
				// Fallback: load the library from the working directory
				try {
					System.load(System.getProperty("user.dir") + File.separatorChar + STLINK_DRIVER_LINUX);
				} catch (UnsatisfiedLinkError e1) {
					stLinklibLoadError = true;
					System.out.println("Libary not found");
				}
				if (stLinklibLoadError == false ) {
					System.out.println("Loading library from local dir");
				}
			}
		}
		//	=========== Mac Os version
		if (System.getProperty("os.name").toLowerCase().indexOf("mac") >= 0) {
			try {
				// Default case: load the library from the library path
				System.loadLibrary(STLINK_DRIVER_NAME);
			} catch (UnsatisfiedLinkError e2) {
				// Fallback: load the library from the working directory
				try {
					System.load(System.getProperty("user.dir") + File.separatorChar + STLINK_DRIVER_MAC);
				} catch (UnsatisfiedLinkError e1) {
					stLinklibLoadError = true;
					System.out.println("Library not found");
				}
				if (stLinklibLoadError == false ) {
					System.out.println("Loading library from local dir");
				}
			}
		}
	}
	
}
