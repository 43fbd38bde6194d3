/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.internal.core.settings.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.core.resources.IProject;

/** Holds the description of each C/C++ project of the workspace, in memory */
public class CProjectDescriptionManager implements ICProjectDescriptionManager {
	private static final CProjectDescriptionManager instance = new CProjectDescriptionManager();
	private final Map<IProject, ICProjectDescription> descriptions = new ConcurrentHashMap<>();

	public static CProjectDescriptionManager getInstance() {
		return instance;
	}

	@Override
	public ICProjectDescription createProjectDescription(IProject project, boolean loadIfExists) {
		ICProjectDescription existing = descriptions.get(project);
		return loadIfExists && existing != null ? existing : new CProjectDescription(project);
	}

	/**
	 * Only keeps the object in memory; CDT also applies the description and saves it to the
	 * project's settings file.
	 */
	@Override
	public void setProjectDescription(IProject project, ICProjectDescription description) {
		descriptions.put(project, description);
	}

	@Override
	public ICProjectDescription getProjectDescription(IProject project) {
		return project != null && project.exists() ? descriptions.get(project) : null;
	}
}
