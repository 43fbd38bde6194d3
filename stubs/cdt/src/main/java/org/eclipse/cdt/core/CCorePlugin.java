/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.core;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.core.cdtvariables.ICdtVariableManager;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.variables.VariablesPlugin;

public class CCorePlugin {
	public static final String PLUGIN_ID = "org.eclipse.cdt.core";
	public static final String C_NATURE_ID = "org.eclipse.cdt.core.cnature";
	public static final String CC_NATURE_ID = "org.eclipse.cdt.core.ccnature";

	private static final CCorePlugin instance = new CCorePlugin();
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

	public static CCorePlugin getDefault() {
		return instance;
	}

	/** Creates and opens the project when needed, and gives it the C nature */
	public IProject createCDTProject(IProjectDescription description, IProject project, IProgressMonitor monitor)
			throws CoreException {
		if (!project.exists()) {
			project.create(description, monitor);
		}
		if (!project.isOpen()) {
			project.open(monitor);
		}
		IProjectDescription current = project.getDescription();
		if (!current.hasNature(C_NATURE_ID)) {
			String[] natures = Arrays.copyOf(current.getNatureIds(), current.getNatureIds().length + 1);
			natures[natures.length - 1] = C_NATURE_ID;
			current.setNatureIds(natures);
			project.setDescription(current, monitor);
		}
		return project;
	}

	public ICProjectDescription getProjectDescription(IProject project) {
		return CoreModel.getDefault().getProjectDescription(project);
	}

	public void setProjectDescription(IProject project, ICProjectDescription description, boolean force,
			IProgressMonitor monitor) throws CoreException {
		CoreModel.getDefault().setProjectDescription(project, description, force, monitor);
	}

	/** The project variables (ProjName, ProjDirPath, ConfigName), then Eclipse's string variables */
	public ICdtVariableManager getCdtVariableManager() {
		// The list delimiter is ignored in this stub, while CDT uses it to join the values of list
		// variables.
		return (value, nonexistent, delimiter, configuration) -> {
			StringBuilder result = new StringBuilder();
			Matcher matcher = VARIABLE.matcher(value);
			while (matcher.find()) {
				matcher.appendReplacement(result, Matcher.quoteReplacement(resolve(matcher.group(1), nonexistent, configuration)));
			}
			return matcher.appendTail(result).toString();
		};
	}

	private static String resolve(String name, String nonexistent, ICConfigurationDescription configuration)
			throws CdtVariableException {
		// Only these three CDT build variables are known here, while CDT defines many more; other
		// names go to Eclipse's string variables.
		IProject project = configuration != null ? configuration.getProjectDescription().getProject() : null;
		if (project != null && name.equals("ProjName")) {
			return project.getName();
		} else if (project != null && name.equals("ProjDirPath")) {
			return project.getLocation().toOSString();
		} else if (configuration != null && name.equals("ConfigName")) {
			return configuration.getName();
		}
		try {
			return VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution("${" + name + "}", true);
		} catch (CoreException e) {
			if (nonexistent != null) {
				return nonexistent;
			}
			throw new CdtVariableException(new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage()));
		}
	}
}
