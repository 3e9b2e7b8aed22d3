package com.ibm.ralsalor.config.helper.appserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Liberty configuration editors on a sample server: server.xml, server.env, jvm.options.
 */
public class WASLibertyEditorsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String SERVER_XML = "<server description=\"sample\">\n"
			+ "    <featureManager>\n        <feature>servlet-3.1</feature>\n    </featureManager>\n"
			+ "    <httpEndpoint id=\"defaultHttpEndpoint\" httpPort=\"9080\" httpsPort=\"9443\"/>\n"
			+ "</server>\n";

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static File write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private static WebApplicationItem webapp(String value) {
		return new WebApplicationItem(new File("mfp-push.war"), "mfp-push.war", "/imfpush", "push", "push service",
				new String[0], 1, new JNDIPropertyItem[] { new JNDIPropertyItem("mfp.push.default", "java.lang.String", "d") }, null,
				new JNDIPropertyItem[] { new JNDIPropertyItem("mfp.push.key", "java.lang.String", value) }, null, null, null,
				new DataSourceItem[0], new SecurityRoleItem(new String[] { "admin" }), WebApplicationItem.ClassLoaderMode.PARENT_LAST);
	}

	@Test
	public void serverXmlInstallUpdateUninstall() throws Exception {
		File serverXml = write(tmp.newFile("server.xml"), SERVER_XML);
		UserItem users = new UserItem();
		users.addUser("pushadmin", "secret");
		WebApplicationItem[] apps = { webapp("v1") };

		WASLibertyAugmentServerXML.mainInstallRalsalorProject(serverXml, "imfpush", "installmobilefirstpush", null, users,
				null, null, null, null, apps);
		String installed = read(serverXml);
		assertTrue(installed, installed.contains("location=\"mfp-push.war\""));
		assertTrue(installed, installed.contains("jndiName=\"imfpush/mfp.push.key\" value='\"v1\"'"));
		assertTrue(installed, installed.contains("imfpush/mfp.push.default"));
		assertTrue(installed, installed.contains("name=\"pushadmin\""));
		assertTrue(installed, installed.contains("delegation=\"parentLast\""));

		WASLibertyAugmentServerXML.mainUpdateJNDIProperties(serverXml, new WebApplicationItem[] { webapp("v2") });
		String updated = read(serverXml);
		assertTrue(updated, updated.contains("v2"));
		assertFalse(updated, updated.contains("v1"));

		WASLibertyAugmentServerXML.mainUninstallRalsalorProject(serverXml, "imfpush", "installmobilefirstpush", null, users,
				null, null, null, apps);
		String removed = read(serverXml);
		assertFalse(removed, removed.contains("mfp-push.war"));
		assertFalse(removed, removed.contains("pushadmin"));
		assertTrue(removed, removed.contains("<feature>servlet-3.1</feature>"));
	}

	@Test
	public void serverEnvInstallAndUninstall() throws Exception {
		File env = write(tmp.newFile("server.env"), "JAVA_HOME=/opt/java\n");
		HashMap<String, String> vars = new HashMap<String, String>();
		vars.put("MFP_HOME", "/opt/mfp");

		WASLibertyAugmentServerEnv.mainInstall(env, new File(tmp.getRoot(), "none.env"), "imfpush", "installmobilefirstpush", vars);
		String installed = read(env);
		assertTrue(installed, installed.contains("MFP_HOME=/opt/mfp"));
		assertTrue(installed, installed.contains("JAVA_HOME=/opt/java"));

		WASLibertyAugmentServerEnv.mainUninstall(env, "imfpush", "installmobilefirstpush", vars);
		String removed = read(env);
		assertFalse(removed, removed.contains("MFP_HOME"));
		assertTrue(removed, removed.contains("JAVA_HOME=/opt/java"));
	}

	@Test
	public void jvmOptionsInstallKeepsLargerValueAndUninstallRestores() throws Exception {
		File options = write(tmp.newFile("jvm.options"), "-Xmx512m\n-Dread.timeout=300000\n");
		JVMPropertyItem timeout = new JVMPropertyItem("read.timeout", "180000") {
			@Override
			public String getValue(String oldValue) {
				return Integer.toString(Math.max(Integer.parseInt(oldValue), Integer.parseInt(getValue())));
			}
		};
		JVMPropertyItem added = new JVMPropertyItem("mfp.flag", "on");

		WASLibertyAugmentJVMOptions.mainInstall(options, new File(tmp.getRoot(), "none"), "mfpadmin", "installmobilefirstadmin",
				new JVMPropertyItem[] { timeout, added });
		String installed = read(options);
		assertTrue(installed, installed.contains("-Dread.timeout=300000"));
		assertTrue(installed, installed.contains("-Dmfp.flag=on"));

		WASLibertyAugmentJVMOptions.mainUninstall(options, "mfpadmin", "installmobilefirstadmin", new JVMPropertyItem[] { added });
		String removed = read(options);
		assertFalse(removed, removed.contains("mfp.flag"));
		assertEquals(removed, 2, removed.trim().split("\n").length);
	}
}
