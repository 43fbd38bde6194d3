/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.core.settings.model;

public interface ICIncludePathEntry extends ICLanguageSettingEntry {
}
