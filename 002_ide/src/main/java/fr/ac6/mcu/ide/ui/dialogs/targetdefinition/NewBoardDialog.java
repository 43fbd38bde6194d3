/*
 * Builds a modal dialog afresh on each open call and fills it from the supported MCU set and the
 * debug interface and device enums. It then spins a nested event loop until the shell is disposed.
 * OK turns the inputs into a custom Board, which getBoard returns. Cancel closes the dialog
 * without touching board. The default family and MCU setters only have an effect if they are
 * called before open.
 */
package fr.ac6.mcu.ide.ui.dialogs.targetdefinition;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.ITargetPart.DebugDevice;
import fr.ac6.mcu.ide.core.ITargetPart.DebugInterface;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.ui.UiMessages;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Modal SWT dialog defining a custom board: its name, its MCU, and its debug interface and device.
 * Read the board with getBoard after open returns true.
 */
public class NewBoardDialog extends Dialog {

	/**
	 * Passed to getSupportedMcuSet to decide whether obsolete MCUs are offered.
	 */
	private final boolean doPresentObsoleteTargets;
	private Family defaultFamily;
	private Mcu defaultMcu;
	/**
	 * Stays null until the OK handler builds a board successfully.
	 */
	private Board board;

	public NewBoardDialog(Shell parent, boolean doPresentObsoleteTargets, boolean isFamilyChoiceEnabled, IProject project) {
		super(parent);
		this.doPresentObsoleteTargets = doPresentObsoleteTargets;
	}

	public void setDefaultFamily(Family defaultFamily) {
		this.defaultFamily = defaultFamily;
	}

	public void setDefaultMcu(Mcu defaultMcu) {
		this.defaultMcu = defaultMcu;
	}

	/**
	 * Opens the dialog and blocks until it is closed.
	 * 
	 * @return true if a board was defined
	 */
	public boolean open() {
		Display display = getParent().getDisplay();
		Shell shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		// Drops the trailing ellipsis of the push-button label so it reads as a title.
		shell.setText(UiMessages.TargetSelection_Composite_NewCustomeBoard_PushButton_Label.replace("...", "")); //$NON-NLS-1$ //$NON-NLS-2$
		shell.setImage(MCUIdePlugin.getImage("icons/openstm32_icon_16.png")); //$NON-NLS-1$
		shell.setLayout(new GridLayout(2, false));

		new Label(shell, SWT.NONE).setText(UiMessages.TargetSelection_Composite_Board_Combo_Label);
		Text name = new Text(shell, SWT.BORDER);
		name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Every MCU is offered, sorted by name; the default one, else the first of the default family, is chosen
		new Label(shell, SWT.NONE).setText(UiMessages.TargetSelection_Composite_Mcu_Combo_Label);
		Combo mcuCombo = new Combo(shell, SWT.READ_ONLY);
		List<Mcu> mcus = new ArrayList<>(MCUIdeResources.getInstance().getSupportedMcuSet(doPresentObsoleteTargets));
		// The combo is filled in this sorted order, so combo index i is mcus.get(i). The OK
		// handler relies on that.
		mcus.sort(new Comparator<Mcu>() {
			@Override
			public int compare(Mcu a, Mcu b) {
				return a.getName().compareTo(b.getName());
			}
		});
		for (Mcu mcu : mcus) {
			mcuCombo.add(mcu.getName());
		}
		Mcu preselected = defaultMcu;
		// The family fallback runs only when no default MCU is set. It stops at the first MCU of
		// that family in name order.
		for (int i = 0; preselected == null && defaultFamily != null && i < mcus.size(); i++) {
			if (defaultFamily.equals(mcus.get(i).getTopFamily())) {
				preselected = mcus.get(i);
			}
		}
		// indexOf returns -1 when nothing is preselected, so no MCU is selected and the validator
		// keeps OK disabled.
		mcuCombo.select(mcus.indexOf(preselected));

		new Label(shell, SWT.NONE);
		Combo dbgIFCombo = new Combo(shell, SWT.READ_ONLY);
		for (DebugInterface dbgIF : DebugInterface.values()) {
			dbgIFCombo.add(dbgIF.getDecorationLabel());
		}
		// The entries follow values() order, so an ordinal is also the combo index. The OK handler
		// maps the index back the same way.
		dbgIFCombo.select(DebugInterface.getDefault().ordinal());

		new Label(shell, SWT.NONE);
		Combo dbgDEVCombo = new Combo(shell, SWT.READ_ONLY);
		for (DebugDevice dbgDEV : DebugDevice.values()) {
			dbgDEVCombo.add(dbgDEV.getDecorationLabel());
		}
		dbgDEVCombo.select(DebugDevice.getDefault().ordinal());

		Button btnOk = new Button(shell, SWT.PUSH);
		btnOk.setText(JFaceResources.getString("ok")); //$NON-NLS-1$
		btnOk.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		Button btnCancel = new Button(shell, SWT.PUSH);
		btnCancel.setText(JFaceResources.getString("cancel")); //$NON-NLS-1$

		// A name is valid when it is not blank and no known board has it already
		ModifyListener validate = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Uniqueness is checked against the database boards only, through getBoardFromDb.
				btnOk.setEnabled(!name.getText().trim().isEmpty() && mcuCombo.getSelectionIndex() >= 0
						&& MCUIdeResources.getInstance().getBoardFromDb(name.getText().trim()) == null);
			}
		};
		name.addModifyListener(validate);
		mcuCombo.addModifyListener(validate);
		// Called once by hand to set the initial state of OK. The event argument is never read.
		validate.modifyText(null);

		btnOk.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				try {
					// If any of these calls throws CoreException, board is reset to null and open
					// returns false, just as for cancel.
					board = new Board(name.getText().trim());
					board.setCustom(true);
					board.setMcuId(mcus.get(mcuCombo.getSelectionIndex()).getId());
					board.addDbgIF(DebugInterface.values()[dbgIFCombo.getSelectionIndex()]);
					board.addDbgDEV(DebugDevice.values()[dbgDEVCombo.getSelectionIndex()]);
				} catch (CoreException ex) {
					board = null;
				}
				// Disposing the shell ends the event loop in open.
				shell.dispose();
			}
		});
		btnCancel.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				shell.dispose();
			}
		});

		shell.pack();
		shell.open();
		// Blocks the caller while dispatching UI events until one of the buttons disposes the
		// shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return board != null;
	}

	public Board getBoard() {
		return board;
	}
}
