/*
 * Static helpers for file-system work: recursive delete, move, byte-for-byte copy, copy with text
 * substitution, and a search for an eclipse launcher up the folder tree. They hold no state. Each
 * reports its outcome as a boolean or null result plus a message on the project importer debug
 * trace. Directory moves and deletes recurse into their own methods one entry at a time.
 */
package fr.ac6.mcu.ide.ui.project.internal;

import fr.ac6.mcu.ide.MCUIdePlugin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class MCUFileUtils {

	private static void trace(String msg) {
		MCUIdePlugin.debugLog("fr.ac6.mcu.ide/debug/project_importer", msg);
	}

	/**
	 * Deletes depth-first so a directory is already empty when its own delete() runs. A null or
	 * missing file gives false. Results of child deletes are dropped, so only the final delete of
	 * the given file decides the return value, but a child left behind makes that delete fail.
	 */
	public static boolean deleteFile(File file) {
		if (file != null && file.exists()) {
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				if (files != null) {
					for (File f : files) {
						deleteFile(f);
					}
				}
			}
			boolean ret = file.delete();
			if (ret) {
				trace("[INFO] deleted file '" + file.getAbsolutePath() + "'");
			} else {
				trace("[ERROR] FAILED to delete file '" + file.getAbsolutePath() + "'");
			}
			return ret;
		} else {
			return false;
		}
	}

	/**
	 * Cases are checked in order. A directory moved into an existing directory lands inside it
	 * under its own name, e.g. src into out becomes out/src. A directory moved to a missing path
	 * becomes that new folder. A file moved into a directory keeps its name. Anything else is a
	 * plain rename.
	 */
	public static boolean moveFile(File fromFile, File toFile) {
		if (toFile == null || fromFile == null) {
			trace("[ERROR] move file failed, source or destination is null");
			return false;
		} else if (!fromFile.exists()) {
			trace("[ERROR] move file failed, source does not exist '" + fromFile.getPath() + "'");
			return false;
		} else if (fromFile.isDirectory() && toFile.isFile()) {
			trace("[ERROR] move file failed, source is a directory and dest is an existing file : src='" + fromFile.getPath() + "' dst='" + toFile.getPath() + "'");
			return false;
		} else if (fromFile.isDirectory()) {
			if (toFile.isDirectory()) {
				toFile = new File(toFile, fromFile.getName());
				if (!toFile.isDirectory()) {
					toFile.mkdir();
					trace("[INFO] created new folder '" + toFile.getPath() + "'");
				}
			} else if (!toFile.exists()) {
				toFile.mkdir();
				trace("[INFO] created new folder '" + toFile.getPath() + "'");
			}
			File[] files = fromFile.listFiles();
			boolean ret = true;
			for (File f : files) {
				// Failures are ANDed into ret but the loop goes on, so the other entries are still
				// moved.
				ret &= moveFile(f, new File(toFile, f.getName()));
			}
			// The emptied source directory goes too; it stays when an entry could not be moved
			ret &= fromFile.delete();
			return ret;
		} else if (fromFile.isFile() && toFile.isDirectory()) {
			// Re-enters with the full target path so the final rename happens in the last branch.
			return moveFile(fromFile, new File(toFile, fromFile.getName()));
		} else {
			// The whole move rests on renameTo, whose success depends on the platform and file
			// systems involved; a false result is passed straight back.
			boolean ret = fromFile.renameTo(toFile);
			if (ret) {
				trace("[INFO] moved file : src='" + fromFile.getPath() + "' to dst='" + toFile.getPath() + "'");
			} else {
				trace("[ERROR] moved file failed : src='" + fromFile.getPath() + "' dst='" + toFile.getPath() + "'");
			}
			return ret;
		}
	}

	public static boolean copyFile(File fromFile, File toFile) {
		// Bytes are streamed through this buffer unchanged, so binary files copy intact. An
		// existing target file is overwritten.
		byte[] buffer = new byte[4096*1024]; //4M buffer
		FileInputStream from = null;
		FileOutputStream to = null;

		if (fromFile == null || !fromFile.isFile()) {
			trace("[ERROR] copy failed because source File is null or is not a file: src='" + fromFile + "'");
			return false;
		} else {
			if (toFile.isDirectory()) {
				toFile = new File(toFile, fromFile.getName());
			}
			try {
				from = new FileInputStream(fromFile);
				to = new FileOutputStream(toFile);

				int bytesRead;
				while ((bytesRead = from.read(buffer)) != -1) {
					to.write(buffer, 0, bytesRead);
				}
			} catch (FileNotFoundException e) {
				MCUIdePlugin.logException(e);
				trace("[ERROR] copy failed : FileNotFoundException (see the log for more details)");
				return false;
			} catch (IOException e) {
				MCUIdePlugin.logException(e);
				trace("[ERROR] copy failed : IOException (see the log for more details)");
				return false;
			} finally {
				// Both streams are closed on every path, including the early false returns from
				// the catch blocks. Close errors are ignored.
				if (from != null)
					try {
						from.close();
					} catch (IOException e) {
						;
					}
				if (to != null)
					try {
						to.close();
					} catch (IOException e) {
						;
					}
			}
		}

		trace("[INFO] copied src='" + fromFile.getPath() + "' to dest='" + toFile.getPath() + "'");

		return true;
	}

	/**
	 * Copies a text file line by line, replacing occurrences of the map's keys with their values.
	 * The keys are joined into one alternation, e.g. keys A and B give the pattern (A|B). The
	 * pattern is built before the source is checked.
	 */
	public static boolean copyFile(File fromFile, File toFile, Map<String, String> replacement) {
		StringBuilder regex = new StringBuilder();
		BufferedReader from = null;
		BufferedWriter to = null;

		String[] keys = replacement.keySet().toArray(new String[replacement.size()]);
		for (int i=0; i<keys.length; i++) {
			if (i==0) regex.append('(');
			regex.append(keys[i]);
			if (i!=keys.length-1) {
				regex.append("|");
			}
			if (i==keys.length-1)
				regex.append(")");
		}
		Pattern p = Pattern.compile(regex.toString());

		if (fromFile == null || !fromFile.isFile()) {
			trace("[ERROR] copy failed because source File is null or is not a file: src='" + fromFile + "'");
			return false;
		} else {
			if (toFile.isDirectory()) {
				toFile = new File(toFile, fromFile.getName());
			}
			try {
				from = new BufferedReader(new InputStreamReader(new FileInputStream(fromFile)));
				to = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(toFile)));

				String line;
				while((line = from.readLine()) != null) {
					Matcher matcher = p.matcher(line);
					// Lines starting with rem are copied without any substitution.
					if (!line.startsWith("rem") && matcher.find()) {
						// Each key found on the line is handled in turn. Because replace() works
						// on literal text, every occurrence of that exact match is substituted.
						do {
							String group = matcher.group();
							// The matched text is used as the map key to find its replacement
							// value.
							String replace = replacement.get(group);
							line = line.replace(group, replace);
							trace(String.format("[INFO] copy: replaced '%s' by '%s' into '%s' (from '%s')", group, replace, toFile.getAbsolutePath(), fromFile.getAbsolutePath()));
						} while (matcher.find());
					}
					// Every line is written with a \n ending whatever the source used, and both
					// sides use the platform default charset.
					to.write(line+"\n");
				}
				// Closed here, so a failed final write is reported as a failed copy
				to.close();
			} catch (FileNotFoundException e) {
				MCUIdePlugin.logException(e);
				trace("[ERROR] copy failed : FileNotFoundException (see the log for more details)");
				return false;
			} catch (IOException e) {
				MCUIdePlugin.logException(e);
				trace("[ERROR] copy failed : IOException (see the log for more details)");
				return false;
			} finally {
				if (from != null)
					try {
						from.close();
					} catch (IOException e) {
						;
					}
				if (to != null)
					try {
						to.close();
					} catch (IOException e) {
						;
					}
			}
		}

		trace("[INFO] copied src='" + fromFile.getPath() + "' to dest='" + toFile.getPath() + "'");

		return true;
	}

	/**
	 * Looks for the eclipse launcher in the given folder and its parents.
	 *
	 * @param path file or folder to start the search from
	 * @return File path of the eclipse launcher, null if not found
	 */
	public static File getSystemWorkbenchLauncher(File path) {
		// Stops at a missing path or once getParentFile() runs out at the root, returning null.
		if (path == null || !path.exists()) {
			return null;
		}
		else if (path.isFile()) {
			return getSystemWorkbenchLauncher(path.getParentFile());
		}
		else {
			trace("[INFO] Looking for eclipse executable into "+path.getAbsolutePath());
			File[] files = path.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if ( pathname.isFile() && ( pathname.getName().equals("eclipse.exe") || pathname.getName().equals("eclipse") ) ) {
						return true;
					} else {
						return false;
					}
				}
			});
			// If both names are present, whichever listFiles returns first is chosen.
			if (files.length > 0) {
				trace("[INFO] Found eclipse.exe : "+files[0].getAbsolutePath());
				return files[0];
			}
			else {
				return getSystemWorkbenchLauncher(path.getParentFile());
			}
		}
	}

}
