package fr.ac6.mcu.ide.ui.dialogs.targetdefinition;

import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.ITargetObject;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.engine.CustomBoardGenerator;
import fr.ac6.mcu.ide.ui.UiMessages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Abstract target choice TabItem control for board selection
 */
public abstract class BoardSelectionTabItemAbstract extends TargetSelectionTabItemAbstract<Board> {

    // -- Composite members
    private boolean isUpdateOnGoing = false;
    /**
     * Built lazily by getControl, which must run before initialize; until then this and the other
     * composites are null.
     */
    private Composite boardSelectionComposite;
    private BoardFilterControlAbstract boardFilterComposite;
    private TargetChoiceControlAbstract<Board> boardChoiceComposite;
    private CustomBoardManagerControlAbstract customBoardManagerComposite;

    /**
     * Constructor
     * 
     * @param parent
     * @param tabTitle
     * @param isFamilyChoiceEnabled
     * @param preSelectedTarget
     * @param doPresentObsoleteTargets
     *            should obsolete targets be shown?
     * @param project
     *            Can be null
     */
    public BoardSelectionTabItemAbstract(CTabFolder parent, String tabTitle, boolean isFamilyChoiceEnabled,
            ITargetObject preSelectedTarget, boolean doPresentObsoleteTargets, IProject project) {
        super(parent, tabTitle, isFamilyChoiceEnabled, preSelectedTarget, doPresentObsoleteTargets, project);
    }

