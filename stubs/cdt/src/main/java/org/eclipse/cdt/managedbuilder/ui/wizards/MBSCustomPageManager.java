/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.ui.wizards;

import java.util.HashMap;
import java.util.Map;

/** Properties that the custom pages of the new project wizard publish for their operations */
public final class MBSCustomPageManager {
	private static final Map<String, Map<String, Object>> properties = new HashMap<>();

	private MBSCustomPageManager() {
	}

	public static synchronized void addPageProperty(String pageId, String key, Object value) {
		properties.computeIfAbsent(pageId, id -> new HashMap<>()).put(key, value);
	}

	public static synchronized Object getPageProperty(String pageId, String key) {
		Map<String, Object> page = properties.get(pageId);
		return page != null ? page.get(key) : null;
	}
}
