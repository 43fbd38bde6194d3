/*
 * Shows a small modal window saying the library is missing, offers two buttons, and returns which
 * one was pressed as one of the three string constants. open() builds the shell, and each button
 * listener writes the shared choice field and then disposes the shell. Disposing the shell ends
 * the local event loop, so open() can return that field. Closing the window without pressing a
 * button leaves choice unchanged.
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

public class InstallDialog extends Dialog {
	public static final String CHOICE_INSTALL = "install";
	public static final String CHOICE_NOTICE = "notice";
	public static final String CHOICE_QUIT = "quit";
	/**
	 * Starting answer, CHOICE_QUIT on a new instance. It is not reset inside open(), so a second
	 * call on the same instance starts from the previous answer.
	 */
	private String choice = CHOICE_QUIT;

	public InstallDialog(Shell parent) {
		super(parent);
	}

	/**
	 * Blocks until the shell is disposed, then returns the recorded choice. It pumps the display's
	 * events itself, so it must run on that display's UI thread.
	 */
	public String open() {
		Shell parent = getParent();
		Display display = parent.getDisplay();

		// Add a Shell to the dialog
		final Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);

		// Set the dialog size
		shell.setSize(300, 125);

		// Set the dialog title
		shell.setText("Firmware installation");

		shell.setImage(MCUIdePlugin.getImage("icons/openstm32_icon_16.png"));

		// No column count is set, so the GridLayout keeps its default single column and the label
		// and buttons stack vertically.
		GridLayout layout = new GridLayout();
		layout.marginHeight = 4;
		layout.marginWidth = 4;
		shell.setLayout(layout);

		// Create a label for message
		Label msgLabel = new Label(shell, SWT.NONE);
		msgLabel.setText("The library is not detected, it has to be install :");
		GridData data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.horizontalAlignment = GridData.FILL;
		data.horizontalSpan = 2;
		msgLabel.setLayoutData(data);

		// Create library download button
		final Button btnInstall = new Button(shell, SWT.PUSH);
		btnInstall.setText("Launch library installation");
		data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.horizontalAlignment = GridData.FILL;
		data.verticalAlignment = GridData.FILL;
		data.horizontalSpan = 2;
		btnInstall.setLayoutData(data);
		btnInstall.addSelectionListener(new SelectionListener() {

			// Only widgetSelected acts; the default-selection callback is left empty on purpose.
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The answer is stored before disposing the shell, because disposal ends the loop
				// in open(), which then reads choice.
				choice = CHOICE_INSTALL;
				shell.dispose();
			}
		});

		// Create library notice button
		final Button btnNotice = new Button(shell, SWT.PUSH);
		btnNotice.setText("Set library location (if library already installed)");
		data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.horizontalAlignment = GridData.FILL;
		data.verticalAlignment = GridData.FILL;
		data.horizontalSpan = 2;
		btnNotice.setLayoutData(data);
		btnNotice.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				choice = CHOICE_NOTICE;
				shell.dispose();
			}
		});

		// Open the dialog and wait until it is closed
		shell.open();
		// readAndDispatch runs the listeners above, and sleep waits whenever no event is queued.
		// The loop exits once a listener or the window's close box disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return choice;
	}
}
