package fr.ac6.mcu.ide.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

/**
 * Nature marking a project built for an MCU target; it adds no builder.
 */
public class MCUProjectNature implements IProjectNature {

	private IProject project;

	/**
	 * Nothing to install or remove, since the nature only marks the project.
	 */
	@Override
	public void configure() {
	}

	@Override
	public void deconfigure() {
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public void setProject(IProject project) {
		this.project = project;
	}
}
