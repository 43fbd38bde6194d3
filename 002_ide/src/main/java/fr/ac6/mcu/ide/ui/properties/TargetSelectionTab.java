/*
 * CDT build property tab that shows one of two panels: a warning with a button to define a target,
 * or a target selector with warning and advice texts. setCurrentTargetVisible swaps them by
 * toggling visibility and grid exclusion. On each configuration switch, updateData clears the
 * pending selection and loads that configuration's board. doCheckTarget then shows that board, or
 * asks applyBoard for one when there is none. The selector callbacks keep currentBoard and
 * currentMcu in step and push their names into the toolchain's mcu and board options.
 * createControls must run before updateData, which relies on the widgets it builds.
 */
package fr.ac6.mcu.ide.ui.properties;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.ui.UiMessages;
import fr.ac6.mcu.ide.ui.dialogs.targetdefinition.SelectTargetControlAbstract;

import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.ui.properties.AbstractCBuildPropertyTab;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Build settings tab used to select the target (MCU or board) of the project.
 */
public class TargetSelectionTab extends AbstractCBuildPropertyTab {
	/**
	 * Configuration last set by updateData; doCheckTarget passes it to applyBoard.
	 */
	private IConfiguration config;
	private SelectTargetControlAbstract selectTargetComposite;

	/**
	 * Holds usercomp, the content area made by super.createControls, not the composite passed to
	 * createControls.
	 */
	private Composite parent;

	private Composite validTargetComposite;
	/**
	 * Both GridData objects are kept so their exclude flag can be flipped when the panels swap.
	 */
	private GridData validTargetGridData;
	private Composite invalidTargetComposite;
	private GridData invalidTargetGridData;

	/**
	 * Pending selection from the selector. When both this and currentMcu are null,
	 * updateTmpResources writes nothing.
	 */
	private Board currentBoard;
	private Mcu currentMcu;


	@Override
	public void createControls(Composite parent) {
		// Must come first: usercomp only exists after the superclass builds its controls.
		super.createControls(parent);
		this.parent = usercomp;

		createTab();

	}

	private void createTab() {
		parent.setLayout(new GridLayout());
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Creation order sets the vertical order in the one-column grid, but only one panel is
		// shown at a time.
		createInvalidTargetComposite();
		createValidTargetComposite();

		// Starts on the invalid-target panel until a board is found for the configuration.
		setCurrentTargetVisible(false);

	}

	private void createValidTargetComposite() {
		validTargetComposite = new Composite(this.parent, SWT.FILL);
		validTargetComposite.setLayout(new GridLayout());
		validTargetGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		validTargetComposite.setLayoutData(validTargetGridData);

		Group targetGroup = setupGroup(validTargetComposite, UiMessages.BuildSettingsTargetDefinitionTab_Tab_Label, 1, GridData.FILL_HORIZONTAL);

		Composite targetComposite = new Composite(targetGroup, SWT.FILL);
		targetComposite.setLayout(new GridLayout());
		targetComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		selectTargetComposite = new SelectTargetControlAbstract(targetComposite, null, true, true, this.page.getProject()) {
			
			@Override
			public void doOnFamilyUpdate() {
			}
			
			// A directly chosen MCU gets a new Board carrying only that MCU's id, so the board
			// option still has a Board to take a name from.
			@Override
			public void doOnMcuUpdate() {
				currentBoard = null;
				currentMcu = selectTargetComposite.getMcu();
				if (currentMcu != null) {
					currentBoard = new Board();
					currentBoard.setMcuId(currentMcu.getId());
				}
			}
			
			// The MCU is derived from the board; clearing the board also clears the MCU.
			@Override
			public void doOnBoardUpdate() {
				currentBoard = selectTargetComposite.getBoard();
				if (currentBoard == null) {
					currentMcu = null;
				} else {
					currentMcu = currentBoard.getMcu();
				}
			}
			
			@Override
			public void doOnSizeUpdate() {
				if (targetComposite != null) {
					targetComposite.layout(true);
				}
			}
			
			// Whatever isValid is, the current selection is pushed into the toolchain options.
			@Override
			public void setValid(boolean isValid) {
				updateTmpResources();
			}
		};

		Composite msgComposite = new Composite(validTargetComposite, SWT.NONE);
		msgComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		msgComposite.setLayout(new GridLayout(2, false));
		Label validTargetIcon = new Label(msgComposite, SWT.NONE);
		validTargetIcon.setImage(MCUIdePlugin.getImage("icons/warning_icon.png")); //$NON-NLS-1$
		Text validTargetWarning = new Text(msgComposite, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.TRANSPARENT);
		validTargetWarning.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		validTargetWarning.setText(UiMessages.BuildSettingsTargetDefinitionTab_UpdateTargetWarning_Text);


		// Reuses the icon variable for a second icon and text row in the two-column message grid.
		validTargetIcon = new Label(msgComposite, SWT.NONE);
		validTargetIcon.setImage(MCUIdePlugin.getImage("icons/info_icon.png")); //$NON-NLS-1$
		Text validTargetInfo = new Text(msgComposite, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.TRANSPARENT);
		validTargetInfo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		validTargetInfo.setText(UiMessages.BuildSettingsTargetDefinitionTab_UpdateTargetAdvice_Text);
}

