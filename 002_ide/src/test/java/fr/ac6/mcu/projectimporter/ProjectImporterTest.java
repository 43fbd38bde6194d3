/*
 * Tests the project importer as an outside client uses it. The client calls into the IDE in this
 * JVM over RMI, the IDE imports or refreshes a project, and it may show a dialog that the test
 * thread answers by title. Projects are temp folders holding a minimal .project file. The last
 * test opens the file-association preference page with user.home pointed at a temp folder, then
 * checks the desktop and MIME files it writes and the template copy.
 */
package fr.ac6.mcu.projectimporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fr.ac6.mcu.ide.TestHost;
import fr.ac6.mcu.ide.ui.project.internal.MCUFileUtils;
import fr.ac6.mcu.ide.ui.project.internal.MCUProjectImporter;
import fr.ac6.mcu.ide.ui.project.registry.internal.MCULinRegistry;
import fr.ac6.mcu.ide.ui.project.rmi.IMCURmiProjectImporter;
import fr.ac6.mcu.ide.ui.properties.MCUFilesAssociationPreferencePage;

/** The importer client against the IDE running in this JVM, over RMI on 127.0.0.1 */
class ProjectImporterTest {

	private static Display display;

	@BeforeAll
	static void startIde() throws Exception {
		display = TestHost.workbench();
		// Waits, with 30 as the limit, until the client finds a running instance before any test
		// starts.
		TestHost.waitFor(() -> !MCUProjectImporterClient.findInstances().isEmpty(), 30);
	}

	/**
	 * The description holds only the name, which becomes the workspace project name. The folder
	 * itself gets a random suffix from createTempDirectory, so two calls with one name give two
	 * locations.
	 */
	private static Path project(String name) throws Exception {
		Path folder = Files.createTempDirectory(name);
		Files.writeString(folder.resolve(".project"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<projectDescription><name>"
				+ name + "</name><comment></comment><projects></projects><buildSpec></buildSpec><natures></natures></projectDescription>\n");
		return folder;
	}

	/** Runs the client as the OS association does, answering the IDE's dialog when one is named */
	private static void runClient(String path, String dialogTitle) throws Exception {
		// The client runs on its own thread, leaving this thread free to answer the IDE's dialog.
		Thread client = new Thread(() -> MCUProjectImporterClient.importProject(path));
		client.start();
		if (dialogTitle != null) {
			TestHost.answer(display, dialogTitle, IDialogConstants.OK_LABEL);
		}
		// Waits at most 30 seconds; the assertion fails if the client is still running after that.
		client.join(30000);
		assertTrue(!client.isAlive());
	}

	@Test
	void importsANewProjectThenRefreshesIt() throws Exception {
		Path folder = project("imported");
		// Importing by the path of the .project file creates the project at that folder.
		runClient(folder.resolve(".project").toString(), "Operation completed...");
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("imported");
		assertTrue(project.isOpen());
		assertEquals(folder.toFile().getCanonicalFile(), project.getLocation().toFile().getCanonicalFile());

		Files.writeString(folder.resolve("main.c"), "int main(void) { return 0; }\n");
		// Passing the folder of a project that already exists, with no dialog to answer, refreshes
		// the project so the new file shows up.
		runClient(folder.toString(), null);
		assertTrue(project.getFile("main.c").exists());
	}

	@Test
	void replacesAProjectOfTheSameNameFromAnotherFolder() throws Exception {
		runClient(project("replaced").toString(), "Operation completed...");
		// A second folder with the same project name but a different location.
		Path other = project("replaced");
		// as from the IDE's command line, where the existing project is offered for replacement
		Thread importer = new Thread(() -> MCUProjectImporter.getInstance().importProjectImpl(other.toString()));
		importer.start();
		TestHost.answer(display, "Project exists...", IDialogConstants.YES_LABEL);
		TestHost.answer(display, "Delete Resources", IDialogConstants.OK_LABEL);
		TestHost.answer(display, "Operation completed...", IDialogConstants.OK_LABEL);
		importer.join(30000);
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("replaced");
		assertTrue(project.isOpen());
		assertEquals(other.toFile().getCanonicalFile(), project.getLocation().toFile().getCanonicalFile());
	}

	@Test
	void refusedPathIsReportedWithTheImporterAsTitle() throws Exception {
		Path folder = Files.createTempDirectory("noproject");
		// A folder without a .project file is refused with a dialog titled by the importer name.
		runClient(folder.toString(), IMCURmiProjectImporter.IMPORTER_NAME);
	}

	@Test
	void preferencePageInstallsTheLinuxAssociation() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		String userHome = System.getProperty("user.home");
		// The page writes under user.home, so it is pointed at a temp folder and the real value is
		// put back in finally.
		System.setProperty("user.home", home.getPath());
		try {
			display.syncExec(() -> {
				PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, MCUFilesAssociationPreferencePage.PAGE_ID,
						null, null);
				dialog.setBlockOnOpen(false);
				dialog.open();
				TestHost.press(dialog.getShell(), "Install");
				dialog.close();
			});
		} finally {
			System.setProperty("user.home", userHome);
		}
		// DESKTOP_APP_FILE is a format string that takes the home folder.
		String desktop = Files.readString(new File(String.format(MCULinRegistry.DESKTOP_APP_FILE, home)).toPath());
		// The Exec line quotes the absolute path of the launcher script and passes %U.
		assertTrue(desktop.contains("Exec=\"" + new File("target/classes/resources/project_importer/linux", IMCURmiProjectImporter.IMPORTER_NAME).getAbsolutePath() + "\" %U"), desktop);
		assertTrue(new File(String.format(MCULinRegistry.MIME_TYPE_FILE, home)).isFile());
		assertTrue(new File(home, ".local/share/mime/mime.cache").isFile());

		// the template copy replaces every key of a line
		File template = Files.writeString(home.toPath().resolve("template"), "Exec=__A__ __B__\n").toFile();
		// Both keys on the same line are replaced, giving "Exec=a b".
		MCUFileUtils.copyFile(template, new File(home, "copy"), Map.of("__A__", "a", "__B__", "b"));
		assertEquals("Exec=a b\n", Files.readString(home.toPath().resolve("copy")));
	}
}
