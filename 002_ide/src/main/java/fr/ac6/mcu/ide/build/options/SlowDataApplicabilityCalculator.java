/*
 * Shows or hides an option depending on the project's MCU core: it is hidden for Cortex-M0 and
 * Cortex-M0+ and shown otherwise. The option stays enabled and on the command line in every case,
 * so hiding it does not remove it from the build.
 */
package fr.ac6.mcu.ide.build.options;

import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager.BoardUsageType;
import fr.ac6.mcu.ide.core.Mcu;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionApplicability;

public class SlowDataApplicabilityCalculator implements IOptionApplicability {

	/**
	 * Both core names are compared case-insensitively with the MCU's core option string.
	 */
	private final String CORTEX_M0_VALUE = "cortex-m0";
	private final String CORTEX_M0PLUS_VALUE = "cortex-m0plus";

	@Override
	public boolean isOptionVisible(IBuildObject configuration, IHoldsOptions holder,
			IOption option) {
		MCUIdeProjectTargetPartsManager projectParsManager = new MCUIdeProjectTargetPartsManager(
				configuration, BoardUsageType.PRJ_BUILD);
		Mcu mcu = projectParsManager.getMcu(configuration, false);
		if (mcu != null) {
			if (mcu.getCoreOption().equalsIgnoreCase(CORTEX_M0_VALUE))
				return false;
			if (mcu.getCoreOption().equalsIgnoreCase(CORTEX_M0PLUS_VALUE))
				return false;
		}
		// When no MCU can be resolved for the configuration, the option is shown.
		return true;
	}

	@Override
	public boolean isOptionEnabled(IBuildObject configuration, IHoldsOptions holder,
			IOption option) {
		return true;
	}

	@Override
	public boolean isOptionUsedInCommandLine(IBuildObject configuration, IHoldsOptions holder,
			IOption option) {
		return true;
	}

}
