package fr.ac6.mcu.host;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.felix.atomos.Atomos;
import org.eclipse.core.runtime.internal.adaptor.EclipseAppLauncher;
import org.eclipse.osgi.framework.log.FrameworkLog;
import org.eclipse.osgi.internal.framework.EquinoxConfiguration;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.eclipse.osgi.service.runnable.ApplicationLauncher;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.wiring.BundleRevision;

/**
 * The host's part: boots the Eclipse Platform from the class path (every plug-in folder or jar
 * with an OSGi manifest becomes a bundle) and runs the Eclipse IDE application.
 * <p>
 * Arguments: {@code [-data DIR] [-debug [OPTIONS_FILE]] [application arguments]}.
 */
public final class EclipseHost {

	/**
	 * Started first, in this order, before all others. A name with no bundle on the class path is
	 * skipped, and starting an already active bundle in the later pass changes nothing.
	 */
	private static final String[] START_ORDER = { "org.apache.felix.scr", "org.eclipse.equinox.common",
			"org.eclipse.core.jobs", "org.eclipse.equinox.registry", "org.eclipse.equinox.preferences",
			"org.eclipse.core.contenttype", "org.eclipse.core.runtime", "org.eclipse.equinox.app",
			"org.eclipse.equinox.event", "org.eclipse.equinox.security" };

	/**
	 * The system bundle exports these packages at these versions, so bundles that import them
	 * resolve to the classes on the class path.
	 */
	private static final String SYSTEM_PACKAGES = "org.w3c.css.sac;version=\"1.3.0\",org.w3c.css.sac.helpers;version=\"1.3.0\","
			+ "javax.servlet;version=\"3.1.0\",javax.servlet.http;version=\"3.1.0\",javax.servlet.jsp;version=\"2.3.0\"";

	private static Framework framework;

	private EclipseHost() {
	}

	public static void main(String[] args) throws Exception {
		List<String> appArgs = new ArrayList<>(Arrays.asList(args));
		File workspace = new File(System.getProperty("user.home"), "workspace");
		String debugOptions = null;
		int data = appArgs.indexOf("-data");
		// The value is removed before -data so that the index still points at -data. A trailing
		// -data with no directory stays among the application arguments.
		if (data >= 0 && data + 1 < appArgs.size()) {
			workspace = new File(appArgs.remove(data + 1));
			appArgs.remove(data);
		}
		int debug = appArgs.indexOf("-debug");
		if (debug >= 0) {
			appArgs.remove(debug);
			// Once -debug is removed, index debug holds the next argument, which is an options
			// file only if it does not start with '-'. For example, "-debug -clean" gives an empty
			// osgi.debug and keeps -clean.
			debugOptions = debug < appArgs.size() && !appArgs.get(debug).startsWith("-") ? appArgs.remove(debug) : "";
		}
		boot(workspace, debugOptions, appArgs.toArray(new String[0]));
		Object exitCode = runApplication();
		framework.stop();
		framework.waitForStop(10000);
		System.exit(exitCode instanceof Integer ? (Integer) exitCode : 0);
	}

	/**
	 * Boots the framework once, with the given workspace and application arguments, and starts
	 * every bundle; further calls return the running framework's context.
	 */
	public static synchronized BundleContext boot(File workspace, String debugOptions, String... args) throws Exception {
		// Later calls ignore their arguments.
		if (framework != null) {
			return framework.getBundleContext();
		}
		Map<String, String> config = new HashMap<>();
		config.put("osgi.instance.area", workspace.getAbsoluteFile().toURI().toString());
		config.put("osgi.configuration.area",
				new File(workspace.getAbsoluteFile(), ".metadata/.host").toURI().toString());
		// The framework's cache is cleared at its first init, which happens once per launch.
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		config.put("osgi.ws", "gtk");
		config.put("eclipse.application", "org.eclipse.ui.ide.workbench");
		// Atomos starts no bundle itself; they are started below, in START_ORDER first.
		config.put(Atomos.ATOMOS_CONTENT_START, "false");
		config.put("org.osgi.framework.system.packages.extra", SYSTEM_PACKAGES);
		if (debugOptions != null) {
			config.put("osgi.debug", debugOptions);
		}
		Framework fw = Atomos.newAtomos(config, EclipseHost::headers).newFramework(config);
		fw.start();
		BundleContext bc = fw.getBundleContext();
		// the application bundle reads the arguments when it starts
		EquinoxConfiguration cfg = (EquinoxConfiguration) bc
				.getService(bc.getServiceReference(EnvironmentInfo.class));
		cfg.setAllArgs(args);
		cfg.setAppArgs(args);
		for (String name : START_ORDER) {
			for (Bundle bundle : bc.getBundles()) {
				if (name.equals(bundle.getSymbolicName())) {
					start(bundle);
				}
			}
		}
		// lazy activation never fires in this mode, so every bundle is started
		for (Bundle bundle : bc.getBundles()) {
			// Fragments cannot be started, so they are skipped.
			if ((bundle.adapt(BundleRevision.class).getTypes() & BundleRevision.TYPE_FRAGMENT) == 0) {
				start(bundle);
			}
		}
		// This is set only after every bundle has been started.
		framework = fw;
		return bc;
	}

	/** Runs the Eclipse IDE application until its window closes. */
	public static Object runApplication() throws Exception {
		// boot must have run first, since framework is null until then.
		BundleContext bc = framework.getBundleContext();
		EquinoxConfiguration cfg = (EquinoxConfiguration) bc
				.getService(bc.getServiceReference(EnvironmentInfo.class));
		FrameworkLog log = bc.getService(bc.getServiceReference(FrameworkLog.class));
		EclipseAppLauncher launcher = new EclipseAppLauncher(bc, false, true, log, cfg);
		bc.registerService(ApplicationLauncher.class, launcher, null);
		// This blocks on the calling thread until the application returns. A result that is not an
		// Integer ends main with 0.
		return launcher.start(null);
	}

	private static void start(Bundle bundle) {
		try {
			// The start is transient, so it is not recorded as persistent. A failure is printed
			// and the remaining bundles are still started.
			bundle.start(Bundle.START_TRANSIENT);
		} catch (BundleException | RuntimeException e) {
			System.err.println("Cannot start " + bundle.getSymbolicName() + ": " + e.getMessage());
		}
	}

	/**
	 * The batik-css jar has no OSGi manifest: it is given the headers of a bundle. The jxpath
	 * bundle's optional imports (bean utilities, servlets) are dropped.
	 */
	private static Optional<Map<String, String>> headers(String location, Map<String, String> headers) {
		// Returning an empty Optional leaves the bundle's headers unchanged.
		Map<String, String> result = new HashMap<>(headers);
		if (location.contains("batik-css")) {
			result.put("Bundle-ManifestVersion", "2");
			result.put("Bundle-SymbolicName", "org.apache.batik.css");
			result.put("Bundle-Version", "1.17.0");
		} else if ("org.apache.commons.jxpath".equals(headers.get("Bundle-SymbolicName"))) {
			result.remove("Import-Package");
		} else {
			return Optional.empty();
		}
		return Optional.of(result);
	}
}
