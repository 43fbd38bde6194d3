package fr.ac6.mcu.ide.engine;

import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Mcu;

import org.eclipse.core.resources.IProject;

public class MinimalProjectGenerator {

	/**
	 * The board must not be null since getMcu is called on it first; the linker script, startup
	 * file and sources are then generated in that order, each from its factory.
	 */
	public static void generateMinimal(IProject project, Board board) {
		Mcu mcu = board.getMcu();

		MCULinkerScriptGeneratorFactory.createLinkerScriptGenerator(project).generate(board);
		MCUStartupGeneratorFactory.createStartupGenerator(project).generate(mcu);
		MCUSourcesGeneratorFactory.createSourcesGenerator(project).generate(board);
	}

	/**
	 * Differs from generateMinimal only in the sources step: without a registered sources provider
	 * no source files are created.
	 */
	public static void generateCustomMinimal(IProject project, Board board) {
		Mcu mcu = board.getMcu();

		MCULinkerScriptGeneratorFactory.createLinkerScriptGenerator(project).generate(board);
		MCUStartupGeneratorFactory.createStartupGenerator(project).generate(mcu);
		// Only an externally provided source generator is used here
		ISourcesGenerator extendedSourcesGenerator = MCUSourcesGeneratorFactory.createExtendedOnlySourcesGenerator(project);
		if(extendedSourcesGenerator!=null) {
			extendedSourcesGenerator.generate(board);
		}
	}

	/**
	 * Delegates unchanged to generateCustomMinimal.
	 */
	public static void generateIncompletFirwareMinimal(IProject project, Board board) {
		generateCustomMinimal(project, board);
	}

}
