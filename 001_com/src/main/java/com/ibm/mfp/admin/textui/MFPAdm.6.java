package com.ibm.mfp.admin.textui;

import com.ibm.mfp.admin.commands.DeleteRuntime;
import com.ibm.mfp.admin.commands.ListFarmMembers;
import com.ibm.mfp.admin.commands.ListRuntimes;
import com.ibm.mfp.admin.commands.RemoveFarmMember;
import com.ibm.mfp.admin.commands.SetConfidentialClients;
import com.ibm.mfp.admin.commands.SetConfidentialClientsRule;
import com.ibm.mfp.admin.commands.SetUserConfig;
import com.ibm.mfp.admin.commands.SetUserConfigProperty;
import com.ibm.mfp.admin.commands.ShowConfidentialClients;
import com.ibm.mfp.admin.commands.ShowDiagnostics;
import com.ibm.mfp.admin.commands.ShowGlobalConfig;
import com.ibm.mfp.admin.commands.ShowInfo;
import com.ibm.mfp.admin.commands.ShowRuntime;
import com.ibm.mfp.admin.commands.ShowUserConfig;
import com.ibm.mfp.admin.commands.ShowVersions;
import com.ibm.mfp.admin.commands.Unlock;
import com.ibm.mfp.admin.restclient.ActionClient;
import com.ibm.mfp.admin.restclient.ActionInterface;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.GetJSONOrXMLInterface;
import com.ibm.mfp.admin.restclient.GetXMLInterface;
import com.ibm.mfp.admin.restclient.RESTClient;
import com.ibm.mfp.admin.restclient.RESTException;
import java.io.File;
import java.io.IOException;
import javax.swing.table.DefaultTableColumnModel;
import org.apache.http.impl.client.CloseableHttpClient;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Text front end for the administration commands. Each static helper builds one command object and
 * runs it with the given HTTP client and connection parameters. It then either writes the server's
 * XML to standard output or turns the response into a text table. Exceptions from the commands and
 * the REST layer pass to the caller unchanged.
 */
public class MFPAdm {

    //--- Static helpers for each command

    private static void doShowInfo(boolean xml, String xmlValidation, CloseableHttpClient client, ConnectionParams cp)
    throws CommandException, RESTException, IOException {
        // In XML mode the response is streamed straight to standard output. Otherwise it is parsed
        // to a DOM, and three attributes of the root element form a single row.
        GetXMLInterface command = new ShowInfo();
        if (xml) {
            command.execute(GetXMLInterface.getSystemOutForXML(), xmlValidation, client, cp);
        }
        else {
            Element configElement = command.executeToDOMRootElement(xmlValidation, client, cp);
            DefaultTableColumnModel columns = new DefaultTableColumnModel();
            columns.addColumn(new TextTableColumn("User name", 8));
            columns.addColumn(new TextTableColumn("MFP administration services version", 7));
            columns.addColumn(new TextTableColumn("MFP administration services build version", 7));
            TextTableModel table = new TextTableModel(columns);
            table.addRow(new String[] {
                configElement.getAttribute("userName"),
                configElement.getAttribute("productVersion"),
                configElement.getAttribute("mfpAdminVersion")
            });
            new TextTableRenderer().print(table, System.out);
        }
    }

