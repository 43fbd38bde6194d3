/* Stand-in for Eclipse CDT (not the real CDT): only what the plug-in calls. */
package org.eclipse.cdt.ui.newui;

import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/** A tab of the C/C++ build property page */
public abstract class AbstractCPropertyTab {
	protected Composite usercomp;
	protected ICPropertyProvider page;

	public void setPage(ICPropertyProvider page) {
		this.page = page;
	}

	public void createControls(Composite parent) {
		usercomp = new Composite(parent, SWT.NONE);
		usercomp.setLayout(new GridLayout());
		usercomp.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	public Composite getControl() {
		return usercomp;
	}

	protected Group setupGroup(Composite parent, String text, int columns, int mode) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(text);
		group.setLayout(new GridLayout(columns, false));
		group.setLayoutData(new GridData(mode));
		return group;
	}

	public boolean canBeVisible() {
		return true;
	}

	protected abstract void performApply(ICResourceDescription src, ICResourceDescription dst);

	protected abstract void performDefaults();

	protected abstract void updateData(ICResourceDescription description);

	protected abstract void updateButtons();

	/** Called by the page on Apply and OK */
	public void handleApply(ICResourceDescription description) {
		// Source and target are the same description here, while in CDT they differ.
		performApply(description, description);
	}

	/** Called by the page when its configuration changes */
	public void handleConfigurationChange(ICResourceDescription description) {
		updateData(description);
		updateButtons();
	}
}
