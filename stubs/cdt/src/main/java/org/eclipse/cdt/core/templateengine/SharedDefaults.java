/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.core.templateengine;

import java.util.HashMap;
import java.util.Map;

/** Values shared by every project template */
public class SharedDefaults {
	/**
	 * Kept only in memory here, whereas CDT also saves the values to a file.
	 */
	private static final SharedDefaults instance = new SharedDefaults();
	private final Map<String, String> values = new HashMap<>();

	public static SharedDefaults getInstance() {
		return instance;
	}

	public synchronized Map<String, String> getSharedDefaultsMap() {
		return new HashMap<>(values);
	}

	public synchronized void updateShareDefaultsMap(Map<String, String> map) {
		values.putAll(map);
	}
}
