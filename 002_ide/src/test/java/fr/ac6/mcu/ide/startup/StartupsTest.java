/*
 * Checks startup behaviour in the running workbench. One test waits for the build reference from
 * the bundle's version file to reach a system property. The other checks that the compatibility
 * warning opens only when the Java version looks old, and stops opening once its "don't show"
 * toggle is stored. An old version is faked by swapping the java.version property around a direct
 * earlyStartup call, and the property is restored in finally.
 */
package fr.ac6.mcu.ide.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.TestHost;
import fr.ac6.mcu.ide.internal.startup.MCUBreakingCompatibilityStartup;
import fr.ac6.mcu.ide.ui.UiMessages;

class StartupsTest {

	@Test
	void pluginIsActiveAndBuildRefIsLoaded() throws Exception {
		TestHost.workbench();
		// Reads the first line of the version file, then waits, with 30 as the limit, for the
		// property to equal it.
		String buildRef = Files.readAllLines(Path.of("META-INF/version/build_ref")).get(0);
		TestHost.waitFor(() -> buildRef.equals(System.getProperty("sw4stm32.build.rev")), 30);
	}

	@Test
	void compatibilityWarningOpensOnlyForAnOldVersionAndStoresItsToggle() throws Exception {
		Display display = TestHost.workbench();
		String key = UiMessages.WarningMessage_BreakingCompatibility_preference;
		IPreferenceStore store = MCUIdePlugin.getDefault().getPreferenceStore();
		// Reset first, so a toggle stored by an earlier run cannot hide the warning.
		store.setToDefault(key);
		// the registered startups have run on this up-to-date host: no warning
		TestHost.waitFor(() -> System.getProperty("sw4stm32.build.rev") != null, 30);
		// Gives a late warning time to open before asserting that none is open.
		Thread.sleep(1000);
		assertNull(warningShell(display));

		String javaVersion = System.getProperty("java.version");
		System.setProperty("java.version", "1.7.0_80");
		try {
			// earlyStartup reads the property while it is swapped. The finally puts the real
			// version back even if the call throws.
			new MCUBreakingCompatibilityStartup().earlyStartup();
		} finally {
			System.setProperty("java.version", javaVersion);
		}
		// Waits, with 10 as the limit, for the shell whose title is the warning label.
		Shell warning = TestHost.shell(display, UiMessages.WarningMessage_BreakingCompatibility_Warning_Label, 10);
		display.syncExec(() -> {
			assertTrue(TestHost.controls(warning).stream()
					.anyMatch(c -> c instanceof Text && ((Text) c).getText().contains("(1.7.0_80)")));
			TestHost.press(warning, UiMessages.WarningMessage_BreakingCompatibility_DontShowMessage_Label);
			// Ticking the box does not store anything yet. The value "yes" appears only after OK
			// closes the dialog.
			assertTrue(store.getString(key).isEmpty(), "stored before the dialog is closed");
			TestHost.press(warning, IDialogConstants.OK_LABEL);
		});
		TestHost.waitFor(() -> warningShell(display) == null, 10);
		assertEquals("yes", store.getString(key));

		// once stored, an old version shows nothing
		System.setProperty("java.version", "1.7.0_80");
		try {
			new MCUBreakingCompatibilityStartup().earlyStartup();
		} finally {
			System.setProperty("java.version", javaVersion);
		}
		Thread.sleep(500);
		assertNull(warningShell(display));
		// Clears the stored toggle so later runs start from the default.
		store.setToDefault(key);
	}

	/**
	 * Scans the display's shells on the UI thread for an undisposed one titled with the warning
	 * label. The one-element array carries the result out of the runnable. With several matches
	 * the last one wins, and null means none is open.
	 */
	private static Shell warningShell(Display display) {
		Shell[] found = new Shell[1];
		display.syncExec(() -> {
			for (Shell shell : display.getShells()) {
				if (!shell.isDisposed() && UiMessages.WarningMessage_BreakingCompatibility_Warning_Label.equals(shell.getText())) {
					found[0] = shell;
				}
			}
		});
		return found[0];
	}
}
