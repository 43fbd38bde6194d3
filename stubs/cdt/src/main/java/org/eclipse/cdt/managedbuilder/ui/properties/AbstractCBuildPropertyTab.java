/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.ui.properties;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.ui.newui.AbstractCPropertyTab;

/** A property tab of the managed build settings */
public abstract class AbstractCBuildPropertyTab extends AbstractCPropertyTab {

	/** The managed build configuration of the page's configuration */
	public IConfiguration getCfg() {
		return getCfg(page.getResDesc().getConfiguration());
	}

	public static IConfiguration getCfg(ICConfigurationDescription description) {
		return description != null ? (IConfiguration) description.getConfigurationData().getBuildData() : null;
	}
}
