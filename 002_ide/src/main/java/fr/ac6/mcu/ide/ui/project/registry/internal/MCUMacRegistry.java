/*
 * Installs the project file association on macOS by unpacking a bundled archived importer
 * application into an Applications folder. That folder sits beside the first Info.plist found by
 * walking up from the plugin's resource directory. The extraction runs later in a background Job
 * that calls tar, so installRegistryImpl returns true as soon as the job is scheduled, before tar
 * has finished. As on Linux, both install methods share one run whose result is cached per
 * instance.
 */
package fr.ac6.mcu.ide.ui.project.registry.internal;

import fr.ac6.mcu.externaltools.MCUExternalToolsPlugin;
import fr.ac6.mcu.ide.MCUIdePlugin;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class MCUMacRegistry extends MCURegistry {

	private static final String MACOSX_RESOURCE_DIRECTORY = "project_importer/macosx/";
	private static final String APPLICATIONS_DIRECTORY = "Applications";
	private static final String PROJECT_IMPORTER_APP = "ProjectImporter.app.tar.bz2";

	/**
	 * Set after the first run so later calls, including the second install method, return
	 * completedResult without scheduling another job.
	 */
	private boolean completed;
	private boolean completedResult;

	protected MCUMacRegistry() {

	}

	@Override
	public boolean installDotCProjetRegistry(boolean force, boolean interactive) {
		return installRegistryImpl(force, interactive);
	}

	@Override
	public boolean installDotProjetRegistry(boolean force, boolean interactive) {
		return installRegistryImpl(force, interactive);
	}

	private boolean installRegistryImpl(boolean force, boolean interactive) {
		boolean ret = true;

		if (this.completed) {
			return this.completedResult;
		}

		try {
			File resourcesDir = new File(MCUIdePlugin.getResourceLocation(), MACOSX_RESOURCE_DIRECTORY);
			File importerApp = new File(resourcesDir, PROJECT_IMPORTER_APP);
			// Searches this directory and its ancestors, so the Info.plist of the enclosing
			// application bundle is found.
			File infoPlist = getInfoPlist(resourcesDir);

			// Only schedule the job when Info.plist exists
			if (infoPlist != null) {
				// For example, .../Contents/Info.plist gives .../Contents/Applications; mkdir
				// creates only this last level.
				File appFolder = new File(infoPlist.getParentFile(), APPLICATIONS_DIRECTORY);

				if (!appFolder.isDirectory()) {
					appFolder.mkdir();
				}

				if (importerApp.isFile()) {
					// Extracts the bzip2 tar archive (-j) into the Applications folder (-C).
					final String cmd[] = new String[5];
					cmd[0] = "tar";
					cmd[1] = "-jxf";
					cmd[2] = importerApp.getAbsolutePath();
					cmd[3] = "-C";
					cmd[4] = appFolder.getAbsolutePath();

					// Inside the job, merged output is discarded. A nonzero tar exit gives an
					// ERROR status; an exception is logged and the job still returns OK.
					Job job = new Job("Installing .(c)project file association...") {
						@Override
						protected IStatus run(IProgressMonitor monitor) {
							monitor.beginTask(getName(), IProgressMonitor.UNKNOWN);
							try {
								ProcessBuilder pb = new ProcessBuilder(cmd);
								pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
								Process process = pb.start();

								process.waitFor();
								monitor.done();
								if (process.exitValue() != 0) {
									return new Status(IStatus.ERROR, "fr.ac6.mcu.externaltools",
											"'tar' failed to extract " + importerApp.getAbsolutePath() + " to " + appFolder.getAbsolutePath());
								}
							} catch (Exception e) {
								MCUExternalToolsPlugin.log(e);
							}
							return Status.OK_STATUS;
						}
					};
					// Marks the job as user-initiated, so it appears in the progress UI.
					job.setUser(true);
					job.schedule();
				} else {
					MCUIdePlugin.logErrorMessage(
						MCUMacRegistry.class.getSimpleName() + ": error 2: the importer application has not been found: " + importerApp.getAbsolutePath());
					ret = false;
				}
			} else {
				MCUIdePlugin.logErrorMessage(
					MCUMacRegistry.class.getSimpleName() + ": error 1: no Info.plist found above " + resourcesDir.getAbsolutePath());
				ret = false;
			}

		} catch (URISyntaxException e) {
			MCUIdePlugin.log(e);
			ret = false;
		} catch (IOException e) {
			MCUIdePlugin.log(e);
			ret = false;
		}
		this.completedResult = ret;
		this.completed = true;

		return ret;
	}

	/**
	 * Walks toward the file system root. A directory matches if it contains Info.plist, and a file
	 * matches if it is named Info.plist; null once the root's parent is reached.
	 */
	private File getInfoPlist(File from) {
		if (from != null) {
			if (from.isDirectory()) {
				File info = new File(from, "Info.plist");
				if (info.exists()) {
					return info;
				} else {
					return getInfoPlist(from.getParentFile());
				}
			} else {
				if (from.getName().equals("Info.plist")) {
					return from;
				} else {
					return getInfoPlist(from.getParentFile());
				}
			}
		}
		return null;
	}
}
