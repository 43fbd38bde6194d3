/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

import java.util.Arrays;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.internal.core.settings.model.CProjectDescription;
import org.eclipse.cdt.managedbuilder.internal.core.BuildModel;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.cdt.managedbuilder.internal.core.Option;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/** The managed build model: the build definitions and the projects' managed build settings */
public class ManagedBuildManager {
	public static final String CFG_DATA_PROVIDER_ID = "org.eclipse.cdt.managedbuilder.core.configurationDataProvider";

	/** The managed build settings of the resource's project, null when it has none */
	public static IManagedBuildInfo getBuildInfo(IResource resource) {
		if (resource == null) {
			return null;
		}
		CProjectDescription description = (CProjectDescription) CoreModel.getDefault()
				.getProjectDescription(resource.getProject());
		ManagedProject managedProject = description != null ? description.getManagedProject() : null;
		if (managedProject == null) {
			return null;
		}
		return new IManagedBuildInfo() {
			@Override
			public IManagedProject getManagedProject() {
				return managedProject;
			}

			@Override
			public IConfiguration getDefaultConfiguration() {
				IConfiguration[] configurations = managedProject.getConfigurations();
				return configurations.length > 0 ? configurations[0] : null;
			}
		};
	}

	/** The settings live in the project's description, which is kept as it is changed */
	public static boolean saveBuildInfo(IProject project, boolean force) {
		return getBuildInfo(project) != null;
	}

	public static IToolChain getExtensionToolChain(String id) {
		return BuildModel.toolChain(id);
	}

	public static IProjectType[] getDefinedProjectTypes() {
		return BuildModel.projectTypes().toArray(new IProjectType[0]);
	}

	public static IProjectType getProjectType(String id) {
		return BuildModel.projectType(id);
	}

	/** The configurations of the project type whose tool-chain is, or derives from, the given one */
	public static IConfiguration[] getExtensionConfigurations(IToolChain toolChain, IProjectType projectType) {
		if (toolChain == null || projectType == null) {
			return new IConfiguration[0];
		}
		return Arrays.stream(projectType.getConfigurations())
				.filter(c -> c.getToolChain() != null && ((org.eclipse.cdt.managedbuilder.internal.core.HoldsOptions) c
						.getToolChain()).derivesFrom(toolChain.getId()))
				.toArray(IConfiguration[]::new);
	}

	public static String calculateChildId(String superId, String suffix) {
		return superId + "." + (suffix != null ? suffix : String.valueOf(BuildModel.nextNumber()));
	}

	public static ICConfigurationDescription getDescriptionForConfiguration(IConfiguration configuration) {
		return ((Configuration) configuration).getConfigurationDescription();
	}

	public static IOption setOption(IConfiguration configuration, IHoldsOptions holder, IOption option, String value)
			throws BuildException {
		IOption target = holderOption(holder, option);
		target.setValue(value);
		return applied(configuration, holder, target);
	}

	public static IOption setOption(IConfiguration configuration, IHoldsOptions holder, IOption option, boolean value)
			throws BuildException {
		IOption target = holderOption(holder, option);
		target.setValue(value);
		return applied(configuration, holder, target);
	}

	public static IOption setOption(IConfiguration configuration, IHoldsOptions holder, IOption option, String[] value)
			throws BuildException {
		IOption target = holderOption(holder, option);
		target.setValue(value);
		return applied(configuration, holder, target);
	}

	/** The holder's own option for the given option, which may be the definition it derives from */
	private static IOption holderOption(IHoldsOptions holder, IOption option) throws BuildException {
		if (option.getParent() == holder) {
			return option;
		}
		IOption own = holder.getOptionBySuperClassId(option.getId());
		if (own == null || ((Option) own).getParent() != holder) {
			// Throws when the holder has no option of its own derived from this one; CDT instead
			// creates such a child option on the holder.
			throw new BuildException("Option " + option.getId() + " does not belong to " + holder.getId());
		}
		return own;
	}

	/** As the option pages do, the option's value handler is told of the applied value */
	private static IOption applied(IConfiguration configuration, IHoldsOptions holder, IOption option) {
		option.getValueHandler().handleValue(configuration, holder, option, null, IManagedOptionValueHandler.EVENT_APPLY);
		return option;
	}
}
