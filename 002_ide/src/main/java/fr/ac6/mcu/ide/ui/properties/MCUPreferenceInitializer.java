package fr.ac6.mcu.ide.ui.properties;

import fr.ac6.mcu.ide.MCUIdePlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Class set to initialize the MCU Plugin preferences.
 */
public class MCUPreferenceInitializer extends AbstractPreferenceInitializer {

	@Override
	public void initializeDefaultPreferences() {
		// The firmware-install and compiler-options pages contribute defaults, and they go into
		// this plugin's preference store.
		IPreferenceStore store = MCUIdePlugin.getDefault().getPreferenceStore();

		MCUFirmwareInstallPreferencePage.initDefaults(store);
		MCUCompilerOptionsPreferencePage.initDefaults(store);
	}
}
