/*
 * Adds a main.c to a project by filling in a per-family C template. addMain gets the board's
 * header name from getHeaderName and the template path from getSourceTemplateName. It expands the
 * template's "include" macro into an include line and writes the result to src/main.c. The header
 * comes from new-project setup data, while the MCU family comes from the project's build data. A
 * read failure shows an error dialog and stops before any file is created; a write failure also
 * shows a dialog.
 */
package fr.ac6.mcu.ide.process.internal;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.utils.files.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.templateengine.process.ProcessHelper;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * Utility class which add a main.c to a project
 */
public class AddMainTemplate {

	/**
	 * Macro key, written in the template, that is replaced by the board header include line.
	 */
	private static final String REMPLACE_INCLUDE_MACRO = "include";
	private static final String MAIN_TEMPLATE_FILE = "main_template";

	public static void addMain(IProject project){

		InputStream contents = null; 

		String include = getHeaderName(project);
		// Used as-is when no header name is found, so main.c still compiles, with a reminder
		// comment in place of the include.
		String includeInst = "// Include board definition header here";

		String fileSourcePath =  getSourceTemplateName(project);
		String fileTargetPath = "src" + File.separatorChar + "main.c";

		Set<String> listItem = new HashSet<>();
		Map<String, String> mapRemplace = new HashMap<>();

		listItem.add(REMPLACE_INCLUDE_MACRO);
		if(include != null){
			// For a header named "board.h" this gives #include "board.h".
			includeInst = "#include \"" + include + "\"";
		}
		mapRemplace.put(REMPLACE_INCLUDE_MACRO, includeInst);

		try {
			// The template is read from a temporary clone rather than from the plug-in's resource
			// folder; without a template location there is nothing to read.
			if (fileSourcePath == null)
				throw new FileNotFoundException(MAIN_TEMPLATE_FILE);
			File templateFile = FileUtils.createTemporaryFileClone(new File(fileSourcePath));
			URL path = templateFile.toURI().toURL();

			String fileContents = ProcessHelper.readFromFile(path);
			// Macro keys found in the template are expanded from mapRemplace, whose only entry is
			// the include line.
			fileContents = ProcessHelper.getValueAfterExpandingMacros(fileContents, ProcessHelper.getReplaceKeys(fileContents), mapRemplace);

			// copy the contents in byte stream for later use
			contents = new ByteArrayInputStream(fileContents.getBytes());
		} catch (IOException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(),
					"Creating main error", "Add Main failure: cannot read main template source", e);
			e.printStackTrace();
			// Returning here keeps create from running with null contents.
			return;
		}

		try {
			IFile iFile = project.getFile(fileTargetPath);
			// IFile.create fails when the parent folder is missing, so src is created first.
			if(!iFile.getParent().exists()){
				ProcessHelper.mkdirs(project, project.getFolder(iFile.getParent().getProjectRelativePath()));
			}
			// If main.c already exists, create throws a CoreException, which leads to the
			// copy-failure dialog.
			iFile.create(contents, true, null);
			iFile.refreshLocal(IResource.DEPTH_ONE, null);
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (CoreException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(),
					"Creating main error", "Add Main failure: cannot copy main template", e);
			e.printStackTrace();
		}		

	}

	/**
	 * Gives null when the project has no MCU or the resource location lookup throws; addMain then
	 * reports a FileNotFoundException.
	 */
	private static String getSourceTemplateName(IProject project){
		MCUIdeProjectTargetPartsManager infoRouter = new MCUIdeProjectTargetPartsManager(project, 
				MCUIdeProjectTargetPartsManager.BoardUsageType.PRJ_BUILD);
		Mcu mcu = infoRouter.getMcu();
		String familyId = null;
		if(mcu != null){
			familyId = mcu.getFamilyId();
			try {
				return MCUIdePlugin.getResourceLocation() + File.separatorChar + MCUIdeResources.TEMPLATES_DIR + File.separatorChar +familyId + File.separatorChar + MAIN_TEMPLATE_FILE;
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return null;
	}

	/**
	 * Gives the name of the first STD_PERIPH_LIB firmware with a non-empty name, or null when
	 * there is no board or no such firmware.
	 */
	private static String getHeaderName(IProject project){
		String include = null; 
		MCUIdeProjectTargetPartsManager infoRouter = 
				new MCUIdeProjectTargetPartsManager(project,MCUIdeProjectTargetPartsManager.BoardUsageType.NEW_PRJ_SETUP);
		Board board = infoRouter.getBoard();
		if(board != null){
			for(Firmware item : board.getListFirmwares()){
				if(item.getType().equals(Firmware.Type.STD_PERIPH_LIB)){
					if(!item.getName().isEmpty()){
						include = item.getName();
						break;
					}
				}
			}
		}
		return include;
	}
}
