/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.core.runtime.IConfigurationElement;

public class ProjectType implements IProjectType {
	private final String id;
	private final String name;
	private final List<Configuration> configurations = new ArrayList<>();

	ProjectType(IConfigurationElement element) throws Exception {
		this.id = element.getAttribute("id");
		this.name = element.getAttribute("name");
		for (IConfigurationElement configuration : element.getChildren("configuration")) {
			configurations.add(new Configuration(configuration, this));
		}
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getBaseId() {
		return id;
	}

	@Override
	public IConfiguration[] getConfigurations() {
		return configurations.toArray(new IConfiguration[0]);
	}
}
