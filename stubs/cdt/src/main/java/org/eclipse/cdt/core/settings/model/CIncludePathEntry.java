/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.core.settings.model;

public final class CIncludePathEntry implements ICIncludePathEntry {
	private final String name;
	private final int flags;

	public CIncludePathEntry(String name, int flags) {
		this.name = name;
		this.flags = flags;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getValue() {
		return name;
	}

	@Override
	public int getFlags() {
		return flags;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof CIncludePathEntry && name.equals(((CIncludePathEntry) other).name)
				&& flags == ((CIncludePathEntry) other).flags;
	}

	@Override
	public int hashCode() {
		return name.hashCode() + flags;
	}
}
