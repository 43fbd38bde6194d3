package fr.ac6.mcu.ide.registry;

import fr.ac6.mcu.ide.core.ITargetPart;

/**
 * Implementations are loaded from the "fr.ac6.mcu.ide.projectnature" extension point.
 */
public interface IMCUIdeProjectNatureProvider
{
	/**
	 * Provide a custom project nature
	 * 
	 * @return The project natures for the target
	 */
	String[] getProjectNature(ITargetPart p_targetpart);
}
