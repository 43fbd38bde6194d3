/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.core.templateengine.process;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/** Helpers of the template engine: templates hold $(name) macros */
public class ProcessHelper {
	private static final Pattern MACRO = Pattern.compile("\\$\\(([^)]+)\\)");

	public static String readFromFile(URL url) throws IOException {
		try (InputStream in = url.openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static Set<String> getReplaceKeys(String text) {
		Set<String> keys = new LinkedHashSet<>();
		Matcher matcher = MACRO.matcher(text);
		while (matcher.find()) {
			keys.add(matcher.group(1));
		}
		return keys;
	}

	/** Replaces each macro of the keys that has a value; the others stay as they are */
	public static String getValueAfterExpandingMacros(String text, Set<String> keys, Map<String, String> values) {
		String result = text;
		for (String key : keys) {
			if (values.get(key) != null) {
				result = result.replace("$(" + key + ")", values.get(key));
			}
		}
		return result;
	}

	/** Creates the folder and its missing parents */
	public static void mkdirs(IProject project, IFolder folder) throws CoreException {
		IContainer parent = folder.getParent();
		if (parent instanceof IFolder && !parent.exists()) {
			mkdirs(project, (IFolder) parent);
		}
		if (!folder.exists()) {
			folder.create(true, true, null);
		}
	}
}
