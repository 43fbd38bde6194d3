/*
 * Base for config-file readers: the public constructor stores the file first, then runs the
 * subclass's read() once and caches its key-value pairs. getProperty serves those pairs, giving
 * null for absent keys.
 */
package fr.ac6.mcu.ide.utils.cubelink;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class CubeConfigFileParser {
	
	private CubeConfigFileParser() {
		
	}
	
	public CubeConfigFileParser(File configFile) throws IOException {
		this.configFile = configFile;
		configPropertyMap.putAll(read());
	}
	    
	public abstract Map<String, String> read() throws IOException;

	public String getProperty(String propertyKey) {
		return configPropertyMap.get(propertyKey);
	}

	protected File configFile;
	
	private Map<String, String> configPropertyMap = new HashMap<String, String>();

    
}
