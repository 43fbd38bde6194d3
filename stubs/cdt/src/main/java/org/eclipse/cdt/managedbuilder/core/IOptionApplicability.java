/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IOptionApplicability {
	boolean isOptionVisible(IBuildObject configuration, IHoldsOptions holder, IOption option);

	boolean isOptionEnabled(IBuildObject configuration, IHoldsOptions holder, IOption option);

	boolean isOptionUsedInCommandLine(IBuildObject configuration, IHoldsOptions holder, IOption option);
}
