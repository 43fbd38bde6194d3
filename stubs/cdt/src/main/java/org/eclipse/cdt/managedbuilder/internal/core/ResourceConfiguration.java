/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.managedbuilder.core.IToolChain;

/** Settings of one resource of a configuration; the stand-in keeps settings per configuration only, and makes none */
public abstract class ResourceConfiguration {

	public abstract IToolChain getBaseToolChain();
}
