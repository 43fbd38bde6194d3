/*
 * Keeps an option hidden and read-only in the build settings while still passing its value to the
 * generated tool command line.
 */
package fr.ac6.mcu.ide.build.options;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionApplicability;

public class CompilerNoLinkApplicabilityCalculator implements IOptionApplicability {

	@Override
	public boolean isOptionVisible(IBuildObject configuration, IHoldsOptions holder,
			IOption option) {
		return false;
	}

	@Override
	public boolean isOptionEnabled(IBuildObject configuration, IHoldsOptions holder,
			IOption option) {
		return false;
	}

	@Override
	public boolean isOptionUsedInCommandLine(IBuildObject configuration, IHoldsOptions holder,
			IOption option) {
		// Returning true even though the option is neither visible nor enabled keeps its stored
		// value in the command, so users cannot edit it but the build still uses it.
		return true;
	}

}
