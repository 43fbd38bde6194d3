package fr.ac6.mcu.ide;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.BundleContext;

import fr.ac6.mcu.host.EclipseHost;

/** Boots the Eclipse host once per test JVM, on a temporary workspace; the workbench on demand. */
public final class TestHost {

	private static File workspace;

	private TestHost() {
	}

	public static synchronized BundleContext boot() throws Exception {
		if (workspace == null) {
			workspace = Files.createTempDirectory("mcu-ws").toFile();
		}
		return EclipseHost.boot(workspace, null);
	}

	/** Runs the Eclipse IDE application on a thread of its own and waits for its window. */
	public static synchronized Display workbench(String... args) throws Exception {
		boot();
		if (!PlatformUI.isWorkbenchRunning()) {
			Thread ide = new Thread(() -> {
				try {
					EclipseHost.runApplication(args);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}, "workbench");
			ide.setDaemon(true);
			ide.start();
			waitFor(() -> PlatformUI.isWorkbenchRunning() && !PlatformUI.getWorkbench().isStarting(), 120);
		}
		Display display = PlatformUI.getWorkbench().getDisplay();
		waitFor(() -> {
			boolean[] open = new boolean[1];
			display.syncExec(() -> open[0] = PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null);
			return open[0];
		}, 60);
		return display;
	}

	/** Waits until the condition holds, or fails after the given seconds. */
	public static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) {
				throw new AssertionError("Condition not met within " + seconds + " s");
			}
			Thread.sleep(100);
		}
	}
}
