/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.build.core.scannerconfig;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Scanner discovery: asks the compiler for its built-in include paths and symbols. This stand-in
 * runs no compiler, so a configuration's settings are those of its options and language entries.
 */
public class ScannerConfigBuilder {
	public static void build(IConfiguration configuration, int flags, IProgressMonitor monitor) {
	}
}
