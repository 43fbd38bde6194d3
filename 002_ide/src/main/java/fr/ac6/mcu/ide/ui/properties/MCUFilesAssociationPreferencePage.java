/*
 * Preference page with two groups. The first installs the file associations through
 * MCURegistry.installRegistry and then shows one status row for .cproject and one for .project;
 * these rows stay hidden until the first install. The second group removes the
 * "InstallAssociationDialog" section from MCUMessageDialog's dialog settings and saves the
 * settings file. The two button listeners share the grid data and labels built in createContents.
 * Each listener re-checks whether a saved choice still exists and enables Clear only in that case.
 */
package fr.ac6.mcu.ide.ui.properties;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.ui.UiMessages;
import fr.ac6.mcu.ide.ui.project.internal.MCUMessageDialog;
import fr.ac6.mcu.ide.ui.project.registry.internal.MCURegistry;

import java.io.IOException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class MCUFilesAssociationPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Width hint for the buttons. The single gdButtons instance built from it is set on both the
	 * Install and the Clear button.
	 */
	private static final int DEFAULT_BUTTONS_WIDTH = 70;
	public static final String PAGE_ID = "fr.ac6.mcu.ide.ui.properties.filesAssociationPreferencePage"; //$NON-NLS-1$

	/**
	 * Constant string saying that the installation operation was successful
	 */
	private static final String SUCCESS = "SUCCESS";  //$NON-NLS-1$

	/**
	 * Constant string saying that the installation operation has failed
	 */
	private static final String FAILED = "FAILED"; //$NON-NLS-1$

	public MCUFilesAssociationPreferencePage() {
		super();
		setDescription(UiMessages.PreferencePage_FilesAssociation_PageDescription_Label);
	}

	public MCUFilesAssociationPreferencePage(String title) {
		super(title);
		setDescription(UiMessages.PreferencePage_FilesAssociation_PageDescription_Label);
	}

	public MCUFilesAssociationPreferencePage(String title, ImageDescriptor image) {
		super(title, image);
		setDescription(UiMessages.PreferencePage_FilesAssociation_PageDescription_Label);
	}

	/**
	 * Nothing is taken from the workbench; all state is built in createContents.
	 */
	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	protected Control createContents(Composite parent) {

		Composite mainArea = new Composite(parent, SWT.NONE);
		mainArea.setLayout(new GridLayout(1, false));
		mainArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Group systemConfigGroup = new Group(mainArea, SWT.NONE);
		// Three columns: each description or association label spans two and is followed by a
		// one-column button or status label.
		systemConfigGroup.setLayout(new GridLayout(3, false));
		systemConfigGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		systemConfigGroup.setText("System Configuration");

		Label registryLabel = new Label(systemConfigGroup, SWT.NONE);
		registryLabel.setText("Install association of .cproject and .project files with System Workbench");
		registryLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		final Button registryButton = new Button(systemConfigGroup, SWT.PUSH);
		registryButton.setText("Install");
		GridData gdButtons = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gdButtons.widthHint = DEFAULT_BUTTONS_WIDTH;
		registryButton.setLayoutData(gdButtons);

		Label regCProjLabel = new Label(systemConfigGroup, SWT.NONE);
		// Each label has its own GridData, the .project row's being copies of the .cproject row's.
		// Flipping exclude on each in the install handler reveals both rows at once. While
		// excluded, the hidden rows take no grid space.
		final GridData gdLabels = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 2, 1);
		gdLabels.exclude = true;
		regCProjLabel.setLayoutData(gdLabels);
		regCProjLabel.setText(".cproject association :");  //$NON-NLS-1$
		regCProjLabel.setVisible(false);
		final Label regCProjStatus = new Label(systemConfigGroup, SWT.NONE);
		// Status cells are excluded and invisible from the start, like their labels.
		final GridData gdStatus = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		gdStatus.exclude = true;
		regCProjStatus.setLayoutData(gdStatus);
		regCProjStatus.setText(SUCCESS);
		regCProjStatus.setVisible(false);

		Label regProjLabel = new Label(systemConfigGroup, SWT.NONE);
		// Copied while gdLabels.exclude is still true, so the .project row also starts out of the
		// layout. Its own GridData must then be flipped separately in the install handler.
		regProjLabel.setLayoutData(GridDataFactory.copyData(gdLabels));
		regProjLabel.setText(".project association :"); //$NON-NLS-1$
		regProjLabel.setVisible(false);
		final Label regProjStatus = new Label(systemConfigGroup, SWT.NONE);
		regProjStatus.setLayoutData(GridDataFactory.copyData(gdStatus));
		regProjStatus.setText(SUCCESS);
		regProjStatus.setVisible(false);

		Group savedDataGroup = new Group(mainArea, SWT.NONE);
		savedDataGroup.setLayout(new GridLayout(2, false));
		savedDataGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		savedDataGroup.setText("Saved Data");
		Label savedDataLabel = new Label(savedDataGroup, SWT.NONE);
		savedDataLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		savedDataLabel.setText("Persistent user choice for file association installation");
		Button savedDataButton = new Button(savedDataGroup, SWT.PUSH);
		savedDataButton.setText("Clear");
		savedDataButton.setLayoutData(gdButtons);
		// Enabled only when a saved choice exists under the same key that the Clear handler
		// removes.
		savedDataButton.setEnabled(MCUMessageDialog.getUserChoice("InstallAssociationDialog") != null); //$NON-NLS-1$

		registryButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Index 0 of the result drives the .cproject status and index 1 drives the
				// .project status. For example, {true, false} shows SUCCESS in green and FAILED in
				// red.
				boolean[] result = MCURegistry.installRegistry(false, true);
				regCProjStatus.setForeground(MCUFilesAssociationPreferencePage.this.getShell().getDisplay().
						getSystemColor(result[0] == true ? SWT.COLOR_GREEN : SWT.COLOR_RED));
				regCProjStatus.setText(result[0] == true ? SUCCESS : FAILED);
				regProjStatus.setForeground(MCUFilesAssociationPreferencePage.this.getShell().getDisplay().
						getSystemColor(result[1] == true ? SWT.COLOR_GREEN : SWT.COLOR_RED));
				regProjStatus.setText(result[1] == true ? SUCCESS : FAILED);
				// The exclude flags must be cleared before layout(), or the rows would become
				// visible but get no space in the grid.
				gdLabels.exclude = false;
				gdStatus.exclude = false;
				((GridData) regProjLabel.getLayoutData()).exclude = false;
				((GridData) regProjStatus.getLayoutData()).exclude = false;
				regCProjLabel.setVisible(true);
				regCProjStatus.setVisible(true);
				regProjLabel.setVisible(true);
				regProjStatus.setVisible(true);
				// The grandparent is mainArea, so laying it out resizes the group to make room for
				// the two new rows.
				regCProjStatus.getParent().getParent().layout();

				// Re-evaluated after installing, because the Clear button should follow whether a
				// choice is now saved.
				savedDataButton.setEnabled(MCUMessageDialog.getUserChoice("InstallAssociationDialog") != null); //$NON-NLS-1$
			}
		});
		savedDataButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A null settings object or a missing section makes Clear do nothing.
				DialogSettings settings = MCUMessageDialog.getDialogSettings();
				if (settings != null) {
					IDialogSettings section = settings.getSection("InstallAssociationDialog"); //$NON-NLS-1$
					if (section != null) {
						// The section is removed in memory before saving. If save throws, the
						// error is shown and logged, but the section stays removed for this
						// session and Clear keeps its state.
						settings.removeSection(section);
						try {
							settings.save(MCUMessageDialog.getDialogSettingsFile().getAbsolutePath());
							savedDataButton.setEnabled(MCUMessageDialog.getUserChoice("InstallAssociationDialog") != null); //$NON-NLS-1$
						} catch (IOException ex) {
							MessageDialog.openError(MCUFilesAssociationPreferencePage.this.getShell(), "Cannot clear saved data...", "Cause: "+ex.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
							MCUIdePlugin.log(ex);
						}
					}
				}
			}
		});

		// Applied last so that every label and button created above uses the dialog font.
		Dialog.applyDialogFont(mainArea);
		return mainArea;
	}
}
