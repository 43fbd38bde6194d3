/*
 * Picks a parser per CubeTool: both MX modes get CubeMxConfigFileParser and both updater modes get
 * CubeUpdaterConfigFileParser. The file is read during construction here, and an IOException
 * reaches the caller.
 */
package fr.ac6.mcu.ide.utils.cubelink;

import fr.ac6.mcu.ide.utils.cubelink.CubeConstants.CubeTool;

import java.io.File;
import java.io.IOException;

public class CubeConfigFileParserFactory {
    
    public CubeConfigFileParser getConfigFileParser(CubeTool tool, File configFile) throws IOException {
    
        CubeConfigFileParser parser = null;

        switch (tool) {
            case MX:
                parser = new CubeMxConfigFileParser(configFile);
                break;

            case MX_TESTSERVERMODE:
                parser = new CubeMxConfigFileParser(configFile);
                break;

            case UPDATER:
                parser = new CubeUpdaterConfigFileParser(configFile);
                break;

            case UPDATER_TESTSERVERMODE:
                parser = new CubeUpdaterConfigFileParser(configFile);
                break;
 
            // Not reached by any of the four constants, and would leave null; a null tool throws
            // NullPointerException at the switch.
            default:
                break;
        }

        return parser;
    }
    
}