	private void createInvalidTargetComposite() {
		invalidTargetComposite = new Composite(parent, SWT.FILL);
		// Centered and not stretched vertically, unlike the valid panel, which fills the tab.
		invalidTargetGridData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
		invalidTargetComposite.setLayoutData(invalidTargetGridData);

		invalidTargetComposite.setLayout(new GridLayout(2, false));

		Label invalidTargetIcon = new Label(invalidTargetComposite, SWT.NONE);
		invalidTargetIcon.setImage(MCUIdePlugin.getImage("icons/warning_icon.png")); //$NON-NLS-1$

		Text invalidTargetWarning = new Text(invalidTargetComposite, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.TRANSPARENT);

		invalidTargetWarning.setText(UiMessages.BuildSettingsTargetDefinitionTab_InvalidTarget_Text);

		Button defineTargetBtn = new Button(invalidTargetComposite, SWT.PUSH);
		defineTargetBtn.setText(UiMessages.BuildSettingsTargetDefinitionTab_TargetDefinition_PushButton_Label);
		// Spans both columns so the button sits alone below the icon and the text.
		defineTargetBtn.setLayoutData(new GridData(SWT.CENTER, SWT.NONE, false, false, 2, 1));
		defineTargetBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Passing null makes doCheckTarget ask applyBoard, with this tab's shell, for a
				// board.
				doCheckTarget(null);
			}
		});
	}

	/**
	 * Shown only on project-level pages whose project has the MCU nature; a CoreException from
	 * getNature hides the tab.
	 */
	@Override
	public boolean canBeVisible() {
		if (this.page.isForProject()) {
			try {
				IProjectNature nature = this.page.getProject().getNature("fr.ac6.mcu.ide.core.MCUProjectNature"); //$NON-NLS-1$
				if (nature != null) {
					return true;
				}
			} catch (CoreException e) {
				e.printStackTrace();
				return false;
			}

		}
		return false;
	}

	@Override
	protected void performDefaults() {
	}

	/**
	 * First redisplays the source configuration's board, then copies the mcu and board option
	 * strings from the source to the destination toolchain. A BuildException is printed and the
	 * copy stops there.
	 */
	@Override
	protected void performApply(ICResourceDescription src, ICResourceDescription dst) {
		if (this.page.isForProject()) {
			IConfiguration cfg1 = getCfg(src.getConfiguration());
			IConfiguration cfg2 = getCfg(dst.getConfiguration());
			doCheckTarget(new MCUIdeProjectTargetPartsManager(page.getProject(), MCUIdeProjectTargetPartsManager.BoardUsageType.PRJ_BUILD).getBoard(cfg1));

			IOption mcuOpt = cfg1.getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu"); //$NON-NLS-1$
			IOption boardOpt = cfg1.getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board"); //$NON-NLS-1$

			try {
				cfg2.getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu").setValue(mcuOpt.getStringValue()); //$NON-NLS-1$
				cfg2.getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board").setValue(boardOpt.getStringValue()); //$NON-NLS-1$
			} catch (BuildException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void updateButtons() {
	}

	/**
	 * Writes only values that differ. If currentMcu is named X and the mcu option already holds X,
	 * that option is left unchanged.
	 */
	private void updateTmpResources() {
		if ((currentBoard == null) && (currentMcu == null)) {
			return;
		}
		try {
			IOption mcuOpt = getCfg().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu"); //$NON-NLS-1$
			IOption boardOpt = getCfg().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board"); //$NON-NLS-1$

			if ((currentMcu != null) && (mcuOpt != null) && (!(mcuOpt.getStringValue()).equals(currentMcu.getName()))) {
				mcuOpt.setValue(currentMcu.getName());
			}
			if ((currentBoard != null) && (boardOpt != null) && (!(boardOpt.getStringValue()).equals(currentBoard.getName()))) {
				boardOpt.setValue(currentBoard.getName());
			}
		} catch (BuildException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null description leaves the tab as it is.
	 */
	@Override
	protected void updateData(ICResourceDescription cfgd) {
		if (cfgd == null) {
			return;
		}
		this.config = getCfg(cfgd.getConfiguration());
		// The selection made for the previous configuration is not written into this one.
		currentBoard = null;
		currentMcu = null;
		this.doCheckTarget(new MCUIdeProjectTargetPartsManager(page.getProject(), MCUIdeProjectTargetPartsManager.BoardUsageType.PRJ_BUILD).getBoard(this.config));
	}

	/**
	 * Hides the selector first. If applyBoard returns null, the method returns early and the
	 * invalid-target panel stays shown.
	 */
	private void doCheckTarget(Board board) {
		setCurrentTargetVisible(false);

		if (board == null) {
			Board _board = new MCUIdeProjectTargetPartsManager(page.getProject(), MCUIdeProjectTargetPartsManager.BoardUsageType.PRJ_BUILD).applyBoard(config, this.parent.getShell(), true);

			if (_board == null) {
				return;
			}
			selectTargetComposite.setTargetSelection(_board, true);
		} else {
			selectTargetComposite.setTargetSelection(board, true);
		}

		setCurrentTargetVisible(true);
	}

	/**
	 * Exclude keeps the hidden panel from taking grid space, and parent.layout() is needed for the
	 * flags to take effect.
	 */
	private void setCurrentTargetVisible(boolean visible) {
		validTargetComposite.setVisible(visible);
		validTargetGridData.exclude = !visible;

		invalidTargetComposite.setVisible(!visible);
		invalidTargetGridData.exclude = visible;

		parent.layout();
	}
}