    /**
     * This methode initialize the control, should be called after control
     * getControl.
     */
    @Override
    public void initialize() {
        // Refresh custom board list with current boards
        MCUIdeResources.getInstance().forceRefreshCustomBoardSet();

        // Initialize filter composite
        boardFilterComposite.initialize();

        // Family Choice enabled
        boardChoiceComposite.setFamilyChoiceEnabled(isFamilyChoiceEnabled());

        // Define default family
        Family defaultFamily = MCUIdeResources.getInstance().getSupportedShowFamilySet(isDoPresentObsoleteTargets())
                .iterator().next();
        // The default family is the first element of the same set handed to the choice control, so
        // it is always a selectable entry; an empty set makes iterator().next() throw
        // NoSuchElementException.
        boardChoiceComposite.setFamilySet(MCUIdeResources.getInstance()
                .getSupportedShowFamilySet(isDoPresentObsoleteTargets()));

        // Setting up default hierarchy and set family list
        boardChoiceComposite.setFamilySelection(defaultFamily);

        // Check for a preselected target
        if (getPreSelectedTarget() != null) {

            // A Board preselection also fixes the current mcu, so the family lookup below works
            // for both Board and Mcu targets.
            if (getPreSelectedTarget() instanceof Board) {
                setCurrentBoard((Board) getPreSelectedTarget());
                setCurrentMcu(((Board) getPreSelectedTarget()).getMcu());
            } else if (getPreSelectedTarget() instanceof Mcu) {
                setCurrentMcu((Mcu) getPreSelectedTarget());
            }

            // Family of the preselected mcu
            setCurrentFamily(getCurrentMcu().getTopFamily());
        } else {

            setCurrentFamily(defaultFamily);
        }

        // Without a preselected board, candidates are built here without calling updateControl;
        // a preselected board is selected silently, so no change callbacks fire during
        // initialization.
        if (getPreSelectedTarget() instanceof Board) {
            updateControl(true);
        } else {
            updateBoardCandidateList();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * fr.ac6.mcu.ide.ui.dialogs.targetdefinition.TargetSelectionTabItemAbstract#getControl
     * ()
     */
    @Override
    public Control getControl() {
        // Returns the same composite on every later call, so the child controls and their
        // listeners are created only once.
        if (this.boardSelectionComposite != null) {
            return this.boardSelectionComposite;
        }
        // -- Parent Composite for the all control
        this.boardSelectionComposite = new Composite(getParent(), SWT.NONE);
        this.boardSelectionComposite.setLayout(new GridLayout());
        this.boardSelectionComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

        // -- Filter control
        this.boardFilterComposite = new BoardFilterControlAbstract(this.boardSelectionComposite) {

            @Override
            protected void doOnBoardTypeFilterUpdate() {
                // Changing the board type filter drops the current board; keeping it as the
                // previous board lets updateControl see the change and raise doOnBoardUpdate.
                setPrevBoard(getCurrentBoard());
                setCurrentBoard(null);
                updateControl(false);
            }
        };

        this.boardFilterComposite.setLayout(new GridLayout());
        this.boardFilterComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

        // -- Board Choice composite
        this.boardChoiceComposite = new TargetChoiceControlAbstract<Board>(this.boardSelectionComposite) {

            @Override
            protected void doOnFamilyUpdate() {
                // Selections pushed into this control from updateControl come back through these
                // callbacks; the flag stops them from changing state during that update.
                if (!isUpdateOnGoing) {
                    Family familySelection = getFamilySelection();

                    // A null selection is ignored, so the current family stays unchanged.
                    if (familySelection != null) {
                        setPrevFamily(getCurrentFamily());
                        setCurrentFamily(familySelection);
                        setPrevBoard(getCurrentBoard());
                        setCurrentBoard(null);
                        updateControl(false);
                    }
                }
            }

            @Override
            protected void doOnTargetUpdate() {
                if (!isUpdateOnGoing) {
                    // The previous board is recorded even when the new selection is null, so
                    // clearing the selection still counts as a board change.
                    setPrevBoard(getCurrentBoard());

                    Board targetSelection = getTargetSelection();
                    if (targetSelection != null) {
                        setCurrentBoard(targetSelection);
                    } else {
                        setCurrentBoard(null);
                    }
                    updateControl(false);
                }
            }
        };
        this.boardChoiceComposite.setLayout(new GridLayout());
        this.boardChoiceComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

        // -- Custom board manager control
        this.customBoardManagerComposite = new CustomBoardManagerControlAbstract(this.boardSelectionComposite) {

            @Override
            protected void doRemoveCustomBoard() {
                if (getCurrentBoard() != null) {

                    if (getCurrentBoard().isCustom()) {

                        // The message names the board selected in the choice control, while the
                        // removal below acts on the current board; updateControl keeps the two in
                        // step.
                        boolean b = MessageDialog.openConfirm(getShell(),
                                UiMessages.TargetSelection_Composite_RemoveCustomBoard_InfoTitle_Label,
                                String.format(UiMessages.TargetSelection_Composite_RemoveCustomBoard_InfoMessage_Text,
                                        boardChoiceComposite.getTargetSelection().getName()));

                        if (b) {

                            if (getProject() != null) {
                                // Remove project definition
                                MCUIdeProjectTargetPartsManager projectTargetPartsManager = new MCUIdeProjectTargetPartsManager(
                                        getProject(), MCUIdeProjectTargetPartsManager.BoardUsageType.PRJ_BUILD);

                                // Only a board the project defines locally is removed from it;
                                // database boards with the same name are handled separately below.
                                if (projectTargetPartsManager.getLocalBoard(getCurrentBoard().getName()) != null) {
                                    projectTargetPartsManager.removeLocalBoard(getCurrentBoard());
                                }

                            }

                            // Remove Database definition
                            Board dbBoard = MCUIdeResources.getInstance().getBoardFromDb(getCurrentBoard().getName());

                            if (dbBoard != null) {

                                Mcu mcu = dbBoard.getMcu();
                                if (mcu != null) {
                                    // The supported set entry is removed only when the database
                                    // copy uses the same mcu as the board being removed, so a
                                    // same-named board on another mcu stays.
                                    if (getCurrentBoard().getMcu().equals(mcu)) {
                                        MCUIdeResources.getInstance().removeBoardFromSupportedBoardSet(getCurrentBoard());
                                    }
                                }
                            }

                            // The board is cleared whether or not it was found in the project or
                            // the database, so the selection never points at a removed board.
                            setPrevBoard(getCurrentBoard());
                            setCurrentBoard(null);
                            updateControl(false);
                        }
                    }
                }
            }

            @Override
            protected void doCreateCustomBoard() {
                NewBoardDialog dialog = new NewBoardDialog(getShell(), isDoPresentObsoleteTargets(),
                        isFamilyChoiceEnabled(), getProject());

                // Default family and mcu in case of custom board creation
                if (getCurrentFamily() != null) {
                    // A default mcu is passed only together with a default family.
                    dialog.setDefaultFamily(getCurrentFamily());

                    if (getCurrentMcu() != null) {
                        dialog.setDefaultMcu(getCurrentMcu());
                    }
                }

                boolean hasNew = dialog.open();
                if (hasNew) {
                    Board newBoard = dialog.getBoard();

                    // Database modification
                    new CustomBoardGenerator(newBoard, MCUIdeProjectTargetPartsManager.BoardUsageType.PRJ_DEBUG)
                            .addCustomBoardToDb();

                    // Project cfg modification
                    if (getProject() != null) {
                        // The database and the project each get their own generator instance; the
                        // project step runs only when a project is present.
                        new CustomBoardGenerator(newBoard, MCUIdeProjectTargetPartsManager.BoardUsageType.PRJ_DEBUG)
                                .addCustomBoardToProject(getProject());
                    }

                    // Select the newly created board
                    setTargetSelection(newBoard, false);
                }
            }
        };
        this.customBoardManagerComposite.setLayout(new GridLayout());
        this.customBoardManagerComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

        return this.boardSelectionComposite;
    }

    /**
     * This methods enforce consistency between current, previous (prev) family, mcu and board. Call the update of the combo listbox
     * 
     * @param isSilentMode
     *            Do not raise refresh callback
     * 
     */
    private void updateControl(boolean isSilentMode) {

        // Check if the component is updated
        if (isUpdateOnGoing) {
            return;
        }
        this.isUpdateOnGoing = true;

        // Handle Board <-> Mcu consistency

        if (getCurrentBoard() == null) {
            if (getPrevBoard() != null) {
                setPrevMcu(getCurrentMcu());
            }

            setCurrentMcu(null);

        } else {

            // A different board pulls its mcu and top family along; re-selecting the same board
            // leaves the family and mcu untouched.
            if (!getCurrentBoard().equals(getPrevBoard())) {
                setPrevMcu(getCurrentMcu());
                setCurrentMcu((Mcu) getCurrentBoard().getParent());
                setPrevFamily(getCurrentFamily());
                setCurrentFamily(getCurrentMcu().getTopFamily());
            }
        }

        // Handling of mcu / family / board consistency

        if (getCurrentFamily() == null) {

            // Callbacks fire in the order family, mcu, board, and only when the value differs from
            // its previous one; silent mode suppresses all three but still updates state and
            // widgets.
            if (getPrevFamily() != null && !isSilentMode) {
                doOnFamilyUpdate();
            }
        } else {
            if (!getCurrentFamily().equals(getPrevFamily()) && !isSilentMode) {
                doOnFamilyUpdate();
            }
        }

        if (getCurrentMcu() == null) {
            if (getPrevMcu() != null && !isSilentMode) {
                doOnMcuUpdate();
            }
        } else {

            if (!getCurrentMcu().equals(getPrevMcu()) && !isSilentMode) {
                doOnMcuUpdate();
            }
        }

        if (getCurrentBoard() == null) {
            if (getPrevBoard() != null && !isSilentMode) {
                doOnBoardUpdate();
            }
        } else {

            if (!getCurrentBoard().equals(getPrevBoard()) && !isSilentMode) {
                doOnBoardUpdate();
            }
        }

        // Update remove button in case of no more custom board present in
        // current custom target set
        customBoardManagerComposite.updateRemoveButton(getCurrentBoard());

        // Update controls
        Family defaultFamily = MCUIdeResources.getInstance().getSupportedShowFamilySet(isDoPresentObsoleteTargets())
                .iterator().next();

        if (getCurrentFamily() != null) {

            // A family missing from the list shown, such as an obsolete one when obsolete targets
            // are hidden, falls back to the default entry.
            if (boardChoiceComposite.getFamilySet().contains(getCurrentFamily())) {
                boardChoiceComposite.setFamilySelection(getCurrentFamily());
            } else {
                boardChoiceComposite.setFamilySelection(defaultFamily);
            }
        } else {
            boardChoiceComposite.setFamilySelection(defaultFamily);
        }

        // Create board list
        updateBoardCandidateList();

        // The tab is valid only when the current board is among the listed candidates after
        // filtering; a hidden or null board leaves it invalid.
        boolean isBoardSet = false;
        if (getCurrentBoard() != null) {
            for (Board board : boardChoiceComposite.getTargetSet()) {

                if (board.equals(getCurrentBoard())) {
                    boardChoiceComposite.setTargetSelection(getCurrentBoard());
                    isBoardSet = true;
                    break;
                }
            }
        }
        setValid(isBoardSet);
        // Reset only on this normal return; an exception thrown above would leave the flag set and
        // block every later update.
        this.isUpdateOnGoing = false;
    }

    /**
     * Compute Board candidate list to populate the choice control
     */
    private void updateBoardCandidateList() {
        // With no current family every supported board is listed; otherwise only boards of that
        // family's mcus are.
        Set<Board> boardSet = new HashSet<Board>();

        // Build a subset of boards from family selected
        if (getCurrentFamily() != null) {
            ArrayList<Mcu> mcuList = new ArrayList<Mcu>();

            // Step 1 Define all mcus from current family in parameter
            for (ITargetPart target : getCurrentFamily().getChildren(isDoPresentObsoleteTargets())) {
                if (target instanceof Mcu) {
                    mcuList.add((Mcu) target);
                }
            }

            // Step 2 Define all valid boards associated to that mcu
            for (Mcu mcu : mcuList) {
                boardSet.addAll(boardFilterComposite
                        .getFilteredBoardSet(getArrayITargetPartIntoBoardSet(mcu.getChildren(isDoPresentObsoleteTargets()))));
            }

            // Step 3 Add the custom boards, if any
            if (getProject() != null) {
                Map<Board, IFile> localBoardMap = new MCUIdeProjectTargetPartsManager(getProject(),
                        MCUIdeProjectTargetPartsManager.BoardUsageType.PRJ_BUILD).getAllLocalBoardMap(false);

                for (Board localBoard : localBoardMap.keySet()) {
                    if (mcuList.contains(localBoard.getMcu())) {
                        // Boards are compared by equals, so the project copy replaces the database
                        // one; the explicit remove is needed because add does not replace an
                        // element already present.
                        if (boardSet.contains(localBoard)) {
                            // -- Step 3.1 Remove any Database board, the project configuration
                            // precede
                            boardSet.remove(localBoard);
                        }

                        boardSet.add(localBoard);
                    }
                }
            }

        } else {

            // Build a subset of boards from all
            boardSet.addAll(MCUIdeResources.getInstance().getSupportedBoardSet(isDoPresentObsoleteTargets()));
            // -- Step 3 Add the custom boards, if any
            if (getProject() != null) {
                Map<Board, IFile> localBoardMap = new MCUIdeProjectTargetPartsManager(getProject(),
                        MCUIdeProjectTargetPartsManager.BoardUsageType.PRJ_BUILD).getAllLocalBoardMap(false);

                for (Board localBoard : localBoardMap.keySet()) {
                    if (boardSet.contains(localBoard)) {
                        // -- Step 3.1 Remove any Database board, the project configuration
                        // precede
                        boardSet.remove(localBoard);
                    }

                    boardSet.add(localBoard);
                }
            }
        }

        // Apply filter
        boardSet = this.boardFilterComposite.getFilteredBoardSet(boardSet);

        // Set the arrays to the dedicated control
        this.boardChoiceComposite.setTargetSet(boardSet);

    }

    /**
     * Convert an array of ITargetPart to a set of Board
     * 
     * @param targetPartSet
     * @return the converted set
     */
    private Set<Board> getArrayITargetPartIntoBoardSet(Set<ITargetPart> targetPartSet) {
        Set<Board> boardSet = new HashSet<Board>();

        for (ITargetPart target : targetPartSet) {
            // Every child of an mcu is assumed to be a Board; any other part type throws
            // ClassCastException.
            boardSet.add((Board) target);
        }
        return boardSet;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * fr.ac6.mcu.ide.ui.dialogs.targetdefinition.TargetSelectionTabItemAbstract#setTargetSelection
     * (fr.ac6.mcu.ide.core.ITargetObject, boolean)
     */
    @Override
    public void setTargetSelection(ITargetObject target, boolean isSilentMode) {
        if (target == null) {
            return;
        }

        if (target instanceof Board) {

            // A generic board is treated as no board: the selection is cleared rather than set.
            if (((Board) target).isGeneric()) {
                setPrevBoard(getCurrentBoard());
                setCurrentBoard(null);
                updateControl(isSilentMode);
            } else {
                // -- Check that the board is available in the candidate list of its family

                Family _currentFamily = getCurrentFamily();

                // -- Step 1 Retrieve the parent family and mcu
                setCurrentFamily(((Board) target).getMcu().getTopFamily());

                // -- Step 2 Retrieve the board candidate list
                updateBoardCandidateList();

                // The family is switched temporarily to build that board's candidate list; a board
                // outside it is ignored and the earlier family and its candidates are restored.
                if (!boardChoiceComposite.getTargetSet().contains((Board) target)) {
                    setCurrentFamily(_currentFamily);
                    updateBoardCandidateList();
                    return;
                }
                // Restoring the earlier family makes updateControl see the family change when it
                // moves to the board's own family.
                setCurrentFamily(_currentFamily);

                // Force board filter if necessary has to be
                if (((Board) target).isCustom()) {
                    // A custom board is listed only with the custom filter on, so it is forced
                    // before selecting.
                    boardFilterComposite.setCustomBoardFilterSelection(true);
                }

                setPrevBoard(getCurrentBoard());
                setCurrentBoard((Board) target);
                updateControl(isSilentMode);
            }
        }
    }
}
