/*
 * Registers the bundled project importer executable as the current user's handler for .project and
 * .cproject files on Linux. It does this by copying a MIME type definition and a desktop entry
 * under ~/.local/share and then refreshing the MIME and desktop databases. installRegistryImpl
 * first makes sure both target folders exist. It then reads the Exec line of any existing desktop
 * entry to find the linked program, and chooses between re-registering silently, asking the user,
 * or leaving the entry alone. Both public install methods share this logic, and each instance
 * caches the outcome after its first run.
 */
package fr.ac6.mcu.ide.ui.project.registry.internal;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.ui.project.internal.MCUFileUtils;
import fr.ac6.mcu.ide.ui.project.internal.MCUMessageDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class MCULinRegistry extends MCURegistry {
	/**
	 * Set once installRegistryImpl has run, whether it succeeded or not; from then on
	 * completedResult is returned without touching the disk again on this instance.
	 */
	private boolean completed;
	private boolean completedResult;
	
	protected MCULinRegistry() {
		
	}

	@Override
	public boolean installDotCProjetRegistry(boolean force, boolean interactive) {
		// Both extensions go through the same desktop entry and MIME package, so one run covers
		// both and the second call just returns the cached result.
		return installRegistryImpl(force, interactive);
	}

	@Override
	public boolean installDotProjetRegistry(boolean force, boolean interactive) {
		return installRegistryImpl(force, interactive);
	}
	
	private boolean installRegistryImpl(boolean force, boolean interactive) {
		boolean ret = true;
		
		// The first caller on this instance decides the outcome; later calls repeat it, even if
		// they pass different force or interactive flags.
		if (this.completed) {
			return this.completedResult;
		}
		
		// The copy targets in registryAddProgram need these parent folders; without them the
		// copies would fail, so the whole install is skipped.
		if (initHomeLocalFolder()) {
			try {
				File resourcesDir = new File(MCUIdePlugin.getResourceLocation(), "project_importer/linux/");
				File importerExe = new File(resourcesDir, "System Workbench (project importer)");
				
				if (importerExe.isFile()) {
					// Null when user.home is unset, when no desktop entry exists, or when the
					// entry has no matching Exec line; all three are treated as nothing registered
					// yet.
					String currentProgram = getLinkedInstallation();
					
					if (currentProgram == null) {
						debug("No program found in registry");
						// With nothing linked there is nothing to override, so it registers with
						// force set and no dialog.
						ret &= registryAddProgram(importerExe, true, false, null, null);
					} else {
						File programF = new File(currentProgram);
						
						// The entry points at a path that is no longer a file; it is replaced only
						// if force is set, or if interactive is set and the user agrees.
						if (!programF.isFile()) {
							debug("Registry corrupted with unreachable program : " + programF.getAbsolutePath());
							ret &= registryAddProgram(importerExe, force, interactive, "Override...", String.format(
									"The .(c)project file extensions are currently associated to an unreachable program (%s), \nwould you override-it by this application?",
									programF.getAbsolutePath()));
						} else if (! programF.equals(importerExe)) {
							// Both paths are resolved to their launcher; if they match, the
							// existing entry belongs to the same installation, only from another
							// plugin version.
							File otherLauncher = MCUFileUtils.getSystemWorkbenchLauncher(programF);
							File thisLauncher = MCUFileUtils.getSystemWorkbenchLauncher(importerExe);

							if (thisLauncher != null && thisLauncher.equals(otherLauncher)) {
								// Another version of this plugin launch the existing binary
								debug("Registry linked another plugin version into this SystemWorkbench installation " + programF.getAbsolutePath());
								// Same installation, so the entry is rewritten silently to point
								// at this version's importer.
								ret &= registryAddProgram(importerExe, true, false, null, null);
								
							} else {
								// Another System Workbench installation is linked
								debug("Registry linked with another SystemWorkbench installation" + programF.getAbsolutePath());
								// A different installation owns the association, so it is taken
								// over only with force or with the user's consent.
								ret &= registryAddProgram(importerExe, force, interactive, "Override...", String.format(
										"The .(c)project file extensions are currently associated to another System Workbench installation (%s), \nwould you override-it by this application?",
										programF.getAbsolutePath()));
							}
						} else if (programF.equals(importerExe)) {
							debug("Registry linked with this SystemWorkbench installation");
							
							// This installation from this program is already associated,
							// force re-register only if in debugging
							if (MCUIdePlugin.getDefault().isDebugging()) {
								ret &= registryAddProgram(importerExe, true, false, null, null);
							} else {
								ret = true;
							}
						} else {
							MCUIdePlugin.logErrorMessage(MCULinRegistry.class.getSimpleName()
									+ ": error 1: uncovered case with registry manipulation, nothing done");
							ret = false;
						}
					}
				} else {
					MCUIdePlugin.logErrorMessage(MCULinRegistry.class.getSimpleName()
							+ ": error 2: the importer application has not been found: " + importerExe.getAbsolutePath());
					ret = false;
				}

			} catch (URISyntaxException e) {
				MCUIdePlugin.log(e);
				ret = false;
			} catch (IOException e) {
				MCUIdePlugin.log(e);
				ret = false;
			}
		} else {
			ret = false;
		}
		// A failure is cached as well, so a failed attempt is not retried by this instance.
		this.completedResult = ret;
        this.completed = true;
        
		return ret;
	}
	
	public static final String DESKTOP_APP_FILENAME = "SystemWorkbench.desktop";
	/**
	 * Format string whose only argument is the home directory; for example /home/u gives
	 * /home/u/.local/share/applications/ followed by DESKTOP_APP_FILENAME.
	 */
	public static final String DESKTOP_APP_FILE = "%s/.local/share/applications/" + DESKTOP_APP_FILENAME;
	
	public static final String MIME_TYPE_FILENAME = "application-x-SystemWorkbench.xml";
	public static final String MIME_TYPE_FILE = "%s/.local/share/mime/packages/" + MIME_TYPE_FILENAME;
	
	/**
	 * Holds the decision as a field because the dialog answer is set inside an anonymous Runnable,
	 * which cannot assign a local variable; syncExec blocks until the Runnable ends, so the value
	 * is ready when it is read afterwards.
	 */
	private Boolean proceed;
	
	/**
	 * Returns false if the executable is missing, if a copy fails, or if either database refresh
	 * fails. If the user declines, or neither force nor the dialog allows writing, it writes
	 * nothing and still returns true.
	 */
	private boolean registryAddProgram(File importerExe, boolean force, boolean interactive, String title, String message) {
		boolean ret = true;
		
		debug(String.format("registry add program, param={%s, %s, %s, %s, %s}",
				importerExe, force, interactive, title, message));

		if (importerExe.isFile()) {
			// Reset on every call because the field keeps its value from the previous call.
			proceed = false;

			// Without interactive mode, or without a usable title and message, only force decides.
			// Otherwise the dialog alone decides and force is ignored.
			if ((!interactive)
					|| (title == null || message == null || title.isEmpty() || message.isEmpty())) {
				if (force) {
					proceed = true;
				}
			} else {
				// The dialog must run on the UI thread; syncExec makes this thread wait for the
				// answer.
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						if (MCUMessageDialog.openQuestionWithCheckbox((Shell)null, title, message, DIALOG_IDENTIFIER)) {
							proceed = true;
						}
						debug(String.format("user answered '%s' to override current setting", proceed ? "yes" : "no"));
					}
				});
			}

			if (proceed) {
				try {
					File resourcesDir = new File(MCUIdePlugin.getResourceLocation(), "project_importer/linux/mimetype");
					File desktopTemplate = new File(resourcesDir, DESKTOP_APP_FILENAME + ".template");
					File mimetypeDef = new File(resourcesDir, MIME_TYPE_FILENAME);
					String homeDir = System.getProperty("user.home");

					Map<String, String> repl = new HashMap<String, String>();
					// The desktop template contains this placeholder, which is replaced by the
					// absolute path of the importer so the Exec line launches it.
					repl.put("__LAUNCHER_PATH__", importerExe.getAbsolutePath());

					ret &= MCUFileUtils.copyFile(mimetypeDef, new File(String.format(MIME_TYPE_FILE, homeDir)));
					ret &= MCUFileUtils.copyFile(desktopTemplate, new File(String.format(DESKTOP_APP_FILE, homeDir)), repl);

					// The databases are refreshed only when both files were written;
					// commandWrapper returns null on any failure, and that turns ret false.
					if (ret) {
						List<String> outM = commandWrapper("update-mime-database", String.format("%s/.local/share/mime", homeDir));
						List<String> outD = commandWrapper("update-desktop-database", String.format("%s/.local/share/applications", homeDir));

						ret &= ((outM != null) ? true : false);
						ret &= ((outD != null) ? true : false);
					}
				} catch (URISyntaxException e) {
					MCUIdePlugin.log(e);
					ret = false;
				} catch (IOException e) {
					MCUIdePlugin.log(e);
					ret = false;
				}

			}
		} else {
			MCUIdePlugin.logErrorMessage(MCULinRegistry.class.getSimpleName()
					+ ": error 3: association failed, program do not exist: " + importerExe.getAbsolutePath());
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Checks both target folders even when the first one fails, so that every problem is logged.
	 * Fails when user.home is null, when a path exists as a plain file, or when mkdirs cannot
	 * create a folder.
	 */
	private boolean initHomeLocalFolder() {
		String homeDir = System.getProperty("user.home");
		File applicationsFolder, packagesFolder;
		boolean ret = true;

		if (homeDir != null) {
			applicationsFolder = new File(String.format(DESKTOP_APP_FILE, homeDir)).getParentFile();
			packagesFolder = new File(String.format(MIME_TYPE_FILE, homeDir)).getParentFile();
			
			if (!applicationsFolder.isDirectory()) {
				if (! applicationsFolder.isFile()) {
					if (! applicationsFolder.mkdirs()) {
						MCUIdePlugin.logErrorMessage("Unable to create the folder " + applicationsFolder.getAbsolutePath() + " refer to a file");
						ret = false;
					}
				} else {
					MCUIdePlugin.logErrorMessage("The expected folder at location " + applicationsFolder.getAbsolutePath() + " refer to a file");
					ret = false;
				}
			}
			
			if (!packagesFolder.isDirectory()) {
				if (! packagesFolder.isFile()) {
					if (! packagesFolder.mkdirs()) {
						MCUIdePlugin.logErrorMessage("Unable to create the folder " + packagesFolder.getAbsolutePath() + " refer to a file");
						ret = false;
					}
				} else {
					MCUIdePlugin.logErrorMessage("The expected folder at location " + packagesFolder.getAbsolutePath() + " refer to a file");
					ret = false;
				}
			}
			
		} else {
			MCUIdePlugin.logErrorMessage("The java property user.home returns an unexpected null value");
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Returns the program path from the first line of the form Exec=<path> %U, with surrounding
	 * quotes removed. For example, Exec="/opt/x/imp" %U gives /opt/x/imp. Read errors are logged
	 * and give null.
	 */
	private String getLinkedInstallation() {
		String homeDir = System.getProperty("user.home");
		String program = null;
		
		if (homeDir != null) {
			File desktopAppFile = new File(String.format(DESKTOP_APP_FILE, homeDir));
			
			if (desktopAppFile.isFile()) {
				BufferedReader br = null;
				try {
					br = new BufferedReader(new InputStreamReader(new FileInputStream(desktopAppFile)));
					
					String line;
					final String execMeta = "Exec=", execArg = " %U";
					while((line=br.readLine())!= null) {
						if (line.startsWith(execMeta) && line.endsWith(execArg)) {
							// Removes the five-character prefix and the three-character suffix,
							// leaving only the path between them.
							program = line.substring(execMeta.length(), line.length() - execArg.length());
							if (program.startsWith("\"") && program.endsWith("\"")) {
								program = program.substring(1, program.length() - 1);
							}
							break;
						}
					}

					if (program == null) {
						MCUIdePlugin.logErrorMessage("Launcher path does not found into " + desktopAppFile.getAbsolutePath());
					}
				} catch (FileNotFoundException e) {
					MCUIdePlugin.log(e);
				} catch (IOException e) {
					MCUIdePlugin.log(e);
				} finally {
					// Closed in finally so the file handle is released even when reading throws.
					if (br != null) {
						try {
							br.close();
						} catch (IOException e) {
							MCUIdePlugin.log(e);
						}
					}
				}
			}
		}
		
		return program;
	}
}
