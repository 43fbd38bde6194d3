/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.managedbuilder.core.IBuilder;

public class Builder implements IBuilder {
	private boolean managedBuildOn = true;
	private boolean parallelBuildOn;
	private int parallelizationNum = 1;

	Builder() {
	}

	Builder(Builder other) {
		managedBuildOn = other.managedBuildOn;
		parallelBuildOn = other.parallelBuildOn;
		parallelizationNum = other.parallelizationNum;
	}

	/**
	 * Only stored here; unlike CDT, nothing here generates makefiles from this flag.
	 */
	@Override
	public void setManagedBuildOn(boolean on) {
		managedBuildOn = on;
	}

	@Override
	public boolean isParallelBuildOn() {
		return parallelBuildOn;
	}

	@Override
	public void setParallelBuildOn(boolean on) {
		parallelBuildOn = on;
	}

	@Override
	public void setParallelizationNum(int jobs) {
		parallelizationNum = jobs;
	}
}