    private static void doShowGlobalConfig(boolean xml, String xmlValidation, CloseableHttpClient client, ConnectionParams cp)
    throws CommandException, RESTException, IOException {
        GetXMLInterface command = new ShowGlobalConfig();
        // The branches are in the opposite order from the other helpers: table mode comes first,
        // and XML mode is handled in the else branch.
        if (!xml) {
            Element globalConfigElement = command.executeToDOMRootElement(xmlValidation, client, cp);
            DefaultTableColumnModel columns = new DefaultTableColumnModel();
            columns.addColumn(new TextTableColumn("Topology", 8));
            columns.addColumn(new TextTableColumn("iOS edition", 5));
            columns.addColumn(new TextTableColumn("Audit enabled", 5));
            columns.addColumn(new TextTableColumn("Push enabled", 5));
            columns.addColumn(new TextTableColumn("Status of push confidential clients", 2));
            columns.addColumn(new TextTableColumn("Swagger URL", 0));
            columns.addColumn(new TextTableColumn("Analytics console URL", 0));
            TextTableModel table = new TextTableModel(columns);
            String iosEdition = globalConfigElement.getAttribute("iosEdition");
            // DOM getAttribute returns "" for an absent attribute, so a response without
            // iosEdition is shown as "false". The other attributes of this row are shown as ""
            // when absent.
            if (iosEdition.equals(""))
                iosEdition = "false";
            // Remains null when the response has no analyticsConsoleUrls element with an
            // analyticsConsoleUrl child. The last table cell is then null, not "".
            String analyticsConsoleURL = null;
            NodeList globalConfigChildren = globalConfigElement.getChildNodes();
            int globalConfigChildrenCount = globalConfigChildren.getLength();
            for (int i = 0; i < globalConfigChildrenCount; i++) {
                Node globalConfigChild = globalConfigChildren.item(i);
                if (globalConfigChild instanceof Element && "analyticsConsoleUrls".equals(globalConfigChild.getNodeName())) {
                    Element analyticsConsoleUrlsElement = (Element) globalConfigChild;
                    NodeList analyticsConsoleUrlsChildren = analyticsConsoleUrlsElement.getChildNodes();
                    int analyticsConsoleUrlsChildrenCount = analyticsConsoleUrlsChildren.getLength();
                    for (int j = 0; j < analyticsConsoleUrlsChildrenCount; j++) {
                        Node analyticsConsoleUrlsChild = analyticsConsoleUrlsChildren.item(j);
                        if (analyticsConsoleUrlsChild instanceof Element && "analyticsConsoleUrl".equals(analyticsConsoleUrlsChild.getNodeName())) {
                            Element analyticsConsoleUrlElement = (Element) analyticsConsoleUrlsChild;
                            analyticsConsoleURL = analyticsConsoleUrlElement.getAttribute("url");
                            break;
                        }
                    }
                    // getAttribute never returns null, so once one analyticsConsoleUrl element has
                    // been seen the outer scan stops too, even if its url is empty. A later
                    // analyticsConsoleUrls element is examined only when an earlier one had no
                    // analyticsConsoleUrl child.
                    if (analyticsConsoleURL != null)
                        break;
                }
            }
            // The seven cells must stay in the same order as the seven columns added above.
            table.addRow(new String[] {
                globalConfigElement.getAttribute("topology"),
                iosEdition,
                globalConfigElement.getAttribute("auditEnabled"),
                globalConfigElement.getAttribute("pushEnabled"),
                globalConfigElement.getAttribute("pushConfidentialClientsStatus"),
                globalConfigElement.getAttribute("swaggerUrl"),
                analyticsConsoleURL
            });
            new TextTableRenderer().print(table, System.out);
        }
        else {
            command.execute(GetXMLInterface.getSystemOutForXML(), xmlValidation, client, cp);
        }
    }

