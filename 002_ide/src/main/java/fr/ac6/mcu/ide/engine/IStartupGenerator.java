/*
 * Contract with a single generate method taking an Mcu and returning nothing.
 */
package fr.ac6.mcu.ide.engine;

import fr.ac6.mcu.ide.core.Mcu;

public interface IStartupGenerator {
	public void generate(Mcu mcu);

}
