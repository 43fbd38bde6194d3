/*
 * Asks for the root directory of an already installed firmware library and returns the text of the
 * path field. open() lays out a two-column grid: a full-width label, the path field beside a
 * Browse button, an info message area, and a full-width OK button. Browse opens a native directory
 * chooser that fills the field and remembers the choice in a static field shared by every instance
 * of this class. OK copies the field text into initialPath and disposes the shell. Closing the
 * window any other way returns null on a new instance.
 */
package fr.ac6.mcu.ide.ui.dialogs;

import fr.ac6.mcu.ide.MCUIdePlugin;

import java.io.File;

import org.eclipse.core.runtime.Path;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;

public class SetLocalFirmwareDialog extends Dialog {
	/**
	 * Result of open(). It stays null unless OK was pressed, and the text is returned as typed,
	 * with no trimming or existence check.
	 */
	private String initialPath = null;

	// Location
	private Text directoryPathField;

	private Button browseDirectoriesButton;

	/**
	 * Static, so the last directory picked with Browse seeds the chooser in later dialogs of this
	 * class whenever their field is empty. The empty string means nothing has been browsed yet.
	 */
	private static String previouslyBrowsedDirectory = "";

	public SetLocalFirmwareDialog(Shell parent) {
		super(parent);
	}

	public String open() {
		Shell parent = getParent();
		Display display = parent.getDisplay();

		// Add a Shell to the dialog
		final Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);

		// Set the dialog title
		shell.setText("Firmware location");

		// Set the dialog size
		shell.setSize(400, 180);

		GridLayout layout = new GridLayout();
		layout.marginHeight = 4;
		layout.marginWidth = 4;
		// Two columns let the path field and the Browse button share one row; widgets with
		// horizontalSpan 2 take a full row.
		layout.numColumns = 2;
		shell.setLayout(layout);

		// Create a label for message
		Label msgLabel = new Label(shell, SWT.NONE);
		msgLabel.setText("Select the library root directory :");
		GridData data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.horizontalAlignment = GridData.FILL;
		data.horizontalSpan = 2;
		msgLabel.setLayoutData(data);

		directoryPathField = new Text(shell, SWT.BORDER);
		// The alignment given to the constructor is replaced by FILL just below, so the field
		// stretches up to the Browse button.
		data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		data.grabExcessHorizontalSpace = true;
		data.horizontalAlignment = GridData.FILL;
		directoryPathField.setLayoutData(data);

		browseDirectoriesButton = new Button(shell, SWT.PUSH);
		browseDirectoriesButton.setText("Browse");
		browseDirectoriesButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleLocationDirectoryButtonPressed();
			}
		});

		// Create text for message
		createMsgArea(shell);

		// Create OK button
		Button btnOk = new Button(shell, SWT.PUSH);
		btnOk.setText("OK");
		data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		data.grabExcessHorizontalSpace = true;
		data.horizontalAlignment = GridData.FILL;
		// The message area grabs the extra vertical space, and SWT.BOTTOM keeps OK against the
		// lower edge when the shell is resized.
		data.verticalAlignment = SWT.BOTTOM;
		data.horizontalSpan = 2;
		btnOk.setLayoutData(data);
		btnOk.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {

			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// An empty field yields an empty string here, not null, so callers can tell OK
				// with no path from a closed window.
				initialPath = directoryPathField.getText();
				System.out.println("PATH : " + initialPath);
				shell.dispose();
			}
		});

		// Open the dialog and wait until it is closed
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return initialPath;
	}

	/**
	 * Adds a full-width composite that grabs both directions and holds an info icon beside a
	 * wrapped, read-only message in its own two-column grid. Its vertical grab is what absorbs
	 * extra height when the dialog grows.
	 */
	private void createMsgArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		composite.setLayoutData(data);

		GridLayout layout = new GridLayout(2, false);
		composite.setLayout(layout);

		Label descLabel = new Label(composite, SWT.NONE);
		Image image = MCUIdePlugin.getImage("icons/info_icon.png");
		descLabel.setImage(image);
		data = new GridData(SWT.FILL, SWT.TOP, true, true, 1, 1);
		descLabel.setLayoutData(data);

		Text textMsg = new Text(composite, SWT.READ_ONLY | SWT.MULTI | SWT.WRAP | SWT.TRANSPARENT);
		textMsg.setText("Please indicate where the firmware has been installed (same location as the one selected on the previous wizard)");
		data = new GridData(SWT.FILL, SWT.TOP, true, true, 1, 1);
		textMsg.setLayoutData(data);
	}

	/**
	 * Starts the chooser at the trimmed field text, else at the last browsed directory, else at
	 * the workspace root location. On cancel the chooser returns null, and both the field and the
	 * remembered directory stay as they were.
	 */
	protected void handleLocationDirectoryButtonPressed() {
		DirectoryDialog dialog = new DirectoryDialog(directoryPathField.getShell(), SWT.SHEET);
		dialog.setMessage("Select the installed firmware root directory");

		// Trimming makes a field holding only spaces count as empty, so the remembered directory
		// is used instead.
		String dirName = directoryPathField.getText().trim();
		if (dirName.length() == 0) {
			dirName = previouslyBrowsedDirectory;
		}

		if (dirName.length() == 0) {
			dialog.setFilterPath(IDEWorkbenchPlugin.getPluginWorkspace().getRoot().getLocation().toOSString());
		} else {
			// A typed path that does not exist sets no filter path, leaving the chooser at its own
			// default start directory.
			File path = new File(dirName);
			if (path.exists())
				dialog.setFilterPath(new Path(dirName).toOSString());
		}

		String selectedDirectory = dialog.open();
		// The remembered directory is updated only on a real selection, so cancelling keeps the
		// previous one for the next Browse.
		if (selectedDirectory != null) {
			previouslyBrowsedDirectory = selectedDirectory;
			directoryPathField.setText(previouslyBrowsedDirectory);
		}
	}
	

}