    private static void doShowDiagnostics(boolean xml, String xmlValidation, CloseableHttpClient client, ConnectionParams cp)
    throws CommandException, RESTException, IOException {
        GetXMLInterface command = new ShowDiagnostics();
        if (xml) {
            command.execute(GetXMLInterface.getSystemOutForXML(), xmlValidation, client, cp);
        }
        else {
            Element diagnosticsElement = command.executeToDOMRootElement(xmlValidation, client, cp);
            DefaultTableColumnModel columns = new DefaultTableColumnModel();
            columns.addColumn(new TextTableColumn("AdminDB status", 8));
            columns.addColumn(new TextTableColumn("Live update / configuration service status", 8));
            columns.addColumn(new TextTableColumn("Push status", 8));
            TextTableModel table = new TextTableModel(columns);
            // Empty defaults leave a cell blank when the response lacks that child element. If a
            // child name occurs more than once, the status of the last one is shown.
            String adminDBStatus = "";
            String configServiceStatus = "";
            String pushDiagnosticStatus = "";
            // Only element children are looked at; text and other node types between them are
            // skipped. Unknown element names are ignored.
            NodeList diagnosticsChildren = diagnosticsElement.getChildNodes();
            int diagnosticsChildrenCount = diagnosticsChildren.getLength();
            for (int i = 0; i < diagnosticsChildrenCount; i++) {
                Node diagnosticsChild = diagnosticsChildren.item(i);
                if (diagnosticsChild instanceof Element) {
                    if ("adminDB".equals(diagnosticsChild.getNodeName())) {
                        adminDBStatus = ((Element) diagnosticsChild).getAttribute("status");
                    }
                    else if ("configService".equals(diagnosticsChild.getNodeName())) {
                        configServiceStatus = ((Element) diagnosticsChild).getAttribute("status");
                    }
                    else if ("pushDiagnostic".equals(diagnosticsChild.getNodeName())) {
                        pushDiagnosticStatus = ((Element) diagnosticsChild).getAttribute("status");
                    }
                }
            }
            table.addRow(new String[] {
                adminDBStatus,
                configServiceStatus,
                pushDiagnosticStatus
            });
            new TextTableRenderer().print(table, System.out);
        }
    }

    private static void doShowVersions(boolean xml, String xmlValidation, CloseableHttpClient client, ConnectionParams cp)
    throws CommandException, RESTException, IOException {
        GetXMLInterface command = new ShowVersions();
        if (xml) {
            command.execute(GetXMLInterface.getSystemOutForXML(), xmlValidation, client, cp);
        }
        else {
            // Versions are printed as labelled lines, not as a table.
            Element versionsElement = command.executeToDOMRootElement(xmlValidation, client, cp);
            // Absent attributes come back as "", so the matching printed line then ends with "= ".
            String mfpadmVersion = versionsElement.getAttribute("mfpadmVersion");
            String productVersion = versionsElement.getAttribute("productVersion");
            String mfpAdminVersion = versionsElement.getAttribute("mfpAdminVersion");
            System.out.println("mfpadm version (the exact MobileFirst Server version number from which mfp-ant-deployer.jar is taken) = " + mfpadmVersion);
            System.out.println("MobileFirst administration services version (the exact MobileFirst Server version number from which mfp-admin-service.war is taken) = " + productVersion);
            System.out.println("MobileFirst administration services build version (the exact build version number of mfp-admin-service.war alone) = " + mfpAdminVersion);
        }
    }

    /**
     * Takes no xml flag because this helper produces no output of its own. Failures surface only
     * as exceptions.
     */
    private static void doUnlock(String xmlValidation, CloseableHttpClient client, ConnectionParams cp)
    throws CommandException, RESTException, IOException {
        Unlock command = new Unlock();
        command.execute(xmlValidation, client, cp);
    }

