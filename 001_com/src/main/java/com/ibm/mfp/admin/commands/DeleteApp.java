/*
 * Deletes a whole application by removing each of its versions one at a time. It first runs
 * ShowApp for the same runtime and name, in the same developer mode, to get the application's XML
 * description. It then walks the direct-child chain envs, env, versions, version and runs a
 * DeleteAppVersion for each version element. Each delete uses the env element's environment
 * attribute and the version element's version attribute. All sub-commands share the caller's HTTP
 * client, connection parameters and validation setting, and they run one after another in document
 * order.
 */
package com.ibm.mfp.admin.commands;

import com.ibm.mfp.admin.restclient.ActionClient;
import com.ibm.mfp.admin.restclient.ActionInterface;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.GetXMLInterface;
import com.ibm.mfp.admin.restclient.RESTException;

import org.apache.http.impl.client.CloseableHttpClient;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DeleteApp extends ActionInterface {
    private final String runtime;
    private final String name;

    public DeleteApp(String runtime, String name) {
        this.runtime = runtime;
        this.name = name;
    }
    
    @Override
    public void execute(String xmlValidation, CloseableHttpClient client, ConnectionParams cp) throws RESTException {
        GetXMLInterface showCommand = new ShowApp(runtime, name);
        // Developer mode is copied onto every sub-command, so the query and each delete run in the
        // same mode as this command.
        showCommand.setDeveloperMode(isDeveloperMode());
        Element applicationElement = showCommand.executeToDOMRootElement(xmlValidation, client, cp);
        // delete every version found under envs/env/versions
        NodeList applicationChildren = applicationElement.getChildNodes();
        for (int i = 0, applicationChildrenCount = applicationChildren.getLength(); i < applicationChildrenCount; i++) {
            Node applicationChild = applicationChildren.item(i);
            // Only direct children are examined at each level, and the instanceof check skips text
            // and comment nodes; a reply without an envs element leads to no deletes at all.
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
                                        // For example, <env environment="ios"><versions><version
                                        // version="1.0"/></versions></env> gives
                                        // DeleteAppVersion(runtime, name, "ios", "1.0").
                                        ActionClient deleteAppVersionCommand = new DeleteAppVersion(runtime, name, envElement.getAttribute("environment"), versionElement.getAttribute("version"));
                                        deleteAppVersionCommand.setDeveloperMode(isDeveloperMode());
                                        // A RESTException from any delete propagates at once, so
                                        // versions earlier in the document are already gone and
                                        // later ones are left in place.
                                        deleteAppVersionCommand.execute(xmlValidation, client, cp);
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
