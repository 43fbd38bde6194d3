/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IHoldsOptions extends IBuildObject {
	IOption[] getOptions();

	/** The option that is, or derives from, the option of this id */
	IOption getOptionBySuperClassId(String id);
}
