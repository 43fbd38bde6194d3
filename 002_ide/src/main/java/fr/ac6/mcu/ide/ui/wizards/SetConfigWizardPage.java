/*
 * Builds the page where the user types the cross compiler prefix and folder and picks a board or
 * an MCU, and stores these values as CDT page properties under PAGE_ID. Every value goes out
 * through publish, which runs on each text edit, on MCU, board and validity changes of the target
 * control, at the end of createControl and each time the page is shown. The page is complete only
 * when the target control last reported itself valid and an MCU is known.
 * SetProjectStructureWizardPageAbstract.getTarget reads the targetBoard and targetMcu properties
 * back.
 */
package fr.ac6.mcu.ide.ui.wizards;

import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.ui.dialogs.targetdefinition.SelectTargetControlAbstract;

import org.eclipse.cdt.core.templateengine.SharedDefaults;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.cdt.managedbuilder.ui.wizards.NewManagedProjectWizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Page of the new MCU project wizard choosing the cross tool-chain (prefix and folder) and the
 * target, for SetConfigOperation.
 */
public class SetConfigWizardPage extends WizardPage {

	public static final String PAGE_ID = "fr.ac6.mcu.ide.build.SetConfigWizardPage"; //$NON-NLS-1$
	private static final String DEFAULT_PREFIX = "arm-none-eabi-"; //$NON-NLS-1$

	private Text prefix;
	private Text path;
	private SelectTargetControlAbstract target;
	private boolean valid;

	public SetConfigWizardPage() {
		super(PAGE_ID);
		setTitle("Target Configuration");
		setDescription("Choose the cross tool-chain and the board, or the MCU, that the project is built for.");
		// The page starts incomplete, so the wizard cannot move on before publish has seen a valid
		// target.
		setPageComplete(false);
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		new Label(composite, SWT.NONE).setText("Cross compiler prefix:");
		prefix = new Text(composite, SWT.BORDER);
		prefix.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The last prefix held in the CDT shared defaults wins over DEFAULT_PREFIX. This setText
		// runs before the modify listener is added, so it does not publish.
		String lastPrefix = SharedDefaults.getInstance().getSharedDefaultsMap().get("prefix"); //$NON-NLS-1$
		prefix.setText(lastPrefix != null ? lastPrefix : DEFAULT_PREFIX);
		new Label(composite, SWT.NONE).setText("Cross compiler path:");
		path = new Text(composite, SWT.BORDER);
		path.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Family changes publish nothing, because only the MCU and board are written. Size changes
		// re-lay out the page so the control's new rows fit.
		target = new SelectTargetControlAbstract(composite, false, true, null) {
			@Override
			public void doOnFamilyUpdate() {
			}

			@Override
			public void doOnMcuUpdate() {
				publish();
			}

			@Override
			public void doOnBoardUpdate() {
				publish();
			}

			@Override
			public void doOnSizeUpdate() {
				composite.layout(true);
			}

			@Override
			public void setValid(boolean isValid) {
				// The flag is stored before publish, so setPageComplete sees the new validity.
				valid = isValid;
				publish();
			}
		};
		target.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		ModifyListener publisher = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				publish();
			}
		};
		prefix.addModifyListener(publisher);
		path.addModifyListener(publisher);
		setControl(composite);
		// Publishes once so the properties exist even if the user changes nothing.
		publish();
	}

	@Override
	public void setVisible(boolean visible) {
		// The project name typed on an earlier wizard page may have changed, so crossProjectName
		// is refreshed each time the page appears.
		super.setVisible(visible);
		if (visible) {
			publish();
		}
	}

	/** Gives SetConfigOperation the page's values; without a board, the MCU's generic board is used */
	private void publish() {
		// Publish can be reached before the target control exists or after it is disposed, and
		// then it writes nothing.
		if (target == null || target.isDisposed()) {
			return;
		}
		Board board = target.getBoard();
		// A board's own MCU wins over any MCU picked in the control. With a board chosen,
		// targetMcu is always that board's MCU.
		Mcu mcu = board != null ? board.getMcu() : target.getMcu();
		if (getWizard() instanceof NewManagedProjectWizard) {
			MBSCustomPageManager.addPageProperty(PAGE_ID, "crossProjectName", ((NewManagedProjectWizard) getWizard()).getProjectName()); //$NON-NLS-1$
		}
		MBSCustomPageManager.addPageProperty(PAGE_ID, "crossCommandPrefix", prefix.getText().trim()); //$NON-NLS-1$
		MBSCustomPageManager.addPageProperty(PAGE_ID, "crossCommandPath", path.getText().trim()); //$NON-NLS-1$
		// An empty string, not null, stands for no MCU or no board.
		MBSCustomPageManager.addPageProperty(PAGE_ID, "targetMcu", mcu != null ? mcu.getName() : ""); //$NON-NLS-1$ //$NON-NLS-2$
		MBSCustomPageManager.addPageProperty(PAGE_ID, "targetBoard", board != null ? board.getName() : ""); //$NON-NLS-1$ //$NON-NLS-2$
		setPageComplete(valid && mcu != null);
	}
}
