package fr.ac6.mcu.ide.ui.project.registry.internal;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.ui.project.internal.MCUMessageDialog;
import fr.ac6.mcu.ide.ui.project.rmi.IMCURmiProjectImporter;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Windows association: the .cproject and .project extensions of the current user are bound, in the
 * registry (HKCU\Software\Classes), to a file type whose open command runs the importer client.
 */
public class MCUWinRegistry extends MCURegistry {

	public static final String CLASSES_KEY = "HKCU\\Software\\Classes\\"; //$NON-NLS-1$
	public static final String FILE_TYPE = "SystemWorkbench.ProjectFile"; //$NON-NLS-1$
	public static final String OPEN_COMMAND_KEY = CLASSES_KEY + FILE_TYPE + "\\shell\\open\\command"; //$NON-NLS-1$

	/**
	 * Written from inside the syncExec runnable, which cannot assign a local, hence a field.
	 */
	private Boolean proceed;

	protected MCUWinRegistry() {

	}

	@Override
	public boolean installDotCProjetRegistry(boolean force, boolean interactive) {
		return installRegistryImpl(IMCURmiProjectImporter.CPROJECT_EXT, force, interactive);
	}

	@Override
	public boolean installDotProjetRegistry(boolean force, boolean interactive) {
		return installRegistryImpl(IMCURmiProjectImporter.PROJECT_EXT, force, interactive);
	}

	/**
	 * Binds the extension to the importer without asking when nothing is recorded, or when this
	 * importer is; asks (or obeys force) when another program is recorded.
	 */
	private boolean installRegistryImpl(String extension, boolean force, boolean interactive) {
		try {
			File resourcesDir = new File(MCUIdePlugin.getResourceLocation(), "project_importer/win32/");
			File importerJar = new File(resourcesDir, "mcu-projectimporter.jar");
			if (!importerJar.isFile()) {
				MCUIdePlugin.logErrorMessage(MCUWinRegistry.class.getSimpleName()
						+ ": error 2: the importer application has not been found: " + importerJar.getAbsolutePath());
				return false;
			}
			// Gives "<java.home>\bin\javaw.exe" -jar "<jar path>" "%1". The %% yields the literal
			// %1, which Windows replaces with the opened file.
			String command = String.format("\"%s\" -jar \"%s\" \"%%1\"", getJavaw(), importerJar.getAbsolutePath());
			String currentType = queryDefaultValue(CLASSES_KEY + extension);
			// There is one open command for both extensions, since it sits under FILE_TYPE.
			String currentCommand = queryDefaultValue(OPEN_COMMAND_KEY);

			if (currentType == null) {
				debug("No program found in registry for " + extension);
				return registryAddProgram(extension, command, true, false, null, null);
			} else if (FILE_TYPE.equals(currentType) && command.equals(currentCommand)) {
				debug("Registry linked with this installation for " + extension);
				return true;
			} else {
				debug("Registry linked with another program for " + extension + ": " + currentType);
				return registryAddProgram(extension, command, force, interactive, "Override...", String.format(
						"The %s file extension is currently associated to another program (%s), \nwould you override-it by this application?",
						extension, currentType));
			}
		} catch (URISyntaxException | IOException e) {
			MCUIdePlugin.log(e);
			return false;
		}
	}

	private boolean registryAddProgram(String extension, String command, boolean force, boolean interactive, String title,
			String message) {
		proceed = false;
		// Without a prompt, force alone decides; a first-time binding passes force as true.
		if (!interactive || title == null || message == null || title.isEmpty() || message.isEmpty()) {
			proceed = force;
		} else {
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					proceed = MCUMessageDialog.openQuestionWithCheckbox((Shell) null, title, message, DIALOG_IDENTIFIER);
					debug(String.format("user answered '%s' to override current setting", proceed ? "yes" : "no"));
				}
			});
		}
		// A declined prompt, or force false without one, writes nothing. Otherwise the type key is
		// written before the command key; /ve sets the default value and /f overwrites without
		// asking.
		if (!proceed) {
			return false;
		}
		// the command reaches reg as one argument only with its inner quotes escaped
		return commandWrapper("reg", "add", CLASSES_KEY + extension, "/ve", "/d", FILE_TYPE, "/f") != null
				&& commandWrapper("reg", "add", OPEN_COMMAND_KEY, "/ve", "/d", command.replace("\"", "\\\""), "/f") != null;
	}

	/** The default value of a registry key, or null when the key does not exist */
	private String queryDefaultValue(String key) {
		// reg prints the default value as "(Default)    REG_SZ    value", so the text after REG_SZ
		// is the value. A key holding another value type counts as absent.
		List<String> output = commandWrapper("reg", "query", key, "/ve");
		if (output != null) {
			for (String line : output) {
				int type = line.indexOf("REG_SZ");
				if (type >= 0) {
					return line.substring(type + "REG_SZ".length()).trim();
				}
			}
		}
		return null;
	}

	private static String getJavaw() {
		// javaw runs the importer without a console window.
		return System.getProperty("java.home") + "\\bin\\javaw.exe"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
