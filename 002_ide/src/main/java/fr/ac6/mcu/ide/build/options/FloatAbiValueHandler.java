/*
 * Links the float ABI option to the FPU option. On each call, whatever the event, if the soft ABI
 * entry is selected, the FPU option in the same holder is forced to its "no" entry. This way a
 * soft-float setting never keeps a hardware FPU choice.
 */
package fr.ac6.mcu.ide.build.options;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ManagedOptionValueHandler;

public class FloatAbiValueHandler extends ManagedOptionValueHandler {

	@Override
	public boolean isEnumValueAppropriate(IBuildObject configuration, IHoldsOptions holder,
			IOption option, String superClass, String value) {
		// Every float ABI entry is offered, whatever MCU the configuration targets.
		return true;
	}

	@Override
	public boolean handleValue(IBuildObject configuration, IHoldsOptions holder, IOption option,
			String extraArgument, int event) {
		try {
			if (option.getSelectedEnum().equals(
					"fr.ac6.managedbuild.option.gnu.cross.floatabi.soft")) { //$NON-NLS-1$
				IOption opt = holder.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.fpu"); //$NON-NLS-1$
				// The holder may not carry the FPU option; then nothing is changed.
				if (opt != null)
					opt.setValue("fr.ac6.managedbuild.option.gnu.cross.fpu.no"); //$NON-NLS-1$
			}

		} catch (BuildException e) {
			e.printStackTrace();
		}
		// Always reports the value as handled, even after a BuildException has been printed.
		return true;
	}
}
