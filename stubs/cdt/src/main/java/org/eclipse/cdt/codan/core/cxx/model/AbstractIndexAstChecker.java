/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.codan.core.cxx.model;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.codan.core.model.ICheckerInvocationContext;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;

/** A checker of the translation unit of a C/C++ file: problems it reports become problem markers */
public abstract class AbstractIndexAstChecker {
	public static final String CHECKERS_EXTENSION_POINT = "org.eclipse.cdt.codan.core.checkers";
	public static final String PROBLEM_MARKER = "org.eclipse.cdt.codan.core.codanProblem";

	private ICheckerInvocationContext context;

	public abstract void processAst(IASTTranslationUnit ast);

	public ICheckerInvocationContext getContext() {
		return context;
	}

	/** Runs the checker on the translation unit of the context's resource */
	public void processAst(ICheckerInvocationContext invocationContext, IASTTranslationUnit ast) {
		context = invocationContext;
		try {
			processAst(ast);
		} finally {
			context = null;
		}
	}

	/** A problem marker on the node's line, with the message pattern of the problem filled by the arguments */
	public void reportProblem(String problemId, IASTNode node, Object... args) {
		String pattern = problemId;
		for (IConfigurationElement checker : Platform.getExtensionRegistry().getConfigurationElementsFor(CHECKERS_EXTENSION_POINT)) {
			// problems are declared inside their checker, or beside it
			List<IConfigurationElement> elements = new ArrayList<>(List.of(checker.getChildren("problem")));
			elements.add(checker);
			for (IConfigurationElement element : elements) {
				if ("problem".equals(element.getName()) && problemId.equals(element.getAttribute("id"))
						&& element.getAttribute("messagePattern") != null) {
					pattern = element.getAttribute("messagePattern");
				}
			}
		}
		try {
			IMarker marker = context.getResource().createMarker(PROBLEM_MARKER);
			marker.setAttribute(IMarker.MESSAGE, MessageFormat.format(pattern, args));
			// Every problem is a warning here, unlike CDT, where the severity comes from the
			// problem's settings.
			marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
			marker.setAttribute(IMarker.LINE_NUMBER, node.getLineNumber());
			marker.setAttribute(IMarker.CHAR_START, node.getOffset());
			marker.setAttribute(IMarker.CHAR_END, node.getOffset() + node.getRawSignature().length());
			marker.setAttribute("id", problemId);
		} catch (CoreException e) {
			ILog.of(AbstractIndexAstChecker.class).log(e.getStatus());
		}
	}
}
