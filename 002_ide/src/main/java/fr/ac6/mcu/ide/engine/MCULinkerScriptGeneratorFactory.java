/*
 * Picks the linker script generator for a project: the first provider in the registry's set that
 * returns a non-null generator wins, in that set's iteration order, and MCULinkScriptGenerator is
 * the fallback when none does.
 */
package fr.ac6.mcu.ide.engine;

import fr.ac6.mcu.ide.registry.IMCUIdeLinkScriptGeneratorProvider;
import fr.ac6.mcu.ide.registry.MCUIdeRegistry;

import java.util.Iterator;

import org.eclipse.core.resources.IProject;

/**
 * Factory to create a link script generator
 *
 */
public class MCULinkerScriptGeneratorFactory {
	public static ILinkScriptGenerator createLinkerScriptGenerator(IProject project) {

		ILinkScriptGenerator linkScriptGenerator = null;
		
		Iterator<IMCUIdeLinkScriptGeneratorProvider> it = MCUIdeRegistry.getInstance()
				.getLinkScriptProviderProviderSet().iterator();
		while (it.hasNext()) {

			IMCUIdeLinkScriptGeneratorProvider linkScriptProvider = it.next();
			linkScriptGenerator = linkScriptProvider.getLinkScriptGenerator(project);
			if (linkScriptGenerator != null) {
				break;
			}
		}
		// if no link script are found in providers
		if (linkScriptGenerator == null) {
			linkScriptGenerator = new MCULinkScriptGenerator(project);
		}
		return linkScriptGenerator;
	}

}
