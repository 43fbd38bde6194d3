/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.runtime.CoreException;

public interface IBuilder {
	void setManagedBuildOn(boolean on) throws CoreException;

	boolean isParallelBuildOn();

	void setParallelBuildOn(boolean on) throws CoreException;

	void setParallelizationNum(int jobs) throws CoreException;
}
