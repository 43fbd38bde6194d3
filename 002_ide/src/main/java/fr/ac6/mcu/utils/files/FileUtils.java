package fr.ac6.mcu.utils.files;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * File helpers shared by the plug-in's features.
 */
public final class FileUtils {

	private FileUtils() {
	}

	/** The name without its last extension: "board.xml" gives "board" */
	public static String stripExtension(String fileName) {
		// With dot > 0, ".project" stays whole. "a.tar.gz" gives "a.tar", and a name without a dot
		// is unchanged.
		int dot = fileName.lastIndexOf('.');
		return dot > 0 ? fileName.substring(0, dot) : fileName;
	}

	/** The last segment of a path or URL */
	public static String getFileName(String path) {
		if (path == null) {
			return null;
		}
		// Both '/' and the system separator split segments. With no separator the whole string is
		// returned, and with a trailing one an empty string.
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar)) + 1);
	}

	/** The file or folder of this name directly in the directory, or null */
	public static File hasFile(File directory, String name) {
		File file = new File(directory, name);
		// A folder of that name counts too.
		return file.exists() ? file : null;
	}

	/** A copy of the file in the temporary folder, deleted when the program ends */
	public static File createTemporaryFileClone(File file) throws IOException {
		// File.createTempFile throws IllegalArgumentException when the prefix is shorter than
		// three characters, as "ab.txt" gives.
		File clone = File.createTempFile(stripExtension(file.getName()), ".tmp"); //$NON-NLS-1$
		// The file is deleted only when the JVM exits normally.
		clone.deleteOnExit();
		Files.copy(file.toPath(), clone.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return clone;
	}

	/** Copies the file to the root of the project, replacing one of the same name */
	public static void copyFileIntoProject(File file, IProject project) throws IOException {
		Files.copy(file.toPath(), project.getLocation().toFile().toPath().resolve(file.getName()),
				StandardCopyOption.REPLACE_EXISTING);
		try {
			// Refreshing one level is enough to make the workspace see the new file at the root.
			project.refreshLocal(IResource.DEPTH_ONE, new NullProgressMonitor());
		} catch (CoreException e) {
			throw new IOException(e);
		}
	}

	/** Deletes the files of this name anywhere in the project */
	public static void removeFileInProject(IProject project, final String fileName) throws CoreException {
		project.accept(new IResourceVisitor() {
			@Override
			public boolean visit(IResource resource) throws CoreException {
				if (resource instanceof IFile && resource.getName().equals(fileName)) {
					resource.delete(true, new NullProgressMonitor());
				}
				// Returning true makes the visitor descend into folders.
				return true;
			}
		});
	}

	/**
	 * Copies the tree of the source folder into the target folder.
	 * 
	 * @param overwrite whether a file that the target already has is replaced
	 * @param deleteSource whether the source folder is deleted afterwards
	 */
	public static void merge(File source, File target, boolean overwrite, boolean deleteSource) throws IOException {
		for (Path file : files(source.toPath())) {
			copyTo(source, file, target, overwrite);
		}
		if (deleteSource) {
			// The source is deleted only after every file was copied.
			delete(source.toPath());
		}
	}

	/** Copies a file of the source folder to the same place under the target folder */
	private static void copyTo(File source, Path file, File target, boolean overwrite) throws IOException {
		// Source /a, file /a/b/c.h and target /t give /t/b/c.h.
		Path to = target.toPath().resolve(source.toPath().relativize(file).toString());
		Files.createDirectories(to.getParent());
		// Without overwrite, a file already in the target is kept.
		if (overwrite || !Files.exists(to)) {
			Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** The files under the folder, at any depth */
	private static List<Path> files(Path folder) {
		List<Path> files = new ArrayList<>();
		// listFiles gives null for a non-folder or on an I/O error, which yields an empty list.
		// Empty folders are never listed, so they are not copied.
		File[] children = folder.toFile().listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					files.addAll(files(child.toPath()));
				} else if (child.isFile()) {
					files.add(child.toPath());
				}
			}
		}
		return files;
	}

	public static void copyContentFolderInto(File source, File target) throws IOException {
		copyContentFolderInto(source, target, null);
	}

	/** Copies what the source folder holds into the target folder, replacing files of the same name */
	public static void copyContentFolderInto(File source, File target, IFolderCopyMonitorAdapter monitor) throws IOException {
		List<Path> files = files(source.toPath());
		if (monitor != null) {
			monitor.startTask(source, files.size());
		}
		for (Path from : files) {
			// endTask is still called after a cancellation.
			if (monitor != null && monitor.isCanceled()) {
				break;
			}
			copyTo(source, from, target, true);
			if (monitor != null) {
				monitor.worked();
			}
		}
		if (monitor != null) {
			monitor.endTask();
		}
	}

	/** Deletes the file, or the folder with all it holds; nothing when it does not exist */
	public static void delete(Path path) throws IOException {
		// With NOFOLLOW_LINKS a link is deleted itself and its target is left alone.
		if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
			return;
		}
		// Children go first, since Files.delete fails on a folder that is not empty.
		File[] children = Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) ? path.toFile().listFiles() : null;
		if (children != null) {
			for (File child : children) {
				delete(child.toPath());
			}
		}
		Files.delete(path);
	}

	/** Moves the file or folder, by copy and delete when a rename is not possible */
	public static void move(Path source, Path target) throws IOException {
		if (Files.exists(target)) {
			throw new FileAlreadyExistsException(target.toString());
		}
		if (!Files.isDirectory(source)) {
			// Files.move moves a plain file across file stores by itself, so only a folder needs
			// the fallback.
			Files.move(source, target);
			return;
		}
		try {
			Files.move(source, target);
		} catch (IOException e) {
			// a folder that another file system holds
			Files.createDirectories(target);
			copyContentFolderInto(source.toFile(), target.toFile());
			delete(source);
		}
	}
}
