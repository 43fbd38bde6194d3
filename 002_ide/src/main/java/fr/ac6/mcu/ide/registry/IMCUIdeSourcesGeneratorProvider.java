package fr.ac6.mcu.ide.registry;

import fr.ac6.mcu.ide.engine.ISourcesGenerator;

import org.eclipse.core.resources.IProject;

/**
 * Interface for source generator provider
 * 
 */
public interface IMCUIdeSourcesGeneratorProvider
{
    /**
     * Provide a sources generator
     * 
     * @return A sources generator for the project
     */
    ISourcesGenerator getSourcesGenerator(final IProject p_project);
}
