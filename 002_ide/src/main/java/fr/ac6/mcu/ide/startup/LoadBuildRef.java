/*
 * At startup, schedules a background job that reads the first line of META-INF/version/build_ref
 * and publishes it as the sw4stm32.build.rev system property. The file sits beside the plugin
 * resource location. Only a set property yields OK status. A missing file, an empty file, an empty
 * location or any exception yields CANCEL.
 */
package fr.ac6.mcu.ide.startup;

import fr.ac6.mcu.ide.MCUIdePlugin;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IStartup;

public class LoadBuildRef implements IStartup {

	private static final String BUILD_REV_PROP = "sw4stm32.build.rev";
	private static final String BUILD_REF_PATH = "META-INF/version/build_ref";

	@Override
	public void earlyStartup() {
		Job loader = new Job("Build Rev Loader") {
			
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					String resource = MCUIdePlugin.getResourceLocation();
					if (resource != null && !resource.isEmpty()) {
						File resourceFile = new File(resource);
						// The path resolves against the parent of the resource location. For
						// example, resource /p/res gives /p/META-INF/version/build_ref.
						File bRef = new File(resourceFile.getParentFile(), BUILD_REF_PATH);
						if (bRef.isFile()) {
							List<String> lines = Files.readAllLines(bRef.toPath(), Charset.defaultCharset());
							if (!lines.isEmpty()) {
								System.setProperty(BUILD_REV_PROP, lines.get(0));
								return Status.OK_STATUS;
							}
						} else {
							MCUIdePlugin.logErrorMessage(
									String.format("%s/%s file not found, build reference will not be reported into properties",
											"fr.ac6.mcu.ide", BUILD_REF_PATH));
						}
					}
				} catch (Exception e) {
					MCUIdePlugin.log(e);
				}
				return Status.CANCEL_STATUS;
			}
		};
		loader.setSystem(true);
		// A 500 ms delay keeps the file read off the startup path itself.
		loader.schedule(500L);
	}

}
