/*
 * Limits which FPU entries are offered for a configuration by resolving the project's MCU in build
 * mode. Only the MCU's own FPU name and "No unit" pass the filter.
 */
package fr.ac6.mcu.ide.build.options;

import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager.BoardUsageType;
import fr.ac6.mcu.ide.core.Mcu;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ManagedOptionValueHandler;

public class FpuValueHandler extends ManagedOptionValueHandler {

	@Override
	public boolean isEnumValueAppropriate(IBuildObject configuration, IHoldsOptions holder,
			IOption option, String superClass, String value) {
		MCUIdeProjectTargetPartsManager projectParsManager = new MCUIdeProjectTargetPartsManager(
				configuration, BoardUsageType.PRJ_BUILD);
		Mcu mcu = projectParsManager.getMcu(configuration, false);
		if (mcu != null) {
			if (mcu.hasFpu()) {
				// For an MCU whose getFpu() returns some name X, the entries X and "No unit" are
				// accepted and any other entry is rejected.
				if (value.equals(mcu.getFpu()) || value.equals("No unit"))
					return true;
			} else if (value.equals("No unit"))
				return true;
		}
		// With no MCU resolved, no entry is appropriate, not even "No unit".
		return false;
	}
}
