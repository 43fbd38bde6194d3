package fr.ac6.mcu.ide.ui.dialogs.targetdefinition;

import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.ITargetObject;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.Mcu;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * MCU selection tab combining a filter and a family/MCU chooser; isUpdateOnGoing stops the chooser
 * callbacks from re-entering while updateControl is rewriting the selections.
 */
public abstract class McuSelectionTabItemAbstract extends TargetSelectionTabItemAbstract<Mcu> {
	
	private boolean isUpdateOnGoing = false;
	private Composite mcuSelectionComposite;
	private McuFilterControlAbstract mcuFilterComposite;
	private TargetChoiceControlAbstract<Mcu> mcuChoiceComposite;

	/**
	 * @param isFamilyChoiceEnabled True if family based user choice must be permitted
	 * @param project Project the tab item is called for
	 */
	public McuSelectionTabItemAbstract(CTabFolder tabFolder, String tabTitle, boolean isFamilyChoiceEnabled, ITargetObject preSelectedTarget, boolean doPresentObsoleteTargets, IProject project) {
		super(tabFolder, tabTitle, isFamilyChoiceEnabled, preSelectedTarget, doPresentObsoleteTargets, project);
	}
	

	@Override
	public void initialize() {
		
		// Filters
		mcuFilterComposite.initialize();
		
		// By default, take first family
		Family defaultFamily = MCUIdeResources.getInstance().getSupportedShowFamilySet(isDoPresentObsoleteTargets()).iterator().next();
		
		
		// Mcu composite init
		mcuChoiceComposite.setFamilySet(MCUIdeResources.getInstance().getSupportedShowFamilySet(isDoPresentObsoleteTargets()));
		mcuChoiceComposite.setFamilySelection(defaultFamily);
		
		// Look if a board/mcu was preselected (case of already configured MCU/board)
		if (getPreSelectedTarget() != null) {
			if (getPreSelectedTarget() instanceof Board) {
				setCurrentMcu(((Board) getPreSelectedTarget()).getMcu());		
			}
			else if (getPreSelectedTarget() instanceof Mcu) {
				setCurrentMcu((Mcu)getPreSelectedTarget());
			}
			// Assumes a preselected target is a Board with a non-null MCU or an Mcu; any other
			// type leaves the current MCU unset and this line can fail.
			setCurrentFamily(getCurrentMcu().getTopFamily());
		}
		else {
			setCurrentFamily(defaultFamily);
		}
		// A preselected target's MCU is selected silently in the choice control.
		if (getPreSelectedTarget() != null) {
			updateControl(true);
		} else {
			updateMcuCandidateList();
		}
		
		
	}
	
	@Override
	public Control getControl() {
		if (mcuSelectionComposite != null) {
			return mcuSelectionComposite;
		}
		
		// Mcu selection composite
		mcuSelectionComposite = new Composite(getParent(), SWT.NONE);
		mcuSelectionComposite.setLayout(new GridLayout());
		mcuSelectionComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		
		// Mcu filter
		mcuFilterComposite = new McuFilterControlAbstract(mcuSelectionComposite) {
			@Override
			protected void doOnMcuFilterUpdate() {
				setPrevMcu(getCurrentMcu());	// Update prev mcu
				setCurrentMcu(null);			// Current MCU is reset
				updateControl(false);			// Update control
			}
		};
		mcuFilterComposite.setLayout(new GridLayout());
		mcuFilterComposite.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		
		// Mcu choice
		mcuChoiceComposite = new TargetChoiceControlAbstract<Mcu>(mcuSelectionComposite) {
			
			@Override
			protected void doOnFamilyUpdate() {
				// Ignore selection events raised by updateControl itself while it resets the
				// chooser.
				if (!isUpdateOnGoing) {
					Family familySelection = getFamilySelection();
					if (familySelection != null) {
						setPrevFamily(getCurrentFamily());	// Update previous family
						setCurrentFamily(familySelection);	// Update current family
						setPrevMcu(getCurrentMcu());		// Update previous mcu
						setCurrentMcu(null);				// Set mcu as non valid
						updateControl(false);			// Update
					}
				}
				
			
			}
			
			@Override
			protected void doOnTargetUpdate() {
				if (!isUpdateOnGoing) {
					setPrevMcu(getCurrentMcu());		// Update previous mcu
					Mcu targetSelection = getTargetSelection();		
					if (targetSelection != null) {
						setCurrentMcu(targetSelection);	// Set a valid mcu
					}
					else {
						setCurrentMcu(null);			// Set invalid mcu
					}				
					updateControl(false);		// Update
				}
			}
		};

		mcuChoiceComposite.setLayout(new GridLayout());
		mcuChoiceComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		
		return mcuSelectionComposite;
	}
	
	
	
