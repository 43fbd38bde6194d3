/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.internal.core.settings.model;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.core.resources.IProject;

/** A project's C/C++ settings: its configurations, and the managed build project bound to them */
public class CProjectDescription implements ICProjectDescription {
	private final IProject project;
	private final List<ICConfigurationDescription> configurations = new ArrayList<>();
	private ManagedProject managedProject;

	public CProjectDescription(IProject project) {
		this.project = project;
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public ICConfigurationDescription[] getConfigurations() {
		return configurations.toArray(new ICConfigurationDescription[0]);
	}

	@Override
	public ICConfigurationDescription getConfigurationByName(String name) {
		return configurations.stream().filter(c -> c.getName().equals(name)).findFirst().orElse(null);
	}

	/**
	 * Gives the first configuration created, whereas CDT keeps track of which configuration is
	 * active.
	 */
	@Override
	public ICConfigurationDescription getActiveConfiguration() {
		return configurations.isEmpty() ? null : configurations.get(0);
	}

	/**
	 * The buildSystemId is ignored here; CDT uses it to pick the configuration data provider.
	 */
	@Override
	public ICConfigurationDescription createConfiguration(String buildSystemId, CConfigurationData data) {
		ICConfigurationDescription configuration = new CConfigurationDescription(this, data);
		configurations.add(configuration);
		return configuration;
	}

	public ManagedProject getManagedProject() {
		return managedProject;
	}

	public void setManagedProject(ManagedProject managedProject) {
		this.managedProject = managedProject;
	}
}
