/*
 * Shows a modal license notice with an acceptance check box and an Ok button, and reports whether
 * the box was ticked when Ok was pressed. open() builds the widgets in a fresh shell and runs its
 * own event loop until the shell is disposed. It then returns the isValid field that the Ok
 * listener sets. Closing the window without Ok returns the field's prior value, which is false on
 * a new instance.
 */
package fr.ac6.mcu.ide.ui.dialogs;

import fr.ac6.mcu.ide.MCUIdePlugin;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LicenseDialog extends Dialog {
	/**
	 * Kept as fields so the Ok listener can read the check box state at the moment it is pressed.
	 */
	private Button checkLicense;
	private Button btnOk;
	/**
	 * Result of open(). Only the Ok listener writes it, and nothing resets it between calls.
	 */
	private boolean isValid = false;

	public LicenseDialog(Shell parent) {
		super(parent);
	}

	public boolean open() {
		Shell parent = getParent();
		Display display = parent.getDisplay();

		// Add a Shell to the dialog
		final Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);

		// Set the dialog size
		shell.setSize(400, 250);

		// Set the dialog title
		shell.setText("License Agreement");

		shell.setImage(MCUIdePlugin.getImage("icons/openstm32_icon_16.png"));

		GridLayout layout = new GridLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		shell.setLayout(layout);

		// Create a label for message
		Label msgLabel = new Label(shell, SWT.NONE);
		msgLabel.setText("You must accept the terms of this agreement before continuing.");
		GridData data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.horizontalAlignment = GridData.FILL;
		msgLabel.setLayoutData(data);

		// Create text for license information
		Text textLicense = new Text(shell, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.H_SCROLL);
		textLicense
				.setText("Firmware for STM32 boards are distributed under STLiberty license. Some parts are under GPL license. "
						+ "For commercial usage, please refer to the copyright owner.\n"
						+ "(The license type is diplayed in the source code header)");
		// FILL_BOTH lets the license text take the leftover space of the 400x250 shell, while the
		// label, check box and button keep their natural height.
		textLicense.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Create agree check box
		checkLicense = new Button(shell, SWT.CHECK);
		checkLicense.setText("I accept the agreement.");

		// Create OK Button
		btnOk = new Button(shell, SWT.PUSH);
		btnOk.setText("Ok");
		data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.horizontalAlignment = GridData.FILL;
		data.verticalAlignment = GridData.FILL;
		btnOk.setLayoutData(data);
		btnOk.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Ticking the box alone neither closes the dialog nor accepts. Only its state at
				// the time Ok is pressed counts, so pressing Ok unticked returns false.
				isValid = checkLicense.getSelection();
				shell.dispose();
			}
		});

		// Open the dialog and wait until it is closed
		shell.open();
		// Local event loop that runs the listener and exits when the shell is disposed, whether by
		// Ok or by the close box.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return isValid;
	}
}
