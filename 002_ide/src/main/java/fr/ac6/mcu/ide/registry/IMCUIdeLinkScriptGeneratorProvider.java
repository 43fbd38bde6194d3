package fr.ac6.mcu.ide.registry;

import fr.ac6.mcu.ide.engine.ILinkScriptGenerator;

import org.eclipse.core.resources.IProject;

/**
 * Interface for link script generator provider
 * 
 */
public interface IMCUIdeLinkScriptGeneratorProvider
{
	/**
	 * Provide a link script generator
	 * 
	 * @return A link script generator for the project
	 */
	ILinkScriptGenerator getLinkScriptGenerator(IProject p_project);
	
}
