/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.core.cdtvariables;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;

public interface ICdtVariableManager {
	/** Expands the ${...} variables of the value for the configuration */
	String resolveValue(String value, String nonexistentMacrosValue, String listDelimiter,
			ICConfigurationDescription configuration) throws CdtVariableException;
}
