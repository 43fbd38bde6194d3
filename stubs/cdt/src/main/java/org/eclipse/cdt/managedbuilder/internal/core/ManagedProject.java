/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.internal.core.settings.model.CProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.core.resources.IResource;

public class ManagedProject implements IManagedProject {
	private final CProjectDescription description;
	private final List<Configuration> configurations = new ArrayList<>();

	public ManagedProject(ICProjectDescription description) {
		this.description = (CProjectDescription) description;
		this.description.setManagedProject(this);
	}

	void addConfiguration(Configuration configuration) {
		configurations.add(configuration);
	}

	@Override
	public String getId() {
		return getOwner().getName();
	}

	@Override
	public String getName() {
		return getOwner().getName();
	}

	@Override
	public String getBaseId() {
		return getId();
	}

	@Override
	public IConfiguration[] getConfigurations() {
		return configurations.toArray(new IConfiguration[0]);
	}

	@Override
	public IResource getOwner() {
		return description.getProject();
	}
}