    private static void doListRuntimes(boolean inDatabase, boolean xml, String xmlValidation, CloseableHttpClient client, ConnectionParams cp)
    throws CommandException, RESTException, IOException {
        // inDatabase is handed to the command unchanged. The table below is the same whichever way
        // it is set.
        GetXMLInterface command = new ListRuntimes(inDatabase);
        if (xml) {
            command.execute(GetXMLInterface.getSystemOutForXML(), xmlValidation, client, cp);
        }
        else {
            Element projectconfigurationElement = command.executeToDOMRootElement(xmlValidation, client, cp);
            DefaultTableColumnModel columns = new DefaultTableColumnModel();
            columns.addColumn(new TextTableColumn("Name", 8));
            columns.addColumn(new TextTableColumn("Running", 5));
            columns.addColumn(new TextTableColumn("Sync status", 2));
            TextTableModel table = new TextTableModel(columns);
            NodeList projectconfigurationChildren = projectconfigurationElement.getChildNodes();
            int projectconfigurationChildrenCount = projectconfigurationChildren.getLength();
            for (int i = 0; i < projectconfigurationChildrenCount; i++) {
                Node projectconfigurationChild = projectconfigurationChildren.item(i);
                // Only direct children are examined: project elements under projects elements
                // under the root. Each project adds one row in document order, and every projects
                // element contributes. With no project elements no rows are added.
                if (projectconfigurationChild instanceof Element && "projects".equals(projectconfigurationChild.getNodeName())) {
                    Element projectsElement = (Element) projectconfigurationChild;
                    NodeList projectsChildren = projectsElement.getChildNodes();
                    int projectsChildrenCount = projectsChildren.getLength();
                    for (int j = 0; j < projectsChildrenCount; j++) {
                        Node projectsChild = projectsChildren.item(j);
                        if (projectsChild instanceof Element && "project".equals(projectsChild.getNodeName())) {
                            Element projectElement = (Element) projectsChild;
                            table.addRow(new String[] {
                                projectElement.getAttribute("name"),
                                projectElement.getAttribute("running"),
                                projectElement.getAttribute("synchronizationStatus")
                            });
                        }
                    }
                }
            }
            new TextTableRenderer().print(table, System.out);
        }
    }

    private static void doShowRuntime(String runtime, boolean xml, String xmlValidation, CloseableHttpClient client, ConnectionParams cp)
    throws CommandException, RESTException, IOException {
        GetXMLInterface command = new ShowRuntime(runtime);
        if (xml) {
            command.execute(GetXMLInterface.getSystemOutForXML(), xmlValidation, client, cp);
        }
        else {
            // A single runtime gives exactly one row built from attributes of the root element.
            Element runtimeElement = command.executeToDOMRootElement(xmlValidation, client, cp);
            DefaultTableColumnModel columns = new DefaultTableColumnModel();
            columns.addColumn(new TextTableColumn("Name", 8));
            columns.addColumn(new TextTableColumn("# adapters", 1));
            columns.addColumn(new TextTableColumn("# apps", 1));
            columns.addColumn(new TextTableColumn("Running", 5));
            columns.addColumn(new TextTableColumn("Sync status", 2));
            TextTableModel table = new TextTableModel(columns);
            table.addRow(new String[] {
                runtimeElement.getAttribute("name"),
                runtimeElement.getAttribute("numberOfAdapters"),
                runtimeElement.getAttribute("numberOfApplications"),
                runtimeElement.getAttribute("running"),
                runtimeElement.getAttribute("synchronizationStatus")
            });
            new TextTableRenderer().print(table, System.out);
        }
    }

    /**
     * condition is passed unchanged to DeleteRuntime. This helper neither checks it nor prints
     * anything.
     */
    private static void doDeleteRuntime(String runtime, String condition, String xmlValidation, CloseableHttpClient client, ConnectionParams cp)
    throws CommandException, RESTException {
        ActionClient command = new DeleteRuntime(runtime, condition);
        command.execute(xmlValidation, client, cp);
    }

    private static void doShowUserConfig(String runtime, boolean xml, String xmlValidation, CloseableHttpClient client, ConnectionParams cp)
    throws CommandException, RESTException, IOException {
        GetJSONOrXMLInterface command = new ShowUserConfig(runtime);
        // User configuration has no table form. The xml flag selects both the output appendable
        // and the format requested, and the response is written out as received.
        command.execute(GetJSONOrXMLInterface.getSystemOutAppendable(xml), xml, xmlValidation, client, cp);
    }

    /**
     * Overload that sends a whole user configuration from a file; the next overload sets a single
     * property to one value.
     */
    private static void doSetUserConfig(String runtime, File file, String xmlValidation, CloseableHttpClient client, ConnectionParams cp)
    throws CommandException, RESTException {
        ActionInterface command = new SetUserConfig(runtime, file);
        command.execute(xmlValidation, client, cp);
    }

