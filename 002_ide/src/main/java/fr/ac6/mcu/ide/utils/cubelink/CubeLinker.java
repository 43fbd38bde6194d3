/*
 * Resolves the firmware repository directory for one tool by chaining the factories. The tool's
 * setup finds the config file and the property key, a parser reads the file, and the key's value
 * is checked to be an existing directory.
 */
package fr.ac6.mcu.ide.utils.cubelink;

import fr.ac6.mcu.ide.utils.cubelink.CubeConstants.CubeTool;

import java.io.File;
import java.io.IOException;

public class CubeLinker {
    
    private CubeTool tool;

    public CubeLinker(CubeTool tool) {
        this.tool = tool;
    }

    /**
     * Returns null at the first missing piece: no config file, no key, no parser, no property, or
     * a path that is not an existing directory.
     */
    public File getFirmwareRepository() {
        
        CubeSetup cubeSetup = new CubeSetupFactory().getCubeSetup(tool);
        
        File configFile = cubeSetup.getConfigFile();

        if (configFile == null) {
            return null;
        }

        String cubeFirmwareRepositoryPropertyKey = cubeSetup.getFirmwareRepositoryPropertyKey();
        if (cubeFirmwareRepositoryPropertyKey == null) {
            return null;
        }

        CubeConfigFileParser cubeConfigFileParser = null;
        // A read failure is printed and leaves the parser null, which the next check turns into a
        // null result.
        try {
            cubeConfigFileParser = new CubeConfigFileParserFactory().getConfigFileParser(tool, configFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (cubeConfigFileParser == null) {
            return null;
        }
        
        String cubeFirmwareRpositoryFileStr = cubeConfigFileParser.getProperty(cubeFirmwareRepositoryPropertyKey);

        if (cubeFirmwareRpositoryFileStr == null) {
            return null;
        }
        
        File cubeFirmwareRepositoryFileDir = new File(cubeFirmwareRpositoryFileStr);
        
        if (!cubeFirmwareRepositoryFileDir.exists()) {
            return null;
        }

        if (!cubeFirmwareRepositoryFileDir.isDirectory()) {
            return null;
        }
        
        return cubeFirmwareRepositoryFileDir;
    }
}