	/**
	 * Candidates are the MCUs of the current family, or every supported MCU when there is no
	 * family, narrowed afterwards by the filter.
	 */
	private void updateMcuCandidateList() {
		
		
		// Get all the Mcu of the selected family
		Set<Mcu> mcuSet = new HashSet<Mcu>();
		if (getCurrentFamily() != null) {
			for (ITargetPart target : getCurrentFamily().getChildren(isDoPresentObsoleteTargets())) {
				if (target instanceof Mcu) {
					mcuSet.add((Mcu) target);
				}
			}
		}
		// No family selected, take every MCU
		else {
			mcuSet.addAll(MCUIdeResources.getInstance().getSupportedMcuSet(isDoPresentObsoleteTargets()));
		}
		
		// Get filtered list
		mcuSet = mcuFilterComposite.getFilteredMcuSet(mcuSet);
		
		mcuChoiceComposite.setTargetSet(mcuSet);
	}
	

	/**
	 * Compares the current and previous family and MCU, fires the matching callbacks unless
	 * silent, then syncs the chooser and sets validity. Re-entrant calls return at once.
	 */
	private void updateControl(boolean isSilentMode) {
		 
		if (isUpdateOnGoing) {
			return;
		}
		
		isUpdateOnGoing = true;

		// Update family
		if (getCurrentMcu() != null) {
			// Selecting a different MCU moves the current family to that MCU's top family.
			if (!getCurrentMcu().equals(getPrevMcu())) {
				setPrevFamily(getCurrentFamily());
				setCurrentFamily(getCurrentMcu().getTopFamily());
			}
		}
		if (getCurrentFamily() == null) {
			if (getPrevFamily() != null) {
				if (!isSilentMode) {
					doOnFamilyUpdate();
				}
			}
		}
		else if (!getCurrentFamily().equals(getPrevFamily())) {
			if (!isSilentMode) {
				doOnFamilyUpdate();
			}
		}
		
		// Update Mcu
		if (getCurrentMcu() == null) {
			if (getPrevMcu() != null) {
				if (!isSilentMode) {
					doOnMcuUpdate();
				}
			}
		}
		else if (!getCurrentMcu().equals(getPrevMcu())) {
			if (!isSilentMode) {
				doOnMcuUpdate();
			}
		}
		
		// Same non-empty family set assumption as in initialize.
		Family defaultFamily = MCUIdeResources.getInstance().getSupportedShowFamilySet(isDoPresentObsoleteTargets()).iterator().next();
		
		// Update mcu composite, select appropriate family
		if (getCurrentFamily() != null) {
			if (mcuChoiceComposite.getFamilySet().contains(getCurrentFamily())) {
				mcuChoiceComposite.setFamilySelection(getCurrentFamily());
			}
			else {
				// The current family may be missing from the chooser, for example when obsolete
				// families are hidden, so the default family is selected instead.
				mcuChoiceComposite.setFamilySelection(defaultFamily);
			}
		}
		else {
			mcuChoiceComposite.setFamilySelection(defaultFamily);
		}
		
		updateMcuCandidateList();
		
		// Select mcu if present in list
		boolean isMcuSet = false;
		if (getCurrentMcu() != null) {
			for (Mcu mcu : mcuChoiceComposite.getTargetSet()) {
				if (mcu.equals(getCurrentMcu())) {
					mcuChoiceComposite.setTargetSelection(getCurrentMcu());
					isMcuSet = true;
					break;
				}
			}
		}
		
		// Update validity
		setValid(isMcuSet);

		// Not in a finally block, so an exception above leaves updates disabled for good.
		isUpdateOnGoing = false;
		
	}




	/**
	 * Null and non-MCU/Board targets are ignored and leave the current state unchanged.
	 */
	@Override
	public void setTargetSelection(ITargetObject target, boolean isSilentMode) {
		if (target == null) {
			return;
		}
		
		Mcu mcu = null;
		if (target instanceof Board) {
			mcu = ((Board)target).getMcu();		
		}
		else if (target instanceof Mcu) {
			mcu = (Mcu)target;
		}
		else {
			return;
		}
		
		setPrevMcu(getCurrentMcu());	// Update prev mcu
		setCurrentMcu(mcu);				// Set new current MCU
		updateControl(isSilentMode);	// Update control
	}



}
