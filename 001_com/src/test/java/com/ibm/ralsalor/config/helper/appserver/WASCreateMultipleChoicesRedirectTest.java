/*
 * Builds a small WebSphere install tree in a temporary folder and checks the HTML page that
 * createDocument writes from it. The tree holds wasprofile.properties, a profile registry that
 * points profile Dmgr01 at its directory, and a node with two server.xml files and a
 * serverindex.xml. The first test expects a link for the application server and nothing for the
 * cell manager. The second test checks that a Liberty usr/servers layout yields its server names.
 */
package com.ibm.ralsalor.config.helper.appserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.ralsalor.config.util.appserver.WASUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The redirect page listing the application servers of a WebSphere cell, on a sample profile layout.
 */
public class WASCreateMultipleChoicesRedirectTest {

	/**
	 * JUnit gives each test a fresh directory, so the two tests never see each other's files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creates the missing parent directories first, so deep profile paths can be written in a
	 * single call.
	 */
	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The xmi:type of the single components element sets the server's kind; the test uses it to
	 * make one application server and one cell manager.
	 */
	private static String server(String componentType) {
		return "<process:Server xmlns:process=\"http://www.ibm.com/websphere/appserver/schemas/5.0/process.xmi\""
				+ " xmlns:xmi=\"http://www.omg.org/XMI\"><components xmi:type=\"" + componentType + "\"/></process:Server>";
	}

	@Test
	public void listsTheApplicationServersOfTheCellWithTheirURL() throws Exception {
		File was = tmp.newFolder("was");
		File profile = new File(was, "profiles/Dmgr01");
		// The registry location is given relative to the install root through the
		// ${was.install.root} placeholder.
		write(new File(was, "properties/wasprofile.properties"),
				"WS_PROFILE_REGISTRY=${was.install.root}/properties/profileRegistry.xml\n");
		write(new File(was, "properties/profileRegistry.xml"),
				"<profiles><profile name=\"Dmgr01\" path=\"" + profile.getPath() + "\"/></profiles>");
		File node = new File(profile, "config/cells/cell1/nodes/node1");
		write(new File(node, "servers/server1/server.xml"), server("applicationserver:ApplicationServer"));
		write(new File(node, "servers/dmgr/server.xml"), server("cellmanager:CellManager"));
		// Gives server1 the host name host1 and WC_defaulthost port 9080; the endpoint host is
		// "*", yet the expected link uses host1.
		write(new File(node, "serverindex.xml"), "<serverindex:ServerIndex xmlns:serverindex=\"http://www.ibm.com/websphere/appserver/schemas/5.0/serverindex.xmi\" hostName=\"host1\">"
				+ "<serverEntries serverName=\"server1\"><specialEndpoints endPointName=\"WC_defaulthost\"><endPoint host=\"*\" port=\"9080\"/></specialEndpoints></serverEntries>"
				+ "</serverindex:ServerIndex>");
		File page = new File(tmp.getRoot(), "redirect.html");

		WASCreateMultipleChoicesRedirect.createDocument(page, "/mfpconsole", was, "Dmgr01", "cell1", "nd-cell", "", "");

		String html = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
		assertTrue(html, html.contains("<a href=\"http://host1:9080/mfpconsole\">server1</a>"));
		// The dmgr server, whose component is a CellManager, must not appear in the page.
		assertFalse(html, html.contains("dmgr"));
	}

	@Test
	public void libertyServersHaveNoClustersToExclude() throws Exception {
		File wlp = tmp.newFolder("wlp");
		// Liberty servers are found as directories under usr/servers, so the cell and cluster
		// arguments are null.
		write(new File(wlp, "usr/servers/mfp/server.xml"), "<server/>");
		assertArrayEquals(new String[] { "mfp" },
				WASUtil.getConfiguredServersExcludingClusters(wlp, WASUtil.LIBERTY_PROFILE, null, null));
	}
}
