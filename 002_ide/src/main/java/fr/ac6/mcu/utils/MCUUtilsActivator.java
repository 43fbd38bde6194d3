package fr.ac6.mcu.utils;

import java.util.Arrays;

import org.eclipse.core.runtime.Platform;

/** Runtime settings given on the application's command line */
public class MCUUtilsActivator {

	/** Argument of a run that shows no dialog, installs nothing and answers its own questions */
	public static final String NON_INTRUSIVE_ARGUMENT = "-nonIntrusive"; //$NON-NLS-1$

	public static boolean isNonIntrusiveRuntime() {
		return hasRuntimeArgument(NON_INTRUSIVE_ARGUMENT);
	}

	/**
	 * The match is exact and case-sensitive, so an argument that only starts with the name does
	 * not count.
	 */
	public static boolean hasRuntimeArgument(String argument) {
		return Arrays.asList(Platform.getApplicationArgs()).contains(argument);
	}
}
