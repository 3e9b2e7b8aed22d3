package com.ibm.ralsalor.config.helper.appserver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Tomcat configuration editors on a sample server.xml and tomcat-users.xml.
 */
public class TomcatEditorsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String SERVER_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Server port=\"-1\">\n"
			+ "  <Service name=\"Catalina\">\n    <Engine name=\"Catalina\" defaultHost=\"localhost\">\n"
			+ "      <Host name=\"localhost\" appBase=\"webapps\">\n      </Host>\n    </Engine>\n  </Service>\n</Server>\n";

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static File write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** A Tomcat folder whose lib/catalina.jar tells the given version. */
	private File tomcatDir(String version) throws Exception {
		File dir = tmp.newFolder("tomcat");
		File lib = new File(dir, "lib");
		lib.mkdirs();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(lib, "catalina.jar")))) {
			jar.putNextEntry(new ZipEntry("org/apache/catalina/util/ServerInfo.properties"));
			jar.write(("server.number=" + version + "\n").getBytes(StandardCharsets.ISO_8859_1));
			jar.closeEntry();
		}
		return dir;
	}

	private static WebApplicationItem webapp(String value) {
		DataSourceItem ds = new DataSourceItem("jdbc/PushDS", "push database", "derby", "MobileFirstPush",
				"org.apache.derby.jdbc.EmbeddedDriver", null, null, "/db/push", "jdbc:derby:/db/push;create=true", "", "",
				"PUSH", new DataSourcePropertyItem[0], null, new File[0], new File[0], null, false, false, null, null, null);
		return new WebApplicationItem(new File("imfpush.war"), "imfpush.war", "/imfpush", "push", "push service",
				new String[0], 1, new JNDIPropertyItem[0], null,
				new JNDIPropertyItem[] { new JNDIPropertyItem("mfp.push.key", "java.lang.String", value) }, null, null, null,
				new DataSourceItem[] { ds }, null, WebApplicationItem.ClassLoaderMode.PARENT_LAST);
	}

	@Test
	public void serverXmlInstallUpdateUninstall() throws Exception {
		File serverXml = write(tmp.newFile("server.xml"), SERVER_XML);
		String tomcat = tomcatDir("10.1.20.0").getPath();

		TomcatAugmentServerXML.mainInstallRalsalorProject(serverXml, "imfpush", "installmobilefirstpush",
				new WebApplicationItem[] { webapp("v1") }, tomcat);
		String installed = read(serverXml);
		assertTrue(installed, installed.contains("path=\"/imfpush\""));
		assertTrue(installed, installed.contains("name=\"mfp.push.key\""));
		assertTrue(installed, installed.contains("value=\"v1\""));
		assertTrue(installed, installed.contains("name=\"jdbc/PushDS\""));
		assertTrue(installed, installed.contains("org.apache.tomcat.jdbc.pool.DataSourceFactory"));

		TomcatAugmentServerXML.mainUpdateJNDIProperties(serverXml, new WebApplicationItem[] { webapp("v2") });
		String updated = read(serverXml);
		assertTrue(updated, updated.contains("value=\"v2\""));
		assertFalse(updated, updated.contains("value=\"v1\""));

		TomcatAugmentServerXML.mainUninstallRalsalorProject(serverXml, "imfpush", "installmobilefirstpush");
		String removed = read(serverXml);
		assertFalse(removed, removed.contains("/imfpush"));
		assertTrue(removed, removed.contains("<Host name=\"localhost\""));
	}

	@Test
	public void tomcatUsersInstallAndUninstall() throws Exception {
		File users = write(tmp.newFile("tomcat-users.xml"),
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tomcat-users>\n  <user username=\"tomcat\" password=\"t\" roles=\"manager-gui\"/>\n</tomcat-users>\n");
		UserItem userItem = new UserItem();
		userItem.addUser("appcenteradmin", "admin");
		SecurityRoleItem roles = new SecurityRoleItem(new String[] { "appcenteradmin" });
		roles.addUserToRole("appcenteradmin", "appcenteradmin");

		TomcatAugmentTomcatUsersXML.mainInstallApplicationCenter(new String[] { users.getPath() }, userItem, roles);
		String installed = read(users);
		assertTrue(installed, installed.contains("<role rolename=\"appcenteradmin\""));
		assertTrue(installed, installed.contains("name=\"appcenteradmin\" password=\"admin\" roles=\"appcenteradmin\""));

		TomcatAugmentTomcatUsersXML.mainUninstallApplicationCenter(new String[] { users.getPath() });
		String removed = read(users);
		assertFalse(removed, removed.contains("appcenteradmin"));
		assertTrue(removed, removed.contains("username=\"tomcat\""));
	}
}
