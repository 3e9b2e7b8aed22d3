/*
 * Tests the adapter Maven plugin end to end. Before the class runs, it copies the plugin's pom,
 * its parent pom and a jar packed from its compiled classes into the local repository. It also
 * starts a management server on a free port with one runtime, mfp, and admin/admin login. Each
 * test copies example-adapter, minus its target folder, into a fresh temporary folder and runs
 * offline Maven there, passing the repository and the server URL. Assertions then check the Maven
 * log, the built .adapter archive, the server's adapter list or the pulled configuration file.
 */
package com.ibm.mfp.adapter.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.management.ManagementServer;

/**
 * Runs the plugin's goals through Maven (mvn -o) on a copy of example-adapter, against the management
 * server stand-in. The plugin is put in the local repository first, as mvn install would.
 */
public class AdapterPluginMavenTest {

	private static final String VERSION = "1.0.0-SNAPSHOT";
	private static File repo;
	private static String url;
	private static ManagementServer server;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void installPluginAndStartServer() throws Exception {
		// The localRepository system property must be set for the test JVM; the artifacts go there
		// under the groupId path, laid out as mvn install would.
		repo = new File(System.getProperty("localRepository"));
		File classes = new File(MfpMavenAdapterPluginBuild.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File pluginDir = new File(repo, "com/ibm/mfp/mfp-adapter-maven-plugin/" + VERSION);
		File parentDir = new File(repo, "com/ibm/mfp/mfp-parent/" + VERSION);
		pluginDir.mkdirs();
		parentDir.mkdirs();
		Files.copy(Path.of("pom.xml"), pluginDir.toPath().resolve("mfp-adapter-maven-plugin-" + VERSION + ".pom"), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(Path.of("../pom.xml"), parentDir.toPath().resolve("mfp-parent-" + VERSION + ".pom"), StandardCopyOption.REPLACE_EXISTING);
		try (ZipOutputStream jar = new ZipOutputStream(new FileOutputStream(new File(pluginDir, "mfp-adapter-maven-plugin-" + VERSION + ".jar")));
				Stream<Path> files = Files.walk(classes.toPath())) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				// Entry names are paths relative to the classes folder, using / as separator as
				// ZIP entries require.
				jar.putNextEntry(new ZipEntry(classes.toPath().relativize(file).toString().replace(File.separatorChar, '/')));
				Files.copy(file, jar);
				jar.closeEntry();
			}
		}
		// Port 0 lets the server pick its port, and url is built from the port it actually got.
		server = new ManagementServer(0, "admin", "admin");
		server.addRuntime("mfp");
		server.start();
		url = "http://localhost:" + server.getPort() + "/mfpadmin";
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private File example() throws IOException {
		File dir = tmp.newFolder("greeting-adapter");
		Path from = Path.of("example-adapter");
		try (Stream<Path> files = Files.walk(from)) {
			// Skipping everything under target keeps output from an earlier build of the example
			// out of the copy, so each test starts from sources only.
			for (Path file : (Iterable<Path>) files.filter(f -> !f.startsWith(from.resolve("target")))::iterator) {
				Path to = dir.toPath().resolve(from.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(to);
				} else {
					Files.copy(file, to);
				}
			}
		}
		return dir;
	}

	/** Runs mvn -o in dir; returns its output, which ends with the exit code. */
	private String mvn(File dir, String... args) throws Exception {
		// -o keeps Maven offline so the plugin comes from the repository filled above, -B runs it
		// in batch mode without prompts, and mfpfUrl points the goals at the server started for
		// this class.
		List<String> command = new ArrayList<>(Arrays.asList("mvn", "-o", "-B", "-Dmaven.repo.local=" + repo, "-DmfpfUrl=" + url));
		command.addAll(Arrays.asList(args));
		File log = new File(dir, "mvn.log");
		// Output goes to mvn.log in the project folder rather than to a pipe, so waitFor cannot
		// block on a full buffer.
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
		int code = process.waitFor();
		return Files.readString(log.toPath()) + "\nexit " + code;
	}

	private static void replace(File file, String from, String to) throws IOException {
		String text = Files.readString(file.toPath());
		// Fails the test if the text to replace is absent, so a change to the example cannot make
		// the edit a silent no-op.
		assertTrue(text.contains(from));
		Files.writeString(file.toPath(), text.replace(from, to));
	}

	@Test
	public void packageBuildsTheAdapterFileTwiceWithoutClean() throws Exception {
		File dir = example();
		assertTrue(mvn(dir, "package").endsWith("exit 0"));
		// A second build finds js/lib and the adapter's lib folder already there.
		assertTrue(mvn(dir, "package").endsWith("exit 0"));
		TreeSet<String> names = new TreeSet<>();
		// The archive must hold exactly these entries, compared as a sorted list: the compiled
		// Java class, the JavaScript implementation, the descriptor, the commons-codec dependency
		// and a JavaScript library.
		try (ZipFile zip = new ZipFile(new File(dir, "target/greetingAdapter.adapter"))) {
			zip.stream().forEach(e -> names.add(e.getName()));
		}
		assertEquals("[bin/example/Encoded.class, greetingAdapter-impl.js, greetingAdapter.xml, lib/commons-codec-1.16.1.jar, lib/greet.js]", names.toString());
	}

	@Test
	public void buildRejectsAnUnimplementedProcedureAndANonPositivePort() throws Exception {
		File dir = example();
		File xml = new File(dir, "src/main/adapter-resources/adapter.xml");
		// Renaming the procedure in adapter.xml leaves the JavaScript without a matching function,
		// which the build must report.
		replace(xml, "\"getGreeting\"", "\"getGreetings\"");
		String out = mvn(dir, "package");
		assertTrue(out, out.contains("Function getGreetings is not implemented in greetingAdapter-impl.js"));
		replace(xml, "\"getGreetings\"", "\"getGreeting\"");
		// With the name restored, a port of 0 must be rejected and no adapter file may be left in
		// target.
		replace(xml, "<port>443</port>", "<port>0</port>");
		out = mvn(dir, "package");
		assertTrue(out, out.contains("The port for connection policy http must be positive number and not '0'"));
		assertFalse(new File(dir, "target/greetingAdapter.adapter").exists());
	}

	@Test
	public void deployPutsTheAdapterOnTheServer() throws Exception {
		File dir = example();
		String out = mvn(dir, "package", "mfp-adapter:deploy");
		assertTrue(out, out.contains("Adapter deployed successfully."));
		// Lists the runtime's adapters over the REST API with Basic authentication for admin:admin
		// and expects greetingAdapter among them.
		HttpURLConnection list = (HttpURLConnection) new URL(url + "/management-apis/2.0/runtimes/mfp/adapters").openConnection();
		list.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
		try (InputStream in = list.getInputStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("name=\"greetingAdapter\""));
		}
	}