    /**
     * property and value go to the command as given; no check is made here.
     */
    private static void doSetUserConfig(String runtime, String property, String value, String xmlValidation, CloseableHttpClient client, ConnectionParams cp)
    throws CommandException, RESTException {
        ActionInterface command = new SetUserConfigProperty(runtime, property, value);
        command.execute(xmlValidation, client, cp);
    }

    private static void doShowConfidentialClients(String runtime, boolean xml, String xmlValidation, CloseableHttpClient client, ConnectionParams cp)
    throws CommandException, RESTException, IOException {
        GetJSONOrXMLInterface command = new ShowConfidentialClients(runtime);
        if (xml) {
            // Both branches pass true so the server answers in XML. The table branch below needs
            // XML because it parses the returned string into a DOM.
            command.execute(GetXMLInterface.getSystemOutForXML(), true, xmlValidation, client, cp);
        }
        else {
            // Here the response comes back as a string instead of being written out, so it can be
            // converted to a DOM root element before the table is built.
            String confidentialClientsString = command.execute(true, xmlValidation, client, cp);
            Element confidentialClientsElement = RESTClient.convertStringToDOMRootElement(confidentialClientsString);
            DefaultTableColumnModel columns = new DefaultTableColumnModel();
            columns.addColumn(new TextTableColumn("ID", 0));
            columns.addColumn(new TextTableColumn("Display name", 0));
            columns.addColumn(new TextTableColumn("Allowed scope", 0));
            TextTableModel table = new TextTableModel(columns);
            NodeList confidentialClientsChildren = confidentialClientsElement.getChildNodes();
            int confidentialClientsChildrenCount = confidentialClientsChildren.getLength();
            for (int i = 0; i < confidentialClientsChildrenCount; i++) {
                Node confidentialClientsChild = confidentialClientsChildren.item(i);
                if (confidentialClientsChild instanceof Element && "clients".equals(confidentialClientsChild.getNodeName())) {
                    Element clientsElement = (Element) confidentialClientsChild;
                    NodeList clientsChildren = clientsElement.getChildNodes();
                    int clientsChildrenCount = clientsChildren.getLength();
                    for (int j = 0; j < clientsChildrenCount; j++) {
                        Node clientsChild = clientsChildren.item(j);
                        // Only client elements directly under clients produce rows, one per
                        // client, in document order.
                        if (clientsChild instanceof Element && "client".equals(clientsChild.getNodeName())) {
                            Element clientElement = (Element) clientsChild;
                            table.addRow(new String[] {
                                clientElement.getAttribute("id"),
                                clientElement.getAttribute("displayName"),
                                clientElement.getAttribute("allowedScope")
                            });
                        }
                    }
                }
            }
            new TextTableRenderer().print(table, System.out);
        }
    }

    /**
     * Sends the confidential clients held in the file. This helper prints nothing.
     */
    private static void doSetConfidentialClients(String runtime, File file, String xmlValidation, CloseableHttpClient client, ConnectionParams cp)
    throws CommandException, RESTException {
        ActionInterface command = new SetConfidentialClients(runtime, file);
        command.execute(xmlValidation, client, cp);
    }

    /**
     * The id, display name, secret and allowed scope are handed to the command as given, and none
     * of them is printed here.
     */
    private static void doSetConfidentialClientsRule(String runtime, String id, String displayName, String secret, String allowedScope, String xmlValidation, CloseableHttpClient client, ConnectionParams cp)
    throws CommandException, RESTException {
        ActionInterface command = new SetConfidentialClientsRule(runtime, id, displayName, secret, allowedScope);
        command.execute(xmlValidation, client, cp);
    }

