package com.ibm.mfp.core.osgi;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * A headless Equinox in this JVM with every bundle of the test class path (the platform jars,
 * target/classes as com.ibm.mfp.core and target/test-classes as com.ibm.mfp.core.tests), less the
 * ones left out. Test code runs inside it through {@link #call}.
 */
public class EclipseRuntime {

	private final Framework framework;

	public EclipseRuntime(String... leftOut) throws Exception {
		File area = Files.createTempDirectory("mfp-osgi").toFile();
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, new File(area, "configuration").getPath());
		config.put("osgi.instance.area", new File(area, "workspace").toURI().toString());
		config.put("osgi.configuration.area", new File(area, "configuration").toURI().toString());
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		List<Bundle> bundles = new ArrayList<>();
		for (URL url : Collections.list(getClass().getClassLoader().getResources("META-INF/MANIFEST.MF"))) {
			String name;
			try (InputStream in = url.openStream()) {
				name = new Manifest(in).getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
			}
			if (name == null || name.startsWith("org.eclipse.osgi;") || name.equals("org.eclipse.osgi")
					|| List.of(leftOut).contains(name.split(";")[0].trim())) {
				continue;
			}
			String location = url.toString().replaceFirst("^jar:", "").replaceFirst("(!/|/)META-INF/MANIFEST.MF$", "/")
					.replaceFirst("\\.jar/$", ".jar");
			bundles.add(framework.getBundleContext().installBundle("reference:" + location));
		}
		for (Bundle b : bundles) {
			if (b.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
				try {
					b.start(Bundle.START_ACTIVATION_POLICY);
				} catch (Exception unresolved) {
					// optional bundles of the class path (e.g. test libraries) need not resolve
				}
			}
		}
		bundle("org.apache.felix.scr").start();
		bundle("org.eclipse.core.runtime").start();
	}

	public Bundle bundle(String symbolicName) {
		for (Bundle b : framework.getBundleContext().getBundles()) {
			if (symbolicName.equals(b.getSymbolicName())) {
				return b;
			}
		}
		throw new IllegalStateException(symbolicName + " is not installed");
	}

	/** Runs the static method of a class of the test bundle, inside the framework. */
	public Object call(String className, String method, Object... args) throws Exception {
		Class<?> c = bundle("com.ibm.mfp.core.tests").loadClass(className);
		for (java.lang.reflect.Method m : c.getMethods()) {
			if (m.getName().equals(method)) {
				try {
					return m.invoke(null, args);
				} catch (java.lang.reflect.InvocationTargetException e) {
					throw (Exception) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(method);
	}

	public void stop() throws Exception {
		framework.stop();
		framework.waitForStop(20000);
	}
}
