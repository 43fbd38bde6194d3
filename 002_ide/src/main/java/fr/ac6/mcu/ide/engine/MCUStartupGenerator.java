/*
 * Creates startup/startup_stm32.s in the project from the startup template in the plugin's
 * bare_project resources, filling its cpu macro with the MCU core option.
 * getStartupTemplateLocation finds the template, and generate then clones it to a temporary file,
 * reads it, expands macros with ProcessHelper and writes the result into the workspace. A null Mcu
 * makes generate do nothing. A read failure shows a dialog and stops before any file is touched,
 * and a file already present is never overwritten, though the project is refreshed in both cases.
 */
package fr.ac6.mcu.ide.engine;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.utils.files.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.core.templateengine.process.ProcessHelper;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * Implementation of {@link IStartupGenerator}. This creates the startup file
 * startup/startup_stm32.s
 * <p>
 * The generation goes from the template file template_startup_stm32.s
 */
public class MCUStartupGenerator implements IStartupGenerator {

	private static String STARTUP_FILENAME = "startup_stm32.s";

	private static String BARE_PROJECT_DIRECTORY = "bare_project";

	private static String STARTUP_TEMPLATE = "template_startup_stm32.s";
	
	/**
	 * The only macro this generator fills; its value is Mcu.getCoreOption().
	 */
	private static String TEMPLATE_VAR_CPU_NAME = "cpu";

	/**
	 * Target project; only the public constructor sets it.
	 */
	private IProject project;

	private MCUStartupGenerator() {

	}

	public MCUStartupGenerator(IProject project) {
		this.project = project;
	}

	@Override
	public void generate(Mcu mcu) {
		String filePath = getStartupTemplateLocation();
		if (mcu != null) {
			Map<String, String> mapRemplace = new HashMap<String, String>();
			// A single-entry map, so only $(cpu) gets a value from this generator.
			mapRemplace.put(TEMPLATE_VAR_CPU_NAME, mcu.getCoreOption());

			// If the read fails, the error is shown and no startup file is created.
			InputStream contents = null;
			try {
				// The template is read through a temporary clone and expanded in memory, so the
				// resource file itself is only copied.
				File templateFile = FileUtils.createTemporaryFileClone(new File(filePath));
				URL path = templateFile.toURI().toURL();
				String fileContents = ProcessHelper.readFromFile(path);
				fileContents = ProcessHelper.getValueAfterExpandingMacros(fileContents,
						ProcessHelper.getReplaceKeys(fileContents), mapRemplace);
				contents = new ByteArrayInputStream(fileContents.getBytes());
			} catch (IOException e) {
				MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Creating minimal project error",
						"Create minimal project failure: cannot read template source", e);
				e.printStackTrace();
				return;
			}

			try {
				// The path is relative to the project root, so the file lands in the startup
				// folder.
				IFile iFile = project.getFile( "startup" + File.separatorChar + STARTUP_FILENAME);
				if (!iFile.exists()) {
					iFile.create(contents, true, null);
				}
				iFile.refreshLocal(IResource.DEPTH_ONE, null);
				project.refreshLocal(IResource.DEPTH_INFINITE, null);
			} catch (CoreException e) {
				MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Creating minimal project error",
						"Create minimal project failure: cannot copy template", e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the absolute template path, or null after an error dialog when the plugin resource
	 * location cannot be resolved.
	 */
	private static String getStartupTemplateLocation() {
		try {
			File bareProjResources = new File(
					MCUIdePlugin.getResourceLocation() + File.separatorChar + BARE_PROJECT_DIRECTORY);
			File scriptTemplate = new File(bareProjResources, STARTUP_TEMPLATE);
			return scriptTemplate.getAbsolutePath();
		} catch (URISyntaxException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Creating minimal project error",
					"Create minimal project failure: cannot read template source", e);
		} catch (IOException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Creating minimal project error",
					"Create minimal project failure: cannot read template source", e);
		}

		return null;
	}
}
