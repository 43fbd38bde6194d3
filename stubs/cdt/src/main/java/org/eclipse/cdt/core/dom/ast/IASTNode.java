/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.core.dom.ast;

/**
 * CDT's IASTNode has neither getOffset nor getLineNumber; it gives both through getFileLocation().
 */
public interface IASTNode {
	/** The source text of the node */
	String getRawSignature();

	/** Offset of the node in its file */
	int getOffset();

	/** Line of the node in its file, from 1 */
	int getLineNumber();
}
