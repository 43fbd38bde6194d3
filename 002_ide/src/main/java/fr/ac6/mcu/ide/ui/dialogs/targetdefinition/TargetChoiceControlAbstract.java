/*
 * Composite with two read-only combo viewers, one for a family and one for a target of type T
 * (boards or MCUs). Subclasses fill them with setFamilySet and setTargetSet and move the
 * selections with the setters. Any selection change in the family combo calls doOnFamilyUpdate,
 * and any change in the target combo calls doOnTargetUpdate. Both combos sort their items with
 * compareTo. Items are labelled with getName, passing true when a marketing status is present. The
 * target row's label switches between board and MCU wording according to the set last given.
 */
package fr.ac6.mcu.ide.ui.dialogs.targetdefinition;

import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.ITargetObject;
import fr.ac6.mcu.ide.ui.UiMessages;

import java.util.Set;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * This class contains the "Serie / Board/MCU" choice control.
 */
public abstract class TargetChoiceControlAbstract<T extends ITargetObject> extends Composite {
    private ComboViewer familyCombo;
    private ComboViewer targetCombo;
    /**
     * Kept as a field because setTargetSet rewrites its text each time a non-empty set arrives.
     */
    private Label targetLbl;

    public TargetChoiceControlAbstract(Composite parent) {
        super(parent, 0);
        createTargetChoiceControl(this);
    }

    /**
     * Builds the family and target combos inside the given composite.
     */
    private void createTargetChoiceControl(Composite composite) {
        /* TargetTypes panel */
        Composite compositeSelect = new Composite(composite, SWT.NONE);
        // Three columns: each label takes one column and each combo spans the other two, so each
        // row holds one label and one combo.
        compositeSelect.setLayout(new GridLayout(3, false));
        compositeSelect.setLayoutData(new GridData(SWT.FILL, GridData.FILL, true, false, 1, 1));

        /* FAMILY */
        Label familyLbl = new Label(compositeSelect, SWT.NONE);
        familyLbl.setText(UiMessages.TargetSelection_Composite_Serie_Combo_Label);

        familyCombo = new ComboViewer(compositeSelect, SWT.READ_ONLY | SWT.BORDER);
        familyCombo.setContentProvider(ArrayContentProvider.getInstance());
        familyCombo.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                if (element instanceof Family) {
                    Family family = (Family) element;
                    // The argument to getName is true exactly when the family has a marketing
                    // status.
                    if (family.getMarketingStatus() != null) {
                        return family.getName(true);
                    }
                    return family.getName(false);
                }
                // Anything other than a Family gets null text.
                return null;
            }
        });
        familyCombo.setComparator(new ViewerComparator() {
            @Override
            public int compare(Viewer viewer, Object e1, Object e2) {
                // Casts without checking, so the family input must hold only Family objects or
                // sorting throws ClassCastException.
                Family f1 = (Family) e1;
                Family f2 = (Family) e2;
                return f1.compareTo(f2);
            }
        });

        GridData layoutData = new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1);
        familyCombo.getCombo().setLayoutData(layoutData);
        familyCombo.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                doOnFamilyUpdate();
            }
        });

        /* BOARD / MCU */
        targetLbl = new Label(compositeSelect, SWT.NONE);
        targetLbl.setText(UiMessages.TargetSelection_Composite_Target_Combo_Label);

        targetCombo = new ComboViewer(compositeSelect, SWT.READ_ONLY | SWT.BORDER);
        targetCombo.setContentProvider(ArrayContentProvider.getInstance());
        targetCombo.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                if (element instanceof ITargetObject) {
                    ITargetObject target = (ITargetObject) element;
                    String targetName;
                    if (target.getMarketingStatus() != null) {
                        targetName = target.getName(true);
                    }
                    else {
                        targetName = target.getName(false);
                    }
                    // Add a sign if the Board was not tested
                    if ((target instanceof Board) && !((Board) target).isTested() && !((Board) target).isCustom()) {
                        return targetName + UiMessages.TargetSelection_ComboItem_MarketingStatus_UnSupported_Label;
                    }
                    else {
                        return targetName;
                    }
                }
                return null;
            }
        });
        targetCombo.setComparator(new ViewerComparator() {
            @Override
            public int compare(Viewer viewer, Object e1, Object e2) {
                // Same precondition as the family comparator: every element in the target set must
                // be a T.
                @SuppressWarnings("unchecked")
                T b1 = (T) e1;
                @SuppressWarnings("unchecked")
                T b2 = (T) e2;
                return b1.compareTo(b2);
            }
        });

        layoutData = new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1);
        targetCombo.getCombo().setLayoutData(layoutData);
        targetCombo.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                doOnTargetUpdate();
            }
        });
    }

    protected void setFamilyChoiceEnabled(boolean isEnabled) {
        familyCombo.getCombo().setEnabled(isEnabled);
    }

    protected Family getFamilySelection() {

        IStructuredSelection selection = (IStructuredSelection) familyCombo.getSelection();
        // An empty selection gives null from getFirstElement, so with no family chosen this
        // returns null as well.
        if (selection != null) {
            return (Family) selection.getFirstElement();
        }
        else {
            return null;
        }
    }

    protected void setFamilySet(Set<Family> familySet) {
        familyCombo.setInput(familySet);
    }

    protected Set<Family> getFamilySet() {
        // Returns the set last passed to setFamilySet, or null before the first call.
        return (Set<Family>) familyCombo.getInput();
    }

    protected void setFamilySelection(Family family) {
        // JFace also notifies selection listeners for programmatic selections, so this reaches
        // doOnFamilyUpdate.
        familyCombo.setSelection(new StructuredSelection(family));
    }

    protected T getTargetSelection() {
        IStructuredSelection selection = (IStructuredSelection) targetCombo.getSelection();
        // Null when nothing is selected, for example right after setTargetSet replaced the items.
        if ((selection == null) || selection.isEmpty()) {
            return null;
        }
        else {
            return (T) selection.getFirstElement();
        }
    }

    protected void setTargetSet(Set<T> targetSet) {
        /* Update Board / MCU Label */
        if (!targetSet.isEmpty()) {
            if (targetSet.iterator().next() instanceof Board) {
                // It's a Board set
                targetLbl.setText(UiMessages.TargetSelection_Composite_Board_Combo_Label);
            }
            else {
                // It's a MCU set
                targetLbl.setText(UiMessages.TargetSelection_Composite_Mcu_Combo_Label);
            }
        }
        // Replaces all items of the combo; the previous selection does not carry over to the new
        // input.
        targetCombo.setInput(targetSet);
    }

    protected Set<T> getTargetSet() {
        return (Set<T>) targetCombo.getInput();
    }

    protected void setTargetSelection(T target) {
        // As with setFamilySelection, listeners are notified and doOnTargetUpdate runs.
        targetCombo.setSelection(new StructuredSelection(target));
    }

    /* **************************************************************************************************** */
    /* *** ABSTRACT METHODS ******************************************************************************* */
    /* **************************************************************************************************** */

    protected abstract void doOnFamilyUpdate();

    /**
     * Called after every change of the target combo's selection, including those made by
     * setTargetSelection.
     */
    protected abstract void doOnTargetUpdate();
}
