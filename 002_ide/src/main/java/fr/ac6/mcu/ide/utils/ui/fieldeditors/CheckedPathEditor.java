/*
 * Keeps a JFace path list field editor in a valid or invalid state. By default it is invalid when
 * the list is empty or holds duplicate entries, and either rule can be switched off through its
 * setter. Validation runs on each selectionChanged, including those caused by the add, select and
 * removeAll wrappers. It fires an IS_VALID change only when the result flips, and paths picked in
 * the directory dialog are refused when duplicates are disallowed.
 */
package fr.ac6.mcu.ide.utils.ui.fieldeditors;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.preference.PathEditor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class CheckedPathEditor extends PathEditor {
	
	/**
	 * Result of the last check, compared in refreshValidState to decide whether a state change
	 * must be fired.
	 */
	private boolean isValid;
	private boolean isEmptyListAllowed = false;
	private boolean isDuplicatedItemsListAllowed = false;
	private String errorMessage = JFaceResources.getString("StringFieldEditor.errorMessage");

	
	public CheckedPathEditor(String name, String labelText, String dirChooserLabelText, Composite parent) {
		super(name, labelText, dirChooserLabelText, parent);
		// With the default flags an empty list starts invalid, so the error message is shown right
		// away.
		isValid = doCheckState();
	}
	
	@Override
	protected String getNewInputObject() {
		String inputObject = super.getNewInputObject();
		if (!isDuplicatedItemsListAllowed) {
			List<String> currentObjectList = Arrays.asList(getList().getItems());
			// Returning null keeps an already listed path from being added again
			if (currentObjectList.contains(inputObject)) {
				return null;	
			}
		}
		return inputObject;
	}
	
	public boolean isValid() {
		// Recomputes instead of returning the cached field, so calling it also shows or clears the
		// error message but never fires a state change.
		return doCheckState();
	}
	
	protected void refreshValidState() {
		boolean oldState = isValid;
		isValid = doCheckState();
		if (isValid != oldState) {
			fireStateChanged(IS_VALID, oldState, isValid);
		}
	}
	
	@Override
	protected void selectionChanged() {
		super.selectionChanged();
		refreshValidState();
	}
	
	private boolean doCheckState() {
		boolean result = true;
	
		// Emptiness is checked first; an empty list never counts as holding duplicates.
		if ((getList().getItemCount() == 0) && (isEmptyListAllowed == false)) {
			result = false;
		} else if (isSomeDuplicatedItems() && !isDuplicatedItemsListAllowed) {
			result = false;
		}
		
		if (result) {
			clearErrorMessage();
		} else {
			showErrorMessage(errorMessage);	
		}
		
		return result;
	}
	
	private boolean isSomeDuplicatedItems() {
		boolean result = false;
		if (getList().getItemCount() != 0) {
			List<String> currentItemList = Arrays.asList(getList().getItems());
			Set<String> currentItemSet = new HashSet<String>(currentItemList);
			// For items a, b, a the set has size 2 against a list size of 3, so duplicates are
			// reported.
			if (currentItemSet.size() < currentItemList.size()) {
				result = true;
			}
		}
		return result;
	}
	
	public void setEmptyListAllowed(boolean isAllowed) {
		isEmptyListAllowed = isAllowed;
	}
	
	public void setDuplicatedItemsListAllowed(boolean isAllowed) {
		isDuplicatedItemsListAllowed = isAllowed;
	}
	
	public boolean isEmptyListAllowed() {
		return isEmptyListAllowed;
	}
	
	public boolean isDuplicatedItemsListAllowed() {
		return isDuplicatedItemsListAllowed;
	}
	
	public void setErrorMessage(String message) {
		errorMessage = message;
	}
	
	public void loadStoredPreferences() {
		super.doLoad();
	}
	
	@Override
	public org.eclipse.swt.widgets.List getList() {
		return super.getList();
	}
	
	@Override
	public Button getRemoveButton() {
		return super.getRemoveButton();
	}
	
	public void refreshState() {
		// Guards against a list widget that may not exist yet.
		if (getList() != null) {
			this.refreshValidState();
		}
	}
	
	public void addSelectionListener(SelectionListener selectionListener) {
		getList().addSelectionListener(selectionListener);	
	}
	
	public int getListSelectionIndex() {
		return getList().getSelectionIndex();
	}
	
	public String[] getListItems() {
		return getList().getItems();
	}
	
	public void removeAllListItems() {
		getList().removeAll();
		// Calls selectionChanged so button enablement and validity follow this programmatic
		// change.
		selectionChanged();
	}
	
	public void add(String item) {
		getList().add(item);
		selectionChanged();
	}
	
	public void select(int itemIndex) {
		getList().select(itemIndex);
		selectionChanged();
	}
	
	public int getListItemsSelectionCount() {
		return getList().getSelectionCount();
	}
	
	public String[] getSelection() {
		return getList().getSelection();	
	}
}
