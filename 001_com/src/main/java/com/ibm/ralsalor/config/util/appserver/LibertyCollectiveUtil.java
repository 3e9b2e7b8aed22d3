/*
 * Reads a server configuration file to decide the server's role in a collective and to look up its
 * identifiers. The two role checks scan the feature names returned by
 * WASLibertyUtil.getDeclaredFeatures for a prefix. The two lookups parse the file as XML
 * themselves, pull one attribute through XPath, and return null on any exception. The id checks
 * only classify a given string and read no file.
 */
package com.ibm.ralsalor.config.util.appserver;

import com.ibm.ralsalor.config.util.Util;

import java.io.File;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LibertyCollectiveUtil {

	public static boolean isCollectiveController(File serverFile) {
		boolean controllerConfigFound = false;
		// A null feature set is treated as having no features, so the method returns false.
		Set<String> features = WASLibertyUtil.getDeclaredFeatures(serverFile);
		if (features != null) {
			for (String feature : features) {
				// A prefix match accepts any version suffix, such as collectiveController-1.0, and
				// the first match ends the scan.
				if (feature.startsWith("collectiveController-")) {
					controllerConfigFound = true;
					break;
				}	
			}			
		}

		return controllerConfigFound;
	}

	public static boolean isCollectiveMember(File serverFile) {
		boolean memberConfigFound = false;
		Set<String> features = WASLibertyUtil.getDeclaredFeatures(serverFile);
		if (features != null) {
			for (String feature : features) {
				// This is the same scan as in isCollectiveController, using the member prefix
				// instead.
				if (feature.startsWith("collectiveMember-")) {
					memberConfigFound = true;
					break;
				}	
			}			
		}

		return memberConfigFound;
	}
	
	public static boolean isValidControllerServerId(String serverId) {
		// Only the exact string controller counts as the controller id, and null is rejected.
		return ((serverId != null) && serverId.equals("controller"));
	}	

	public static boolean isValidMemberServerId(String serverId) {
		// Any non-null string other than controller counts as a member id, so the two checks never
		// both return true for one value.
		return ((serverId != null) && !serverId.equals("controller"));
	}	

	public static String getServerId(File serverFile) {
		String serverId = null;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// Do not resolve external entities while reading the server configuration
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(serverFile);
			Element root = doc.getDocumentElement();
			root.normalize();
			// A file whose root element is not server returns null without an error.
			if ("server".equals(root.getNodeName())) {
				XPathFactory xpathFactory = XPathFactory.newInstance();
				XPath xPath = xpathFactory.newXPath();
				// Picks the first jndiEntry directly under the root whose jndiName is
				// mfp.admin.serverid and that has a value attribute. In NODE mode, evaluate
				// returns null when nothing matches.
				Node jndiEntryNode = (Node)xPath.evaluate("/server/jndiEntry[@jndiName='mfp.admin.serverid' and @value]", doc, XPathConstants.NODE);
				if (jndiEntryNode != null) {
					// The XPath predicate requires a value attribute, so getNamedItem finds it
					// here. The raw text is passed through Util.unquote.
					serverId = Util.unquote(jndiEntryNode.getAttributes().getNamedItem("value").getNodeValue());
				}
			}
		} catch (Exception e) {
			// Parse and XPath failures are only printed, and the method then returns the null it
			// started with.
			e.printStackTrace();
		}
		
		return serverId;		
	}
	
	public static String getClusterMemberName(File serverFile) {
		String name = null;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// Do not resolve external entities while reading the server configuration
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(serverFile);
			Element root = doc.getDocumentElement();
			root.normalize();
			if ("server".equals(root.getNodeName())) {
				XPathFactory xpathFactory = XPathFactory.newInstance();
				XPath xPath = xpathFactory.newXPath();
				// Only the first clusterMember element with a name attribute is read, and any
				// later ones are ignored.
				Node clusterMemberNode = (Node)xPath.evaluate("/server/clusterMember[@name]", doc, XPathConstants.NODE);
				if (clusterMemberNode != null) {
					name = Util.unquote(clusterMemberNode.getAttributes().getNamedItem("name").getNodeValue());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return name;		
	}
}
