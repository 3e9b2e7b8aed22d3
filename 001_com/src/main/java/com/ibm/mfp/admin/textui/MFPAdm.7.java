package com.ibm.mfp.admin.textui;

import com.ibm.mfp.admin.commands.DeleteAdapter;
import com.ibm.mfp.admin.commands.DeleteApp;
import com.ibm.mfp.admin.commands.DeleteAppLicenseConfig;
import com.ibm.mfp.admin.commands.DeleteAppVersion;
import com.ibm.mfp.admin.commands.DeleteAppVersionAuthenticityData;
import com.ibm.mfp.admin.commands.DeployAdapter;
import com.ibm.mfp.admin.commands.DeployApp;
import com.ibm.mfp.admin.commands.EnableDisableAppVersionAuthenticity;
import com.ibm.mfp.admin.commands.GetAdapterBinary;
import com.ibm.mfp.admin.commands.GetAdapterContent;
import com.ibm.mfp.admin.commands.GetAppVersionAuthenticityData;
import com.ibm.mfp.admin.commands.GetAppVersionContent;
import com.ibm.mfp.admin.commands.GetAppVersionDescriptor;
import com.ibm.mfp.admin.commands.GetAppVersionWebResources;
import com.ibm.mfp.admin.commands.ListAdapters;
import com.ibm.mfp.admin.commands.ListApps;
import com.ibm.mfp.admin.commands.ResetAppVersionAuthenticity;
import com.ibm.mfp.admin.commands.SetAdapterUserConfig;
import com.ibm.mfp.admin.commands.SetAdapterUserConfigProperty;
import com.ibm.mfp.admin.commands.SetAppLicenseConfig;
import com.ibm.mfp.admin.commands.SetAppVersionAuthenticityData;
import com.ibm.mfp.admin.commands.SetAppVersionWebResources;
import com.ibm.mfp.admin.commands.ShowAdapter;
import com.ibm.mfp.admin.commands.ShowAdapterUserConfig;
import com.ibm.mfp.admin.commands.ShowApp;
import com.ibm.mfp.admin.commands.ShowAppLicenseConfig;
import com.ibm.mfp.admin.commands.ShowAppVersion;
import com.ibm.mfp.admin.restclient.ActionClient;
import com.ibm.mfp.admin.restclient.ActionInterface;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.GetBinaryClient;
import com.ibm.mfp.admin.restclient.GetJSONInterface;
import com.ibm.mfp.admin.restclient.GetJSONOrXMLInterface;
import com.ibm.mfp.admin.restclient.GetXMLInterface;
import com.ibm.mfp.admin.restclient.RESTException;
import java.io.File;
import java.io.IOException;
import javax.swing.table.DefaultTableColumnModel;
import org.apache.http.impl.client.CloseableHttpClient;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Command-line helpers, one per admin operation. Each builds one command object from the given
 * runtime and names, and runs it with the caller's HTTP client and connection parameters. The
 * caller keeps ownership of the client; none of these methods closes it.
 */
public class MFPAdm {

