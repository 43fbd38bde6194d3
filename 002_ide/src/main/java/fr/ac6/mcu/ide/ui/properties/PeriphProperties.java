/*
 * Property page whose createContents returns null, so it builds no controls of its own.
 */
package fr.ac6.mcu.ide.ui.properties;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.eclipse.ui.dialogs.PropertyPage;

public class PeriphProperties extends PropertyPage implements IWorkbenchPropertyPage {

		@Override
		protected Control createContents(Composite parent) {
			return null;
		}
	}
