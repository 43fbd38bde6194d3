/*
 * Copies bare_project resource files into the project, sorting each into src, inc or startup by
 * extension; only sysmem.c is gathered, and it goes to startup despite its .c extension. The Board
 * passed to generate is not read, and files already in the project are kept as they are.
 */
package fr.ac6.mcu.ide.engine;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.core.Board;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * Implementation of {@link ISourcesGenerator}. This copies the bare project
 * source files into the project.
 *
 */
public class MCUSourcesGenerator implements ISourcesGenerator {

	private static String SYSMEM_FILE = "sysmem.c";

	private static String BARE_PROJECT_DIRECTORY = "bare_project";

	private IProject project;

	private MCUSourcesGenerator() {

	}

	public MCUSourcesGenerator(IProject project) {
		this.project = project;
	}

	@Override
	public void generate(Board board) {
		// The board argument is ignored; only the project given to the constructor is used.
		generateOthers(project);
	}

	private void generateOthers(IProject project) {
		ArrayList<File> listFile = new ArrayList<File>();

		// A missing sysmem.c in the resources leaves the list empty, so nothing is copied.
		File sysmemFile = new File(getBareProjectLocation(), SYSMEM_FILE);
		if (sysmemFile != null && sysmemFile.exists()) {
			listFile.add(sysmemFile);
		}

		for (File f : listFile) {
			// The stream is closed whether the file is created or left as it is.
			try (InputStream contents = new FileInputStream(f)) {
				String parentDir = "";

				// A name with none of these extensions keeps an empty parentDir and lands in the
				// project root.
				if (f.getName().endsWith(".c")) {
					parentDir = "src";
				} else if (f.getName().endsWith(".h")) {
					parentDir = "inc";
				} else if (f.getName().endsWith(".s")) {
					parentDir = "startup";
				}

				// Overrides the ".c" rule, so sysmem.c goes to startup rather than src.
				if (f.getName().equals(SYSMEM_FILE)) {
					parentDir = "startup";
				}

				IFile iFile = project.getFile(parentDir + File.separatorChar + f.getName());
				// Existing files are left untouched, yet both refreshes still run.
				if (!iFile.exists()) {
					iFile.create(contents, true, null);
				}
				iFile.refreshLocal(IResource.DEPTH_ONE, null);
				project.refreshLocal(IResource.DEPTH_INFINITE, null);
			} catch (CoreException e) {
				MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Creating minimal project error",
						"Create minimal project failure: cannot copy template", e);
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Gives the absolute bare_project directory path, or null after an error dialog when the
	 * plugin resource location cannot be resolved.
	 */
	private static String getBareProjectLocation() {
		try {
			File bareProjResources = new File(
					MCUIdePlugin.getResourceLocation() + File.separatorChar + BARE_PROJECT_DIRECTORY);
			return bareProjResources.getAbsolutePath();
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
