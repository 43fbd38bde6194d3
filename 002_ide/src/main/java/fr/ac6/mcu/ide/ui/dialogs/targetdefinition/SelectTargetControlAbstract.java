package fr.ac6.mcu.ide.ui.dialogs.targetdefinition;

import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.ITargetObject;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.ui.UiMessages;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Tabbed chooser for an MCU or a board with an MCU info table below; subclasses get family, MCU,
 * board, size and validity callbacks.
 */
public abstract class SelectTargetControlAbstract extends Composite {

	private boolean doPresentObsoleteTargets = false;
	private boolean isFamilyChoiceEnabled;
	private IProject project; 

	private CTabFolder targetTabFolder;
	private ITargetObject preSelectedTarget;

	private TargetSelectionTabItemAbstract mcuTabItem;
	private TargetSelectionTabItemAbstract boardTabItem;
	private McuInfoTableControl mcuInfoTableComposite;

	
	/**
	 * 
	 * @param parent Parent control
	 * @param doPresentObsoleteTargets True if obsolete target should be presented
	 * @param isFamilyChoiceEnabled True if the user should be able to filter from a family
	 * @param project Project the tab item is called for (can be null)
	 */
	public SelectTargetControlAbstract(Composite parent, boolean doPresentObsoleteTargets, boolean isFamilyChoiceEnabled, IProject project) {
		this(parent, null, doPresentObsoleteTargets, isFamilyChoiceEnabled, project);
	}

	/**
	 * 
	 * @param parent Parent control
	 * @param preSelectedTarget Pre-selected target (by default, can be null)
	 * @param doPresentObsoleteTargets True if obsolete target should be presented
	 * @param isFamilyChoiceEnabled True if the user should be able to filter from a family
	 * @param project Project the tab item is called for (can be null)
	 */
	public SelectTargetControlAbstract(Composite parent, ITargetObject preSelectedTarget, boolean doPresentObsoleteTargets, boolean isFamilyChoiceEnabled, IProject project) {
		super(parent, SWT.NONE);
		
		this.project = project;
		this.doPresentObsoleteTargets = doPresentObsoleteTargets;
		this.isFamilyChoiceEnabled = isFamilyChoiceEnabled;
		setLayout(new GridLayout());
		
		setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));

		// Must be set before the tabs are created because their constructors receive it.
		this.preSelectedTarget = preSelectedTarget;
		createTargetSelectionControl(this);
		createMcuInfoTableControl(this);
		// Runs after both tabs and the info table exist, since initialize reads the selected tab
		// and fills the table.
		initialize();
	}
	

	private void createMcuInfoTableControl(Composite parent) {
		
		mcuInfoTableComposite = new McuInfoTableControl(parent);
		mcuInfoTableComposite.setLayout(new GridLayout());
		mcuInfoTableComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

	}
	
	private void createTargetSelectionControl(Composite parent) {
		
		Composite targetSelectionComposite = new Composite(parent, SWT.NONE);
		targetSelectionComposite.setLayout(new GridLayout());
		targetSelectionComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		
		targetTabFolder = new CTabFolder(targetSelectionComposite, SWT.TOP);
		targetTabFolder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		
		// Create tab containing MCU selector
		mcuTabItem = new McuSelectionTabItemAbstract(targetTabFolder, UiMessages.TargetSelection_Composite_McuTab_Label, isFamilyChoiceEnabled, preSelectedTarget, doPresentObsoleteTargets, project) {

			@Override
			public void doOnMcuUpdate() {
				mcuInfoTableComposite.setMcu(getCurrentMcu());
				refresh();
				SelectTargetControlAbstract.this.doOnMcuUpdate();
			}

			@Override
			public void doOnFamilyUpdate() {
				SelectTargetControlAbstract.this.doOnFamilyUpdate();
			}

			@Override
			public void doOnBoardUpdate() {
				mcuInfoTableComposite.setMcu(getCurrentMcu());
				refresh();
				SelectTargetControlAbstract.this.doOnBoardUpdate();
			}

			@Override
			public void setValid(boolean isValid) {
				SelectTargetControlAbstract.this.setValid(isValid);
			}
			
		};
		// getControl builds the tab content lazily and returns the same composite on later calls.
		mcuTabItem.setControl(mcuTabItem.getControl());
		
		// Create tab containing board selector
		boardTabItem = new BoardSelectionTabItemAbstract(targetTabFolder, UiMessages.TargetSelection_Composite_BoardTab_Label, isFamilyChoiceEnabled, preSelectedTarget, doPresentObsoleteTargets, project) {

			@Override
			public void doOnMcuUpdate() {
				mcuInfoTableComposite.setMcu(getCurrentMcu());
				refresh();
				SelectTargetControlAbstract.this.doOnMcuUpdate();
			}

			@Override
			public void doOnFamilyUpdate() {
				SelectTargetControlAbstract.this.doOnFamilyUpdate();
			}

			@Override
			public void doOnBoardUpdate() {
				mcuInfoTableComposite.setMcu(getCurrentMcu());
				refresh();
				SelectTargetControlAbstract.this.doOnBoardUpdate();
			}

			@Override
			public void setValid(boolean isValid) {
				SelectTargetControlAbstract.this.setValid(isValid);
			}
			
		};
		boardTabItem.setControl(boardTabItem.getControl());
		
		// Tab selection listener: the info table and the validity follow the selected tab
		targetTabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {	
				mcuInfoTableComposite.setMcu(getMcu());
				refresh();
				setValid(targetTabFolder.getSelection() == boardTabItem ? getBoard() != null : getMcu() != null);
			}	
		});
		
	}


	private void initialize() {
		
		// By default, select board tab
		targetTabFolder.setSelection(1);
		
		// Tab items
		mcuTabItem.initialize();
		boardTabItem.initialize();
		
		// Mcu info
		mcuInfoTableComposite.setMcu(getMcu());
	}
	

	/**
	 * Recomputes height for the current width after the info table changes row count, then lets
	 * the owner resize itself.
	 */
	private void refresh() {
		setSize(computeSize(getSize().x, SWT.DEFAULT));
		
		doOnSizeUpdate();
	}


	public Board getBoard() {
		// Values come from whichever tab is selected, not from both tabs.
		return  ((TargetSelectionTabItemAbstract)targetTabFolder.getSelection()).getCurrentBoard();
	}

	public Mcu getMcu() {
		return ((TargetSelectionTabItemAbstract)targetTabFolder.getSelection()).getCurrentMcu();
	}

	/**
	 * Sends the target to both tabs so they stay in sync; the info table is given the target
	 * directly, so a Board shows its MCU.
	 */
	public void setTargetSelection(ITargetObject target, boolean isSilentMode) {
		mcuTabItem.setTargetSelection(target, isSilentMode);
		boardTabItem.setTargetSelection(target, isSilentMode);
		
		mcuInfoTableComposite.setMcu(target);

	}
	
	public abstract void doOnFamilyUpdate();
	public abstract void doOnMcuUpdate();
	public abstract void doOnBoardUpdate();
	public abstract void doOnSizeUpdate();
	public abstract void setValid(boolean isValid);
}
