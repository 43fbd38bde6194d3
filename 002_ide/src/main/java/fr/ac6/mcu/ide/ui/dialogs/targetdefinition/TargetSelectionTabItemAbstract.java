/*
 * Base tab item in a CTabFolder for one way of choosing a target. It keeps the constructor options
 * (family-choice flag, preselected target, obsolete-target flag, project) and holds a previous and
 * current family, MCU and board. All of these are read and written through getters and setters.
 * Subclasses implement the four update and validity callbacks. initialize and setTargetSelection
 * do nothing here, and getControl returns null.
 */
package fr.ac6.mcu.ide.ui.dialogs.targetdefinition;

import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.ITargetObject;
import fr.ac6.mcu.ide.core.Mcu;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Control;

public abstract class TargetSelectionTabItemAbstract<T extends ITargetObject> extends CTabItem {

    /**
     * Stored so that getParent returns the folder passed to the constructor.
     */
    private CTabFolder parent;

    /**
     * This class only stores and returns the previous and current values; nothing here compares
     * them or keeps them in step.
     */
    private Family prevFamily;
    private Mcu prevMcu;
    private Board prevBoard;
    private Family currentFamily;
    private Mcu currentMcu;
    private Board currentBoard;
    private IProject project;
    private boolean isFamilyChoiceEnabled;
    private ITargetObject preSelectedTarget;
    private boolean doPresentObsoleteTargets;

    public TargetSelectionTabItemAbstract(CTabFolder parent, String tabTitle, boolean isFamilyChoiceEnabled,
            ITargetObject preSelectedTarget, boolean doPresentObsoleteTargets, IProject project) {
        super(parent, SWT.NONE);
        this.parent = parent;
        this.isFamilyChoiceEnabled = isFamilyChoiceEnabled;
        this.preSelectedTarget = preSelectedTarget;
        this.doPresentObsoleteTargets = doPresentObsoleteTargets;
        this.project = project;
        // The given title becomes the tab's text.
        setText(tabTitle);
    }

    public void initialize() {
    }

    /**
     * Overrides CTabItem.getControl and returns null, so this tab reports no content control
     * unless a subclass overrides it.
     */
    public Control getControl() {
        return null;
    }

    public abstract void doOnFamilyUpdate();

    public abstract void doOnMcuUpdate();

    public abstract void doOnBoardUpdate();

    public abstract void setValid(boolean isValid);

    /* ******************************************************************************************* */
    /* **** GETTERS & SETTERS ******************************************************************** */
    /* ******************************************************************************************* */
    public void setPrevFamily(Family prevFamily) {
        this.prevFamily = prevFamily;
    }

    public void setPrevMcu(Mcu prevMcu) {
        this.prevMcu = prevMcu;
    }

    public void setPrevBoard(Board prevBoard) {
        this.prevBoard = prevBoard;
    }

    public void setCurrentFamily(Family currentFamily) {
        this.currentFamily = currentFamily;
    }

    public void setCurrentMcu(Mcu currentMcu) {
        this.currentMcu = currentMcu;
    }

    public void setCurrentBoard(Board currentBoard) {
        this.currentBoard = currentBoard;
    }

    public CTabFolder getParent() {
        return parent;
    }

    public Family getPrevFamily() {
        return prevFamily;
    }

    public Mcu getPrevMcu() {
        return prevMcu;
    }

    public Board getPrevBoard() {
        return prevBoard;
    }

    public Family getCurrentFamily() {
        return currentFamily;
    }

    public Mcu getCurrentMcu() {
        return currentMcu;
    }

    public Board getCurrentBoard() {
        return currentBoard;
    }

    public boolean isFamilyChoiceEnabled() {
        return isFamilyChoiceEnabled;
    }

    public ITargetObject getPreSelectedTarget() {
        return preSelectedTarget;
    }

    public boolean isDoPresentObsoleteTargets() {
        return doPresentObsoleteTargets;
    }

    /**
     * Does nothing here; neither the target nor isSilentMode has any effect at this level.
     */
    public void setTargetSelection(ITargetObject target, boolean isSilentMode) {

    }

    public IProject getProject() {
        return project;
    }

}
