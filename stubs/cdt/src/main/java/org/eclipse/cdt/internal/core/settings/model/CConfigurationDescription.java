/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.internal.core.settings.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.settings.model.CSourceEntry;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICFolderDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSetting;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;

/** A configuration's settings: source folders, references, and the languages of its root folder */
public class CConfigurationDescription implements ICConfigurationDescription, ICFolderDescription {
	/**
	 * Every configuration gets these three fixed language settings, whereas CDT derives a
	 * configuration's languages from the input types of its tool chain's tools.
	 */
	public static final String[] LANGUAGE_IDS = { "org.eclipse.cdt.core.gcc", "org.eclipse.cdt.core.g++",
			"org.eclipse.cdt.core.assembly" };

	private final CProjectDescription project;
	private final CConfigurationData data;
	private ICSourceEntry[] sourceEntries;
	private Map<String, String> references = new LinkedHashMap<>();
	private final ICLanguageSetting[] languageSettings;

	CConfigurationDescription(CProjectDescription project, CConfigurationData data) {
		this.project = project;
		this.data = data;
		this.sourceEntries = new ICSourceEntry[] { new CSourceEntry(project.getProject().getFullPath(), null, 0) };
		this.languageSettings = new ICLanguageSetting[LANGUAGE_IDS.length];
		for (int i = 0; i < LANGUAGE_IDS.length; i++) {
			String languageId = LANGUAGE_IDS[i];
			Map<Integer, List<ICLanguageSettingEntry>> entries = new HashMap<>();
			languageSettings[i] = new ICLanguageSetting() {
				@Override
				public String getLanguageId() {
					return languageId;
				}

				@Override
				public List<ICLanguageSettingEntry> getSettingEntriesList(int kind) {
					return new ArrayList<>(entries.getOrDefault(kind, List.of()));
				}

				@Override
				public void setSettingEntries(int kind, List<ICLanguageSettingEntry> list) {
					entries.put(kind, list != null ? new ArrayList<>(list) : new ArrayList<>());
				}
			};
		}
	}

	@Override
	public String getId() {
		return data.getId();
	}

	@Override
	public String getName() {
		return data.getName();
	}

	@Override
	public ICConfigurationDescription getConfiguration() {
		return this;
	}

	@Override
	public ICProjectDescription getProjectDescription() {
		return project;
	}

	@Override
	public CConfigurationData getConfigurationData() {
		return data;
	}

	@Override
	public ICSourceEntry[] getSourceEntries() {
		return sourceEntries.clone();
	}

	@Override
	public void setSourceEntries(ICSourceEntry[] entries) {
		sourceEntries = entries.clone();
	}

	@Override
	public Map<String, String> getReferenceInfo() {
		return new LinkedHashMap<>(references);
	}

	@Override
	public void setReferenceInfo(Map<String, String> references) {
		this.references = new LinkedHashMap<>(references);
	}

	/**
	 * Returns the configuration itself, whereas CDT gives a separate root folder description
	 * object.
	 */
	@Override
	public ICFolderDescription getRootFolderDescription() {
		return this;
	}

	@Override
	public ICLanguageSetting[] getLanguageSettings() {
		return languageSettings.clone();
	}
}
