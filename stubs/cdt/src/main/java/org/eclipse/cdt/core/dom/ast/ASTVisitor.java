/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.core.dom.ast;

public abstract class ASTVisitor {
	public static final int PROCESS_ABORT = 2;
	public static final int PROCESS_CONTINUE = 3;

	public boolean shouldVisitExpressions = false;

	public int visit(IASTExpression expression) {
		return PROCESS_CONTINUE;
	}
}
