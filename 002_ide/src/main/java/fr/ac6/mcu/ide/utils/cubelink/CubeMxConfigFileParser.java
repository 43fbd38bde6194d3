/*
 * Reads the MX config file by handing the inherited configFile to CubeTextConfigFileParser; the
 * base constructor calls read() once and caches the map.
 */
package fr.ac6.mcu.ide.utils.cubelink;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class CubeMxConfigFileParser extends CubeConfigFileParser {

	public CubeMxConfigFileParser(File configFile) throws IOException {
		super(configFile);
	}

	@Override
	public Map<String, String> read() throws IOException {
		CubeTextConfigFileParser parser = new CubeTextConfigFileParser(configFile);
		return parser.read();
	}

}
