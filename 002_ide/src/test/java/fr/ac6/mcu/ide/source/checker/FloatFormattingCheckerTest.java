/*
 * Drives the float-format check of code analysis inside the running workbench. Each test creates a
 * project, writes a C or C++ source into it, runs analysis on that one file and compares the
 * markers it reads back, as sorted "line: message" strings, with the expected list. The printf
 * test first starts analysis through the workbench command on a selected file. After each change
 * to the linker flags it calls the handler directly, so the markers reflect the flags set just
 * before. Each test uses its own project name.
 */
package fr.ac6.mcu.ide.source.checker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.cdt.codan.internal.core.RunCodeAnalysisHandler;
import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSWizardHandler;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fr.ac6.mcu.ide.TestHost;

/** The float formatting check, run on scanned sources of managed projects */
class FloatFormattingCheckerTest {

	/**
	 * Set once before all tests. The printf test runs its UI steps on this display's thread
	 * through syncExec.
	 */
	private static Display display;

	@BeforeAll
	static void startIde() throws Exception {
		display = TestHost.workbench();
	}

	/**
	 * Creates the file with UTF-8 content. The file must not exist yet, so each name is used once
	 * per project.
	 */
	private static IFile source(IProject project, String name, String text) throws Exception {
		IFile file = project.getFile(name);
		file.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
		return file;
	}

	/**
	 * Replaces the whole value of one linker option in the project's default configuration. It
	 * takes the first tool whose superclass is the given id, so that tool must exist in the
	 * configuration or index 0 fails.
	 */
	private static void setLinkerFlags(IProject project, String linkerId, String optionId, String flags) throws Exception {
		IConfiguration config = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
		ITool linker = config.getToolsBySuperClassId(linkerId)[0];
		ManagedBuildManager.setOption(config, linker, linker.getOptionBySuperClassId(optionId), flags);
	}

	/**
	 * Reads only the analysis problem markers on the file itself, at depth zero. Each becomes
	 * "line: message", with 0 and "" when an attribute is missing. Sorting makes the comparison
	 * independent of marker order.
	 */
	private static List<String> problems(IFile file) throws Exception {
		return Arrays.stream(file.findMarkers("org.eclipse.cdt.codan.core.codanProblem", false, IResource.DEPTH_ZERO))
				.map(m -> m.getAttribute(IMarker.LINE_NUMBER, 0) + ": " + m.getAttribute(IMarker.MESSAGE, ""))
				.sorted().collect(Collectors.toList());
	}

	@Test
	void printfOfAFloatNeedsThePrintfFloatFlag() throws Exception {
		// Same call as in the C++ test, but with false as the fourth argument.
		IProject project = MBSWizardHandler.createProject("floats", null, "fr.ac6.managedbuild.target.gnu.cross.exe", false,
				new NullProgressMonitor());
		IFile main = source(project, "main.c", "#include <stdio.h>\nint main(void) {\n  float x = 1.5f;\n"
				+ "  printf(\"x = %5.2f\\n\", x); /* printf(\"%f\") */\n  return 0;\n}\n");
		// the analysis command of the file's context menu
		display.syncExec(() -> {
			// A checked exception cannot leave the Runnable, so it is wrapped as an AssertionError
			// rather than swallowed.
			try {
				// The command acts on the current selection, so the file is first selected in the
				// Project Explorer view.
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				((ISetSelectionTarget) page.showView("org.eclipse.ui.navigator.ProjectExplorer"))
						.selectReveal(new StructuredSelection(main));
				PlatformUI.getWorkbench().getService(IHandlerService.class)
						.executeCommand("org.eclipse.cdt.codan.commands.runCodeAnalysis", null);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertEquals(List.of("4: Float formatting needs the linker flag \"-u _printf_float\" with newlib-nano"), problems(main));

		// With the printf flag among the C linker flags, the same file gives no marker once
		// analysis runs again.
		setLinkerFlags(project, "fr.ac6.managedbuild.tool.gnu.cross.c.linker", "gnu.c.link.option.ldflags", "-specs=nano.specs -u _printf_float");
		// Runs analysis on the file directly, without going through the UI selection.
		RunCodeAnalysisHandler.run(main);
		assertEquals(List.of(), problems(main));

		// scanf needs its own flag; a format that is no literal is not checked
		IFile parse = source(project, "parse.c", "void parse(const char *s, const char *fmt) {\n  double d;\n"
				+ "  sscanf(s, \"%lf\", &d);\n  printf(fmt, d);\n  sscanf(s, \"%d\", &d);\n}\n");
		RunCodeAnalysisHandler.run(parse);
		assertEquals(List.of("3: Float formatting needs the linker flag \"-u _scanf_float\" with newlib-nano"), problems(parse));
	}

	@Test
	void cppProjectsReadTheCppLinkerFlags() throws Exception {
		IProject project = MBSWizardHandler.createProject("floatscpp", null, "fr.ac6.managedbuild.target.gnu.cross.exe", true,
				new NullProgressMonitor());
		// The flag is set only on the C linker, and the C++ project still gets one marker. So the
		// check reads the C++ linker's option in such a project.
		setLinkerFlags(project, "fr.ac6.managedbuild.tool.gnu.cross.c.linker", "gnu.c.link.option.ldflags", "-u _printf_float");
		IFile main = source(project, "main.cpp", "int main() { printf(\"%f\", 1.0); }\n");
		RunCodeAnalysisHandler.run(main);
		assertEquals(1, problems(main).size());
		// Once the C++ linker carries the flag, the marker is gone.
		setLinkerFlags(project, "fr.ac6.managedbuild.tool.gnu.cross.cpp.linker", "gnu.cpp.link.option.flags", "-u _printf_float");
		RunCodeAnalysisHandler.run(main);
		assertEquals(List.of(), problems(main));
	}

	@Test
	void cProjectWithoutManagedBuildIsNotChecked() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("plainc");
		// A C project created without the managed-build wizard. The float printf below is expected
		// to give no marker.
		CCorePlugin.getDefault().createCDTProject(ResourcesPlugin.getWorkspace().newProjectDescription("plainc"), project, null);
		IFile main = source(project, "main.c", "int main(void) { printf(\"%f\", 1.0); }\n");
		RunCodeAnalysisHandler.run(main);
		assertEquals(List.of(), problems(main));
	}
}
