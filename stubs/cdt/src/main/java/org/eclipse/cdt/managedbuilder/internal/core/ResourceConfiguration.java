/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IToolChain;

/** Settings of one resource of a configuration: its tools derive from the configuration's */
public class ResourceConfiguration implements IBuildObject {
	private final IConfiguration parent;
	private final String path;

	public ResourceConfiguration(IConfiguration parent, String path) {
		this.parent = parent;
		this.path = path;
	}

	public IToolChain getBaseToolChain() {
		return parent.getToolChain();
	}

	@Override
	public String getId() {
		return parent.getId() + "." + path;
	}

	@Override
	public String getName() {
		return path;
	}

	@Override
	public String getBaseId() {
		return getId();
	}
}