    /**
     * runtime also selects which pk child supplies each row's ServerID, so it must match
     * projectName values in the response exactly.
     */
    private static void doListFarmMembers(String runtime, boolean xml, String xmlValidation, CloseableHttpClient client, ConnectionParams cp)
    throws CommandException, RESTException, IOException {
        GetXMLInterface command = new ListFarmMembers(runtime);
        if (xml) {
            command.execute(GetXMLInterface.getSystemOutForXML(), xmlValidation, client, cp);
        }
        else {
            Element farmMembersElement = command.executeToDOMRootElement(xmlValidation, client, cp);
            DefaultTableColumnModel columns = new DefaultTableColumnModel();
            columns.addColumn(new TextTableColumn("ServerID", 0));
            columns.addColumn(new TextTableColumn("Type", 7));
            columns.addColumn(new TextTableColumn("Host name", 0));
            columns.addColumn(new TextTableColumn("Port", 0));
            columns.addColumn(new TextTableColumn("Tomcat port", 0));
            columns.addColumn(new TextTableColumn("User", 0));
            columns.addColumn(new TextTableColumn("Last heart beat", 0));
            columns.addColumn(new TextTableColumn("Status", 0));
            TextTableModel table = new TextTableModel(columns);
            NodeList farmMembersChildren = farmMembersElement.getChildNodes();
            int farmMembersChildrenCount = farmMembersChildren.getLength();
            for (int i = 0; i < farmMembersChildrenCount; i++) {
                Node farmMembersChild = farmMembersChildren.item(i);
                if (farmMembersChild instanceof Element && "nodes".equals(farmMembersChild.getNodeName())) {
                    Element nodesElement = (Element) farmMembersChild;
                    NodeList nodesChildren = nodesElement.getChildNodes();
                    int nodesChildrenCount = nodesChildren.getLength();
                    for (int j = 0; j < nodesChildrenCount; j++) {
                        Node nodesChild = nodesChildren.item(j);
                        // One row per node element, in document order. Only the serverId comes
                        // from a child element; the other cells are attributes of the node itself.
                        if (nodesChild instanceof Element && "node".equals(nodesChild.getNodeName())) {
                            Element nodeElement = (Element) nodesChild;
                            // Stays null when no pk child names this runtime as its projectName,
                            // and the row is then added with a null ServerID cell. When several pk
                            // children match, the first one wins.
                            String serverId = null;
                            NodeList nodeChildren = nodeElement.getChildNodes();
                            int nodeChildrenCount = nodeChildren.getLength();
                            for (int k = 0; k < nodeChildrenCount; k++) {
                                Node nodeChild = nodeChildren.item(k);
                                if (nodeChild instanceof Element && "pk".equals(nodeChild.getNodeName())) {
                                    Element pkElement = (Element) nodeChild;
                                    // runtime must not be null here, or this call throws
                                    // NullPointerException for any node that has a pk child.
                                    if (runtime.equals(pkElement.getAttribute("projectName"))) {
                                        serverId = pkElement.getAttribute("serverId");
                                        break;
                                    }
                                }
                            }
                            table.addRow(new String[] {
                                serverId,
                                nodeElement.getAttribute("appServerType"),
                                nodeElement.getAttribute("host"),
                                nodeElement.getAttribute("port"),
                                nodeElement.getAttribute("tomcatPort"),
                                nodeElement.getAttribute("adminUser"),
                                nodeElement.getAttribute("heartbeatTime"),
                                nodeElement.getAttribute("status")
                            });
                        }
                    }
                }
            }
            new TextTableRenderer().print(table, System.out);
        }
    }

    /**
     * force is passed through to RemoveFarmMember unchanged. Nothing is printed on success.
     */
    private static void doRemoveFarmMember(String runtime, String serverId, boolean force, String xmlValidation, CloseableHttpClient client, ConnectionParams cp)
    throws CommandException, RESTException {
        ActionClient command = new RemoveFarmMember(runtime, serverId, force);
        command.execute(xmlValidation, client, cp);
    }

}
