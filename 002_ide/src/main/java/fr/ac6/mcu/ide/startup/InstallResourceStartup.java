/*
 * At workbench early startup, creates the roaming location if needed and mirrors each entry of the
 * plugin's lib_project resource folder into it. An entry that is absent in the roaming location is
 * created and filled. An existing entry is copied over only when the bundled one is newer. Its
 * time is then set to match, so the next start sees the two as equal.
 */
package fr.ac6.mcu.ide.startup;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.utils.files.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import org.eclipse.ui.IStartup;

@Deprecated
public class InstallResourceStartup implements IStartup {

	private static String LIBRARY_PATH = "lib_project";

	public void earlyStartup() {
		String workspacePath;
		File roamingDir;
		workspacePath = MCUIdePlugin.getRoamingLocation();
		roamingDir = new File(workspacePath);
		if (!roamingDir.exists() || !roamingDir.isDirectory()) {
			roamingDir.mkdirs();
		}
		try {
			File libDir = new File(MCUIdePlugin.getResourceLocation() + File.separatorChar
					+ LIBRARY_PATH);
			if (libDir.exists()) {
				// copy each library folder into the roaming location when missing or outdated
				for (File targetLibInt : libDir.listFiles()) {

					File targetLibExt = FileUtils.hasFile(roamingDir,
							targetLibInt.getName());

					if (targetLibExt != null) {
						// Strict comparison: equal stamps, as left by a previous copy, cause no
						// recopy.
						if (targetLibInt.lastModified() > targetLibExt
								.lastModified()) {
							FileUtils.copyContentFolderInto(targetLibInt,
									targetLibExt);
							targetLibExt
									.setLastModified(targetLibInt.lastModified());
						}
					} else {
						targetLibExt = new File(roamingDir.getAbsolutePath()
								+ File.separatorChar + targetLibInt.getName());
						targetLibExt.mkdirs();
						FileUtils.copyContentFolderInto(targetLibInt,
								targetLibExt);
						// The stamp is set after the copy, which changes the folder's time.
						targetLibExt.setLastModified(targetLibInt
								.lastModified());
					}
				}
			}
		} catch (URISyntaxException e) {
			// Either failure aborts the loop, so entries not yet reached stay uncopied until the
			// next start.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
