/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.codan.internal.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.cdt.codan.core.cxx.model.AbstractIndexAstChecker;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

/** Runs the checkers registered at org.eclipse.cdt.codan.core.checkers on the selected source files */
public class RunCodeAnalysisHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		if (HandlerUtil.getCurrentSelection(event) instanceof IStructuredSelection) {
			for (Object element : ((IStructuredSelection) HandlerUtil.getCurrentSelection(event)).toList()) {
				IFile file = Adapters.adapt(element, IFile.class);
				if (file != null) {
					try {
						run(file);
					} catch (CoreException | IOException e) {
						throw new ExecutionException(e.getMessage(), e);
					}
				}
			}
		}
		return null;
	}

	/** Replaces the file's problem markers by those that the checkers report now */
	public static void run(IFile file) throws CoreException, IOException {
		file.deleteMarkers(AbstractIndexAstChecker.PROBLEM_MARKER, false, IResource.DEPTH_ZERO);
		String source;
		try (InputStream in = file.getContents(true)) {
			source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Unlike CDT, which hands checkers the AST of its C/C++ parser, this stub gives them only
		// the calls that ScannedTranslationUnit finds by scanning the text.
		ScannedTranslationUnit unit = new ScannedTranslationUnit(source);
		for (IConfigurationElement element : Platform.getExtensionRegistry()
				.getConfigurationElementsFor(AbstractIndexAstChecker.CHECKERS_EXTENSION_POINT)) {
			if ("checker".equals(element.getName())) {
				AbstractIndexAstChecker checker = (AbstractIndexAstChecker) element.createExecutableExtension("class");
				checker.processAst(() -> file, unit);
			}
		}
	}
}
