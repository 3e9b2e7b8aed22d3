/*
 * These tests share one headless Eclipse runtime and run App Preview inside it through
 * CoreProbe.preview. Each call returns the PID that MFPCLIManager keeps and the console output of
 * the process. The first test checks the debug-mode command line and that the printed PID is the
 * kept one. It then checks that stopping the core plug-in bundle ends that process, and restarts
 * the bundle afterwards. The second test checks which platforms a preview targets.
 */
package com.ibm.mfp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.mfp.core.osgi.EclipseRuntime;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The plug-in in a headless Eclipse runtime, running the mfpdev stand-in (stubs/scripts, put on the
 * login shell's PATH by BASH_ENV in the Surefire configuration).
 */
public class MFPCLIManagerTest {

	/**
	 * The runtime is created once before the tests and stopped once after them, so the workspace
	 * project "demo" that CoreProbe creates is reused by every test.
	 */
	private static EclipseRuntime eclipse;

	@BeforeClass
	public static void start() throws Exception {
		eclipse = new EclipseRuntime();
	}

	@AfterClass
	public static void stop() throws Exception {
		eclipse.stop();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> preview(String folder, boolean debugMode) throws Exception {
		// call loads CoreProbe from the test bundle and invokes its static preview method by
		// reflection. The result is a map with the keys "pid" and "output", and the cast is
		// unchecked because call returns Object.
		return (Map<String, String>) eclipse.call("com.ibm.mfp.core.osgi.CoreProbe", "preview", folder, debugMode);
	}

	private static boolean alive(String pid) {
		// This is false when the PID no longer names a running process. A null or non-numeric PID
		// throws NumberFormatException instead.
		return ProcessHandle.of(Long.parseLong(pid)).map(ProcessHandle::isAlive).orElse(false);
	}

	@Test
	public void previewKeepsThePidThatStoppingThePluginKills() throws Exception {
		Map<String, String> run = preview("platforms/android", true);
		String output = run.get("output");
		assertTrue(output, output.contains("[debug] mfpdev app preview android --type mbs --noprompt --pid\n"));
		assertTrue(output, output.contains("Launching browser http://127.0.0.1:"));
		Matcher printed = Pattern.compile("PID: (\\d+)").matcher(output);
		assertTrue(output, printed.find());
		// The printed PID must be the one the manager keeps, because the kept PID is the process
		// that stopping the plug-in has to end.
		assertEquals(printed.group(1), run.get("pid"));
		assertTrue(alive(run.get("pid")));

		eclipse.bundle(MFPCorePlugin.PLUGIN_ID).stop();
		// This polls at most 50 times, 100 ms apart, so the process gets about 5 seconds to exit
		// after the bundle stops.
		for (int i = 0; i < 50 && alive(run.get("pid")); i++) {
			Thread.sleep(100);
		}
		assertFalse("the preview outlived the plug-in", alive(run.get("pid")));
		// The bundle is restarted because the runtime is shared and JUnit does not fix test order,
		// so a later preview still needs an active plug-in.
		eclipse.bundle(MFPCorePlugin.PLUGIN_ID).start();
	}

	@Test
	public void previewTargetsThePlatformFolderElseEveryPlatform() throws Exception {
		Map<String, String> project = preview("", false);
		// Each process is destroyed once its output has been captured, so no preview outlives the
		// test.
		ProcessHandle.of(Long.parseLong(project.get("pid"))).ifPresent(ProcessHandle::destroy);
		Map<String, String> ios = preview("platforms/ios", false);
		ProcessHandle.of(Long.parseLong(ios.get("pid"))).ifPresent(ProcessHandle::destroy);

		// An empty folder makes the project itself the resource, and the preview then names every
		// platform, not only the folders that exist.
		assertTrue(project.get("output"), project.get("output").contains(" for android,ios,windows "));
		assertFalse("no --ddebug unless the preference asks", project.get("output").contains("[debug]"));
		assertTrue(ios.get("output"), ios.get("output").contains(" for ios "));
	}
}
