/*
 * Runs a modal SWT window where the user picks a target through a SelectTargetControlAbstract,
 * with an info banner above it and OK and Cancel buttons below. open builds the shell and
 * overrides the control's callbacks so that the OK button follows the isValid flag. It then runs
 * the display event loop until the shell is disposed. Pressing OK while the flag is set stores the
 * chosen board, or one built from the chosen MCU, in the board field before disposing. Callers
 * read that field through getBoard after open returns.
 */
package fr.ac6.mcu.ide.ui.dialogs.targetdefinition;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.ui.UiMessages;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SelectTargetDialog extends Dialog {

	private static final String PAGE_TITLE = UiMessages.TargetSelection_DialogTitle_Label;
	private SelectTargetControlAbstract composite;
	private Button btnOk;
	private Button btnCancel;
	/**
	 * Starts false so OK begins disabled; the control's setValid and the Cancel handler are the
	 * only writers.
	 */
	private boolean isValid = false;
	/**
	 * Stays null unless OK is pressed while valid, so its nullness becomes the result of open.
	 */
	private Board board;
	private boolean doPresentObsoleteTargets;
	private IProject project;

	public SelectTargetDialog(Shell parent, boolean doPresentObsoleteTargets, IProject project) {
		super(parent);
		this.project = project;
		this.doPresentObsoleteTargets = doPresentObsoleteTargets;
	}

	/**
	 * Return page title
	 * 
	 * @return String title
	 */
	private String getTitle() {
		return PAGE_TITLE;
	}

	/**
	 * Opens the dialog and blocks until it is closed.
	 * 
	 * @return true if a valid target was confirmed
	 */
	public boolean open() {
		Shell parent = getParent();
		Display display = parent.getDisplay();
		// APPLICATION_MODAL blocks input to the application's other windows while the event loop
		// below runs.
		final Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setMinimumSize(520, 520);// Ideal size for this page
		shell.setText(getTitle());
		shell.setImage(MCUIdePlugin.getImage("icons/openstm32_icon_16.png")); //$NON-NLS-1$

		GridLayout mainlayout = new GridLayout();
		mainlayout.marginHeight = 10;
		mainlayout.marginWidth = 10;
		shell.setLayout(mainlayout);

		Composite infoComposite = new Composite(shell, SWT.NONE);
		GridLayout infoLayout = new GridLayout();
		infoLayout.numColumns = 2;
		infoComposite.setLayout(infoLayout);
		infoComposite.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, true, false));
		Label lIcon = new Label(infoComposite, SWT.NONE);
		lIcon.setImage(MCUIdePlugin.getImage("icons/info_icon.png")); //$NON-NLS-1$
		Text tInfo = new Text(infoComposite, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | SWT.TRANSPARENT);
		tInfo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		tInfo.setText(UiMessages.TargetSelection_Dialog_Comment_Text);
		tInfo.setBackground(infoComposite.getBackground());
		tInfo.setEditable(false);

		new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		/** Target selection window */
		composite = new SelectTargetControlAbstract(shell, doPresentObsoleteTargets, true, project) {

			@Override
			public void doOnFamilyUpdate() {
				// The control is built before btnOk is assigned, so a callback fired during its
				// construction finds null here and only the stored flag is kept.
				if (btnOk != null) {
					// Re-reads the flag last given to setValid rather than computing validity from
					// the new family.
					btnOk.setEnabled(SelectTargetDialog.this.isValid());
				}
			}

			@Override
			public void doOnMcuUpdate() {
				if (btnOk != null) {
					btnOk.setEnabled(SelectTargetDialog.this.isValid());
				}
			}

			@Override
			public void doOnBoardUpdate() {
				if (btnOk != null) {
					btnOk.setEnabled(SelectTargetDialog.this.isValid());
				}
			}

			@Override
			public void setValid(boolean isValid) {
				// The OK button mirrors this flag; OK closes the dialog only while it is set.
				SelectTargetDialog.this.isValid = isValid;
				if (btnOk != null) {
					btnOk.setEnabled(isValid);
				}
			}

			@Override
			public void doOnSizeUpdate() {
				// Lays out the children again so that content that changed size inside the control
				// is placed properly.
				if (shell != null) {
					shell.layout(true);
				}
			}
		};
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));

		Composite btnComposite = new Composite(shell, SWT.NONE);
		GridLayout btnLayout = new GridLayout();
		btnLayout.numColumns = 2;
		btnLayout.makeColumnsEqualWidth = true;
		btnComposite.setLayout(btnLayout);
		btnComposite.setLayoutData(new GridData(SWT.CENTER, SWT.BOTTOM, true, false));
		
		btnOk = new Button(btnComposite, SWT.PUSH);
		btnOk.setText(JFaceResources.getString("ok")); //$NON-NLS-1$
		// Picks up any value setValid already stored while the control was being constructed.
		btnOk.setEnabled(isValid);
		btnOk.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (isValid()) {
					// Kept before the controls are disposed; an MCU alone gives its generic board.
					board = composite.getBoard();
					// If neither a board nor an MCU is selected, board stays null and open returns
					// false even though OK was pressed.
					if (board == null && composite.getMcu() != null) {
						board = new Board();
						board.setMcuId(composite.getMcu().getId());
					}
					shell.dispose();
				}
			}
		});
		
		btnCancel = new Button(btnComposite, SWT.PUSH);
		btnCancel.setText(JFaceResources.getString("cancel")); //$NON-NLS-1$
		btnCancel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// board is not set on this path, so open returns false.
				isValid = false;
				shell.dispose();
			}
		});

		composite.setFocus();
		// pack sizes the shell to its preferred size, but the 520 by 520 minimum set above still
		// bounds it.
		shell.pack();
		shell.open();

		// Blocks in the standard SWT loop; OK, Cancel and the window's close button all end it by
		// disposing the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// Only OK keeps a board, so closing with the window trim returns false like Cancel.
		return board != null;
	}

	/**
	 * Meant to be read after open returns true; null otherwise.
	 */
	public Board getBoard() {
		return board;
	}
	
	/**
	 * Used by the OK handler and the update callbacks as the single source for whether OK may
	 * close the dialog.
	 */
	private boolean isValid() {
		return isValid;
	}
}
