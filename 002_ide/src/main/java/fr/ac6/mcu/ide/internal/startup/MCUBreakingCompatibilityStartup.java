/*
 * Startup hook that warns once per workspace when the running Eclipse platform, CDT or Java is
 * older than the minimum supported version. On early startup it compares each component's major
 * and minor numbers with fixed references and appends one line per failed check to a message. If
 * any line was added, it hops to the UI thread and opens a modeless warning dialog with a "don't
 * show again" toggle. When that dialog's shell is disposed, a ticked toggle stores "yes" under a
 * preference key, and a non-empty value under that key makes every later startup return before
 * checking. Startup also returns early in a non-intrusive runtime.
 */
package fr.ac6.mcu.ide.internal.startup;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.ui.UiMessages;
import fr.ac6.mcu.utils.MCUUtilsActivator;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/** handles instruction at Startup */
public class MCUBreakingCompatibilityStartup implements IStartup {

	/**
	 * Minimum versions: Java 1.8, Eclipse 4.5 and CDT 8.8.1. The CDT micro number only appears in
	 * the message, because compareVersion looks at major and minor alone.
	 */
	public final static int JAVA_MAJOR_REF   = 1;
	public final static int JAVA_MINOR_REF   = 8;
	public final static int ECLIPSE_MAJOR_REF   = 4;
	public final static int ECLIPSE_MINOR_REF   = 5;
	public final static int CDT_MAJOR_REF   = 8;
	public final static int CDT_MINOR_REF   = 8;
	public final static int CDT_MICRO_REF   = 1;

	/**
	 * Returns true when major.minor is at least majRef.minRef: a different major decides alone,
	 * otherwise minor must not be lower. With reference 4.5, version 4.4 gives false while 4.5,
	 * 4.6 and 5.0 give true.
	 */
	public boolean compareVersion(final int majRef, final int minRef,
			final int major, final int minor) {
		if (major != majRef)
			return major > majRef;

		if (minor < minRef)
			return false;
		return true;
	}

