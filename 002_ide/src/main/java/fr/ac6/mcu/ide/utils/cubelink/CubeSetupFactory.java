/*
 * Maps each CubeTool constant to its setup class, one per tool and mode; a null tool throws
 * NullPointerException at the switch.
 */
package fr.ac6.mcu.ide.utils.cubelink;

import fr.ac6.mcu.ide.utils.cubelink.CubeConstants.CubeTool;

public class CubeSetupFactory {

	public CubeSetup getCubeSetup(CubeTool tool) {
		CubeSetup setup = null;

		switch (tool) {

		case MX:
			setup = new CubeMxSetup();
			break;
		case MX_TESTSERVERMODE:
			setup = new CubeMxTestModeSetup();
			break;
		case UPDATER:
			setup = new CubeUpdaterSetup();
			break;
		case UPDATER_TESTSERVERMODE:
			setup = new CubeUpdaterTestModeSetup();
			break;

		default:
			break;
		}

		
		return setup;
	}
}
