/*
 * A yes/no question dialog with a "Don't ask me again" checkbox. A choice remembered under the
 * dialog's identifier is stored in an XML settings file in the plugin configuration location.
 * While that choice exists, open() returns it without showing anything. Pressing a button with the
 * box ticked records the choice in freshly loaded settings, and close() writes them back to the
 * file.
 */
package fr.ac6.mcu.ide.ui.project.internal;

import fr.ac6.mcu.ide.MCUIdePlugin;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class MCUMessageDialog extends MessageDialog {

	/**
	 * Key inside each dialog's settings section holding the remembered answer.
	 */
	private static final String CHOICE_TO_REMIND = "CHOICE_TO_REMIND";
	
	private final String DIALOG_IDENTIFIER;

	private Button remindChoiceButton;
	private IDialogSettings settings;

	/**
	 * Returns true for Yes (index 0), which is also the default button; a remembered choice
	 * answers without any window.
	 */
	public static boolean openQuestionWithCheckbox(Shell parent, String title, String message, String dialogID) {
		MCUMessageDialog dialog = new MCUMessageDialog(parent, title, null, message,
				MessageDialog.QUESTION, new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL }, 0, dialogID);
		dialog.setShellStyle(dialog.getShellStyle() | SWT.SHEET);
		if (dialog.open() == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns TRUE or FALSE for a remembered choice, or null when none is stored. Any stored text
	 * other than "true" (ignoring case) parses to false.
	 */
	public static Boolean getUserChoice(String dialogIdentifier) {
		IDialogSettings s = getDialogSettings();
		if (s != null) {
			s = s.getSection(dialogIdentifier);
			if (s!=null) {
				String choice = s.get(CHOICE_TO_REMIND);
				if (choice!=null) {
					return new Boolean(choice);
				}
			}
		}
		return null;
	}

	/**
	 * Reads the file again on each call. A missing file yields empty settings, and a load error is
	 * logged.
	 */
	public static DialogSettings getDialogSettings() {
		DialogSettings d = null;
		File settingsFile = getDialogSettingsFile();
		d = new DialogSettings(MCUMessageDialog.class.getName());
		if (settingsFile.exists()) {
			try {
				d.load(settingsFile.getAbsolutePath());
				MCUIdePlugin.debugLog("fr.ac6.mcu.ide/debug/project_importer", String.format("Loaded user choice from '%s'", settingsFile.getAbsolutePath()));
			} catch (IOException e) {
				MCUIdePlugin.log(e);
			}
		}
		return d;
	}

	public static File getDialogSettingsFile() {		
		File plugConfLoc = MCUIdePlugin.getPluginConfigurationLocation();
		File settingsFile = new File(plugConfLoc, MCUMessageDialog.class.getSimpleName()+".xml");
		return settingsFile;
	}

	private MCUMessageDialog(Shell shell, String title, Image image, String msg, int type, String[] buttonLabels,
			int index, String dialogID) {
		super(shell, title, image, msg, type, buttonLabels, index);
		DIALOG_IDENTIFIER = dialogID;
	}

	@Override
	public int open() {
		Boolean choice = getUserChoice(DIALOG_IDENTIFIER);
		// For example, a stored "false" returns 1, the No index, without showing the dialog.
		return choice != null ? (choice ? 0 : 1) : super.open();
	}

	@Override
	protected Control createCustomArea(Composite parent) {
		Composite customComposite = new Composite(parent, SWT.NONE);
		customComposite.setLayout(new FillLayout());
		remindChoiceButton = new Button(customComposite, SWT.CHECK);
		remindChoiceButton.setText("Don't ask me again");
		return customComposite;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// The checkbox exists here because createCustomArea runs while the dialog is built, before
		// any button can be pressed.
		if (remindChoiceButton.getSelection()) {
			settings = getDialogSettings();
			if (settings != null) {
				IDialogSettings section = DialogSettings.getOrCreateSection(settings, DIALOG_IDENTIFIER);
				// Stores true only for Yes; any other button stores false.
				section.put(CHOICE_TO_REMIND, buttonId == 0);
			}
		}
		super.buttonPressed(buttonId);
	}

	@Override
	public boolean close() {
		// Settings are non-null only when the box was ticked, so the file is written only then. It
		// keeps the sections of other dialogs that were loaded with it.
		if (settings != null) {
			try {
				File settingsFile = getDialogSettingsFile();
				settings.save(settingsFile.getAbsolutePath());
				MCUIdePlugin.debugLog("fr.ac6.mcu.ide/debug/project_importer", String.format("Saved user choice into '%s'", settingsFile.getAbsolutePath()));
			} catch (IOException e) {
				MCUIdePlugin.log(e);
			}
		}
		return super.close();
	}
}
