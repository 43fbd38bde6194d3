package fr.ac6.mcu.ide.utils.cubelink;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the "key=value" lines of a Cube tool's text configuration file. Values are taken as
 * written, so Windows paths keep their backslashes; lines without '=' and '#' comments are skipped.
 */
public class CubeTextConfigFileParser {

	private final File configFile;

	public CubeTextConfigFileParser(File configFile) {
		this.configFile = configFile;
	}

	public Map<String, String> read() throws IOException {
		Map<String, String> properties = new HashMap<>();
		// ISO-8859-1 maps every byte to a character, so no input makes the decoding fail.
		for (String line : Files.readAllLines(configFile.toPath(), StandardCharsets.ISO_8859_1)) {
			int separator = line.indexOf('=');
			// A separator at index 0 means an empty key, so such lines are skipped. A later
			// duplicate key overwrites an earlier one.
			if (separator > 0 && !line.trim().startsWith("#")) { //$NON-NLS-1$
				properties.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
			}
		}
		return properties;
	}
}
