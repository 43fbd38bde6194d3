/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.core.settings.model;

import java.util.List;

public interface ICLanguageSetting {
	String getLanguageId();

	List<ICLanguageSettingEntry> getSettingEntriesList(int kind);

	void setSettingEntries(int kind, List<ICLanguageSettingEntry> entries);
}
