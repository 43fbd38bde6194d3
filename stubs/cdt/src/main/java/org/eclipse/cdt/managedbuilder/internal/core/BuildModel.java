/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;

/** The build definitions, read once from the buildDefinitions extensions of every plug-in */
public final class BuildModel {
	public static final String EXTENSION_POINT = "org.eclipse.cdt.managedbuilder.core.buildDefinitions";

	private static final Map<String, ToolChain> toolChains = new LinkedHashMap<>();
	private static final Map<String, Tool> tools = new LinkedHashMap<>();
	private static final Map<String, Option> options = new LinkedHashMap<>();
	private static final Map<String, ProjectType> projectTypes = new LinkedHashMap<>();
	private static final AtomicInteger counter = new AtomicInteger((int) (System.currentTimeMillis() % 100000));
	private static boolean loaded;

	private BuildModel() {
	}

	public static int nextNumber() {
		return counter.incrementAndGet();
	}

	private static synchronized void load() {
		if (loaded) {
			return;
		}
		loaded = true;
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
			try {
				switch (element.getName()) {
				case "toolChain":
					addToolChain(new ToolChain(element, null));
					break;
				case "tool":
					addTool(new Tool(element, null));
					break;
				case "projectType":
					ProjectType type = new ProjectType(element);
					projectTypes.put(type.getId(), type);
					break;
				// Other top-level elements, such as builder or targetPlatform, which CDT reads,
				// are skipped here.
				default:
					break;
				}
			} catch (Exception e) {
				ILog.of(BuildModel.class).error("Cannot read the build definition " + element.getAttribute("id"), e);
			}
		}
		options.values().forEach(o -> o.resolve(options));
		tools.values().forEach(Tool::resolve);
		toolChains.values().forEach(ToolChain::resolve);
	}

	static Option addOption(Option option) {
		options.put(option.getId(), option);
		return option;
	}

	static Tool addTool(Tool tool) {
		tools.put(tool.getId(), tool);
		return tool;
	}

	static ToolChain addToolChain(ToolChain toolChain) {
		toolChains.put(toolChain.getId(), toolChain);
		return toolChain;
	}

	static Tool tool(String id) {
		return tools.get(id);
	}

	public static ToolChain toolChain(String id) {
		load();
		return toolChains.get(id);
	}

	public static java.util.Collection<ProjectType> projectTypes() {
		load();
		return projectTypes.values();
	}

	public static ProjectType projectType(String id) {
		load();
		return projectTypes.get(id);
	}
}
