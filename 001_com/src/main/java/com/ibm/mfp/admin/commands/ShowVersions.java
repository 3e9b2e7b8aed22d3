/*
 * Reports three version strings as a small XML document built locally rather than fetched. The
 * first is the version of this client from WlPlatformVersion; productVersion and mfpAdminVersion
 * are taken from the root element of the ShowInfo response. Each of the four execute methods calls
 * executeToDOM, so each one issues its own ShowInfo request. The string and Appendable forms
 * serialise the same document.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.GetXMLInterface;
import com.ibm.mfp.admin.restclient.RESTException;
import com.ralsalor.common.constants.WlPlatformVersion;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.impl.client.CloseableHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ShowVersions extends GetXMLInterface {
    /**
     * Forwarded to the ShowInfo request, which is the only network call here.
     */
    private boolean developerMode = false;
	
	@Override
	public void setDeveloperMode(boolean developerMode) {
		this.developerMode = developerMode;
	}

	private Document executeToDOM(String xmlValidation, CloseableHttpClient client, ConnectionParams cp) throws RESTException {
		String mfpadmVersion = WlPlatformVersion.getInstance().getVersion().toString();
		
		ShowInfo command = new ShowInfo();
		command.setDeveloperMode(developerMode);
		Element configElement = command.executeToDOMRootElement(xmlValidation, client, cp);

		// By the DOM contract, getAttribute returns an empty string when the attribute is absent,
		// so the output then carries an empty value instead of failing.
		String productVersion = configElement.getAttribute("productVersion");
		String mfpAdminVersion = configElement.getAttribute("mfpAdminVersion");

		Document doc;
		try { 
			doc = XMLUtil.createXMLDocument();
		} catch(ParserConfigurationException e) {
			e.printStackTrace();
			// A parser setup failure is printed and then rethrown as RESTException, so callers see
			// one exception type.
			throw new RESTException(e.toString(), e);
		}
		Element versionsElement = doc.createElement("versions");
		versionsElement.setAttribute("mfpadmVersion", mfpadmVersion);
		versionsElement.setAttribute("productVersion", productVersion);
		versionsElement.setAttribute("mfpAdminVersion", mfpAdminVersion);	
		doc.appendChild(versionsElement);

		return doc;
	}

	@Override
	public void execute(File destination, String xmlValidation, CloseableHttpClient client, ConnectionParams cp) throws RESTException, IOException {
		Document doc = executeToDOM(xmlValidation, client, cp);
		XMLUtil.writeXML(destination, doc);
	}
	
	@Override
	public String execute(String xmlValidation, CloseableHttpClient client, ConnectionParams cp) throws RESTException {
		Document doc = executeToDOM(xmlValidation, client, cp);
		return XMLUtil.writeXMLToString(doc);
	}

	@Override
	public void execute(Appendable destination, String xmlValidation, CloseableHttpClient client, ConnectionParams cp) throws RESTException, IOException {
		// Builds the whole string first, so nothing is appended if the request fails.
		String result = execute(xmlValidation, client, cp);
		destination.append(result);
	}

	@Override
	public Element executeToDOMRootElement(String xmlValidation, CloseableHttpClient client, ConnectionParams cp) throws RESTException {
		Document doc = executeToDOM(xmlValidation, client, cp);
		return doc.getDocumentElement();
	}
}
