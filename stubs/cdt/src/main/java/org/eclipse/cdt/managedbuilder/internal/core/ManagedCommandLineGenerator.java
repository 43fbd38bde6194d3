/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineGenerator;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;

/** Fills the command line pattern of a tool */
public class ManagedCommandLineGenerator implements IManagedCommandLineGenerator {
	public static final String DEFAULT_PATTERN = "${COMMAND} ${FLAGS} ${OUTPUT_FLAG} ${OUTPUT_PREFIX}${OUTPUT} ${INPUTS}";

	@Override
	public IManagedCommandLineInfo generateCommandLineInfo(ITool tool, String commandName, String[] flags,
			String outputFlag, String outputPrefix, String outputName, String[] inputResources, String commandLinePattern) {
		String pattern = commandLinePattern == null || commandLinePattern.isEmpty() ? DEFAULT_PATTERN : commandLinePattern;
		String flagText = String.join(" ", flags == null ? new String[0] : flags);
		String inputs = String.join(" ", inputResources == null ? new String[0] : inputResources);
		String line = pattern.replace("${COMMAND}", commandName).replace("${FLAGS}", flagText)
				.replace("${OUTPUT_FLAG}", outputFlag == null ? "" : outputFlag)
				.replace("${OUTPUT_PREFIX}", outputPrefix == null ? "" : outputPrefix)
				.replace("${OUTPUT}", outputName == null ? "" : outputName).replace("${INPUTS}", inputs)
				.replaceAll("\\s+", " ").trim();
		return new IManagedCommandLineInfo() {
			@Override
			public String getCommandLine() {
				return line;
			}
		};
	}
}
