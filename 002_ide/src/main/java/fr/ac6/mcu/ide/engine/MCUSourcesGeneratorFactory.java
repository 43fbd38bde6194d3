package fr.ac6.mcu.ide.engine;

import fr.ac6.mcu.ide.registry.IMCUIdeSourcesGeneratorProvider;
import fr.ac6.mcu.ide.registry.MCUIdeRegistry;

import java.util.Iterator;

import org.eclipse.core.resources.IProject;

public class MCUSourcesGeneratorFactory {
	/**
	 * Returns the first non-null provider result, and falls back to copying the bare project
	 * sources.
	 */
	public static ISourcesGenerator createSourcesGenerator(IProject project) {

		ISourcesGenerator sourcesGenerator = null;
		
		Iterator<IMCUIdeSourcesGeneratorProvider> it = MCUIdeRegistry.getInstance()
				.getSourcesProviderSet().iterator();
		while (it.hasNext()) {

			IMCUIdeSourcesGeneratorProvider sourcesProvider = it.next();
			sourcesGenerator = sourcesProvider.getSourcesGenerator(project);
			if (sourcesGenerator != null) {
				break;
			}
		}
		// if no sources generator is found in providers
		if (sourcesGenerator == null) {
			sourcesGenerator = new MCUSourcesGenerator(project);
		}
		return sourcesGenerator;
	}  
	
	/**
	 * Create a Source Generator only if one is externally provided
	 * @param project the project to generate sources into
	 * @return the provided generator, or null if no provider supplies one
	 */
	public static ISourcesGenerator createExtendedOnlySourcesGenerator(IProject project) {

		// Unlike createSourcesGenerator there is no fallback, so callers must handle null.
		ISourcesGenerator sourcesGenerator = null;
		
		Iterator<IMCUIdeSourcesGeneratorProvider> it = MCUIdeRegistry.getInstance()
				.getSourcesProviderSet().iterator();
		while (it.hasNext()) {

			IMCUIdeSourcesGeneratorProvider sourcesProvider = it.next();
			sourcesGenerator = sourcesProvider.getSourcesGenerator(project);
			if (sourcesGenerator != null) {
				break;
			}
		}

		return sourcesGenerator;
	}
}
