package fr.ac6.mcu.ide.registry;

import fr.ac6.mcu.ide.engine.IStartupGenerator;

import org.eclipse.core.resources.IProject;

/**
 * Interface for startup generator provider
 * 
 */
public interface IMCUIdeStartupGeneratorProvider
{
    /**
     * Provide a startup generator
     * 
     * @return A startup generator for the project
     */
    IStartupGenerator getStartupGenerator(final IProject p_project);
    
}
