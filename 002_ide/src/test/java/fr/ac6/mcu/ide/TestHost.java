package fr.ac6.mcu.ide;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.BundleContext;

import fr.ac6.mcu.host.EclipseHost;

/** Boots the Eclipse host once per test JVM, on a temporary workspace; the workbench on demand. */
public final class TestHost {

	/**
	 * Also marks the first boot: the temporary folders are created only once per JVM.
	 */
	private static File workspace;

	private TestHost() {
	}

	public static synchronized BundleContext boot() throws Exception {
		if (workspace == null) {
			workspace = Files.createTempDirectory("mcu-ws").toFile();
			// the user's files (custom boards, file association) go to a home of the tests' own
			System.setProperty("user.home", Files.createTempDirectory("mcu-home").toString());
		}
		return EclipseHost.boot(workspace, null);
	}

	/** Runs the Eclipse IDE application on a thread of its own and waits for its window. */
	public static synchronized Display workbench() throws Exception {
		boot();
		if (!PlatformUI.isWorkbenchRunning()) {
			Thread ide = new Thread(() -> {
				try {
					EclipseHost.runApplication();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}, "workbench");
			// A daemon thread lets the test JVM exit without closing the workbench.
			ide.setDaemon(true);
			ide.start();
			// Startup may take up to 120 seconds, and isStarting must also be over.
			waitFor(() -> PlatformUI.isWorkbenchRunning() && !PlatformUI.getWorkbench().isStarting(), 120);
		}
		Display display = PlatformUI.getWorkbench().getDisplay();
		waitFor(() -> {
			boolean[] open = new boolean[1];
			// The window is queried on the UI thread, and the array carries the answer out of the
			// lambda.
			display.syncExec(() -> open[0] = PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null);
			return open[0];
		}, 60);
		return display;
	}

	/** Waits for a shell with the given title, and returns it */
	public static Shell shell(Display display, String title, int seconds) throws InterruptedException {
		Shell[] found = new Shell[1];
		waitFor(() -> {
			display.syncExec(() -> {
				for (Shell shell : display.getShells()) {
					// Disposed and hidden shells are skipped. When several shells match, the last
					// one is kept.
					if (!shell.isDisposed() && shell.isVisible() && title.equals(shell.getText())) {
						found[0] = shell;
					}
				}
			});
			return found[0] != null;
		}, seconds);
		return found[0];
	}

	/** Every control below the composite */
	public static List<Control> controls(Composite parent) {
		List<Control> controls = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			controls.add(child);
			if (child instanceof Composite) {
				controls.addAll(controls((Composite) child));
			}
		}
		return controls;
	}

	/** Selects the button of the given text below the composite; call on the UI thread */
	public static void press(Composite parent, String text) {
		Button button = (Button) controls(parent).stream()
				.filter(c -> c instanceof Button && text.equals(((Button) c).getText())).findFirst().orElseThrow();
		// A check or radio button is toggled before the event, as a click would do. A push button
		// only gets the event.
		if ((button.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
			button.setSelection(!button.getSelection());
		}
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** Sets the visible check or radio button of the given text below the composite and tells its listeners; call on the UI thread */
	public static void set(Composite parent, String text, boolean selected) {
		Button button = (Button) controls(parent).stream()
				.filter(c -> c instanceof Button && c.isVisible() && text.equals(((Button) c).getText())).findFirst().orElseThrow();
		button.setSelection(selected);
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** Waits for the dialog of the given title and presses one of its buttons */
	public static void answer(Display display, String title, String buttonText) throws InterruptedException {
		Shell shell = shell(display, title, 30);
		display.syncExec(() -> press(shell, buttonText));
	}

	/** Waits until the condition holds, or fails after the given seconds. */
	public static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
		// The condition is tested at least once, even with zero seconds. nanoTime is not affected
		// by clock changes.
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) {
				throw new AssertionError("Condition not met within " + seconds + " s");
			}
			Thread.sleep(100);
		}
	}
}
