/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.core.settings.model;

public class WriteAccessException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