	/** warns about breaking compatibility with Java < 1.8, Eclipse < 4.5 and CDT < 8.8.1 */
	private void breakingCompatibilityWarning() {

		if (MCUUtilsActivator.isNonIntrusiveRuntime()) {
			return;
		}

		// getString yields an empty string for an unset key, so an empty value means the user has
		// never ticked the toggle; the dispose listener below stores "yes".
		String preference = MCUIdePlugin.getDefault().getPreferenceStore().getString(
				UiMessages.WarningMessage_BreakingCompatibility_preference);
		if (!preference.isEmpty())
			return;
		// The message starts with the common header and each failed check appends a line; the
		// dialog appears only when a check failed.
		final StringBuilder message = new StringBuilder(UiMessages.WarningMessage_BreakingCompatibility);
		// The header length lets the check below detect, without extra flags, whether any version
		// line was appended.
		final int headerLength = message.length();

		/** check eclipse platform compatibility */
		final Bundle eclipsePlatformBundle = Platform
				.getBundle("org.eclipse.platform");
		final Version eclipseVersion = eclipsePlatformBundle.getVersion();

		if (!compareVersion(ECLIPSE_MAJOR_REF, ECLIPSE_MINOR_REF,
				eclipseVersion.getMajor(), eclipseVersion.getMinor()))
			message.append(
					UiMessages.WarningMessage_BreakingCompatibility_UpdateEclipse_Label)
					.append(" ")
					.append(UiMessages.WarningMessage_BreakingCompatibility_MinVersionRequired_Label)
					.append(UiMessages.WarningMessage_BreakingCompatibility_EclipseVersion_Label)
					.append(" (").append(ECLIPSE_MAJOR_REF).append(".")
					.append(ECLIPSE_MINOR_REF).append(").\n");

		/** check CDT compatibility */
		final Bundle cdtPlatformBundle = Platform.getBundle("org.eclipse.cdt");
		final Version cdtVersion = cdtPlatformBundle.getVersion();

		// CDT 8.8.0 passes here, since only 8.8 is compared against the reference.
		if (!compareVersion(CDT_MAJOR_REF, CDT_MINOR_REF, cdtVersion.getMajor(),
				cdtVersion.getMinor()))
			message.append(
					UiMessages.WarningMessage_BreakingCompatibility_UpdateCDT_Label)
					.append(" (").append(cdtVersion.toString()).append("). ")
					.append(UiMessages.WarningMessage_BreakingCompatibility_MinVersionRequired_Label)
					.append(" ").append(CDT_MAJOR_REF).append(".")
					.append(CDT_MINOR_REF).append(".").append(CDT_MICRO_REF)
					.append(". ")
					.append(UiMessages.WarningMessage_BreakingCompatibility_IncludedInMars_Label)
					.append(" \n");

		/** check Java SDK compatibility */
		final String javaVersion = System.getProperty("java.version");

		// Examples: "1.8.0_292" splits into 1, 8 and passes; "11.0.2" passes on major 11 > 1; "17"
		// has one part, so minor defaults to 0 and it passes.
		String[] strJavaVersionParts = javaVersion.split("\\.");

		// A part that is not a plain integer, such as "9-ea", makes parseInt throw, and the Java
		// warning line is then appended without the version text.
		try {
		int majorValue = Integer.parseInt(strJavaVersionParts[0]);
		int minorValue = strJavaVersionParts.length > 1 ? Integer.parseInt(strJavaVersionParts[1]) : 0;
		if (!compareVersion(JAVA_MAJOR_REF, JAVA_MINOR_REF, majorValue, minorValue))
			message.append(
					UiMessages.WarningMessage_BreakingCompatibility_UpdateJava_Label)
					.append(" (").append(javaVersion).append("). ")
					.append(UiMessages.WarningMessage_BreakingCompatibility_MinVersionRequired_Label)
					.append(" ").append(JAVA_MAJOR_REF).append(".")
					.append(JAVA_MINOR_REF).append(".\n");
		} catch (NumberFormatException e) {
			// the version parts could not be parsed as numbers
			message.append(
					UiMessages.WarningMessage_BreakingCompatibility_UpdateJava_Label)
					.append(". ")
					.append(UiMessages.WarningMessage_BreakingCompatibility_MinVersionRequired_Label)
					.append(" ").append(JAVA_MAJOR_REF).append(".")
					.append(JAVA_MINOR_REF).append(".\n");
		}

		// No check failed, so no dialog is opened.
		if (message.length() == headerLength)
			return;
		message.append(UiMessages.WarningMessage_BreakingCompatibility_UpdateRepoSiteURL_Label);

		// earlyStartup is called on a background thread, so the dialog must be created through the
		// display's UI thread.
		final Display display = PlatformUI.getWorkbench().getDisplay();
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				// The dialog does not block, so the toggle is read once its shell is closed.
				final WarningDialog warningDialog = WarningDialog.openWarning(
						MessageDialog.WARNING, PlatformUI.getWorkbench()
								.getActiveWorkbenchWindow().getShell(),
						UiMessages.WarningMessage_BreakingCompatibility_Warning_Label,
						message.toString(),
						UiMessages.WarningMessage_BreakingCompatibility_DontShowMessage_Label, false, null, null,
						SWT.NONE);

				// The toggle is read when the shell is disposed, which happens when the modeless
				// dialog is closed by any means.
				warningDialog.getShell().addDisposeListener(new DisposeListener() {
					@Override
					public void widgetDisposed(DisposeEvent event) {
						if (warningDialog.getToggleState()) {
							IPreferenceStore preferenceStore = MCUIdePlugin.getDefault()
									.getPreferenceStore();

							preferenceStore.setValue(
									UiMessages.WarningMessage_BreakingCompatibility_preference,
									"yes");
						}
					}
				});
			}
		});
	}

	@Override
	public void earlyStartup() {
		// Runs the whole check once per workbench start.
		breakingCompatibilityWarning();
	}

	/**
	 * MCU IDE Dialog showing various message and a possibility to check the
	 * "Do not show this again" check box
	 */
	public static class WarningDialog extends MessageDialogWithToggle {

		/**
		 * Builds and opens the dialog without blocking and returns it so the caller can watch its
		 * shell. Here the store and key are null, so the toggle is saved only by the caller's
		 * dispose listener.
		 */
		public static WarningDialog openWarning(int kind, Shell parent,
				String title, String message, String toggleMessage,
				boolean toggleState, IPreferenceStore store, String key,
				int style) {
			WarningDialog dialog = new WarningDialog(parent, title, null,
					message, kind,
					new String[] { IDialogConstants.OK_LABEL }, 0,
					toggleMessage, toggleState);
			// only the sheet bit of the requested style is kept; the dialog is made modeless
			style &= SWT.SHEET;
			// The application-modal bit is removed and only the sheet bit of the requested style
			// is added back; with SWT.NONE the added style is 0.
			dialog.setShellStyle(dialog.getShellStyle() & ~SWT.APPLICATION_MODAL | style);
			// Non-blocking, so open returns at once and the returned dialog is still showing.
			dialog.setBlockOnOpen(false);
			dialog.setPrefStore(store);
			dialog.setPrefKey(key);
			dialog.open();
			return dialog;
		}

		/**
		 * Create a warning dialog with the following buttons: OK.
		 * 
		 * @param parentShell
		 * @param dialogTitle
		 * @param dialogTitleImage
		 * @param dialogMessage
		 * @param dialogImageType
		 * @param buttonLabels
		 * @param defaultIndex
		 * @param toggleMessage
		 * @param toggleState
		 */
		public WarningDialog(Shell parentShell, String dialogTitle,
				Object dialogTitleImage, String dialogMessage,
				int dialogImageType, String[] buttonLabels, int defaultIndex,
				String toggleMessage, boolean toggleState) {
			// Whatever is passed as title image, image type, button labels and default index, the
			// dialog is built as a warning with a single OK button at index 0.
			super(parentShell, dialogTitle, null, dialogMessage,
					MessageDialog.WARNING, new String[] { IDialogConstants.OK_LABEL }, 0,
					toggleMessage, toggleState);
		}

		/**
		 * Create the area the message will be shown in.
		 * 
		 * @param composite
		 *            The composite to parent from.
		 * @return Control
		 */
		protected Control createMessageArea(Composite composite) {

			// The icon spans two rows so that the message and the documentation link below both
			// sit to its right.
			Image image = getImage();
			if (image != null) {
				imageLabel = new Label(composite, SWT.NULL);
				image.setBackground(imageLabel.getBackground());
				imageLabel.setImage(image);
				GridDataFactory.fillDefaults().span(1, 2)
						.align(SWT.CENTER, SWT.BEGINNING).applyTo(imageLabel);
			}

			if (message != null) {
				// A read-only multi-line Text, unlike a Label, lets the user select and copy the
				// message; both it and the link wrap at 300 dialog units.
				Text msg = new Text(composite, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY);
				msg.setText(message);
				GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING)
						.grab(true, false)
						.hint(convertHorizontalDLUsToPixels(300), SWT.DEFAULT)
						.applyTo(msg);

				Link link = new Link(composite, SWT.WRAP);
				link.setText("More details in <a>Documentation</a>");
				// Clicking the link opens the update-site page of the documentation bundle in the
				// workbench help system.
				link.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						PlatformUI
								.getWorkbench()
								.getHelpSystem()
								.displayHelpResource(
										"/fr.ac6.mcu.documentation/Tips/UpdateSite.html#breakingCompatibility");
					}
				});

				GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING)
						.grab(true, false)
						.hint(convertHorizontalDLUsToPixels(300), SWT.DEFAULT)
						.applyTo(link);
			}
			// The parent composite is returned rather than any child control.
			return composite;
		}
	}

}
