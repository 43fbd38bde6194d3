/*
 * Contract with a single generate method taking a Board and returning nothing.
 */
package fr.ac6.mcu.ide.engine;

import fr.ac6.mcu.ide.core.Board;

public interface ISourcesGenerator {
	public void generate(Board board);

}
