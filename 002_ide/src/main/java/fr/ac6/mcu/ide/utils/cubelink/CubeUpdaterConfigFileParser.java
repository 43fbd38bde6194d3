/*
 * Reads the updater config file by handing the inherited configFile to CubeTextConfigFileParser;
 * the base constructor runs read() once and caches the result.
 */
package fr.ac6.mcu.ide.utils.cubelink;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class CubeUpdaterConfigFileParser extends CubeConfigFileParser {

	public CubeUpdaterConfigFileParser(File configFile) throws IOException {
		super(configFile);
	}

	@Override
	public Map<String, String> read() throws IOException {
		CubeTextConfigFileParser parser = new CubeTextConfigFileParser(configFile);
		return parser.read();
	}

}
