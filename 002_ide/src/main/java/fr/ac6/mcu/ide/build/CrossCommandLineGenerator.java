/*
 * Builds CDT command lines for the cross toolchain by adjusting the inputs before handing them to
 * the CDT superclass. It finds the configuration's root toolchain, reads its instruction set, FPU
 * and float ABI options, and looks up the project's MCU. It then prefixes the command name with
 * the toolchain's prefix option. Each target flag is inserted at index 0, so the final order is
 * the reverse of insertion: -mcpu, then the instruction set, float ABI and FPU flags, then the
 * tool's own flags. A BuildException while reading option values opens an error dialog, but the
 * command line is still built from whatever flags were added before the failure.
 */
package fr.ac6.mcu.ide.build;

import fr.ac6.mcu.ide.IMCUIdeConstants;
import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager;
import fr.ac6.mcu.ide.core.Mcu;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedCommandLineGenerator;
import org.eclipse.cdt.managedbuilder.internal.core.ResourceConfiguration;
import org.eclipse.core.resources.IProject;

/**
 * A cross-variant command line generator.
 * Prepends the mcpu/instruction set/fpu/floatabi options to the flags
 * and the compiler prefix to the command.
 */

public class CrossCommandLineGenerator extends ManagedCommandLineGenerator {
	/**
	 * Combined with EQUAL_SEPARATOR and the MCU core option; a core option of "cortex-m4" gives
	 * "-mcpu=cortex-m4".
	 */
	private static String MPU_OPTION_FLAG = "-mcpu";
	private static String EQUAL_SEPARATOR = "=";

	@Override
	public IManagedCommandLineInfo generateCommandLineInfo(ITool tool,
			String commandName, String[] flags, String outputFlag,
			String outputPrefix, String outputName, String[] inputResources,
			String commandLinePattern) {

		// Accessing the toolchain
		IBuildObject parent = tool.getParent();
		IToolChain toolchain;
		// A tool's parent is either a per-file ResourceConfiguration or the toolchain itself; any
		// other parent type would fail the cast in the else branch.
		if (parent instanceof ResourceConfiguration) {
			// File-specific options
			toolchain = ((ResourceConfiguration) parent).getBaseToolChain();
		} else {
			// Project-wide options
			toolchain = (IToolChain) parent;
		}
		// Climbs to the configuration so the toolchain of the root folder can be used below,
		// whichever branch was taken.
		IConfiguration config = toolchain.getParent();
		// Accessing the toolchain again in the case of a project file, the
		// ResourceConfiguration hasn't enough informations
		toolchain = config.getRootFolderInfo().getToolChain();

		// Any of these three options may be null when the toolchain does not define it; the null
		// checks below then skip that flag.
		IOption optionInstructionSet = toolchain
				.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.instructionSet");
		IOption optionFpu = toolchain
				.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.fpu");
		IOption optionFloatAbi = toolchain
				.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.floatabi");

		// Arrays.asList returns a fixed-size list, so it is copied into an ArrayList; otherwise
		// add(0, ...) would throw UnsupportedOperationException.
		ArrayList<String> listFlags = new ArrayList<String>(Arrays.asList(flags));

		try {
			// Getting the MCU parts info
			Mcu mcu = null;
			// The MCU is looked up only when the whole chain from toolchain to project owner is
			// non-null; otherwise mcu stays null and no -mcpu flag is added.
			if((null != toolchain)&&(null != toolchain.getParent())&&(null != toolchain.getParent().getManagedProject())&&(null != toolchain.getParent().getManagedProject().getOwner()) ) {
				 mcu = (new MCUIdeProjectTargetPartsManager((IProject)toolchain.getParent().getManagedProject().getOwner(),MCUIdeProjectTargetPartsManager.BoardUsageType.PRJ_BUILD)).getMcu(config, false);
			}

			// Adding the instruction set flags
			// --fpu
			if (optionFpu != null && !optionFpu.getSelectedEnum().equals("fr.ac6.managedbuild.option.gnu.cross.fpu.no")) {
				// The flag is skipped when the selected enum is the ".fpu.no" value; getCommand
				// maps the selected enum id to its command-line text.
				listFlags.add(0,optionFpu.getCommand(optionFpu.getSelectedEnum()));
			}
			// --floatabi
			if (optionFloatAbi != null)
				listFlags.add(0,optionFloatAbi.getCommand(optionFloatAbi.getSelectedEnum()));

			// --instructionSet
			if (optionInstructionSet != null) {
				// A raw string value of "-mthumb" is emitted literally; any other value goes
				// through the selected enum's command.
				String option = optionInstructionSet.getStringValue();
				// Checking if there is a particular option
				if (option != null && option.equals("-mthumb")) {
					listFlags.add(0,"-mthumb");
				} else {
					listFlags.add(0,optionInstructionSet.getCommand(optionInstructionSet.getSelectedEnum()));
				}
			}
			// -mcpu
			if ((mcu != null) ){
				// Inserted last, so it ends up first on the command line, ahead of the instruction
				// set and float flags.
				listFlags.add(0,MPU_OPTION_FLAG+EQUAL_SEPARATOR+mcu.getCoreOption());
			}
				
		} catch (BuildException e) {
			// After the dialog, execution continues with the flags collected so far, so the
			// generated command line can be missing target flags.
			MCUIdePlugin
					.errorDialog(
							MCUIdePlugin.getActiveWorkbenchShell(),
							IMCUIdeConstants.INTERNAL_ERROR_TOOLCHAIN_VALUE,
							IMCUIdeConstants.INTERNAL_ERROR_TOOLCHAIN_VALUE_MSG,
							e);
			e.printStackTrace();
		}

		String[] newFlags = new String[listFlags.size()];

		// Adding the prefix to the command
		IOption option = toolchain
				.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.prefix");
		// The prefix is concatenated with no separator; a prefix of "arm-none-eabi-" and the
		// command "gcc" give "arm-none-eabi-gcc".
		String prefix = (String) option.getValue();
		String newCommandName = prefix + commandName;

		// The superclass assembles the final line from the prefixed command, the reordered flags
		// and the pattern.
		IManagedCommandLineInfo info = super.generateCommandLineInfo(tool,
				newCommandName, listFlags.toArray(newFlags), outputFlag, outputPrefix, outputName,
				inputResources, commandLinePattern);

		return info;
	}

}
