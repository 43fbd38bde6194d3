/*
 * Provides a panel of check boxes that subclasses embed to hide groups of boards from a board set.
 * The constructor builds the boxes, and each click calls the abstract doOnBoardTypeFilterUpdate so
 * the subclass can run getFilteredBoardSet again on its own data. getFilteredBoardSet starts from
 * a copy of the given set and removes each group whose box is unticked. The groups are ST
 * Discovery, Evaluation and Nucleo boards matched by name keyword, custom boards, and untested
 * non-custom boards. initialize ticks every box except the untested one, so a subclass calls it to
 * show tested and custom boards by default.
 */
package fr.ac6.mcu.ide.ui.dialogs.targetdefinition;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.ui.UiMessages;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public abstract class BoardFilterControlAbstract extends Composite {

	/**
	 * Matched as substrings of the lower-cased board name. For example, a name such as
	 * "STM32F4DISCOVERY" becomes "stm32f4discovery", which contains "disc".
	 */
	public static final String KEYWORD_ST_BOARD_DISCO = "disc";
	public static final String KEYWORD_ST_BOARD_EVAL = "eval";
	public static final String KEYWORD_ST_BOARD_NUCLEO = "nucleo";

	private Button stBoardDiscoFilterCheck;
	private Button stBoardEvalFilterCheck;
	private Button stBoardNucleoFilterCheck;
	private Button customBoardFilterCheck;
	private Button notTestedBoardFilterCheck;

	public BoardFilterControlAbstract(Composite parent) {
		super(parent, SWT.NONE);
		// Built in the constructor, so every check box exists before any subclass code calls
		// initialize or getFilteredBoardSet.
		createBoardFilterControl(this);
	}

	private void createBoardFilterControl(Composite parent) {
		Composite compositeBoard = new Composite(parent, SWT.NONE);
		// Two equal columns: the four type boxes fill two rows of two, and the untested box spans
		// both columns on a third row.
		compositeBoard.setLayout(new GridLayout(2, true));
		compositeBoard.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Create the ST Discovery board display filter pannel
		stBoardDiscoFilterCheck = new Button(compositeBoard, SWT.CHECK);
		stBoardDiscoFilterCheck.setText(UiMessages.TargetSelection_Composite_DiscoveryTypeFilter_CheckButton_Label);
		stBoardDiscoFilterCheck.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));
		stBoardDiscoFilterCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doOnBoardTypeFilterUpdate();
			}
		});

		// Create the ST Evaluation board display filter pannel
		stBoardEvalFilterCheck = new Button(compositeBoard, SWT.CHECK);
		stBoardEvalFilterCheck.setText(UiMessages.TargetSelection_Composite_EvalTypeFilter_CheckButton_Label);
		stBoardEvalFilterCheck.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));
		stBoardEvalFilterCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doOnBoardTypeFilterUpdate();
			}
		});

		// Create the ST Nucleo board display filter pannel
		stBoardNucleoFilterCheck = new Button(compositeBoard, SWT.CHECK);
		stBoardNucleoFilterCheck.setText(UiMessages.TargetSelection_Composite_NucleoTypeFilter_CheckButton_Label);
		stBoardNucleoFilterCheck.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));
		stBoardNucleoFilterCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doOnBoardTypeFilterUpdate();
			}
		});

		// Create the custom board display filter pannel
		customBoardFilterCheck = new Button(compositeBoard, SWT.CHECK);
		customBoardFilterCheck.setText(UiMessages.TargetSelection_Composite_CustomTypeFilter_CheckButton_Label);
		customBoardFilterCheck.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));
		customBoardFilterCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doOnBoardTypeFilterUpdate();
			}
		});

		// Create the not tested board display filter pannel
		notTestedBoardFilterCheck = new Button(compositeBoard, SWT.CHECK);
		notTestedBoardFilterCheck.setText(UiMessages.TargetSelection_Composite_UnTestedTypeFilter_CheckButton_Label);
		notTestedBoardFilterCheck.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
		notTestedBoardFilterCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doOnBoardTypeFilterUpdate();
			}
		});

		// Hide the not tested filter when the additional version is absent
		if (!MCUIdePlugin.hasAdditional()) {
			notTestedBoardFilterCheck.setVisible(false);
			GridData gd = (GridData) notTestedBoardFilterCheck.getLayoutData();
			gd.exclude = true;
		}
	}

	/**
	 * Leaves the untested box unticked, so untested non-custom boards start hidden.
	 */
	protected void initialize() {
		stBoardDiscoFilterCheck.setSelection(true);
		stBoardEvalFilterCheck.setSelection(true);
		stBoardNucleoFilterCheck.setSelection(true);
		customBoardFilterCheck.setSelection(true);
	}

	/**
	 * A tested non-custom board whose name holds two keywords, such as both "eval" and "nucleo",
	 * falls in both groups and is removed if either box is unticked.
	 */
	private Set<Board> filterTestedSTDiscoBoard(Set<Board> boardSet) {
		Set<Board> testedBoardSet = new HashSet<Board>();
		for (ITargetPart board : boardSet) {
			if (((Board) board).isTested() && !((Board) board).isCustom()
					&& ((Board) board).getName().toLowerCase().contains(KEYWORD_ST_BOARD_DISCO)) {
				testedBoardSet.add((Board) board);
			}
		}
		return testedBoardSet;
	}

	private Set<Board> filterTestedSTEvalBoard(Set<Board> boardSet) {
		Set<Board> testedBoardSet = new HashSet<Board>();
		for (ITargetPart board : boardSet) {
			if (((Board) board).isTested() && !((Board) board).isCustom()
					&& ((Board) board).getName().toLowerCase().contains(KEYWORD_ST_BOARD_EVAL)) {
				testedBoardSet.add((Board) board);
			}
		}
		return testedBoardSet;
	}

	private Set<Board> filterTestedSTNucleoBoard(Set<Board> boardSet) {
		Set<Board> testedBoardSet = new HashSet<Board>();
		for (ITargetPart board : boardSet) {
			if (((Board) board).isTested() && !((Board) board).isCustom()
					&& ((Board) board).getName().toLowerCase().contains(KEYWORD_ST_BOARD_NUCLEO)) {
				testedBoardSet.add((Board) board);
			}
		}
		return testedBoardSet;
	}

	/**
	 * Every custom board goes in this group, whether it is tested or not and whatever its name.
	 */
	private Set<Board> filterCustomBoard(Set<Board> boardSet) {
		Set<Board> testedBoardSet = new HashSet<Board>();
		for (ITargetPart board : boardSet) {
			if (((Board) board).isCustom()) {
				testedBoardSet.add((Board) board);
			}
		}
		return testedBoardSet;
	}

	/**
	 * Untested custom boards are not in this group; they are governed by the custom box.
	 */
	private Set<Board> filterNotTestedSTBoard(Set<Board> boardSet) {
		Set<Board> testedBoardSet = new HashSet<Board>();
		for (ITargetPart board : boardSet) {
			if (!((Board) board).isTested() && !((Board) board).isCustom()) {
				testedBoardSet.add((Board) board);
			}
		}
		return testedBoardSet;
	}

	/**
	 * Returns a new set, never the argument itself, and an empty set for null input. A board is
	 * kept only if no unticked group contains it; tested non-custom boards whose name matches no
	 * keyword are never removed. For example, with only Nucleo unticked, a tested non-custom
	 * "NUCLEO-F401RE" is dropped, while an untested board of that name stays because the Nucleo
	 * group holds only tested boards.
	 */
	protected Set<Board> getFilteredBoardSet(Set<Board> boardSet) {
		Set<Board> filteredBoardSet = new HashSet<Board>();

		if (boardSet != null) {
			filteredBoardSet.addAll(boardSet);
			if (!stBoardDiscoFilterCheck.getSelection()) {
				filteredBoardSet.removeAll(filterTestedSTDiscoBoard(boardSet));
			}
			if (!stBoardEvalFilterCheck.getSelection()) {
				filteredBoardSet.removeAll(filterTestedSTEvalBoard(boardSet));
			}
			if (!stBoardNucleoFilterCheck.getSelection()) {
				filteredBoardSet.removeAll(filterTestedSTNucleoBoard(boardSet));
			}
			if (!customBoardFilterCheck.getSelection()) {
				filteredBoardSet.removeAll(filterCustomBoard(boardSet));
			}
			if (!notTestedBoardFilterCheck.getSelection()) {
				filteredBoardSet.removeAll(filterNotTestedSTBoard(boardSet));
			}
		}
		return filteredBoardSet;
	}

	/**
	 * setSelection fires no selection event, so doOnBoardTypeFilterUpdate is not called here, and
	 * the caller must refresh its own view.
	 */
	protected void setCustomBoardFilterSelection(boolean selected) {
		customBoardFilterCheck.setSelection(selected);
	}

	/**
	 * Hook run after each check box click, with the new state already set, so an implementation
	 * can call getFilteredBoardSet to refresh what it shows.
	 */
	protected abstract void doOnBoardTypeFilterUpdate();

}
