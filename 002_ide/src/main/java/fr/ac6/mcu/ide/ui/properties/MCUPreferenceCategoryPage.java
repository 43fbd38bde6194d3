/*
 * Category page with no settings of its own, serving as an entry point to three other preference
 * pages. init hides the Restore Defaults and Apply buttons. createContents then stacks three
 * links, to the C dialect, file association and firmware download pages, each stretched across the
 * page width. Each link is given the enclosing container so that a click switches pages inside the
 * same preference dialog.
 */
package fr.ac6.mcu.ide.ui.properties;

import fr.ac6.mcu.ide.ui.UiMessages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.dialogs.PreferenceLinkArea;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

public class MCUPreferenceCategoryPage extends PreferencePage implements IWorkbenchPreferencePage {

	public final static String PAGE_ID = "fr.ac6.mcu.ide.ui.properties.MCUPreferenceCategoryPage"; //$NON-NLS-1$

	@Override
	public void init(IWorkbench workbench) {
		// Done in init because the Defaults and Apply buttons are decided before the page's
		// controls are created.
		noDefaultAndApplyButton();
	}

	@Override
	protected Control createContents(Composite parent) {

		Composite pageArea = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		pageArea.setLayout(layout);

		// The cast needs the page to be shown inside a workbench preference container; any other
		// container throws ClassCastException.
		PreferenceLinkArea dialectLinkArea = new PreferenceLinkArea(pageArea, SWT.NONE,
				"fr.ac6.mcu.ide.ui.properties.CDialectPreferencePage", //$NON-NLS-1$
				UiMessages.PreferencePage_SystemWorkbench_CDialect_Link_Label,
				(IWorkbenchPreferenceContainer)getContainer(),
				null);
		dialectLinkArea.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Uses the target page's PAGE_ID constant, so this link follows any change to that id,
		// unlike the two literal ids.
		PreferenceLinkArea filesAssociationLinkArea = new PreferenceLinkArea(pageArea, SWT.NONE,
						MCUFilesAssociationPreferencePage.PAGE_ID,
						UiMessages.PreferencePage_SystemWorkbench_FilesAssociation_Link_Label,
						(IWorkbenchPreferenceContainer)getContainer(),
						null);
		filesAssociationLinkArea.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		PreferenceLinkArea firmwareDownloadLinkArea = new PreferenceLinkArea(pageArea, SWT.NONE,
				"fr.ac6.mcu.ide.ui.properties.firmwareDownloadPreferencePage", //$NON-NLS-1$
				UiMessages.PreferencePage_SystemWorkbench_FirmwareInstall_Link_Label,
				(IWorkbenchPreferenceContainer)getContainer(),
				null);
		firmwareDownloadLinkArea.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Dialog.applyDialogFont(pageArea);
		return pageArea;
	}
}
