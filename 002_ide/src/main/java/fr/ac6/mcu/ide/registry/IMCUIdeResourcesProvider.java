/*
 * Contract for a provider that returns a File for target definition lookup.
 */
package fr.ac6.mcu.ide.registry;

import java.io.File;

public interface IMCUIdeResourcesProvider
{
	File getTargetDefinitionFileRepository();
}
