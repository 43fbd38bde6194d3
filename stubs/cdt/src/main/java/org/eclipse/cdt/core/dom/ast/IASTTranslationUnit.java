/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.core.dom.ast;

public interface IASTTranslationUnit extends IASTNode {
	boolean accept(ASTVisitor visitor);
}
