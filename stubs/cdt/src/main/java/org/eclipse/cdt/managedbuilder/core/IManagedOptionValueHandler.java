/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedOptionValueHandler {
	int EVENT_APPLY = 2;

	boolean handleValue(IBuildObject configuration, IHoldsOptions holder, IOption option, String extraArgument, int event);

	boolean isEnumValueAppropriate(IBuildObject configuration, IHoldsOptions holder, IOption option,
			String extraArgument, String enumValue);
}
