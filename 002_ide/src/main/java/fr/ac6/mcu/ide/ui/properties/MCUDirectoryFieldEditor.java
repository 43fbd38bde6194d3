package fr.ac6.mcu.ide.ui.properties;

import java.io.File;

import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.widgets.Composite;

/**
 * Version of the DirectoryFieldEditor widget where a path is considered valid
 * when it is an existing directory or when a directory can be created at that location.
 */
public class MCUDirectoryFieldEditor extends DirectoryFieldEditor {

	/**
	 * No-argument constructor for subclasses; it creates no control and sets no preference name.
	 */
	protected MCUDirectoryFieldEditor() {
		super();
	}

	/**
	 * Builds and lays out the editor immediately, validating on every keystroke instead of only
	 * when focus leaves the field.
	 */
	public MCUDirectoryFieldEditor(final String name, final String labelText, final Composite parent) {
		super();
		this.init(name, labelText);
		this.setChangeButtonText(JFaceResources.getString("openBrowse"));  //$NON-NLS-1$
		this.setValidateStrategy(VALIDATE_ON_KEY_STROKE);
		this.createControl(parent);
	}

	@Override
	protected boolean checkState() {
		if (this.getTextControl() == null) {
			showErrorMessage();
			return false;
		}

		// Use the raw text of the control
		String dirName = this.getTextControl().getText();
		// Only an exactly empty field is rejected here; whitespace-only text gets past this check
		// and is trimmed below.
		if (dirName.isEmpty() && !this.isEmptyStringAllowed()) {
			showErrorMessage();
			return false;
		}
		if (dirName.isEmpty()) {
			clearErrorMessage();
			return true;
		}

		dirName = dirName.trim();

		File file = new File(dirName); 
		boolean tobeDelete = false;
		// File.mkdir creates only the last path element, so a path whose parent is missing fails
		// the probe and is reported invalid.
		if (!file.exists()) {
			// probe the path by temporarily creating the directory
			file.mkdir();
			tobeDelete = true;
		}
		if (file.isDirectory()) {
			// The probe directory is removed again, so validating never leaves a new directory
			// behind.
			if (tobeDelete) {
				file.delete();
			}
			clearErrorMessage();
			return true;
		}
		// Also removes the probe directory when the path turned out not to be a directory.
		if (tobeDelete) {
			file.delete();
		}
		showErrorMessage();
		return false;
	}
}
