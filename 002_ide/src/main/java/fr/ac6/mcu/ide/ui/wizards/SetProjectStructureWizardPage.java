package fr.ac6.mcu.ide.ui.wizards;

/** Structure page of an executable MCU project */
public class SetProjectStructureWizardPage extends SetProjectStructureWizardPageAbstract {

	public static final String PAGE_ID = "fr.ac6.mcu.ide.build.SetProjectStructureWizardPage"; //$NON-NLS-1$

	public SetProjectStructureWizardPage() {
		// True, so an empty project may go without startup files.
		super(PAGE_ID, true);
	}
}
