/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.core.settings.model.extension;

/** The data of a configuration that a build system provides: its id, name, and the build system's object */
public class CConfigurationData {
	private final String id;
	private final String name;
	private final Object buildData;

	public CConfigurationData(String id, String name, Object buildData) {
		this.id = id;
		this.name = name;
		this.buildData = buildData;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Object getBuildData() {
		return buildData;
	}
}
