/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.IPath;

/** A source folder, given by its workspace path, and the paths below it that are not built */
public final class CSourceEntry implements ICSourceEntry {
	private final IPath path;
	private final IPath[] exclusions;
	private final int flags;

	public CSourceEntry(IFolder folder, IPath[] exclusionPatterns, int flags) {
		this(folder.getFullPath(), exclusionPatterns, flags);
	}

	public CSourceEntry(IPath path, IPath[] exclusionPatterns, int flags) {
		this.path = path;
		this.exclusions = exclusionPatterns != null ? exclusionPatterns.clone() : new IPath[0];
		this.flags = flags;
	}

	@Override
	public String getName() {
		return path.toString();
	}

	@Override
	public String getValue() {
		return path.toString();
	}

	@Override
	public int getFlags() {
		return flags;
	}

	@Override
	public IPath getFullPath() {
		return path;
	}

	@Override
	public IPath[] getExclusionPatterns() {
		return exclusions.clone();
	}
}
