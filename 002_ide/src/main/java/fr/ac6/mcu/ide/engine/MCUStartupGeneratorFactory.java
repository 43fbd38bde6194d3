/*
 * Chooses the startup generator for a project: the first registry provider in set order that
 * returns non-null wins, and MCUStartupGenerator is the fallback when none does.
 */
package fr.ac6.mcu.ide.engine;

import fr.ac6.mcu.ide.registry.IMCUIdeStartupGeneratorProvider;
import fr.ac6.mcu.ide.registry.MCUIdeRegistry;

import java.util.Iterator;

import org.eclipse.core.resources.IProject;

public class MCUStartupGeneratorFactory {
	public static IStartupGenerator createStartupGenerator(IProject project) {

		IStartupGenerator startupGenerator = null;
		
		Iterator<IMCUIdeStartupGeneratorProvider> it = MCUIdeRegistry.getInstance()
				.getStartupProviderSet().iterator();
		while (it.hasNext()) {

			IMCUIdeStartupGeneratorProvider startupProvider = it.next();
			startupGenerator = startupProvider.getStartupGenerator(project);
			if (startupGenerator != null) {
				break;
			}
		}
		// if no startup generator is found in providers
		if (startupGenerator == null) {
			startupGenerator = new MCUStartupGenerator(project);
		}
		return startupGenerator;
	}
}