	/**
	 * When xml is true, the server's XML goes to standard output as returned. Otherwise the
	 * response is parsed into a DOM and shown as a text table. The same branching is used by the
	 * other show and list helpers.
	 */
	private static void doListAdapters(String runtime, boolean xml, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException, IOException {
        GetXMLInterface command = new ListAdapters(runtime);
        if (xml) {
            command.execute(GetXMLInterface.getSystemOutForXML(), xmlValidation, httpClient, cp);
        } else {
            // Parsing to a DOM root element is needed only for the table view; the raw XML branch
            // never builds a DOM.
            Element adaptersElement = command.executeToDOMRootElement(xmlValidation, httpClient, cp);
            DefaultTableColumnModel columns = new DefaultTableColumnModel();
            columns.addColumn(new TextTableColumn("Name", 8));
            columns.addColumn(new TextTableColumn("Deploy time", 24));
            TextTableModel table = new TextTableModel(columns);
            NodeList adaptersChildren = adaptersElement.getChildNodes();
            // The child count is read once before the loop. This is sound because the DOM is only
            // read here, never modified, while the loop runs.
            for (int i = 0, adaptersChildrenCount = adaptersChildren.getLength(); i < adaptersChildrenCount; i++) {
                Node adaptersChild = adaptersChildren.item(i);
                // Only direct element children named "items" are examined. Whitespace text nodes
                // and comments fail the instanceof check and are skipped, and elements with other
                // names are ignored rather than rejected.
                if (adaptersChild instanceof Element && "items".equals(adaptersChild.getNodeName())) {
                    Element itemsElement = (Element) adaptersChild;
                    NodeList itemsChildren = itemsElement.getChildNodes();
                    for (int j = 0, itemsChildrenCount = itemsChildren.getLength(); j < itemsChildrenCount; j++) {
                        Node itemsChild = itemsChildren.item(j);
                        // Only "item" elements directly under "items" become rows. If there are
                        // several "items" siblings, their items are all collected into the same
                        // table in document order.
                        if (itemsChild instanceof Element && "item".equals(itemsChild.getNodeName())) {
                            Element itemElement = (Element) itemsChild;
                            // Element.getAttribute returns an empty string, not null, when the
                            // attribute is missing. A missing name or deploy time therefore prints
                            // as a blank cell instead of failing.
                            table.addRow(new String[] { itemElement.getAttribute("name"), itemElement.getAttribute("deployTime") });
                        }
                    }
                }
            }
            // The table is printed even when no rows were added, so an empty result still shows
            // the header.
            new TextTableRenderer().print(table, System.out);
        }
    }

    private static void doDeployAdapter(String runtime, File file, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException {
        ActionClient command = new DeployAdapter(runtime, file);
        command.execute(xmlValidation, httpClient, cp);
    }

	private static void doShowAdapter(String runtime, String adapterName, boolean xml, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException, IOException {
        GetXMLInterface command = new ShowAdapter(runtime, adapterName);
        if (xml) {
            command.execute(GetXMLInterface.getSystemOutForXML(), xmlValidation, httpClient, cp);
        } else {
            Element adapterElement = command.executeToDOMRootElement(xmlValidation, httpClient, cp);
            DefaultTableColumnModel columns = new DefaultTableColumnModel();
            columns.addColumn(new TextTableColumn("Deploy time", 24));
            TextTableModel table = new TextTableModel(columns);
            // The table always has exactly one row, taken from attributes of the root element. No
            // child elements are read.
            table.addRow(new String[] { adapterElement.getAttribute("deployTime") });
            new TextTableRenderer().print(table, System.out);
        }
    }

	private static void doDeleteAdapter(String runtime, String adapterName, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException {
        ActionClient command = new DeleteAdapter(runtime, adapterName);
        command.execute(xmlValidation, httpClient, cp);
    }

    /**
     * A null destination streams the binary content to standard output. Otherwise it is written to
     * the named file, so a relative path resolves against the working directory.
     */
    private static void doGetAdapterContent(String runtime, String adapterName, String destination, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException, IOException {
        GetBinaryClient command = new GetAdapterContent(runtime, adapterName);
        // Null is the only value that selects standard output. An empty string is still passed on
        // to the File constructor.
        if (destination != null) {
            command.execute(new File(destination), httpClient, cp);
        } else {
            command.execute(System.out, httpClient, cp);
        }
    }

	private static void doGetAdapterBinary(String runtime, String adapterName, String destination, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException, IOException {
        GetBinaryClient command = new GetAdapterBinary(runtime, adapterName);
        if (destination != null) {
            command.execute(new File(destination), httpClient, cp);
        } else {
            command.execute(System.out, httpClient, cp);
        }
    }

	/**
	 * Unlike the other show helpers, this one does no table rendering. The xml flag is handed to
	 * the command, which uses it to pick the response format, and also selects the matching stdout
	 * wrapper.
	 */
	private static void doShowAdapterUserConfig(String runtime, String adapterName, boolean xml, String xmlValidation,
			CloseableHttpClient httpClient, ConnectionParams cp) throws CommandException, RESTException, IOException {
		GetJSONOrXMLInterface command = new ShowAdapterUserConfig(runtime, adapterName);
		// Both uses of xml must stay in step; otherwise the wrapper would not match the format the
		// command produces.
		command.execute(GetJSONOrXMLInterface.getSystemOutAppendable(xml), xml, xmlValidation, httpClient, cp);
	}
	
	/**
	 * Replaces the configuration from the contents of a file. The overload below sets a single
	 * named property instead.
	 */
	private static void doSetAdapterUserConfig(String runtime, String adapterName, File file, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException {
        ActionInterface command = new SetAdapterUserConfig(runtime, adapterName, file);
        command.execute(xmlValidation, httpClient, cp);
    }
    
    /**
     * This overload has the same name as the file-based one and differs only in its parameter
     * list. Passing a File selects the other one.
     */
    private static void doSetAdapterUserConfig(String runtime, String adapterName, String property, String value, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException {
        ActionInterface command = new SetAdapterUserConfigProperty(runtime, adapterName, property, value);
        command.execute(xmlValidation, httpClient, cp);
    }
    
    /**
     * The table view walks items, item, envs, env, versions and version, matching direct children
     * by element name at each level. Elements that sit at any other depth do not appear in the
     * table.
     */
    private static void doListApps(String runtime, boolean xml, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException, IOException {
        GetXMLInterface command = new ListApps(runtime);
        if (xml) {
            command.execute(GetXMLInterface.getSystemOutForXML(), xmlValidation, httpClient, cp);
        } else {
            Element applicationsElement = command.executeToDOMRootElement(xmlValidation, httpClient, cp);
            DefaultTableColumnModel columns = new DefaultTableColumnModel();
            columns.addColumn(new TextTableColumn("Name", 8));
            columns.addColumn(new TextTableColumn("Display name", 8));
            columns.addColumn(new TextTableColumn("Environment", 4));
            columns.addColumn(new TextTableColumn("Version", 3));
            TextTableModel table = new TextTableModel(columns);
            NodeList applicationsChildren = applicationsElement.getChildNodes();
            // Each nested loop uses the same direct-child filtering as the adapter list, so
            // whitespace between elements never produces rows.
            for (int i = 0, applicationsChildrenCount = applicationsChildren.getLength(); i < applicationsChildrenCount; i++) {
                Node applicationsChild = applicationsChildren.item(i);
                if (applicationsChild instanceof Element && "items".equals(applicationsChild.getNodeName())) {
                    Element itemsElement = (Element) applicationsChild;
                    NodeList itemsChildren = itemsElement.getChildNodes();
                    for (int j = 0, itemsChildrenCount = itemsChildren.getLength(); j < itemsChildrenCount; j++) {
                        Node itemsChild = itemsChildren.item(j);
                        if (itemsChild instanceof Element && "item".equals(itemsChild.getNodeName())) {
                            Element itemElement = (Element) itemsChild;
                            NodeList itemChildren = itemElement.getChildNodes();
                            for (int k = 0, itemChildrenCount = itemChildren.getLength(); k < itemChildrenCount; k++) {
                                Node itemChild = itemChildren.item(k);
                                if (itemChild instanceof Element && "envs".equals(itemChild.getNodeName())) {
                                    Element envsElement = (Element) itemChild;
                                    NodeList envsChildren = envsElement.getChildNodes();
                                    for (int l = 0, envsChildrenCount = envsChildren.getLength(); l < envsChildrenCount; l++) {
                                        Node envsChild = envsChildren.item(l);
                                        if (envsChild instanceof Element && "env".equals(envsChild.getNodeName())) {
                                            Element envElement = (Element) envsChild;
                                            NodeList envChildren = envElement.getChildNodes();
                                            for (int m = 0, envChildrenCount = envChildren.getLength(); m < envChildrenCount; m++) {
                                                Node envChild = envChildren.item(m);
                                                if (envChild instanceof Element && "versions".equals(envChild.getNodeName())) {
                                                    Element versionsElement = (Element) envChild;
                                                    NodeList versionsChildren = versionsElement.getChildNodes();
                                                    for (int n = 0, versionsChildrenCount = versionsChildren.getLength(); n < versionsChildrenCount; n++) {
                                                        Node versionsChild = versionsChildren.item(n);
                                                        if (versionsChild instanceof Element && "version".equals(versionsChild.getNodeName())) {
                                                            Element versionElement = (Element) versionsChild;
                                                            // A row is added only at the innermost level, so
                                                            // each app gets one row per version per environment.
                                                            // Two environments with three versions each give six
                                                            // rows repeating the same name and display name. An
                                                            // app or environment without any version element
                                                            // prints no row at all.
                                                            table.addRow(new String[] { itemElement.getAttribute("name"), itemElement.getAttribute("displayName"), envElement
                                                                    .getAttribute("environment"), versionElement.getAttribute("version") });
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            new TextTableRenderer().print(table, System.out);
        }
    }

    private static void doDeployApp(String runtime, File file, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException {
        ActionClient command = new DeployApp(runtime, file);
        command.execute(xmlValidation, httpClient, cp);
    }

	/**
	 * The response root is the application itself, so the walk starts at envs instead of items.
	 */
	private static void doShowApp(String runtime, String appName, boolean xml, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException, IOException {
        GetXMLInterface command = new ShowApp(runtime, appName);
        if (xml) {
            command.execute(GetXMLInterface.getSystemOutForXML(), xmlValidation, httpClient, cp);
        } else {
            Element applicationElement = command.executeToDOMRootElement(xmlValidation, httpClient, cp);
            DefaultTableColumnModel columns = new DefaultTableColumnModel();
            columns.addColumn(new TextTableColumn("Display name", 8));
            columns.addColumn(new TextTableColumn("Environment", 4));
            columns.addColumn(new TextTableColumn("Version", 3));
            TextTableModel table = new TextTableModel(columns);
            NodeList applicationChildren = applicationElement.getChildNodes();
            for (int i = 0, applicationChildrenCount = applicationChildren.getLength(); i < applicationChildrenCount; i++) {
                Node applicationChild = applicationChildren.item(i);
                if (applicationChild instanceof Element && "envs".equals(applicationChild.getNodeName())) {
                    Element envsElement = (Element) applicationChild;
                    NodeList envsChildren = envsElement.getChildNodes();
                    for (int j = 0, envsChildrenCount = envsChildren.getLength(); j < envsChildrenCount; j++) {
                        Node envsChild = envsChildren.item(j);
                        if (envsChild instanceof Element && "env".equals(envsChild.getNodeName())) {
                            Element envElement = (Element) envsChild;
                            NodeList envChildren = envElement.getChildNodes();
                            for (int k = 0, envChildrenCount = envChildren.getLength(); k < envChildrenCount; k++) {
                                Node envChild = envChildren.item(k);
                                if (envChild instanceof Element && "versions".equals(envChild.getNodeName())) {
                                    Element versionsElement = (Element) envChild;
                                    NodeList versionsChildren = versionsElement.getChildNodes();
                                    for (int l = 0, versionsChildrenCount = versionsChildren.getLength(); l < versionsChildrenCount; l++) {
                                        Node versionsChild = versionsChildren.item(l);
                                        if (versionsChild instanceof Element && "version".equals(versionsChild.getNodeName())) {
                                            Element versionElement = (Element) versionsChild;
                                            // The display name is read from the root element, so
                                            // it repeats on every row. Like the list view, this
                                            // yields one row per environment and version, and
                                            // nothing for an environment without versions.
                                            table.addRow(new String[] { applicationElement.getAttribute("displayName"), envElement.getAttribute("environment"),
                                                    versionElement.getAttribute("version") });
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            new TextTableRenderer().print(table, System.out);
        }
    }

	private static void doDeleteApp(String runtime, String appName, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException, IOException {
        DeleteApp command = new DeleteApp(runtime, appName);
        command.execute(xmlValidation, httpClient, cp);
    }
    
	/**
	 * Environment and version, together with the app name, identify a single version. The table
	 * shows only its display name.
	 */
	private static void doShowAppVersion(String runtime, String appName, String environment, String version, boolean xml, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException, IOException {
        GetXMLInterface command = new ShowAppVersion(runtime, appName, environment, version);
        if (xml) {
            command.execute(GetXMLInterface.getSystemOutForXML(), xmlValidation, httpClient, cp);
        } else {
            Element appversionElement = command.executeToDOMRootElement(xmlValidation, httpClient, cp);
            DefaultTableColumnModel columns = new DefaultTableColumnModel();
            columns.addColumn(new TextTableColumn("Display name", 8));
            TextTableModel table = new TextTableModel(columns);
            // If the response has no displayName attribute, the single row holds an empty string.
            table.addRow(new String[] { appversionElement.getAttribute("displayName") });
            new TextTableRenderer().print(table, System.out);
        }
    }
    
    private static void doDeleteAppVersion(String runtime, String appName, String environment, String version, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException {
        ActionClient command = new DeleteAppVersion(runtime, appName, environment, version);
        command.execute(xmlValidation, httpClient, cp);
    }
    
    /**
     * In the table view, the category attribute is shown under the App type heading, and
     * licenseType under License type.
     */
    private static void doShowAppLicenseConfig(String runtime, String appName, boolean xml, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException, IOException {
        GetXMLInterface command = new ShowAppLicenseConfig(runtime, appName);
        if (xml) {
            command.execute(xmlValidation, httpClient, cp);
        } else {
            Element licenseConfigElement = command.executeToDOMRootElement(xmlValidation, httpClient, cp);
            DefaultTableColumnModel columns = new DefaultTableColumnModel();
            columns.addColumn(new TextTableColumn("App type", 3));
            columns.addColumn(new TextTableColumn("License type", 8));
            TextTableModel table = new TextTableModel(columns);
            table.addRow(new String[] { licenseConfigElement.getAttribute("category"), licenseConfigElement.getAttribute("licenseType") });
            new TextTableRenderer().print(table, System.out);
        }
    }
    
    private static void doSetAppLicenseConfig(String runtime, String appName, String appType, String licenseType, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException {
        ActionClient command = new SetAppLicenseConfig(runtime, appName, appType, licenseType);
        command.execute(xmlValidation, httpClient, cp);
    }
    
    private static void doDeleteAppLicenseConfig(String runtime, String appName, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException {
        ActionClient command = new DeleteAppLicenseConfig(runtime, appName);
        command.execute(xmlValidation, httpClient, cp);
    }

	private static void doGetAppVersionContent(String runtime, String appName, String environment, String version, String destination, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException, IOException {
        GetBinaryClient command = new GetAppVersionContent(runtime, appName, environment, version);
        if (destination != null) {
            command.execute(new File(destination), httpClient, cp);
        } else {
            command.execute(System.out, httpClient, cp);
        }
    }

    /**
     * The descriptor is fetched through the JSON command type, not the binary one. Null
     * destination handling is the same: stdout when null, otherwise a file.
     */
    private static void doGetAppVersionDescriptor(String runtime, String appName, String environment, String version, String destination, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException, IOException {
        GetJSONInterface command = new GetAppVersionDescriptor(runtime, appName, environment, version);
        if (destination != null) {
            command.execute(new File(destination), httpClient, cp);
        } else {
            command.execute(System.out, httpClient, cp);
        }
    }

    private static void doGetAppVersionWebResources(String runtime, String appName, String environment, String version, String destination, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException, IOException {
        GetBinaryClient command = new GetAppVersionWebResources(runtime, appName, environment, version);
        if (destination != null) {
            command.execute(new File(destination), httpClient, cp);
        } else {
            command.execute(System.out, httpClient, cp);
        }
    }
    
    private static void doSetAppVersionWebResources(String runtime, String appName, String environment, String version, File file, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException {
        ActionClient command = new SetAppVersionWebResources(runtime, appName, environment, version, file);
        command.execute(xmlValidation, httpClient, cp);
    }
    
    /**
     * Authenticity data is fetched as binary, so writing to standard output may emit non-text
     * bytes.
     */
    private static void doGetAppVersionAuthenticityData(String runtime, String appName, String environment, String version, String destination, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException, IOException {
        GetBinaryClient command = new GetAppVersionAuthenticityData(runtime, appName, environment, version);
        if (destination != null) {
            command.execute(new File(destination), httpClient, cp);
        } else {
            command.execute(System.out, httpClient, cp);
        }
    }
    
    private static void doSetAppVersionAuthenticityData(String runtime, String appName, String environment, String version, File file, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException {
        ActionClient command = new SetAppVersionAuthenticityData(runtime, appName, environment, version, file);
        command.execute(xmlValidation, httpClient, cp);
    }
    
    private static void doDeleteAppVersionAuthenticityData(String runtime, String appName, String environment, String version, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException {
        ActionClient command = new DeleteAppVersionAuthenticityData(runtime, appName, environment, version);
        command.execute(xmlValidation, httpClient, cp);
    }
    
    private static void doEnableAppVersionAuthenticity(String runtime, String appName, String environment, String version, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException {
        // Enable and disable share one command class; the final boolean selects the state, true
        // here.
        ActionClient command = new EnableDisableAppVersionAuthenticity(runtime, appName, environment, version, true);
        command.execute(xmlValidation, httpClient, cp);
    }
    
    private static void doDisableAppVersionAuthenticity(String runtime, String appName, String environment, String version, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException {
        // Same command as the enable helper, with false selecting the disabled state.
        ActionClient command = new EnableDisableAppVersionAuthenticity(runtime, appName, environment, version, false);
        command.execute(xmlValidation, httpClient, cp);
    }
    
    private static void doResetAppVersionAuthenticity(String runtime, String appName, String environment, String version, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException {
        ActionClient command = new ResetAppVersionAuthenticity(runtime, appName, environment, version);
        command.execute(xmlValidation, httpClient, cp);
    }
    
}
