/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.managedbuilder.envvar.IConfigurationEnvironmentVariableSupplier;

public interface IToolChain extends IHoldsOptions {
	IConfiguration getParent();

	IToolChain getSuperClass();

	ITool[] getTools();

	ITool[] getToolsBySuperClassId(String id);

	IConfigurationEnvironmentVariableSupplier getEnvironmentVariableSupplier();
}
