package fr.ac6.mcu.firmware.core;

import fr.ac6.mcu.firmware.core.script.Component;
import fr.ac6.mcu.firmware.core.script.ISFile;
import fr.ac6.mcu.firmware.core.script.SSubScript;
import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.utils.files.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * How the files of a firmware package go into projects. A script is a text file of lines
 * "&lt;keyword&gt; &lt;arguments&gt;" ('#' starts a comment; paths are '/'-separated, the source
 * ones relative to the firmware folder, the others to the project):
 * <ul>
 * <li>library &lt;source&gt; &lt;destination&gt;: a part of the firmware library</li>
 * <li>project &lt;source&gt; &lt;destination&gt;: a file or folder of the application project</li>
 * <li>exclude &lt;path&gt;: a library path left out of the build</li>
 * <li>component &lt;name&gt; user|auto: a component, that the user chooses or not</li>
 * <li>directory &lt;component&gt; &lt;source&gt; &lt;destination&gt;: a folder of a component</li>
 * <li>subscript &lt;component&gt; &lt;source&gt;: a script of a component</li>
 * <li>symbol &lt;component&gt; &lt;symbol&gt;: a symbol that a project with the component defines</li>
 * </ul>
 */
public class FirmwareScript {

	private final File file;
	private final List<ISFile> library = new ArrayList<>();
	private final List<ISFile> project = new ArrayList<>();
	private final List<String> excluded = new ArrayList<>();
	private final Map<String, Component> components = new LinkedHashMap<>();

	public FirmwareScript(File file) throws IOException {
		this.file = file;
		int number = 0;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			number++;
			// Drops the comment, trims and splits on blanks. A blank or comment-only line yields
			// one empty word and is skipped. A path cannot hold spaces.
			String[] words = line.replaceAll("#.*", "").trim().split("\\s+"); //$NON-NLS-1$ //$NON-NLS-2$
			if (words[0].isEmpty()) {
				continue;
			}
			if (words[0].equals("library") && words.length == 3) { //$NON-NLS-1$
				library.add(new ISFile(words[1], words[2]));
			} else if (words[0].equals("project") && words.length == 3) { //$NON-NLS-1$
				project.add(new ISFile(words[1], words[2]));
			} else if (words[0].equals("exclude") && words.length == 2) { //$NON-NLS-1$
				excluded.add(words[1]);
			} else if (words[0].equals("component") && words.length == 3) { //$NON-NLS-1$
				// Only "user" makes a component user-chosen; any other word makes it always taken.
				// A repeated name replaces the earlier component and everything attached to it.
				components.put(words[1], new Component(words[1], words[2].equals("user"))); //$NON-NLS-1$
			} else if (words[0].equals("directory") && words.length == 4 && components.containsKey(words[1])) { //$NON-NLS-1$
				components.get(words[1]).getListSDirectories().add(new ISFile(words[2], words[3]));
			} else if (words[0].equals("subscript") && words.length == 3 && components.containsKey(words[1])) { //$NON-NLS-1$
				components.get(words[1]).getListSSubScripts().add(new SSubScript(words[2]));
			} else if (words[0].equals("symbol") && words.length == 3 && components.containsKey(words[1])) { //$NON-NLS-1$
				components.get(words[1]).getListSymbols().add(words[2]);
			} else {
				// Any other keyword, or a wrong word count, rejects the whole script with its file
				// name and 1-based line number.
				throw new IOException(file.getName() + ":" + number + ": not a script line: " + line); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	public File getFile() {
		return file;
	}

	public List<Component> getListComponents() {
		// A new list on each call, but it holds the script's own components.
		return new ArrayList<>(components.values());
	}

	/** The components that the user chose, and those that are always taken */
	private List<Component> used(List<String> chosen) {
		List<Component> used = new ArrayList<>();
		for (Component component : components.values()) {
			if (!component.isUser() || (chosen != null && chosen.contains(component.getName()))) {
				used.add(component);
			}
		}
		return used;
	}

	/** Copies the firmware library into a library project */
	public void populateAutoLibrary(String firmwareLoc, String[] additionalLocs, IProject libProject) {
		copy(library, firmwareLoc, additionalLocs, libProject);
	}

	/** Copies the components into a library project */
	public void populateAddLibrary(String firmwareLoc, String[] additionalLocs, ArrayList<String> components, IProject libProject) {
		for (Component component : used(components)) {
			copy(component.getListSDirectories(), firmwareLoc, additionalLocs, libProject);
		}
	}

	/** Copies the firmware library and the components into the project itself */
	public void populateLibrary(String firmwareLoc, String[] additionalLocs, ArrayList<String> components, IProject project) {
		// The library goes first, so a component file with the same destination replaces the
		// library's copy.
		populateAutoLibrary(firmwareLoc, additionalLocs, project);
		populateAddLibrary(firmwareLoc, additionalLocs, components, project);
	}

	/** Copies the files of the application project */
	public void populateProject(String firmwareLoc, String[] additionalLocs, ArrayList<String> components, IProject project) {
		copy(this.project, firmwareLoc, additionalLocs, project);
	}

	/**
	 * @return the paths to leave out of the build: the library's in the project holding it, none in
	 *         the project using a library project
	 */
	public Map<IProject, ArrayList<IPath>> getExcluded(IProject proj, IProject libProj, ArrayList<String> components)
			throws CoreException {
		// The project gets an empty list and the library project every exclusion. When both are
		// the same project, the second put wins, so it gets the exclusions.
		Map<IProject, ArrayList<IPath>> map = new HashMap<>();
		map.put(proj, new ArrayList<>());
		ArrayList<IPath> paths = new ArrayList<>();
		for (String path : excluded) {
			paths.add(new Path(path));
		}
		map.put(libProj, paths);
		return map;
	}

	public List<String> getExtraSymbolList(ArrayList<String> components) {
		List<String> symbols = new ArrayList<>();
		for (Component component : used(components)) {
			symbols.addAll(component.getListSymbols());
		}
		return symbols;
	}

	/** Copies each file or folder, found in the firmware folder or else in an additional one */
	private static void copy(List<ISFile> files, String firmwareLoc, String[] additionalLocs, IProject project) {
		// The firmware folder is searched first, then the additional folders in order.
		List<String> locations = new ArrayList<>();
		locations.add(firmwareLoc);
		if (additionalLocs != null) {
			locations.addAll(List.of(additionalLocs));
		}
		File projectDir = project.getLocation().toFile();
		for (ISFile item : files) {
			for (String location : locations) {
				File source = new File(location, item.getSrcPath());
				// A source found in no location is skipped without a message.
				if (!source.exists()) {
					continue;
				}
				// The destination is relative to the project's file-system folder.
				File target = new File(projectDir, item.getDestPath());
				try {
					if (source.isDirectory()) {
						target.mkdirs();
						FileUtils.copyContentFolderInto(source, target);
					} else {
						// Creates the parent folders first, because Files.copy does not create
						// them.
						target.getParentFile().mkdirs();
						Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				} catch (IOException e) {
					MCUIdePlugin.log(e);
				}
				// Stops at the first location holding the source, even when copying from it
				// failed.
				break;
			}
		}
		try {
			// One refresh after all copies lets the workspace see the new files. It runs even if
			// copies failed.
			project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
		} catch (CoreException e) {
			MCUIdePlugin.log(e);
		}
	}
}