	@Test
	public void configPushThenPullRoundTripsTheConfiguration() throws Exception {
		File dir = example();
		File config = new File(dir, "adapter-config.json");
		Files.writeString(config.toPath(), "{\"greetingPrefix\":\"Good day\"}");
		String out = mvn(dir, "package", "mfp-adapter:deploy", "mfp-adapter:configpush");
		assertTrue(out, out.contains("Adapter configuration pushed to the server successfully."));
		// Deleting the local file first means the content read back can only have come from
		// configpull.
		Files.delete(config.toPath());
		out = mvn(dir, "mfp-adapter:configpull");
		assertTrue(out, out.contains("Adapter 'greetingAdapter' configuration pulled from the server successfully"));
		assertEquals("{\"greetingPrefix\":\"Good day\"}", Files.readString(config.toPath()));
	}

	@Test
	public void configPullFromAMissingRuntimeShowsTheServersMessage() throws Exception {
		File dir = example();
		// Overrides the runtime name, and the plugin must pass on the server's error text for the
		// unknown runtime.
		String out = mvn(dir, "mfp-adapter:configpull", "-DmfpfRuntime=nosuch");
		assertTrue(out, out.contains("Runtime 'nosuch' does not exist"));
	}

	@Test
	public void deployWithAWrongPasswordFails() throws Exception {
		File dir = example();
		// A wrong password must fail with a message naming the URL of the adapters endpoint.
		String out = mvn(dir, "package", "mfp-adapter:deploy", "-DmfpfPassword=wrong");
		assertTrue(out, out.contains("Wrong user name or password accessing " + url + "/management-apis/2.0/runtimes/mfp/adapters"));
	}
}
