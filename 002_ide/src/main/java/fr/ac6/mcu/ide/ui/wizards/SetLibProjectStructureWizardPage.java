package fr.ac6.mcu.ide.ui.wizards;

/** Structure page of a static library MCU project */
public class SetLibProjectStructureWizardPage extends SetProjectStructureWizardPageAbstract {

	public static final String PAGE_ID = "fr.ac6.mcu.ide.build.SetLibProjectStructureWizardPage"; //$NON-NLS-1$

	public SetLibProjectStructureWizardPage() {
		// False, so this page shows no "Without startup files" check box.
		super(PAGE_ID, false);
	}
}
