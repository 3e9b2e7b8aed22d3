package com.ibm.ralsalor.config.helper.appserver;

import com.ibm.ralsalor.config.util.appserver.WASLibertyUtil;

import de.pdark.decentxml.Attribute;
import de.pdark.decentxml.Comment;
import de.pdark.decentxml.Document;
import de.pdark.decentxml.Element;
import de.pdark.decentxml.Node;
import de.pdark.decentxml.Text;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

//
// We use the term "named element" for elements that must be referenced by name.  For example, a
// "user" element has a "name" attribute, so a configurable that wants to reference a specific
// "user" element includes the name.  A method that deals with named elements has to search for
// the named element by it's name. This is in contrast to certain elements, for example the
// "webContainer" element.  Only 1 is expected, so the configurable just wants to make sure that
// there is 1 present, and does not need to search for a particular such element by name.
//

public class WASLibertyAugmentServerXML {

    /**
     * Blocks are found again by exact equality with these texts. Changing any of them leaves
     * blocks written by earlier runs unrecognised. Each *_START prefix must remain a prefix of
     * both the installer form and the ant-task form. In the formats, {0} is the configure task
     * name and {1} the installation id, and '' renders as a single quote, so installation id Y
     * appears as '/Y'.
     */
    private static final String BEGIN_FEATURES_COMMENT = " Begin of features added by IBM MobileFirst installer. ";
    private static final String END_FEATURES_COMMENT = " End of features added by IBM MobileFirst installer. ";
    private static final String BEGIN_FEATURES_RALSALOR_COMMENT_FMT = " Begin of features added by IBM MobileFirst <{0}> ant task for context root ''/{1}''. ";
    private static final String END_FEATURES_RALSALOR_COMMENT_FMT = " End of features added by IBM MobileFirst <{0}> ant task for context root ''/{1}''. ";
    private static final String BEGIN_FEATURES_COMMENT_START = " Begin of features added by IBM MobileFirst ";
    private static final String END_FEATURES_COMMENT_START = " End of features added by IBM MobileFirst ";
    private static final String UNINSTALL_COMMENT = " The following lines will be removed when the application is uninstalled ";

    /**
     * Install and removal pass the same pairs of these texts to the helper, so a pair has to stay
     * unchanged across runs for elements added earlier to be found again.
     */
    private static final String DEFAULT_KEYSTORE_COMMENT_1 =
            "    IBM MobileFirst requires SSL and declared the \"defaultKeyStore\" default keystore. "+"\n";
    private static final String DEFAULT_KEYSTIORE_COMMENT_2 =
            "    This configuration is the minimum one that you need to create an SSL configuration."+"\n"+
                 "    With this configuration, the Liberty server creates the keystore and the certificate, "+"\n"+
                 "    if it does not exist yet, during the SSL initialization."+"\n"+
                 "    The created certificate is a self-signed certificate that is valid for 365 days."+"\n"+
                 "    Do not use the certificates that the Liberty server created for production use."+"\n"+
                 "    For more information see  http://pic.dhe.ibm.com/infocenter/wasinfo/v8r5/topic/com.ibm.websphere.wlp.core.doc/ae/twlp_sec_ssl.html "+"\n"+
                 "    ";

    private static final String USER_COMMENT_1 =
            "    MobileFirst user."+"\n";

    private static final String GROUP_COMMENT_1 =
            "    IBM Application Center group."+"\n";
    private static final String GROUP_COMMENT_2 =
            "        ";

    private static final String GROUP_MEMBER_COMMENT_1 =
            "    IBM Application Center group member."+"\n"+
            "    ";
    private static final String GROUP_MEMBER_COMMENT_2 =
            "            ";

    private static final String JMX_USER_COMMENT_1 =
            "    MobileFirst JMX User."+"\n";
    private static final String USER_COMMENT_2 =
            "        ";

    private static final String JMX_JNDI_COMMENT_1 =
            "    MobileFirst JNDI property for JMX connection."+"\n";
    private static final String JMX_JNDI_COMMENT_2 =
            "    ";

    private static final String WEBCONTAINER_COMMENT_1 =
            "    WebContainer statement.\n";
    private static final String WEBCONTAINER_COMMENT_2 =
            "    ";

    private static final String TAI_COMMENT_1 =
            "    Trust Association Interceptor statement.\n";
    private static final String TAI_COMMENT_2 =
            "    ";

    private static final String TAI_SECURITY_CONSTRAINT_COMMENT_1 =
            "    Security constraint.\n";
    private static final String TAI_SECURITY_CONSTRAINT_COMMENT_2 =
            "        ";

    private static final String EXECUTOR_COMMENT_1 =
            "    Executor statement.\n";

    private static final String CLUSTER_MEMBER_COMMENT_1 =
            "    Liberty collective cluster name.\n";
    private static final String CLUSTER_MEMBER_COMMENT_2 =
            "    ";

    private static final String NAMED_ELEMENT_COMMENT_1 =
            "    Commented out by MobileFirst."+"\n";
    private static final String NAMED_ELEMENT_COMMENT_2 =
            "    ";

    private static final String EXECUTOR_COMMENT_2 =
            "    ";

    private static final String DERBY_LIBRARY_COMMENT_1 =
            "    Derby library added by IBM MobileFirst."+"\n";
    private static final String DERBY_LIBRARY_COMMENT_2 =
            "        Declare the jar file for Derby with the \"embedded\" deployment option."+"\n"+
                "    ";

    private static final String SHARED_JDBC_COMMENT_1 =
            "    Shared JDBC Driver."+"\n";
    private static final String SHARED_JDBC_COMMENT_2 =
            "    ";

    //
    // Printed when a minimal self-signed SSL configuration is added
    //
    private static final String KEYSTORE_WARNING_FMT = "Adding a minimal ssl configuration not intended for production use to file {0}";

    //
    // XML tag constants.
    //
    static final String Server_Tag = "server";

    //
    // Registry elements
    //
    static final String BasicRegistry_Tag = "basicRegistry";
    static final String LdapRegistry_Tag = "ldapRegistry";
    static final String User_Tag = "user";
    static final String Group_Tag = "group";
    static final String Member_Tag = "member";

    //
    // Elements added for security roles
    //
    static final String ApplicationBnd_Tag = "application-bnd";
    static final String SecurityRole_Tag = "security-role";
    static final String SpecialSubject_Tag = "special-subject";
    static final String Type_Attr = "type";

    //
    // Elements added for ssl setup
    //
    static final String KeyStore_Tag = "keyStore";
    static final String WebContainer_Tag = "webContainer";
    static final String Many_idAttrName = "id";
    static final String KeyStore_defaultKeyStoreId = "defaultKeyStore";

    //
    // Admin role for JMX
    //
    static final String AdministratorRole_Tag = "administrator-role";
    static final String QuickStartSecurity_Tag = "quickStartSecurity";

    static final String Many_NameAttr = "name";
    static final String Many_passwordAttrName = "password";
    /**
     * DefaultKeyStoreMatcher.fullMatch requires exactly this password. A keystore whose password
     * was changed matches only weakly.
     */
    static final String KeyStore_defaultSSLPassword = "mobilefirst";

    //
    // JNDI elements.
    //
    static final String JNDIEntry_Tag = "jndiEntry";
    static final String JNDIName_Attr = "jndiName";
    static final String JNDIValue_Attr = "value";

    //
    // Executor
    //
    static final String Executor_Tag = "executor";
    static final String Executor_IdAttrName = "id";
    static final String Executor_NameAttrName = "name";
    static final String Executor_CoreThreadsAttrName = "coreThreads";
    static final String Executor_MaxThreadsAttrName = "maxThreads";
    static final String Executor_KeepAliveAttrName = "keepAlive";
    static final String Executor_StealPolicyAttrName = "stealPolicy";
    static final String Executor_RejectedWorkPolicyAttrName = "rejectedWorkPolicy";

    static final String Library_Tag = "library";

    static final String ClusterMember_Tag = "clusterMember";

    /**
     * TCPOPTIONS_COMMENT_START has no trailing space, so it is a prefix of both the installer
     * marker and every ant-task marker. Every installation's marker on <tcpOptions> starts with
     * it.
     */
    private static final String TCPOPTIONS_COMMENT = " Option soReuseAddr added by IBM MobileFirst installer. ";
    private static final String TCPOPTIONS_RALSALOR_COMMENT_FMT  = " Option soReuseAddr added by IBM MobileFirst <{0}> ant task for context root ''/{1}''. ";
    private static final String TCPOPTIONS_COMMENT_START = " Option soReuseAddr added by IBM MobileFirst";
    private static final String EXECUTOR_RALSALOR_COMMENT_FMT = " Element <executor> added by IBM MobileFirst <{0}> ant task for id ''{1}''. ";
    private static final String EXECUTOR_COMMENT_START = " Element <executor> added by IBM MobileFirst";

    /**
     * Must equal the id written by augmentDerbyLibraryElement and the id tested by
     * hasHandWrittenDerbyLibraryElement, hasDerbyLibrary and hasDataSourceReferencingDerbyLib.
     */
    private static final String DERBY_LIB_ID = "DerbyLib";
    private static final String DERBY_LIBRARY_COMMENT = " Derby library added by IBM MobileFirst installer. ";
    private static final String DERBY_LIBRARY_RALSALOR_COMMENT_FMT = " Derby library added by IBM MobileFirst <{0}> ant task for context root ''/{1}''. ";
    private static final String DERBY_LIBRARY_COMMENT_START = " Derby library added by IBM MobileFirst";
    private static final String DERBY_LIBRARY_TITLE_COMMENT = " Declare the jar file for Derby with the \"embedded\" deployment option. ";

    private static final String BEGIN_COMMENT = " Begin of configuration added by IBM MobileFirst installer. ";
    private static final String END_COMMENT = " End of configuration added by IBM MobileFirst installer. ";
    private static final String BEGIN_RALSALOR_COMMENT_FMT = " Begin of configuration added by IBM MobileFirst <{0}> ant task for context root ''/{1}''. ";
    private static final String END_RALSALOR_COMMENT_FMT = " End of configuration added by IBM MobileFirst <{0}> ant task for context root ''/{1}''. ";




    /**
     * Updates a Liberty server.xml file for the Application Center, as follows:
     *
     * - Adds lines declaring the required Liberty features,
     * either the defaults for the Liberty version, or the features
     * specified by the LibertyFeatureItem parameter if it is not null.
     *
     * - Adds web application elements for the console and services
     * web applications.
     *
     * - Adds JNDI properties for the web applications.
     *
     * - According to the values of the database-related
     * parameters, adds additional configuration for accessing
     * the database via JDBC.
     *
     * - If userItem is not null, adds the group and the users to the basic registry.
     *
     * @param args args[0] is the server.xml file, args[40] the Liberty installation directory,
     * the other entries are the configuration values.
     *
     * @param userItem object that contains the users to be created
     * and added to the Application Center group; may be null.
     *
     * @param featureItem object with list of features (optional, for user-specified Liberty feature selection)
     *
     * @return true if a Derby library was removed
     */
    public static boolean mainInstallApplicationCenter(String[] args, UserItem userItem, LibertyFeatureItem featureItem) throws Exception, ConfigurationWriteException {
        // The count check only warns. The indexing below still needs all 41 entries, with args[0]
        // the file and args[40] the Liberty directory; a shorter array throws.
        int nbOfArgs = args.length;

        File filename = new File(args[0]);
        Document document = null;
        boolean removedDerbyLibrary;
        try {
            document = DecentXMLHelper.readXMLFile(filename);

            int rightNbOfArgs = 41;
            if(nbOfArgs != rightNbOfArgs){
                System.out.println("Warning: method mainInstallApplicationCenter called with wrong number of arguments: " + nbOfArgs + " instead of " + rightNbOfArgs);
            }

            // rightNbOfArgs - 1 is 40, the index of the Liberty installation directory.
            File libertyInstallDir = new File(args[rightNbOfArgs-1]);
            String[] features;
            // Explicit features replace the version defaults entirely.
            if(featureItem == null){
                features = getRequiredAppCenterFeatures(libertyInstallDir).toArray(new String[0]);
            }
            else{
                features = featureItem.getLibertyFeatures().toArray(new String[0]);
            }
            addAppCenterFeatureElements(document,features);

            augmentAppCenterHttpEndpointElements(document);

            removedDerbyLibrary = addAppCenterApplicationAndDataSourceElements(document,
                                                                libertyInstallDir,
                                                                args[3],  //serverDescription
                                                                args[4],  //appcenterDescription
                                                                args[5],  //appcenterConsoleWar
                                                                args[6],  //appcenterConsoleContext
                                                                args[7],  //appcenterConsoleDescription
                                                                args[8],  //appcenterServicesWar,
                                                                args[9],  //appcenterServicesContext,
                                                                args[10], //appcenterServicesDescription,
                                                                args[11], //derbyLibraryJar
                                                                args[12], //passwordutilJar
                                                                args[13], //appcenterDBType,
                                                                args[14], //appcenterDBDriverClass,
                                                                args[15], //appcenterDBHost,
                                                                args[16], //appcenterDBPort,
                                                                args[17], //appcenterDBURL,
                                                                args[18], //appcenterUserName,
                                                                com.ibm.ralsalor.config.util.Util.clear(args[19]), //appcenterUserPassword,
                                                                args[20], //appcenterDBName,
                                                                args[21], //appcenterSchema,
                                                                args[22], //appcenterJNDIName,
                                                                args[23], //appcenterAuthSecurityRole,
                                                                args[24], //appcenterAuthGroup,
                                                                args[25], //appcenterServicesEndpointDescription,
                                                                args[26], //appcenterServicesEndpointJNDIName,
                                                                args[27], //appcenterServicesEndpointJNDIValue,
                                                                args[28], //appcenterAndroidAaptDirDescription,
                                                                args[29], //appcenterAndroidAaptDirJNDIName,
                                                                args[30], //appcenterAndroidAaptDirJNDIValue,
                                                                args[31], //appcenterProxyProtocolDescription
                                                                args[32], //appcenterProxyProtocolJNDIName
                                                                args[33], //appcenterProxyProtocolJNDIValue,
                                                                args[34], //appcenterProxyHostDescription
                                                                args[35], //appcenterProxyHostJNDIName
                                                                args[36], //appcenterProxyHostJNDIValue,
                                                                args[37], //appcenterProxyPortDescription
                                                                args[38], //appcenterProxyPortJNDIName
                                                                args[39], //appcenterProxyPortJNDIValue,
                                                                userItem);
        }

        catch (Exception e) {
            throw e;
        }
        // The file is written only after every edit succeeded, so a failed edit leaves it
        // unchanged. Only a failure while writing is wrapped in ConfigurationWriteException, so
        // callers can tell the two apart.
        try {
            //Format and write the XML file
            DecentXMLHelper.writeXMLFile(document, filename);
            return removedDerbyLibrary;
        }catch (Exception e) {
            throw new ConfigurationWriteException(e);
        }
    }

    /**
     * Same as above, with the default features.
     * @param args are:
     *             file name for the server.xml to work on, followed by the configuration values
     */
    public static boolean mainInstallApplicationCenter(String[] args, UserItem userItem) throws Exception, ConfigurationWriteException {
        return mainInstallApplicationCenter(args, userItem, null);
    }


    /**
     * Updates a Liberty server.xml file to reverse the changes
     * made by mainInstallApplicationCenter.
     */
    public static boolean mainUninstallApplicationCenter(String[] args, UserItem userItem) throws Exception, ConfigurationWriteException {
        int nbOfArgs = args.length;
        File filename = new File(args[0]);
        Document document = null;
        boolean removedDerbyLibrary;
        try {
            document = DecentXMLHelper.readXMLFile(filename);

            // Only args[0] is read; the count check just warns.
            int rightNbOfArgs = 3;
            if(nbOfArgs != rightNbOfArgs){
                System.out.println("Warning: method mainUninstallApplicationCenter called with wrong number of arguments: " + nbOfArgs + " instead of " + rightNbOfArgs);
            }

            // Each step looks for its own installer comments, so a step is a no-op when nothing of
            // its kind was installed.
            removeAppCenterFeatureElements(document);

            cutdownAppCenterHttpEndpointElements(document);

            removedDerbyLibrary = removeAppCenterApplicationAndDataSourceElements(document);
        }
        catch (Exception e) {
            throw e;
        }
        try {
            //Format and write the XML file
            DecentXMLHelper.writeXMLFile(document, filename);
            return removedDerbyLibrary;
        }catch (Exception e) {
            throw new ConfigurationWriteException(e);
        }
    }

    /**
     * Returns the list of default features required for APP Center
     * depending on the Liberty version.
     *
     * @return list required features for App Center
     */
    private static Vector<String> getRequiredAppCenterFeatures(File libertyInstallDir) {
        Vector<String> featureList = new Vector<String>();
        String version = WASLibertyUtil.getWASLibertyVersion(libertyInstallDir);
        if(version == null || (version.matches("8.5.0.[0-9]"))){
            featureList.add("ssl-1.0");
            featureList.add("servlet-3.0");
            featureList.add("jdbc-4.0");
            featureList.add("appSecurity-1.0");
            featureList.add("jndi-1.0");
        }

        if (version != null && WASLibertyUtil.isVersionGreaterThanOrEqual(version, "8.5.5.0")){
            featureList.add("jdbc-4.0");
            featureList.add("appSecurity-2.0");
            featureList.add("servlet-3.0");
        }

        return featureList;
    }

    /**
     * Updates a Liberty server.xml file for MobileFirst web applications.
     *
     * @param filename specifies the WAS-Liberty server.xml file to be
     * modified.
     *
     * @param installationId string that is used as a tag for separation
     * of different installations in the same server.xml. It should not
     * contain white-space, less-than, double-quote, or double-hyphen,
     * but is not otherwise restricted.
     *
     * @param configureTaskName string that is used in the generated comments to identify the ant
     * configure task.
     *
     * @param jmxInstallItem object with admin role setting for JMX.
     *
     * @param userItem object with the users to be added to the basic registry.
     *
     * @param threadsItem object with threads data; required for the MobileFirst runtime.
     *
     * @param featureItem object with list of features (optional, for user-specified Liberty feature selection)
     *
     * @param taiItem object with required TAI features list
     *
     * @param collectiveItem Liberty collective settings; may be null.
     *
     * @param webapps the web applications to declare.
     *
     * @return true if a Derby library was removed and none was added
     */
    public static boolean mainInstallRalsalorProject(File filename,
                                                      String installationId,
                                                      String configureTaskName,
                                                      JMXItem jmxInstallItem,
                                                      UserItem userItem,
                                                      ThreadPoolItem threadsItem,
                                                      LibertyFeatureItem featureItem,
                                                      TAIItem taiItem,
                                                      LibertyCollectiveItem collectiveItem,
                                                      WebApplicationItem[] webapps)
                                                               throws Exception, ConfigurationWriteException {
        Document document;
        boolean removedDerbyLibrary;
        boolean addedDerbyLibrary;
        try {
            document = DecentXMLHelper.readXMLFile(filename);

            DecentXMLHelper.CommentStyle europeanCommentStyle = new DecentXMLHelper.CommentStyle(true, false);

            // Without featureItem, no features are added for this installation.
            if(featureItem != null)
                addRalsalorFeatureElements(document, featureItem.getLibertyFeatures().toArray(new String[0]), installationId, configureTaskName);

            augmentRalsalorHttpEndpointElements(document, installationId, configureTaskName);

            if(jmxInstallItem != null)
                installJMXIfRequired(document, filename, installationId, configureTaskName, jmxInstallItem, collectiveItem, europeanCommentStyle);

            if(userItem != null)
                createUsersIfRequired(document, filename, installationId, configureTaskName, userItem, europeanCommentStyle);

            if(collectiveItem != null)
                augmentLibertyCollectiveConfig(document, installationId, configureTaskName, collectiveItem, europeanCommentStyle);

            // The old block for this installation is removed before the new one is added, so a
            // rerun replaces it rather than duplicating it. A Derby library cut down here is added
            // back by the add step if it is still needed.
            removedDerbyLibrary = removeRalsalorApplicationAndDataSourceElements(document, installationId, configureTaskName);

            // This step creates the server element if it is missing; ensureSharedJDBCDriverLib
            // relies on that.
            augmentWebContainerElementsAndCreateIfRequired(document, installationId, configureTaskName, europeanCommentStyle);

            if(threadsItem != null && threadsItem.isRequired())
                augmentExecutorElement(document, installationId, configureTaskName, europeanCommentStyle);

            if(taiItem != null)
                createTAIElement(document, installationId, configureTaskName, taiItem, europeanCommentStyle);

            ensureSharedJDBCDriverLib(document, webapps, installationId, configureTaskName, europeanCommentStyle);

            addedDerbyLibrary = addRalsalorApplicationAndDataSourceElements(document, installationId, configureTaskName, webapps, false);
        }
        catch (Exception e) {
            throw e;
        }

        try {
            //Format and write the XML file
            DecentXMLHelper.writeXMLFile(document, filename);
            // True only when the previous block used a Derby library and the new one needs none.
            return removedDerbyLibrary && !addedDerbyLibrary;
        }catch (Exception e) {
            throw new ConfigurationWriteException(e);
        }
    }

    /**
     * Adds or updates the JNDI properties that the web applications want
     * overridden in a minimal update.
     *
     * @param filename specifies the WAS-Liberty server.xml file to be modified.
     *
     * @param webapps the web applications whose properties are updated.
     */
    public static void mainUpdateJNDIProperties(File filename, WebApplicationItem[] webapps) throws Exception {
        Document document;
        try {
            document = DecentXMLHelper.readXMLFile(filename);

            //server.xml file needs a <server> element
            Element serverElement = DecentXMLHelper.ensureElement(document, Server_Tag, false, 0 );
            if (serverElement == null) {
                throw new Exception(MessageFormat.format("the ''{0}'' element is not found. Invalid configuration file : {1}.",Server_Tag,filename.getAbsolutePath()));
            }

            //make changes to the <server> element.
            for (WebApplicationItem webapp : webapps) {
                // Only changing JNDI properties if necessary
                if (webapp.hasPropertyToOverrideInMinimalUpdate()) {
                    String applicationId = WebApplicationItem.makeIDFromContextRoot(webapp.getContextRoot());

                    for (Iterator<JNDIPropertyItem> it = webapp.propertiesToOverrideInMinimalUpdateIterator(); it.hasNext();) {

                        JNDIPropertyItem prop = it.next();
                        // Uses the same naming rule as the install, so an entry written at install
                        // is found and updated in place.
                        String jndiName = makeJNDIName(webapp, prop);

                        // Need to add or update the prop
                        Element propElt = DecentXMLHelper.ensureElement(serverElement, new DecentXMLHelper.NamedElementMatcher(JNDIEntry_Tag, JNDIName_Attr, jndiName));
                        if (propElt == null) {
                            // The prop does not exists yet
                            Element application = DecentXMLHelper.ensureElement(serverElement, new DecentXMLHelper.NamedElementMatcher("application", Many_idAttrName, applicationId));
                            // The four nodes go in right after the application element, in order:
                            // blank line, comment, newline with indentation, the entry.
                            int index = serverElement.nodeIndexOf(application);
                            ++index;
                            // Inject property in the document after the application element
                            propElt = makeJNDIEnvironmentEntry(jndiName, prop.getType(), prop.getValue());
                            serverElement.addNode(index++, new Text("\n\n    "));
                            serverElement.addNode(index++, new Comment("JNDI Property set by an update"));
                            serverElement.addNode(index++, new Text("\n    "));
                            serverElement.addNode(index++, propElt);
                        }
                        else {
                            // The prop already exists, update it only
                            updateJNDIEnvironmentEntry(propElt, prop.getType(), prop.getValue());
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            throw e;
        }

        try {
            //Format and write the XML file
            DecentXMLHelper.writeXMLFile(document, filename);
        }catch (Exception e) {
            throw new ConfigurationWriteException(e);
        }
    }

    /**
     * Updates a Liberty server.xml file to reverse the changes made by
     * mainInstallRalsalorProject.
     *
     * @param filename specifies the WAS-Liberty server.xml file to be
     * modified.
     *
     * @param installationId string that is used as a tag for separation
     * of different installations in the same server.xml.
     *
     * @param configureTaskName string that is used in the generated comments to identify the ant
     * configure task.
     *
     * @param jmxInstallitem object with admin role setting for JMX.
     *
     * @param userItem object with the users to be removed from the basic registry.
     *
     * @param threadsItem object with threads data.
     *
     * @param taiItem object with required TAI features list
     *
     * @param collectiveItem Liberty collective settings; may be null.
     *
     * @param webapps the web applications that were declared.
     *
     * @return true if a Derby library was removed
     */
    public static boolean mainUninstallRalsalorProject(File filename,
                                          String installationId,
                                          String configureTaskName,
                                          JMXItem jmxInstallitem,
                                          UserItem userItem,
                                          ThreadPoolItem threadsItem,
                                          TAIItem taiItem,
                                          LibertyCollectiveItem collectiveItem,
                                          WebApplicationItem[] webapps
                                          )
                                          throws Exception, ConfigurationWriteException {
        Document document;
        boolean removedDerbyLibrary;
        try {
            document = DecentXMLHelper.readXMLFile(filename);

            DecentXMLHelper.CommentStyle europeanCommentStyle = new DecentXMLHelper.CommentStyle(true, false);

            // Each step matches only markers carrying this installationId and task name, so other
            // installations in the same file are untouched.
            removeRalsalorFeatureElements(document, installationId, configureTaskName);

            cutdownRalsalorHttpEndpointElements(document, installationId, configureTaskName);

            cutdownWebContainerElements(document, installationId, configureTaskName, europeanCommentStyle);

            cutdownExecutorElement(document, installationId, configureTaskName, europeanCommentStyle);

            cutdownTAIElements(document, installationId, configureTaskName, taiItem, europeanCommentStyle);

            cutdownLibertyCollectiveConfig(document, installationId, configureTaskName, collectiveItem, europeanCommentStyle);

            removeSharedJDBCDriverLib(document, webapps, installationId, configureTaskName, europeanCommentStyle);

            removedDerbyLibrary = removeRalsalorApplicationAndDataSourceElements(document, installationId, configureTaskName);

            // A null item means nothing of that kind was installed.
            if (jmxInstallitem != null) {
                removeJMXInstall(document, installationId, configureTaskName, jmxInstallitem, collectiveItem, europeanCommentStyle);
            }

            if(userItem != null) {
                removeUsers(document, installationId, configureTaskName, userItem, europeanCommentStyle);
            }
        }
        catch (Exception e) {
            throw e;
        }

        try {
            // Format and write the XML file
            DecentXMLHelper.writeXMLFile(document, filename);
            return removedDerbyLibrary;
        }catch (Exception e) {
            throw new ConfigurationWriteException(e);
        }
    }

    //
    // inner class for comparing existing security setting.  We compare on keyStore
    // id="defaultKeyStore" and also on the default password
    //
    static class DefaultKeyStoreMatcher implements DecentXMLHelper.ElementMatcher {

        public boolean weakMatch(Element elt){
            return KeyStore_Tag.equals(elt.getName()) && KeyStore_defaultKeyStoreId.equals(elt.getAttributeValue(Many_idAttrName));
        }

        public boolean fullMatch(Element elt){
            if (! weakMatch(elt))
                return false;

            // The two attributes are the id and the password set by installJMXIfRequired. Any
            // extra attribute means the keystore was edited, and it then matches only weakly.
            if (elt.getAttributes().size() != 2)
                return false;

            if (!KeyStore_defaultSSLPassword.equals(elt.getAttributeValue(Many_passwordAttrName)))
                return false;

            return true;
        }
    }


    //
    // Inner class for comparing webContainer element.
    //
    static class WebContainerMatcher implements DecentXMLHelper.ElementMatcher {

        public boolean weakMatch(Element elt){
            return WebContainer_Tag.equals(elt.getName());
        }

        public boolean fullMatch(Element elt){
            if (! weakMatch(elt))
                return false;

            // The webContainer element we add has at most 1 attribute
            if (elt.getAttributes().size() > 1)
                return false;

            return true;
        }
    }

    //
    // Inner class for comparing executor element.  We match on id,
    // name, coreThreads, maxThreads, keepAlive, stealPolicy, rejectedWorkPolicy.  We check not
    // only for presence of a match but for no additional attributes.
    //
    static class ExecutorMatcher implements DecentXMLHelper.ElementMatcher {

        public boolean weakMatch(Element elt){
            return Executor_Tag.equals(elt.getName());
        }

        public boolean fullMatch(Element elt){
            if (! weakMatch(elt))
                return false;

            // Seven is the number of attributes augmentExecutorElement sets. Since all seven names
            // are required below, an executor carrying any other attribute, or missing one, fails
            // the full match. Adding an attribute at install means raising this count.
            if (elt.getAttributes().size() != 7)
                return false;

            if (elt.getAttributeValue(Executor_IdAttrName) == null)
                return false;

            if (elt.getAttributeValue(Executor_NameAttrName) == null)
                return false;

            if (elt.getAttributeValue(Executor_CoreThreadsAttrName) == null)
                return false;

            if (elt.getAttributeValue(Executor_MaxThreadsAttrName) == null)
                return false;

            if (elt.getAttributeValue(Executor_KeepAliveAttrName) == null)
                return false;

            if (elt.getAttributeValue(Executor_StealPolicyAttrName) == null)
                return false;

            if (elt.getAttributeValue(Executor_RejectedWorkPolicyAttrName) == null)
                return false;

            return true;
        }
    }

    //
    // Inner class for comparing library element.  We match on the specified attributes.
    //
    static class LibraryMatcher implements DecentXMLHelper.ElementMatcher {

        private String idAttrName;
        private String idAttrValue;

        public LibraryMatcher (String idAttrName, String idAttrValue) {

            this.idAttrName = idAttrName;
            this.idAttrValue = idAttrValue;
        }

        public boolean weakMatch(Element elt){
            // An element without the id attribute never matches, since a null value is not equal
            // to idAttrValue. Weak and full match are the same here.
            return (Library_Tag.equals(elt.getName())) && this.idAttrValue.equals(elt.getAttributeValue(this.idAttrName));
        }

        public boolean fullMatch(Element elt){
			return weakMatch(elt);
        }
    }


    //
    // Inner class for comparing securityConstraint elements.  We match on
    // name and value of attributes.
    //
    static class SecurityConstraintElementMatcher implements DecentXMLHelper.ElementMatcher {

        private String tag;
        private String attrName;
        private String attrValue;

        public SecurityConstraintElementMatcher(String tag, String attrName, String attrValue) {
            this.tag = tag;
            this.attrName = attrName;
            this.attrValue = attrValue;
        }

        public boolean fullMatch(Element elt) {
            return weakMatch(elt);
        }

        public boolean weakMatch(Element elt) {
            // Only the tag and one attribute are compared. A constraint with the same securedURLs
            // but other httpMethods or scope still matches.
            return this.tag.equals(elt.getName()) && this.attrValue.equals(elt.getAttributeValue(this.attrName));
        }
    }

    //
    // inner class for comparing text-bearing elements
    //
    static class TextElementMatcher implements DecentXMLHelper.ElementMatcher {

        private String tag;
        private String text;

        public TextElementMatcher(String tag, String text) {
            this.tag = tag;
            this.text = text;
        }

        public boolean fullMatch(Element elt){
            return weakMatch(elt);
        }

        public boolean weakMatch(Element elt){
            // The whole text must equal the name, so surrounding whitespace, as in <user> a
            // </user>, prevents a match.
            return tag.equals(elt.getName()) && text.equals(elt.getText());
        }
    }

    private static void addAppCenterFeatureElements(Document document, String[] neededFeatures) {
        addFeatureElements(document, neededFeatures, BEGIN_FEATURES_COMMENT, END_FEATURES_COMMENT);
    }

    /**
     * Inserts the specified set of Liberty feature names in the
     * server.xml file, in a block delimited by comments naming the
     * configure task and the installation id.
     */
    private static void addRalsalorFeatureElements(Document document, String[] neededFeatures, String ralsalorId, String configureTaskName) {
        addFeatureElements(document, neededFeatures, MessageFormat.format(BEGIN_FEATURES_RALSALOR_COMMENT_FMT, configureTaskName, ralsalorId), MessageFormat.format(END_FEATURES_RALSALOR_COMMENT_FMT, configureTaskName, ralsalorId));
    }

    /**
     * Inserts the specified set of Liberty feature names in the
     * server.xml file, as follows:
     *
     * - if there is no <featureManager> element, one is created.
     *
     * - if a block delimited by beginComment and endComment already
     * exists, its content is replaced by the needed features.
     *
     * - otherwise a new block with the delimiting comments and the
     * needed features is appended.
     */
    private static void addFeatureElements(Document document, String[] neededFeatures, String beginComment, String endComment) {
        //server.xml file needs a <server> element section, we will create one if there is none yet
        Element serverElement = DecentXMLHelper.ensureElement(document, Server_Tag, true, 0 );

        //find the existing <featureManager> element if it exists
        Element featureManagerElement = null;
        // Only the first featureManager child of server is used; later ones are left alone.
        List<Node> serverChildren = serverElement.getNodes();
        int serverChildrenCount = serverChildren.size();
        for (int i = 0; i < serverChildrenCount; i++) {
            Node serverChild = serverChildren.get(i);
            if (serverChild instanceof Element && "featureManager".equals(((Element) serverChild).getName())) {
                featureManagerElement = (Element) serverChild;
                break;
            }
        }
        //if there is none then we add one
        if (featureManagerElement == null) {
            // A new featureManager is appended as the last child of server.
            featureManagerElement = new Element("featureManager");
            serverElement.addNode(featureManagerElement);
        }

        // if there is a block between beginComment and endComment, record where it is,
        // and we will re-use that place for the features.
        //
        int beginIndex = -1;
        int endIndex = -1;

        List<Node> featureManagerChildren = featureManagerElement.getNodes();
        int featureManagerChildrenCount = featureManagerChildren.size();
        // The loop does not stop at the first hit. If a comment text occurs twice, the last
        // occurrence wins.
        for (int i = 0; i < featureManagerChildrenCount; i++) {
            Node featureManagerChild = featureManagerChildren.get(i);
            if (featureManagerChild instanceof Comment) {
                if (beginComment.equals(((Comment) featureManagerChild).getText()))
                    beginIndex = i;
                if (endComment.equals(((Comment) featureManagerChild).getText()))
                    endIndex = i;
            }
        }

        // If there was a complete begin-end-block ...
        Node insertionPoint = null;
        // A block counts only when both comments exist and the end follows the begin. An end
        // comment alone, or one before the begin, leads to a fresh block appended at the end.
        // Nodes inside are removed from the highest index down so the lower indices stay valid.
        if (beginIndex >= 0 && endIndex > beginIndex) {
            // save the point for re-insertion.
            insertionPoint = featureManagerElement.getNodes().get(endIndex);
            // and remove the included features including the feature comments.
            for (int i = endIndex-1; i > beginIndex; i--)
                featureManagerElement.removeNode(i);
        }

        // Collect the features present outside of the installer blocks.
        HashSet<String> foundFeatures = new HashSet<String>();
        List<Node> featureManagerChildrenAfterRemoval = featureManagerElement.getNodes();
        boolean insideBeginEndBlock = false;
        int featureManagerChildrenAfterRemovalCount = featureManagerChildrenAfterRemoval.size();
        for (int i = 0; i < featureManagerChildrenAfterRemovalCount; i++) {
            Node featureManagerChild = featureManagerChildrenAfterRemoval.get(i);

            if (featureManagerChild instanceof Comment) {
                String commentText = ((Comment) featureManagerChild).getText();
                if (commentText.startsWith(BEGIN_FEATURES_COMMENT_START))
                    insideBeginEndBlock = true;
                else if (commentText.startsWith(END_FEATURES_COMMENT_START))
                    insideBeginEndBlock = false;
            }

            if (!insideBeginEndBlock && featureManagerChild instanceof Element && "feature".equals(((Element) featureManagerChild).getName())) {
                String featureName = ((Element) featureManagerChild).getText().trim();
                if (!featureName.isEmpty())
                    foundFeatures.add(featureName);
            }
        }

        // Features sit two levels deep. For a new block with features a and b, the children
        // appended are: "\n        ", begin comment, "\n        ", uninstall comment, "\n
        // ", <feature>a</feature>, "\n        ", <feature>b</feature>, "\n        ", end comment,
        // "\n\n    ".
        String indentation = "    " + "    ";

        // First, if there was no block at all, add it.
        if (insertionPoint == null) {
            featureManagerElement.addNode(new Text("\n" + indentation));
            featureManagerElement.addNode(new Comment(beginComment));
            featureManagerElement.addNode(new Text("\n" + indentation));
            featureManagerElement.addNode(new Comment(UNINSTALL_COMMENT));
        }

        // Now add all features that are needed.
        ArrayList<Node> list = new ArrayList<Node>();
        list.add(new Text("\n" + indentation));
        for (String feature : neededFeatures) {
            if (foundFeatures.contains(feature))
                continue;
            Element featureElement = new Element("feature");
            featureElement.addNode(new Text(feature));
            list.add(featureElement);
            list.add(new Text("\n" + indentation));
        }

        if (insertionPoint != null) {
            // The end comment is kept as a node rather than an index because the removal above
            // shifts it. Its index is looked up again here, and the new nodes go in before it, in
            // order.
            int insertionIndex = featureManagerElement.nodeIndexOf(insertionPoint);
            for (int i=0; i < list.size(); i++)
                featureManagerElement.addNode(insertionIndex + i, list.get(i));
        } else {
            for (Node n : list)
                featureManagerElement.addNode(n);
        }

        // if this is a complete new block, then append the end comment.
        if (insertionPoint == null) {
            featureManagerElement.addNode(new Comment(endComment));
            featureManagerElement.addNode(new Text("\n\n    "));
        }
    }

    private static void removeAppCenterFeatureElements(Document document) {
        removeFeatureElements(document, BEGIN_FEATURES_COMMENT, END_FEATURES_COMMENT);
    }

    private static void removeRalsalorFeatureElements(Document document, String ralsalorId, String configureTaskName) {
        removeFeatureElements(document, MessageFormat.format(BEGIN_FEATURES_RALSALOR_COMMENT_FMT, configureTaskName, ralsalorId), MessageFormat.format(END_FEATURES_RALSALOR_COMMENT_FMT, configureTaskName, ralsalorId));
    }

    /**
     * Removes the block of features delimited by beginComment and
     * endComment, including these comments, from the <featureManager>
     * element. If no such block exists, does nothing.
     */
    private static void removeFeatureElements(Document document, String beginComment, String endComment) {
        Element serverElement = DecentXMLHelper.ensureElement(document, Server_Tag, false, 0 );
        if (serverElement != null) {
            Element featureManagerElement = DecentXMLHelper.ensureElement(serverElement, "featureManager", false, 1 );
            if (featureManagerElement != null) {
                List<Node> featureManagerChildren = featureManagerElement.getNodes();
                int featureManagerChildrenCount = featureManagerChildren.size();
                int beginIndex = -1;
                int endIndex = -1;
                for (int i = 0; i < featureManagerChildrenCount; i++) {
                    Node featureManagerChild = featureManagerChildren.get(i);
                    if (featureManagerChild instanceof Comment) {
                        if (beginComment.equals(((Comment) featureManagerChild).getText()))
                            beginIndex = i;
                        if (endComment.equals(((Comment) featureManagerChild).getText()))
                            endIndex = i;
                    }
                }
                // Removal runs from the end comment down to the begin comment inclusive, highest
                // index first. The whitespace text before the begin comment is kept. Without a
                // well-ordered pair, nothing is removed.
                if (beginIndex >= 0 && endIndex > beginIndex) {
                    for (int i = endIndex; i >= beginIndex; i--) {
                        featureManagerElement.removeNode(i);
                    }
                }
            }
        }
    }

    /**
     * For all <httpEndpoint> elements:
     *
     * - sets the "host" attribute to "*".
     *
     * - ensures that each <httpEndpoint> element has a <tcpOptions>
     * sub-element.
     *
     * - adds a comment identifying the installer task if not already
     * present.
     *
     * - sets the "soReuseAddr" attribute of <tcpOptions> to true.
     */
    private static void augmentAppCenterHttpEndpointElements(Document document) {
        augmentHttpEndpointElements(document, TCPOPTIONS_COMMENT);
    }

    private static void augmentRalsalorHttpEndpointElements(Document document, String ralsalorId, String configureTaskName) {
        augmentHttpEndpointElements(document, MessageFormat.format(TCPOPTIONS_RALSALOR_COMMENT_FMT, configureTaskName, ralsalorId));
    }

    private static void augmentHttpEndpointElements(Document document, String optionComment) {
        //server.xml file needs a <server> element section, we will create one if there is none yet
        Element serverElement = DecentXMLHelper.ensureElement(document, Server_Tag, true, 0 );

        List<Node> serverChildren = serverElement.getNodes();
        int serverChildrenCount = serverChildren.size();
        // Only existing httpEndpoint elements are changed; none is created when the server has
        // none. The loop edits children of each endpoint, not of server, so the cached count stays
        // valid.
        for (int i = 0; i < serverChildrenCount; i++) {
            Node serverChild = serverChildren.get(i);
            if (serverChild instanceof Element && "httpEndpoint".equals(((Element) serverChild).getName())) {
                Element httpEndpointElement = (Element) serverChild;

                Attribute hostAttribute = httpEndpointElement.getAttribute("host");
                // Any other host value, or no host at all, is replaced by "*".
                if (hostAttribute == null || !hostAttribute.getValue().equals("*"))
                    setAttribute(httpEndpointElement, "host", "*");

                boolean otherOptionCommentsPresent = false;
                boolean hasTcpOptions = false;
                boolean hasTcpOptionsSoReuseAddr = false;
                List<Node> httpEndpointChildren = httpEndpointElement.getNodes();
                int httpEndpointChildrenCount = httpEndpointChildren.size();
                for (int j = 0; j < httpEndpointChildrenCount; j++) {
                    Node httpEndpointChild = httpEndpointChildren.get(j);
                    if (httpEndpointChild instanceof Comment) {
                        String commentText = ((Comment) httpEndpointChild).getText();
                        // Set for any installer option comment, this installation's own included,
                        // not only for other installations.
                        if (commentText.startsWith(TCPOPTIONS_COMMENT_START))
                            otherOptionCommentsPresent = true;
                    }

                    if (httpEndpointChild instanceof Element && "tcpOptions".equals(((Element) httpEndpointChild).getName())) {
                        hasTcpOptions = true;
                        if (((Element) httpEndpointChild).getAttribute("soReuseAddr") != null)
                            hasTcpOptionsSoReuseAddr = true;
                    }
                }

                // The tcpOptions work is skipped only when soReuseAddr is already there and no
                // installer comment claims it, so a value the user set alone is left untouched.
                // Once any installation has marked it, each further installation adds its own
                // marker and forces the value to true. This lets cutdown keep the attribute until
                // the last marker is gone.
                if (!hasTcpOptionsSoReuseAddr || otherOptionCommentsPresent) {
                    String indentation = "    " + "    ";
                    if (!hasTcpOptions) {
                        // An empty <httpEndpoint/> element gets a line break first.
                        if (httpEndpointElement.getNodes().size() == 0)
                            httpEndpointElement.addNode(new Text("\n"));

                        // Layout for a new element: "\n        ", <tcpOptions/>, "\n\n    ".
                        httpEndpointElement.addNode(new Text("\n" + indentation));
                        Element tcpOptionsElement = new Element("tcpOptions");
                        httpEndpointElement.addNode(tcpOptionsElement);
                        httpEndpointElement.addNode(new Text("\n\n" + "    "));
                    }

                    // There is now a <tcpOptions> element; mark it with the option comment.
                    Element tcpOptionsElement = null;
                    List<Node> httpEndpointChildrenForTcp = httpEndpointElement.getNodes();
                    int httpEndpointChildrenForTcpCount = httpEndpointChildrenForTcp.size();
                    for (int j = 0; j < httpEndpointChildrenForTcpCount; j++) {
                        Node httpEndpointChild = httpEndpointChildrenForTcp.get(j);
                        if (httpEndpointChild instanceof Element && "tcpOptions".equals(((Element) httpEndpointChild).getName())) {
                            tcpOptionsElement = (Element) httpEndpointChild;
                            List<Comment> comments = DecentXMLHelper.getCommentsForElement(httpEndpointElement, tcpOptionsElement, new DecentXMLHelper.TagElementMatcher("tcpOptions"));
                            if (!DecentXMLHelper.isCommentInList(new Comment(optionComment), comments)) {
                                // The marker is inserted at the tcpOptions position, pushing the
                                // element down one place, and is followed by "\n        ". Cutdown
                                // removes exactly that text. Only the first tcpOptions gets the
                                // marker.
                                httpEndpointElement.addNode(j, new Comment(optionComment));
                                httpEndpointElement.addNode(j + 1, new Text("\n" + indentation));
                            }
                            break;
                        }
                    }

                    // tcpOptionsElement is never null here: either one existed or one was added
                    // above.
                    setAttribute(tcpOptionsElement, "soReuseAddr", "true");
                }
            }
        }
    }

    /**
     * For all <httpEndpoint> elements:
     *
     * - removes the comment identifying the installer task.
     *
     * - removes the soReuseAddr="true" attribute if no other installer
     * task comment remains.
     *
     * - makes NO change to the host attribute.
     */
    private static void cutdownAppCenterHttpEndpointElements(Document document) {
        cutdownHttpEndpointElements(document, TCPOPTIONS_COMMENT);
    }

    private static void cutdownRalsalorHttpEndpointElements(Document document, String ralsalorId, String configureTaskName) {
        cutdownHttpEndpointElements(document, MessageFormat.format(TCPOPTIONS_RALSALOR_COMMENT_FMT, configureTaskName, ralsalorId));
    }

    private static void cutdownHttpEndpointElements(Document document, String optionComment) {
        Element serverElement = DecentXMLHelper.ensureElement(document, Server_Tag, false, 0 );
        if (serverElement != null) {
            List<Node> serverChildren = serverElement.getNodes();
            int serverChildrenCount = serverChildren.size();
            for (int i = 0; i < serverChildrenCount; i++) {
                Node serverChild = serverChildren.get(i);
                if (serverChild instanceof Element && "httpEndpoint".equals(((Element) serverChild).getName())) {
                    Element httpEndpointElement = (Element) serverChild;

                    int optionCommentIndex = -1;
                    boolean otherOptionCommentsPresent = false;
                    Element tcpOptionsElement = null;
                    List<Node> httpEndpointChildren = httpEndpointElement.getNodes();
                    int httpEndpointChildrenCount = httpEndpointChildren.size();
                    for (int j = 0; j < httpEndpointChildrenCount; j++) {
                        Node httpEndpointChild = httpEndpointChildren.get(j);
                        if (httpEndpointChild instanceof Comment) {
                            String commentText = ((Comment) httpEndpointChild).getText();
                            // An exact match finds this installation's marker. Any other comment
                            // with the installer prefix counts as another installation still
                            // relying on soReuseAddr.
                            if (commentText.equals(optionComment)) {
                                optionCommentIndex = j;
                            } else if (commentText.startsWith(TCPOPTIONS_COMMENT_START)) {
                                otherOptionCommentsPresent = true;
                            }
                        }

                        if (httpEndpointChild instanceof Element && "tcpOptions".equals(((Element) httpEndpointChild).getName())) {
                            tcpOptionsElement = (Element) httpEndpointChild;
                        }
                    }

                    if (optionCommentIndex >= 0) {

                        // Also delete the indentation text that follows the comment.
                        List<Node> updatedHttpEndpointChildren = httpEndpointElement.getNodes();
                        // The text after the marker is removed only when it is exactly the "\n
                        // " that augmentHttpEndpointElements inserted. It is removed first so that
                        // optionCommentIndex still names the comment afterwards.
                        if (optionCommentIndex+1 < updatedHttpEndpointChildren.size()) {
                            Node httpEndpointChild = updatedHttpEndpointChildren.get(optionCommentIndex+1);
                            if (httpEndpointChild instanceof Text && ((Text) httpEndpointChild).getText().equals("\n        ")) {
                                httpEndpointElement.removeNode(optionCommentIndex+1);
                            }
                        }

                        httpEndpointElement.removeNode(optionCommentIndex);

                        // soReuseAddr is dropped only when no other installation's marker remains
                        // and its value is "true". The host attribute set at install is left as it
                        // is.
                        if (!otherOptionCommentsPresent && tcpOptionsElement != null) {
                            Attribute soReuseAddrAttribute = tcpOptionsElement.getAttribute("soReuseAddr");
                            String soReuseAddrValue = soReuseAddrAttribute != null ? soReuseAddrAttribute.getValue() : null;
                            if ("true".equals(soReuseAddrValue))
                                tcpOptionsElement.removeAttribute("soReuseAddr");
                        }
                    }
                }
            }
        }
    }

    /**
     * - creates a <webContainer ... /> element if there is none
     * pre-existing.  If one is added, add a comment identifying the
     * installer task that added it.
     *
     * - sets the "deferServletLoad" attribute to false on all
     * <webContainer> elements.
     */
     private static void augmentWebContainerElementsAndCreateIfRequired(Document document,
                                                                        String installationId,
                                                                        String configureTaskName,
                                                                        DecentXMLHelper.CommentStyle commentStyle) {
        Element serverElement = DecentXMLHelper.ensureElement(document, Server_Tag, true, 0 );

        // Ensure there is 1 statement, possibly adding it, and possibly adding the enclosing comment
        // stating that the configure task added the statement.
        if (!DecentXMLHelper.processNamedElement(serverElement,
                                                 new WebContainerMatcher(),
                                                 installationId, configureTaskName,
                                                 WEBCONTAINER_COMMENT_1, WEBCONTAINER_COMMENT_2,
                                                 true, // add the softTab
                                                 true, // install element to be cut down
                                                 commentStyle)) {
            DecentXMLHelper.insertNode(serverElement,
                                       new Element(WebContainer_Tag),
                                       1, // indent
                                       DecentXMLHelper.buildNamedElementComment(installationId, configureTaskName, WEBCONTAINER_COMMENT_1, WEBCONTAINER_COMMENT_2, commentStyle),
                                       false); // already added softTab
        }

        // Children are read again after the possible insertion, so the count includes any new
        // element. Every webContainer, including ones written by the user, gets
        // deferServletLoad="false".
        List<Node> serverChildren = serverElement.getNodes();
        int serverChildrenCount = serverChildren.size();
        for (int i = 0; i < serverChildrenCount; i++) {
            Node serverChild = serverChildren.get(i);
            if (serverChild instanceof Element && WebContainer_Tag.equals(((Element) serverChild).getName())) {
                Element webContainerElement = (Element) serverChild;

                Attribute deferServletLoadAttribute = webContainerElement.getAttribute("deferServletLoad");
                if (deferServletLoadAttribute == null || !deferServletLoadAttribute.getValue().equals("false"))
                    setAttribute(webContainerElement, "deferServletLoad", "false");
            }
        }
     }

     /*
      * Removes the <webContainer> element added by this installation.
      */
     private static void cutdownWebContainerElements(Document document, String installationId, String configureTaskName, DecentXMLHelper.CommentStyle commentStyle) {
         Element serverElement = DecentXMLHelper.ensureElement(document, Server_Tag, false, 0 );
         if (serverElement == null)
             return;

         // Uses the same matcher and comment texts as the install call; only the install flag
         // differs.
         DecentXMLHelper.processNamedElement(serverElement, new WebContainerMatcher(), installationId, configureTaskName, WEBCONTAINER_COMMENT_1, WEBCONTAINER_COMMENT_2, true, false, commentStyle);
     }

    /**
     * - creates a <executor ... /> element if there is none
     * pre-existing.  If one is added, add a comment identifying the
     * installer task that added it.
     *
     * - otherwise ensures that coreThreads and maxThreads have at least a given value.
     */
    private static void augmentExecutorElement(Document document,
                                               String installationId,
                                               String configureTaskName,
                                               DecentXMLHelper.CommentStyle commentStyle) {
         Element serverElement = DecentXMLHelper.ensureElement(document, Server_Tag, true, 0 );

         // These are minimums for a new executor and floors for an existing one. Example:
         // coreThreads=100 and maxThreads=300 become 200 and 400. coreThreads=500 with no
         // maxThreads becomes 500 and 500, since maxThreads is never left below coreThreads.
         final int minCoreThreads = 200;
         final int minMaxThreads = 400;

         if (!DecentXMLHelper.processNamedElement(serverElement,
                                                  new ExecutorMatcher(),
                                                  installationId, configureTaskName,
                                                  EXECUTOR_COMMENT_1, EXECUTOR_COMMENT_2,
                                                  true, // add the softTab
                                                  true, // install element to be cut down
                                                  commentStyle)) {
             Element executorElement = new Element(Executor_Tag);

             // All seven attributes are set so the new element passes ExecutorMatcher.fullMatch.
             setAttribute(executorElement, Executor_IdAttrName, "default");
             setAttribute(executorElement, Executor_NameAttrName, "LargeThreadPool");
             // The pre-space set on coreThreads and stealPolicy breaks the attribute list onto
             // three lines.
             setAttribute(executorElement, Executor_CoreThreadsAttrName, Integer.toString(minCoreThreads));
             executorElement.getAttributeMap().get(Executor_CoreThreadsAttrName).setPreSpace("\n" + "              ");
             setAttribute(executorElement, Executor_MaxThreadsAttrName, Integer.toString(minMaxThreads));
             setAttribute(executorElement, Executor_KeepAliveAttrName, "60s");
             setAttribute(executorElement, Executor_StealPolicyAttrName, "STRICT");
             executorElement.getAttributeMap().get(Executor_StealPolicyAttrName).setPreSpace("\n" + "              ");
             setAttribute(executorElement, Executor_RejectedWorkPolicyAttrName, "CALLER_RUNS");
             DecentXMLHelper.insertNode(serverElement,
                                        executorElement,
                                        1, // indent
                                        DecentXMLHelper.buildNamedElementComment(installationId, configureTaskName, EXECUTOR_COMMENT_1, EXECUTOR_COMMENT_2, commentStyle),
                                        false); // already added softTab
         } else {
             // An executor element is already present: raise its thread counts to the minimums.
             Element executorElement = DecentXMLHelper.ensureElement(serverElement,
                                                                     new ExecutorMatcher());
             // Null when no executor is found; nothing is raised then.
             if (executorElement != null) {
                 String oldCoreThreadsValue = executorElement.getAttributeValue(Executor_CoreThreadsAttrName);
                 String oldMaxThreadsValue = executorElement.getAttributeValue(Executor_MaxThreadsAttrName);

                 // Both values are parsed before either is written. A non-numeric value in either
                 // attribute, such as one with a unit, leaves both unchanged.
                 try {
                     int coreThreads;
                     int maxThreads;

                     if (oldCoreThreadsValue == null)
                         coreThreads = minCoreThreads;
                     else
                         coreThreads = Math.max(Integer.parseInt(oldCoreThreadsValue), minCoreThreads);

                     if (oldMaxThreadsValue == null)
                         maxThreads = Math.max(minMaxThreads, coreThreads);
                     else
                         maxThreads = Math.max(Math.max(Integer.parseInt(oldMaxThreadsValue), minMaxThreads), coreThreads);

                     setAttribute(executorElement, Executor_CoreThreadsAttrName, Integer.toString(coreThreads));
                     setAttribute(executorElement, Executor_MaxThreadsAttrName, Integer.toString(maxThreads));
                 } catch (Exception e) {
                     // We change no values if integer parse of old values fail,
                     // because we are only attempting to raise/ensure minimums.
                 }
             }
         }
     }

     /*
      * Removes the <executor> element added by this installation.
      */
     private static void cutdownExecutorElement(Document document, String installationId, String configureTaskName, DecentXMLHelper.CommentStyle commentStyle) {
         Element serverElement = DecentXMLHelper.ensureElement(document, Server_Tag, false, 0 );
         if (serverElement == null)
             return;

         DecentXMLHelper.processNamedElement(serverElement, new ExecutorMatcher(), installationId, configureTaskName, EXECUTOR_COMMENT_1, EXECUTOR_COMMENT_2, true, false, commentStyle);
     }

     //
     // Tells whether the file contains a <library id="DerbyLib"> element that was not added by the installer.
     //
     public static boolean hasHandWrittenDerbyLibraryElement(File filename) {
         Document document;
         try {
             document = DecentXMLHelper.readXMLFile(filename);
         }
         catch (IOException e) {
             e.printStackTrace();
             return false;
         }

         // Only direct children of server are checked.
         Element serverElement = DecentXMLHelper.ensureElement(document, Server_Tag, false, 0);
         if (serverElement != null) {
             boolean markerCommentsPresent = false;
             List<Node> serverChildren = serverElement.getNodes();
             int serverChildrenCount = serverChildren.size();
             for (int i = 0; i < serverChildrenCount; i++) {
                 Node serverChild = serverChildren.get(i);
                 if (serverChild instanceof Comment) {
                     String commentText= ((Comment) serverChild).getText();
                     if (commentText.startsWith(DERBY_LIBRARY_COMMENT_START))
                         markerCommentsPresent = true;
                 }
                 // A marker comment vouches only for the next element. Text and comments in
                 // between keep the flag; any element clears it. Example: marker, whitespace,
                 // <library id="DerbyLib"> is installer-made; marker, <other/>, <library
                 // id="DerbyLib"> is hand-written.
                 if (serverChild instanceof Element) {
                     if (Library_Tag.equals(((Element) serverChild).getName())) {
                         Element libraryElement = (Element) serverChild;
                         if (DERBY_LIB_ID.equals(libraryElement.getAttributeValue("id"))) {
                             if (!markerCommentsPresent) {
                                 // No installer marker comment precedes the <library> element,
                                 // so it was written by hand.
                                 return true;
                             }
                         }
                     }

                     // Any element breaks the linkage with a preceding marker comment,
                     // so clear the flag.
                     //
                     markerCommentsPresent = false;
                 }
             }
         }

         return false;
     }

     private static void augmentDerbyLibraryElement(Document document, String installationId, String configureTaskName, DecentXMLHelper.CommentStyle commentStyle){
         Element serverElement = DecentXMLHelper.ensureElement(document, Server_Tag, true, 0 );
         if (!DecentXMLHelper.processNamedElement(serverElement,
                  new LibraryMatcher(Many_idAttrName, DERBY_LIB_ID),
                  installationId, configureTaskName,
                  DERBY_LIBRARY_COMMENT_1, DERBY_LIBRARY_COMMENT_2,
                  true, // add the softTab
                  true, // install element to be cut down
                  commentStyle)) {
             //  <library id="DerbyLib">
             Element libraryElement = new Element(Library_Tag);
             setAttribute(libraryElement, Many_idAttrName, DERBY_LIB_ID);
             libraryElement.addNode(new Text("\n        "));

             //  <fileset dir="${shared.resource.dir}/derby" includes="derby.jar"/>
             Element filesetElement = new Element("fileset");
             // ${shared.resource.dir} is written literally; the Liberty server expands it when it
             // reads the file.
             setAttribute(filesetElement, "dir", "${shared.resource.dir}/derby");
             setAttribute(filesetElement, "includes", "derby.jar");
             libraryElement.addNode(filesetElement);
             libraryElement.addNode(new Text("\n    "));

             DecentXMLHelper.insertNode(serverElement,
                         libraryElement,
                         1, // indent
                         DecentXMLHelper.buildNamedElementComment(installationId, configureTaskName, DERBY_LIBRARY_COMMENT_1, DERBY_LIBRARY_COMMENT_2, commentStyle),
                         false
                         ); // already added softTab
         }
     }

     /*
      * Removes the Derby <library> element added by this installation.
      *
      * Return true if no <library> element remains in the document afterwards.
      */
     private static boolean cutdownDerbyLibraryElement(Document document, String installationId, String configureTaskName, DecentXMLHelper.CommentStyle commentStyle) {
         // Stays false when there is no server element.
         boolean removedLibraryElement = false;

         Element serverElement = DecentXMLHelper.ensureElement(document, Server_Tag, false, 0 );
         if (serverElement != null) {
             DecentXMLHelper.processNamedElement(serverElement,
                                                 new LibraryMatcher(Many_idAttrName, DERBY_LIB_ID),
                                                 installationId, configureTaskName,
                                                 DERBY_LIBRARY_COMMENT_1, DERBY_LIBRARY_COMMENT_2,
                                                 true, // remove the softTab
                                                 false, // not install
                                                 commentStyle);

             // True only when the lookup finds no library element at all afterwards. Any remaining
             // library element, Derby or not, makes it false.
             Element libraryElement = DecentXMLHelper.ensureElement(document, Library_Tag, false, 0 );
             removedLibraryElement = (libraryElement == null);
         }
         return removedLibraryElement;
     }


     /*
      * This method removes all security-constraint elements added by this installation from the TAI element and
      * if there is no security-constraint element left, then it also removes the TAI
      * element.
      */
     private static void cutdownTAIElements(Document document, String installationId, String configureTaskName, TAIItem taiItem, DecentXMLHelper.CommentStyle commentStyle) {
         Element serverElement = DecentXMLHelper.ensureElement(document, Server_Tag, false, 0 );
         if (serverElement == null)
             return;

         // Without a TAIItem the feature name and id are unknown, so nothing is removed.
         if (taiItem == null)
             return;

         String taiFeatureName = taiItem.getLibertyFeatureName();
         String taiId = taiItem.getId();
         Element taiElement = DecentXMLHelper.ensureElement(serverElement, taiFeatureName, false, 0 );

         if (taiElement == null)
             return;

         //remove all security-constraint elements from the TAI element
         DecentXMLHelper.removeAllNamedElement(taiElement, new DecentXMLHelper.TagElementMatcher("securityConstraint"), installationId, configureTaskName, TAI_SECURITY_CONSTRAINT_COMMENT_1, TAI_SECURITY_CONSTRAINT_COMMENT_2, commentStyle);

         // What remains after the removal are securityConstraint elements not added by this
         // installation. Any such element keeps removeTAIElement false.
         HashMap<Element, Comment[]> customSecurityConstaintElements = DecentXMLHelper.getAllElements(taiElement, new DecentXMLHelper.TagElementMatcher("securityConstraint"));

         //if there is no security-constraint element left, remove the TAI element
         boolean removeTAIElement = true;
         if (!customSecurityConstaintElements.isEmpty()) {
             removeTAIElement = false;
         }
         DecentXMLHelper.processNamedElement(serverElement, new DecentXMLHelper.NamedElementMatcher(taiFeatureName, Many_idAttrName, taiId), installationId, configureTaskName, TAI_COMMENT_1, TAI_COMMENT_2, removeTAIElement, false, commentStyle);
     }

     /**
      * Removes a <clusterMember> Element if it was added.
      */
     private static void cutdownLibertyCollectiveConfig(Document document, String installationId, String configureTaskName, LibertyCollectiveItem collectiveItem, DecentXMLHelper.CommentStyle commentStyle) {
         Element serverElement = DecentXMLHelper.ensureElement(document, Server_Tag, false, 0 );
         if (serverElement == null) {
             return;
         }

         // A null item means no collective settings were installed.
         if (collectiveItem == null) {
             return;
         }

         DecentXMLHelper.processNamedElement(serverElement, new DecentXMLHelper.NamedElementMatcher(ClusterMember_Tag, Many_NameAttr, collectiveItem.getClusterName()), installationId, configureTaskName, CLUSTER_MEMBER_COMMENT_1, CLUSTER_MEMBER_COMMENT_2, true, false, commentStyle);
     }

     /**
     * The server.xml file for an application center liberty server contains
     * web application and dataSource elements for the application center
     * services and console web applications, preceded by explanatory
     * comments, inside a block delimited by installer comments.
     *
     * The content of an existing such block is removed.
     *
     * Then fresh elements are inserted followed by elements for the
     * given DBMS if any is needed.
     *
     * @param libertyInstallDir is the base (install) directory of the Liberty server installation
     *
     * @return true if a Derby library was removed
     */
    private static boolean addAppCenterApplicationAndDataSourceElements(Document document,
                                                                     File libertyInstallDir,
                                                                     String serverDescription,
                                                                     String appcenterDescription,
                                                                     String appcenterConsoleWar,
                                                                     String appcenterConsoleContext,
                                                                     String appcenterConsoleDescription,
                                                                     String appcenterServicesWar,
                                                                     String appcenterServicesContext,
                                                                     String appcenterServicesDescription,
                                                                     String derbyLibraryJar,
                                                                     String passwordutilJar,
                                                                     String appcenterDBType,
                                                                     String appcenterDBDriverClass,
                                                                     String appcenterDBHost,
                                                                     String appcenterDBPort,
                                                                     String appcenterDBURL,
                                                                     String appcenterUserName,
                                                                     String appcenterUserPassword,
                                                                     String appcenterDBName,
                                                                     String appcenterSchema,
                                                                     String appcenterJNDIName,
                                                                     String appcenterAuthSecurityRole,
                                                                     String appcenterAuthGroup,
                                                                     String appcenterServicesEndpointDescription,
                                                                     String appcenterServicesEndpointJNDIName,
                                                                     String appcenterServicesEndpointJNDIValue,
                                                                     String appcenterAndroidAaptDirDescription,
                                                                     String appcenterAndroidAaptDirJNDIName,
                                                                     String appcenterAndroidAaptDirJNDIValue,
                                                                     String appcenterProxyProtocolDescription,
                                                                     String appcenterProxyProtocolJNDIName,
                                                                     String appcenterProxyProtocolJNDIValue,
                                                                     String appcenterProxyHostDescription,
                                                                     String appcenterProxyHostJNDIName,
                                                                     String appcenterProxyHostJNDIValue,
                                                                     String appcenterProxyPortDescription,
                                                                     String appcenterProxyPortJNDIName,
                                                                     String appcenterProxyPortJNDIValue,
                                                                     UserItem userItem) {

        // Compute shortened context root values used as the IDs for the services and console web applications.
        String appcenterConsoleId = appcenterConsoleContext;
        // The id is the last path segment of the context root. Example: "/appcenter/console" gives
        // "console"; a root without '/' is used whole; a trailing '/' leaves an empty id.
        if (appcenterConsoleId.indexOf('/')>=0)
            appcenterConsoleId = appcenterConsoleId.substring(appcenterConsoleId.lastIndexOf('/')+1);
        String appcenterServicesId = appcenterServicesContext;
        if (appcenterServicesId.indexOf('/')>=0)
            appcenterServicesId = appcenterServicesId.substring(appcenterServicesId.lastIndexOf('/')+1);

        // These local ids end up in the libraryRef attributes written by addDataSourceElement.
        // derbyLibId must equal DERBY_LIB_ID, because hasDataSourceReferencingDerbyLib and
        // hasDerbyLibrary look for that constant when this block is later replaced or removed.
        String derbyLibId = "DerbyLib";
        String db2LibId  = "DB2Lib";
        String mysqlLibId = "MySQLLib";
        String oracleLibId = "OracleLib";
        String sqlserverLibId = "SQLServerLib";

        Element serverElement = DecentXMLHelper.ensureElement(document, Server_Tag, true, 0 );
        DecentXMLHelper.CommentStyle europeanCommentStyle = new DecentXMLHelper.CommentStyle(true, false);

        // An empty description leaves any existing description attribute untouched.
        if (!serverDescription.equals("")) {
            setAttribute(serverElement, "description", serverDescription);
        }

        // Add the group and the users to the basic registry.
        if (userItem != null) {
            // The group is created before the users, and when it is new its members come from the
            // same UserItem. Group and users are tagged with the services id and the fixed task
            // name.
            createGroupIfRequired(document, appcenterServicesId, "installapplicationcenter", appcenterAuthGroup, userItem, europeanCommentStyle);
            createUsersIfRequired(document, null, appcenterServicesId, "installapplicationcenter", userItem, europeanCommentStyle);
        }

        // Derby needs its library, if it is not there already.
        //
        if (appcenterDBType.equals("derby"))
            augmentDerbyLibraryElement(document, "applicationcenter", "installapplicationcenter", europeanCommentStyle);


        // Look within the <server> element for the block delimited by the installer comments.
        //
        int beginIndex = -1;
        // Exact comparison; the last matching comment of each kind wins.
        int endIndex = -1;
        List<Node> serverChildren = serverElement.getNodes();
        int serverChildrenCount = serverChildren.size();
        for (int i = 0; i < serverChildrenCount; i++) {
            Node serverChild = serverChildren.get(i);
            if (serverChild instanceof Comment) {
                if (BEGIN_COMMENT.equals(((Comment) serverChild).getText()))
                    beginIndex = i;
                if (END_COMMENT.equals(((Comment) serverChild).getText()))
                    endIndex = i;
            }
        }

        // See if the dataSource elements include a reference to Derby
        boolean usedDerbyLibrary = hasDataSourceReferencingDerbyLib(serverElement, beginIndex, endIndex);
        Node insertionPoint = null;

        // If there was a block, empty it, but remember the end point
        if (beginIndex >= 0 && endIndex > beginIndex) {
            // save the point for re-insertion.
            insertionPoint = serverElement.getNodes().get(endIndex);
            // and remove the content of the block.
            for (int i = endIndex-1; i > beginIndex; i--)
                serverElement.removeNode(i);
        }

        // usedDerbyLibrary was read from the old block before it was emptied. The library is cut
        // down only when Derby was used before and the new type is something else. So rerunning
        // with "derby" keeps the library that augmentDerbyLibraryElement has just ensured.
        boolean removedDerbyLibrary = false;
        if (usedDerbyLibrary && !appcenterDBType.equals("derby")) {
            // Derby was used before but is no longer: remove the library added for it.
            removedDerbyLibrary |= cutdownDerbyLibraryElement(document, "applicationcenter", "installapplicationcenter", europeanCommentStyle);
        }


        // If there was no block, start a new one.
        String indentation = "    ";
        // A new block is appended after everything else in server: "\n    ", the begin comment,
        // the nodes in list, the end comment, then "\n\n".
        if (insertionPoint == null) {
            serverElement.addNode(new Text("\n" + indentation));
            serverElement.addNode(new Comment(BEGIN_COMMENT));
        }

        ArrayList<Node> list = new ArrayList<Node>();

        list.add(new Text("\n\n" + indentation));
        //      <!-- Declare the ... console application. -->
        //      <application id="..." name="..." location="..." type="war">
        list.add(new Comment(" Declare the "+appcenterConsoleDescription+" application. "));
        list.add(new Text("\n" + indentation));
        {
            Element applicationElement = new Element("application");
            setAttribute(applicationElement, "id", appcenterConsoleId);
            setAttribute(applicationElement, "name", appcenterConsoleId);
            setAttribute(applicationElement, "location", appcenterConsoleWar);
            setAttribute(applicationElement, "type", "war");
            // The text nodes nest the indentation: 4 spaces for application, 8 for
            // application-bnd, 12 for security-role, 16 for its group. Each closing tag gets the
            // indentation of its parent level.
            applicationElement.addNode(new Text("\n" + indentation + "    "));
            {
                Element applicationBndElement = new Element(ApplicationBnd_Tag);
                applicationBndElement.addNode(new Text("\n" + indentation + "    " + "    "));
                {
                    Element securityRoleElement = new Element(SecurityRole_Tag);
                    // Both applications grant the same security role to appcenterAuthGroup, the
                    // group that createGroupIfRequired put in the basic registry.
                    setAttribute(securityRoleElement, "name", appcenterAuthSecurityRole);
                    securityRoleElement.addNode(new Text("\n" + indentation + "    " + "    " + "    "));
                    {
                        // Group granted the security role
                        Element groupElement = new Element(Group_Tag);
                        setAttribute(groupElement, "name", appcenterAuthGroup);
                        securityRoleElement.addNode(groupElement);
                    }
                    applicationBndElement.addNode(securityRoleElement);
                    securityRoleElement.addNode(new Text("\n" + indentation + "    " + "    "));
                }
                applicationElement.addNode(applicationBndElement);
                applicationBndElement.addNode(new Text("\n" + indentation + "    "));
            }
            applicationElement.addNode(new Text("\n" + indentation));
            list.add(applicationElement);
        }
        list.add(new Text("\n\n" + indentation));
        //      <!-- Declare the ... services application. -->
        //      <application id="..." name="..." location="..." type="war">
        list.add(new Comment(" Declare the "+appcenterServicesDescription+" application. "));
        list.add(new Text("\n" + indentation));
        {
            Element applicationElement = new Element("application");
            setAttribute(applicationElement, "id", appcenterServicesId);
            setAttribute(applicationElement, "name", appcenterServicesId);
            setAttribute(applicationElement, "location", appcenterServicesWar);
            setAttribute(applicationElement, "type", "war");
            applicationElement.addNode(new Text("\n" + indentation + "    "));
            {
                Element applicationBndElement = new Element(ApplicationBnd_Tag);
                applicationBndElement.addNode(new Text("\n" + indentation + "    " + "    "));
                {
                    Element securityRoleElement = new Element(SecurityRole_Tag);
                    setAttribute(securityRoleElement, "name", appcenterAuthSecurityRole);
                    securityRoleElement.addNode(new Text("\n" + indentation + "    " + "    " + "    "));
                    {
                        // Group granted the security role
                        Element groupElement = new Element(Group_Tag);
                        setAttribute(groupElement, "name", appcenterAuthGroup);
                        securityRoleElement.addNode(groupElement);
                    }
                    applicationBndElement.addNode(securityRoleElement);
                    securityRoleElement.addNode(new Text("\n" + indentation + "    " + "    "));
                }
                applicationElement.addNode(applicationBndElement);
                applicationBndElement.addNode(new Text("\n" + indentation + "    "));
            }
            applicationElement.addNode(new Text("\n" + indentation + "    "));
            {
                // Only the services application gets a classloader, with parentLast delegation.
                Element classloaderElement = new Element("classloader");
                setAttribute(classloaderElement, "delegation", "parentLast");
                applicationElement.addNode(classloaderElement);
            }
            applicationElement.addNode(new Text("\n" + indentation));
            list.add(applicationElement);
        }
        list.add(new Text("\n\n" + indentation));
        //      <!-- Declare the JNDI properties for the ... -->
        list.add(new Comment(" Declare the JNDI properties for the "+appcenterDescription+". "));
        list.add(new Text("\n" + indentation));

        {
            // Services endpoint (commented out)
            list.add(new Text("\n" + indentation));
            // Of the five JNDI entries only the aapt directory is active. The services endpoint
            // and the three proxy entries are written inside comments for the user to enable.
            list.add(new Comment(" "+appcenterServicesEndpointDescription+" "));
            list.add(new Text("\n" + indentation));
            addJNDIEnvironmentEntry(appcenterServicesEndpointJNDIName, "java.lang.String", appcenterServicesEndpointJNDIValue, true, list);

            // Android aapt directory
            list.add(new Text("\n" + indentation));
            list.add(new Comment(" "+appcenterAndroidAaptDirDescription+" "));
            list.add(new Text("\n" + indentation));
            addJNDIEnvironmentEntry(appcenterAndroidAaptDirJNDIName, "java.lang.String", appcenterAndroidAaptDirJNDIValue, false, list);

            // Proxy protocol (commented out)
            list.add(new Text("\n" + indentation));
            list.add(new Comment(" "+appcenterProxyProtocolDescription+" "));
            list.add(new Text("\n" + indentation));
            addJNDIEnvironmentEntry(appcenterProxyProtocolJNDIName, "java.lang.String", appcenterProxyProtocolJNDIValue, true, list);

            // Proxy host (commented out)
            list.add(new Text("\n" + indentation));
            list.add(new Comment(" "+appcenterProxyHostDescription+" "));
            list.add(new Text("\n" + indentation));
            addJNDIEnvironmentEntry(appcenterProxyHostJNDIName, "java.lang.String", appcenterProxyHostJNDIValue, true, list);

            // Proxy port (commented out)
            list.add(new Text("\n" + indentation));
            list.add(new Comment(" "+appcenterProxyPortDescription+" "));
            list.add(new Text("\n" + indentation));
            // The proxy port is typed java.lang.Integer, so its value is written without string
            // escaping.
            addJNDIEnvironmentEntry(appcenterProxyPortJNDIName, "java.lang.Integer", appcenterProxyPortJNDIValue, true, list);
        }

        // A library is declared inside the block only for db2, mysql, oracle and sqlserver. The
        // Derby library lives outside the block, and "none" gets no library. Each fileset takes
        // every *.jar under ${shared.resource.dir}/<type>.
        if(appcenterDBType.equals("db2")){
            list.add(new Text("\n\n" + indentation));
            list.add(new Comment(" Declare the jar files for DB2 access through JDBC. "));
            list.add(new Text("\n" + indentation));

            //      <library id="DB2Lib">
            Element libraryElement = new Element(Library_Tag);
            setAttribute(libraryElement, Many_idAttrName, db2LibId);
            libraryElement.addNode(new Text("\n" + indentation  + "    "));
            //      <fileset dir="${shared.resource.dir}/db2" includes="*.jar" />
            Element filesetElement = new Element("fileset");
            setAttribute(filesetElement, "dir", "${shared.resource.dir}/db2");
            setAttribute(filesetElement, "includes", "*.jar");
            libraryElement.addNode(filesetElement);
            libraryElement.addNode(new Text("\n" + indentation));
            list.add(libraryElement);
        }

        if(appcenterDBType.equals("mysql")){
            list.add(new Text("\n\n" + indentation));
            list.add(new Comment(" Declare the jar files for MySQL access through JDBC. "));
            list.add(new Text("\n" + indentation));

            //      <library id="MySQLLib">
            Element libraryElement = new Element(Library_Tag);
            setAttribute(libraryElement, Many_idAttrName, mysqlLibId);
            libraryElement.addNode(new Text("\n" + indentation  + "    "));
            //      <fileset dir="${shared.resource.dir}/mysql" includes="*.jar" />
            Element filesetElement = new Element("fileset");
            setAttribute(filesetElement, "dir", "${shared.resource.dir}/mysql");
            setAttribute(filesetElement, "includes", "*.jar");
            libraryElement.addNode(filesetElement);
            libraryElement.addNode(new Text("\n" + indentation));
            list.add(libraryElement);
        }

        if(appcenterDBType.equals("oracle")){
            list.add(new Text("\n\n" + indentation));
            list.add(new Comment(" Declare the jar files for Oracle access through JDBC. "));
            list.add(new Text("\n" + indentation));

            //      <library id="OracleLib">
            Element libraryElement = new Element(Library_Tag);
            setAttribute(libraryElement, Many_idAttrName, oracleLibId);
            libraryElement.addNode(new Text("\n" + indentation  + "    "));
            //      <fileset dir="${shared.resource.dir}/oracle" includes="*.jar" />
            Element filesetElement = new Element("fileset");
            setAttribute(filesetElement, "dir", "${shared.resource.dir}/oracle");
            setAttribute(filesetElement, "includes", "*.jar");
            libraryElement.addNode(filesetElement);
            libraryElement.addNode(new Text("\n" + indentation));
            list.add(libraryElement);
        }

        if(appcenterDBType.equals("sqlserver")){
            list.add(new Text("\n\n" + indentation));
            list.add(new Comment(" Declare the jar files for SQL Server access through JDBC. "));
            list.add(new Text("\n" + indentation));

            //      <library id="SQLServerLib">
            Element libraryElement = new Element(Library_Tag);
            setAttribute(libraryElement, Many_idAttrName, sqlserverLibId);
            libraryElement.addNode(new Text("\n" + indentation + "    "));
            //      <fileset dir="${shared.resource.dir}/sqlserver" includes="*.jar" />
            Element filesetElement = new Element("fileset");
            setAttribute(filesetElement, "dir", "${shared.resource.dir}/sqlserver");
            setAttribute(filesetElement, "includes", "*.jar");
            libraryElement.addNode(filesetElement);
            libraryElement.addNode(new Text("\n" + indentation));
            list.add(libraryElement);
        }

        //      <!-- Declare the ... database. -->
        list.add(new Text("\n\n" + indentation));
        list.add(new Comment(" Declare the "+appcenterDescription+" database. "));
        list.add(new Text("\n" + indentation));

        String installedPassword = appcenterUserPassword;
        try{
            // Only a non-empty password is encoded; null or empty is passed on as is.
            if(appcenterUserPassword!=null && !"".equals(appcenterUserPassword)){
                installedPassword = WASLibertyUtil.encodePassword(libertyInstallDir, appcenterUserPassword, "xor", null);
                System.out.println("Encoding password for Liberty");
            }
        }
        catch(Throwable t){
            // Mask the password in the message before printing it
            String message = String.valueOf(t.getMessage()).replace(appcenterUserPassword, "************");
            // The catch is reached only after the non-empty check passed, so the replace target is
            // never null or empty. String.valueOf turns a null message into "null" instead of
            // failing.
            System.out.println("Failed to encode password for Liberty: " + message);
        }

        // App Center data sources are always non-transactional and carry no extra properties.
        addDataSourceElement(appcenterDBType, appcenterDBDriverClass, appcenterDBHost, appcenterDBPort, appcenterDBURL, appcenterUserName, installedPassword, appcenterDBName,  appcenterSchema, true, new DataSourcePropertyItem[0], appcenterJNDIName, derbyLibId, db2LibId, mysqlLibId, oracleLibId, sqlserverLibId, indentation, list);

        // Add the final blank line.
        list.add(new Text("\n\n" + indentation));

        // Insert the nodes into the existing block or append them.
        if (insertionPoint != null) {
            // The end comment's index is looked up after the block was emptied, and the nodes go
            // in consecutively before it.
            int insertionIndex = serverElement.nodeIndexOf(insertionPoint);
            for (int i=0; i < list.size(); i++)
                serverElement.addNode(insertionIndex + i, list.get(i));
        } else {
            for (Node n : list)
                serverElement.addNode(n);
        }

        // ... if this is a complete new block, then append the end comment.
        if (insertionPoint == null) {
            serverElement.addNode(new Comment(END_COMMENT));
            serverElement.addNode(new Text("\n\n"));
        }
        return removedDerbyLibrary;
    }

     /*
      * Sets the commonLibraryRef attribute of the classloader element to the JDBC libraries
      * required by the data sources.
      */
     private static void addDatasourceCommonLibraryRef(Element classLoaderElement, DataSourceItem[] datasources, String derbyLibId, String db2LibId, String mysqlLibId, String oracleLibId, String sqlserverLibId) {
         Vector<String> requiredRefs = new Vector<String>();
         for (DataSourceItem ds : datasources) {
             // Only data sources that ask for a library reference in the application are
             // considered.
             if (ds.isLibertyLibReferenceInAppRequired()) {
                 String lib = null;
                 // A DBMS outside these five, such as "none", leaves lib null and adds no
                 // reference.
                 if ("derby".equals(ds.getDBMS()))
                     lib = derbyLibId;
                 if ("db2".equals(ds.getDBMS()))
                     lib = db2LibId;
                 if ("mysql".equals(ds.getDBMS()))
                     lib = mysqlLibId;
                 if ("oracle".equals(ds.getDBMS()))
                     lib = oracleLibId;
                 if ("sqlserver".equals(ds.getDBMS()))
                     lib = sqlserverLibId;

                 // A shared JDBC driver uses the shared library instead.
                 //
                 if (lib != null && ds.isLibertySharedJDBCDriver()) {
                     lib = makeJDBCSharedLibraryName(ds.getDBMS());
                 }

                 // Ids are kept in first-seen order without duplicates and joined with ", ".
                 // Example: a derby data source and two db2 data sources, with db2LibId
                 // "P/DB2Lib", give "DerbyLib, P/DB2Lib".
                 if (lib != null && !requiredRefs.contains(lib))
                     requiredRefs.add(lib);
             }
         }

         // With no reference the attribute is left off rather than set empty.
         if (requiredRefs.size() == 0)
             return;

         String commonLibraryRefValue = requiredRefs.elementAt(0);
         for (int i=1; i < requiredRefs.size(); i++)
             commonLibraryRefValue += ", " + requiredRefs.elementAt(i);

         classLoaderElement.setAttribute("commonLibraryRef", commonLibraryRefValue);
     }

    /**
     * Adds a <clusterMember> element for a member of a Liberty collective.
     */
    private static void augmentLibertyCollectiveConfig(Document document, String installationId, String configureTaskName, final LibertyCollectiveItem collectiveItem, DecentXMLHelper.CommentStyle commentStyle) {
        // Only a member of a collective topology gets a clusterMember. A controller or a
        // non-collective server gets nothing here.
        if (collectiveItem.isLibertyCollectiveTopology()) {
            Element serverElement = DecentXMLHelper.ensureElement(document, Server_Tag, true, 0 );
            if (collectiveItem.isMemberConfig()) {
                String clusterMemberName = collectiveItem.getClusterName();
                if (!DecentXMLHelper.processNamedElement(serverElement,
                        new DecentXMLHelper.NamedElementMatcher(ClusterMember_Tag, Many_NameAttr, collectiveItem.getClusterName()),
                        installationId, configureTaskName,
                        CLUSTER_MEMBER_COMMENT_1, CLUSTER_MEMBER_COMMENT_2,
                        false, // DO NOT add the softTab
                        true, // install element to be cut down
                        commentStyle)) {
                    Element clusterMemberElement = new Element(ClusterMember_Tag);
                    clusterMemberElement.setAttribute(Many_NameAttr, clusterMemberName);
                    DecentXMLHelper.insertNode(serverElement,
                            clusterMemberElement,
                            1, // indent
                            DecentXMLHelper.buildNamedElementComment(installationId, configureTaskName, CLUSTER_MEMBER_COMMENT_1, CLUSTER_MEMBER_COMMENT_2, commentStyle),
                            false); // already added softTab
                }
            }
        }
    }

    /**
     * Adds the Trust Association Interceptor element and its security constraints.
     */
     private static void createTAIElement(Document document, String installId, String configurationTaskName, TAIItem taiItem, DecentXMLHelper.CommentStyle commentStyle){
         Element serverElement = DecentXMLHelper.ensureElement(document, Server_Tag, true, 0 );

         // Ensure a user registry: create an empty <basicRegistry> unless an <ldapRegistry> exists.
         if (DecentXMLHelper.ensureElement(serverElement, LdapRegistry_Tag, false, 1 ) == null)
             DecentXMLHelper.ensureElement(serverElement, BasicRegistry_Tag, true, 1 );

         String taiFeatureName = taiItem.getLibertyFeatureName();
         String taiId = taiItem.getId();
         Element taiElement = null;
         boolean taiElementExists = false;
         if (!DecentXMLHelper.processNamedElement(serverElement,
                 new DecentXMLHelper.NamedElementMatcher(taiFeatureName, Many_idAttrName, taiId),
                 installId, configurationTaskName,
                 TAI_COMMENT_1, TAI_COMMENT_2,
                 true,  // add the softTab
                 true, // install element to be cut down
                 commentStyle)) {
             // A new TAI element is built detached. It is placed in server only after its
             // constraints are worked out below.
             taiElement = new Element(taiFeatureName);
             setAttribute(taiElement, Many_idAttrName, taiId);
             taiElementExists = false;
         }

         if (taiElement==null) {
             taiElement = DecentXMLHelper.ensureElement(serverElement, new DecentXMLHelper.NamedElementMatcher(taiFeatureName, Many_idAttrName, taiId));
             taiElementExists = true;
         }

         ArrayList<Node> nodesToAdd = new ArrayList<Node>();

         List<TAIItem.SecurityConstraint> securityConstraints = taiItem.getSecurityConstraints();

         for (TAIItem.SecurityConstraint securityConstraint: securityConstraints) {

             String securedURLs = securityConstraint.getSecuredURLs();
             String httpMethods = securityConstraint.getHttpMethods();
             String scope = securityConstraint.getScope();

             Element securityConstraintElement = null;

             // Against a new, empty TAI element nothing matches, so every constraint is added.
             // Against an existing one, a constraint is skipped when one with the same securedURLs
             // is already there, whatever its methods or scope.
             if (!DecentXMLHelper.processNamedElement(taiElement,
                     new SecurityConstraintElementMatcher("securityConstraint", "securedURLs", securedURLs),
                     installId, configurationTaskName,
                     TAI_SECURITY_CONSTRAINT_COMMENT_1, TAI_SECURITY_CONSTRAINT_COMMENT_2,
                     true,  // add the softTab
                     true, // install element to be cut down
                     commentStyle)) {
                 securityConstraintElement = new Element("securityConstraint");
                 setAttribute(securityConstraintElement, "securedURLs", securedURLs);

                 // Empty or null httpMethods and scope leave the attribute off.
                 if (httpMethods != null && !"".equals(httpMethods))
                     setAttribute(securityConstraintElement, "httpMethods", httpMethods);

                 if (scope != null && !"".equals(scope))
                     setAttribute(securityConstraintElement, "scope", scope);

                 nodesToAdd.add(securityConstraintElement);
             }
         }

         if (!taiElementExists) {
             DecentXMLHelper.insertNode(serverElement,
                     taiElement,
                     1, // indent
                     DecentXMLHelper.buildNamedElementComment(installId, configurationTaskName, TAI_COMMENT_1, TAI_COMMENT_2, commentStyle),
                     true); // add the softTab
         }

         // Constraints are inserted only now, when taiElement is attached, new or existing; they
         // go in at indentation level 2.
         for (Node securityConstraintElement: nodesToAdd) {
             DecentXMLHelper.insertNode(taiElement,
                     securityConstraintElement,
                     2, // indent
                     DecentXMLHelper.buildNamedElementComment(installId, configurationTaskName, TAI_SECURITY_CONSTRAINT_COMMENT_1, TAI_SECURITY_CONSTRAINT_COMMENT_2, commentStyle),
                     false); // already added softTab
         }
     }


    //
    // Create Application Prefix
    //
    private static String makeJNDIPrefix(WebApplicationItem webapp) {
        // The prefix always ends with '/'. Example: override "mfp" and property "x" give "mfp/x".
        // Without an override, the prefix comes from the context root.
        return webapp.getJndiPrefixOverride() != null ? webapp.getJndiPrefixOverride() + "/" : WebApplicationItem.makeIDFromContextRoot(webapp.getContextRoot()) + "/";
    }


    //
    // Create JNDI name
    //
    private static String makeJNDIName(WebApplicationItem webapp, JNDIPropertyItem property) {
        return makeJNDIPrefix(webapp) + property.getName();
    }

    /**
     * Build the name for a shared JDBC library
     * @param dbms
     * @return the library id
     */
    private static String makeJDBCSharedLibraryName(String dbms) {
        // Example: "db2" gives "MobileFirst/JDBC/db2". The same name serves as the library id and
        // as the data source libraryRef, so both must come from here.
        return "MobileFirst/JDBC/"+dbms;
    }

    private static Element makeJDBCLibrary(String id, DataSourceItem dataSource) {
        Element libraryElement = new Element(Library_Tag);
        setAttribute(libraryElement, Many_idAttrName, id);
        libraryElement.addNode(new Text("\n        "));
        libraryElement.addNode(createFilesetElementForJDBCDriver(dataSource));
        libraryElement.addNode(new Text("\n    "));
        return libraryElement;
    }

    /**
     * If a data source uses a shared JDBC driver, then make sure that the library representing it
     * is in server.xml.
     * @param document
     * @param apps
     * @param installationId
     * @param configureTaskName
     * @param commentStyle
     */
    private static void ensureSharedJDBCDriverLib(Document document, WebApplicationItem[] apps,
            String installationId, String configureTaskName,
            DecentXMLHelper.CommentStyle commentStyle) {
        boolean sharedDrivers = false;
        DataSourceItem dataSourcePrototype = null;
        // The last shared-driver data source across all applications supplies the DBMS and the
        // driver files. Only one shared library is ensured, so only that one DBMS gets a library.
        for (WebApplicationItem app : apps) {
            DataSourceItem[] ds = app.getDataSources();
            for (DataSourceItem datasource : ds) {
                if (datasource.isLibertySharedJDBCDriver()) {
                    sharedDrivers = true;
                    dataSourcePrototype = datasource;
                }
            }
        }

        if (sharedDrivers) {
            // Looked up without creating. In mainInstallRalsalorProject the server element
            // already exists, because augmentWebContainerElementsAndCreateIfRequired ran first
            // with creation on.
            Element serverElement = DecentXMLHelper.ensureElement(document, Server_Tag, false, 0 );
            String libraryId = makeJDBCSharedLibraryName(dataSourcePrototype.getDBMS());

            DecentXMLHelper.ElementMatcher matcher = new DecentXMLHelper.NamedElementMatcher(Library_Tag, Many_idAttrName, libraryId);
            if (!DecentXMLHelper.processNamedElement(serverElement,
                    matcher,
                    installationId, configureTaskName,
                    SHARED_JDBC_COMMENT_1, SHARED_JDBC_COMMENT_2,
                    true, // add soft tab
                    true, // install element to be cut down
                    commentStyle)) {
                // Then we need to add this <library> element.
                Element library = makeJDBCLibrary(libraryId, dataSourcePrototype);
                DecentXMLHelper.insertNode(serverElement, library, 1, DecentXMLHelper.buildNamedElementComment(installationId, configureTaskName, SHARED_JDBC_COMMENT_1, SHARED_JDBC_COMMENT_2, commentStyle), false);
            }
        }
    }

    /**
     * If there is a library for the shared JDBC driver, then remove it.
     * @param document
     * @param apps
     * @param installationId
     * @param configureTaskName
     * @param commentStyle
     */
    private static void removeSharedJDBCDriverLib(Document document,
                                                  WebApplicationItem[] apps,
                                                  String installationId,
                                                  String configureTaskName,
                                                  DecentXMLHelper.CommentStyle commentStyle) {
        boolean sharedDrivers = false;
        DataSourceItem dataSourcePrototype = null;
        // This selection must stay identical to the one in ensureSharedJDBCDriverLib, so that
        // removal computes the same library id.
        for (WebApplicationItem app : apps) {
            DataSourceItem[] ds = app.getDataSources();
            for (DataSourceItem datasource : ds) {
                if (datasource.isLibertySharedJDBCDriver()) {
                    sharedDrivers = true;
                    dataSourcePrototype = datasource;
                }
            }
        }

        if (sharedDrivers) {
            // Remove the library if it is part of the commented block for this installation
            Element serverElement = DecentXMLHelper.ensureElement(document, Server_Tag, false, 0 );
            String libraryId = makeJDBCSharedLibraryName(dataSourcePrototype.getDBMS());
            DecentXMLHelper.ElementMatcher matcher = new DecentXMLHelper.NamedElementMatcher(Library_Tag, Many_idAttrName, libraryId);
            DecentXMLHelper.processNamedElement(serverElement,
                                                matcher,
                                                installationId, configureTaskName,
                                                SHARED_JDBC_COMMENT_1,
                                                SHARED_JDBC_COMMENT_2,
                                                true, // remove soft tab
                                                false, // not install
                                                commentStyle);
        }
    }

    /*
     * Tells whether both admin and config data sources are among the web applications.
     */
    private static boolean isAdminAndConfigProcessedTogether(WebApplicationItem[] webapps) {

        Set<String> dbmsKinds = new HashSet<String>();
        if (webapps != null){
            for (WebApplicationItem webapp: webapps) {
                for (DataSourceItem ds: webapp.getDataSources()) {
                    dbmsKinds.add(ds.getDBMSKind());
                }
            }
        }

        // True only when data sources of both kinds are present across all web applications. Null
        // webapps gives false.
        return ( dbmsKinds.contains("MobileFirstAdmin") && dbmsKinds.contains("MobileFirstConfig") );
    }

    /*
     * Find the web application with an admin data source, if there is one.
     */
    private static WebApplicationItem getAdminWebApp(WebApplicationItem[] webapps) {

        for (WebApplicationItem webapp: webapps) {
            for (DataSourceItem ds: webapp.getDataSources()) {
                if ("MobileFirstAdmin".equals(ds.getDBMSKind()))
                    return webapp;
            }
        }

        // Null when no application has an admin data source.
        return null;
    }


    /*
     * Returns the kind of the first data source of the web application, or null.
     */
    private static String getDataSourcesKindForWebApp(WebApplicationItem webapp) {
        String kind = null;
        if (webapp != null) {
            DataSourceItem[] dataSources = webapp.getDataSources();
            // Only the first data source decides. An application without data sources yields null.
            for (int index = 0, count = dataSources.length; index < count; ++index) {
                DataSourceItem ds = dataSources[index];
                kind = ds.getDBMSKind();
                break;
            }
        }

        return kind;
    }

    /*
     * Tells whether a JDBC <library> element must be declared for the data source.
     */
    private static boolean requireLibraryElement(DataSourceItem dataSource, WebApplicationItem[] webapps) {
        // False only when admin and config are processed together and this is the config data
        // source. The config application then reuses the library declared for admin, whose id
        // carries the admin prefix.
        return !isAdminAndConfigProcessedTogether(webapps) || !"MobileFirstConfig".equals(dataSource.getDBMSKind());
    }


    /**
     * Adds the web application, JNDI property, library and dataSource
     * elements for the web applications, inside a block delimited by
     * comments naming the configure task and the installation id.
     *
     * In update mode the elements are inserted within the existing block,
     * and nothing is done if there is no such block.
     *
     * @return true if a Derby library is needed and not in update mode
     */
    private static boolean addRalsalorApplicationAndDataSourceElements(Document document,
                                                         String installationId,
                                                         String configurationTaskName,
                                                         WebApplicationItem[] webapps,
                                                         boolean updateMode) {

        String beginComment = MessageFormat.format(BEGIN_RALSALOR_COMMENT_FMT, configurationTaskName, installationId);
        String endComment = MessageFormat.format(END_RALSALOR_COMMENT_FMT, configurationTaskName, installationId);

        Element serverElement = DecentXMLHelper.ensureElement(document, Server_Tag, true, 0 );

        // In update mode the elements are added within the existing block,
        // so find the place where to do the update
        int insertIndexForUpdate =  !updateMode ? -1 : DecentXMLHelper.getInsertionIndexWithinSection(serverElement, beginComment, endComment);
        Node insertPointForUpdate = insertIndexForUpdate != -1 ? serverElement.getNode(insertIndexForUpdate) : null;

        boolean needDerbyLibrary = false;

        for (WebApplicationItem webapp: webapps) {
            DataSourceItem[] dataSources = webapp.getDataSources();
            // getDataSourceOfType throws when two data sources of one type use different drivers.
            // This happens before the block is started, although the server element may already
            // have been created.
            if (getDataSourceOfType("derby", dataSources) != null) {
                needDerbyLibrary = true;
            }
        }

        if (updateMode) {
            // no block to update
            if (insertIndexForUpdate == -1) {
                // Always false here, since updateMode is true.
                return needDerbyLibrary && !updateMode;
            }
        }

        if (needDerbyLibrary && !updateMode) {
            DecentXMLHelper.CommentStyle europeanCommentStyle = new DecentXMLHelper.CommentStyle(true, false);
            augmentDerbyLibraryElement(document, installationId, configurationTaskName, europeanCommentStyle);
        }

        // If there is no block, start a new one.
        String indentation = "    ";
        if ((insertIndexForUpdate == -1)) {
            serverElement.addNode(new Text("\n" + indentation));
            serverElement.addNode(new Comment(beginComment));
        }

        ArrayList<Node> list = new ArrayList<Node>();

        boolean applicationEltAdded = false;
        boolean firstApplicationElt = true;
        for (WebApplicationItem webapp: webapps) {

            applicationEltAdded = true;

            String applicationId = WebApplicationItem.makeIDFromContextRoot(webapp.getContextRoot());

            // When admin and config are processed together, config uses the admin prefix for libraries and jndi
            String kind = getDataSourcesKindForWebApp(webapp);
            // A config application processed together with admin takes the admin prefix for its
            // library ids. With admin prefix "A/", its DB2 id is "A/DB2Lib", matching the library
            // declared for admin.
            String jndiPrefix = "MobileFirstConfig".equals(kind) && isAdminAndConfigProcessedTogether(webapps) ? makeJNDIPrefix(getAdminWebApp(webapps)) : makeJNDIPrefix(webapp);

            String derbyLibId = DERBY_LIB_ID;
            // In update mode the config application uses a prefixed Derby id only if such a
            // library already exists; otherwise the plain DERBY_LIB_ID stays.
            if (updateMode && "MobileFirstConfig".equals(kind) && isAdminAndConfigProcessedTogether(webapps) && (getDataSourceOfType("derby", getAdminWebApp(webapps).getDataSources()) != null)) {
                String libraryIdValue = jndiPrefix + DERBY_LIB_ID;
                // reuse the existing library element if there is one
                Element libraryElement = DecentXMLHelper.ensureElement(serverElement, new DecentXMLHelper.NamedElementMatcher(Library_Tag, Many_idAttrName, libraryIdValue));
                if (libraryElement != null) {
                    derbyLibId = libraryIdValue;
                }
            }

            String db2LibId  = jndiPrefix + "DB2Lib";
            String mysqlLibId = jndiPrefix + "MySQLLib";
            String oracleLibId = jndiPrefix + "OracleLib";
            String sqlserverLibId = jndiPrefix + "SQLServerLib";

             // separate applications with 2 newlines
             if (!updateMode) {
                  // Outside update mode every application starts with a blank line. In update mode
                  // the first application gets none.
                  list.add(new Text("\n" + "\n" + indentation));
             }
             else {
                 if (firstApplicationElt) {
                     firstApplicationElt = false;
                 }
                 else {
                     list.add(new Text("\n" + "\n" + indentation));
                 }
             }

             list.add(new Comment(" Declare the "+webapp.getDescription()+" application. "));
             list.add(new Text("\n" + indentation));

             Element applicationElement = new Element("application");
             setAttribute(applicationElement, "id", applicationId);
             setAttribute(applicationElement, "name", applicationId);
             setAttribute(applicationElement, "location", webapp.getWarFileName());
             setAttribute(applicationElement, "type", "war");

             if (webapp.getSecurityRoleItem() != null) {
                 addSecurityRoles(applicationElement, webapp.getSecurityRoleItem(), 2);
             }

             // add the classloader element if a library is present
             String classloaderMode = webapp.getWASLibertyClassLoaderMode().equals(WebApplicationItem.ClassLoaderMode.PARENT_FIRST) ? "parentFirst" : "parentLast";
             LibraryItem library = webapp.getLibrary();
             if (library != null) {

                 applicationElement.addNode(new Text("\n" + indentation + "    "));

                 Element classloaderElement = new Element("classloader");
                 setAttribute(classloaderElement, "delegation", classloaderMode);

                 addDatasourceCommonLibraryRef(classloaderElement,
                                                webapp.getDataSources(),
                                                derbyLibId, db2LibId, mysqlLibId,
                                                oracleLibId, sqlserverLibId);
                 classloaderElement.addNode(new Text("\n" + indentation + "    " + "    "));
                 Element commonLibraryElement = library.isWASLibertyPrivate() ? new Element("privateLibrary") : new Element("commonLibrary");
                 // The library id is fixed per installation: mfplib_ followed by installationId.
                 setAttribute(commonLibraryElement, "id", "mfplib_"+installationId);
                 commonLibraryElement.addNode(new Text("\n" + indentation + "    " + "    " + "    "));
                 LibraryFileItem[] jars = library.getJars();

                 if (jars.length > 0){
                     // fileset
                     Element filesetElement = new Element("fileset");
                     // The library directory is appended to ${shared.resource.dir} with no
                     // separator, so any leading '/' has to come from getWASLibertyLibDir.
                     setAttribute(filesetElement, "dir", "${shared.resource.dir}" + library.getWASLibertyLibDir());
                     // Jar names are joined with ',' and no spaces: a.jar and b.jar give
                     // includes="a.jar,b.jar". With no jars, this fileset is not written.
                     StringBuilder concatenatedJars = new StringBuilder();
                      for (int i = 0; i < jars.length; i++) {
                         if (i > 0) {
                             concatenatedJars.append(',');
                         }
                         concatenatedJars.append(jars[i].getName());
                          }
                      setAttribute(filesetElement, "includes", concatenatedJars.toString());
                      commonLibraryElement.addNode(filesetElement);
                 }

                 // liberty jar files
                 Iterator<String> it = library.getLibertyLibraries();

                 // Each Liberty jar gets its own fileset under ${wlp.install.dir}/lib.
                 while (it.hasNext())
                 {
                     String libertyJar = it.next();
                     Element filesetElement = new Element("fileset");
                     filesetElement.setAttribute("dir","${wlp.install.dir}/lib");
                     filesetElement.setAttribute("includes",libertyJar);
                     commonLibraryElement.addNode(new Text("\n" + indentation + "    " + "    " + "    "));
                     commonLibraryElement.addNode(filesetElement);

                 }
                 commonLibraryElement.addNode(new Text("\n" + indentation + "    " + "    "));
                 classloaderElement.addNode(commonLibraryElement);
                 classloaderElement.addNode(new Text("\n" + indentation + "    "));
                 applicationElement.addNode(classloaderElement);
             }
             else if (webapp.getWASLibertyClassLoaderMode().equals(WebApplicationItem.ClassLoaderMode.PARENT_LAST))
             {
                 // This also needs a classloader element.
                 applicationElement.addNode(new Text("\n" + indentation + "    "));

                 // Without a library, parentFirst needs no classloader element but parentLast
                 // does, so that delegation can be set. Here classloaderMode is always parentLast.
                 Element classloaderElement = new Element("classloader");
                 setAttribute(classloaderElement, "delegation", classloaderMode);

                 addDatasourceCommonLibraryRef(classloaderElement, webapp.getDataSources(), derbyLibId, db2LibId, mysqlLibId, oracleLibId, sqlserverLibId);
                 classloaderElement.addNode(new Text("\n" + indentation + "    " + "    "));
                 applicationElement.addNode(classloaderElement);
             }
             applicationElement.addNode(new Text("\n" + indentation));
             list.add(applicationElement);
             list.add(new Text("\n" + "\n" + indentation));

             list.add(new Comment(" Declare the JNDI properties for the "+webapp.getDescription()+". "));

             // Defaults not overridden by an explicit property
             for (JNDIPropertyItem property : webapp.getJNDIPropertiesDefaults()) {
                 // A default is skipped when an explicit property has the same name. Each JNDI
                 // name is thus written once, with defaults first.
                 if (!Util.hasJNDIProperty(property.getName(),webapp.getJNDIProperties())){
                     list.add(new Text("\n" + indentation));
                     addJNDIEnvironmentEntry(makeJNDIName(webapp, property), property.getType(), property.getValue(), false, list);
                 }
             }

             for (JNDIPropertyItem property : webapp.getJNDIProperties()) {
                 list.add(new Text("\n" + indentation));
                 addJNDIEnvironmentEntry(makeJNDIName(webapp, property), property.getType(), property.getValue(), false, list);
             }

             list.add(new Text("\n" + indentation));

              DataSourceItem[] dataSources = webapp.getDataSources();

             // Add the jar files for access to the datasources required for this application.

             DataSourceItem db2DataSource = getDataSourceOfType("db2", dataSources);
             // No library is declared for a shared driver, which uses the shared library instead.
             // None is declared either for the config data source when admin and config are
             // processed together.
             if (db2DataSource != null && !db2DataSource.isLibertySharedJDBCDriver() && requireLibraryElement(db2DataSource, webapps) ) {
                  list.add(new Text("\n" + "\n" + indentation));
                  list.add(new Comment(" Declare the jar files for DB2 access through JDBC. "));
                  list.add(new Text("\n" + indentation));
                  Element libraryElement = new Element(Library_Tag);
                  setAttribute(libraryElement, Many_idAttrName, db2LibId);
                  libraryElement.addNode(new Text("\n" + indentation + "    "));
                  libraryElement.addNode(createFilesetElementForJDBCDriver(db2DataSource));
                  libraryElement.addNode(new Text("\n" + indentation));
                  list.add(libraryElement);
             }

             DataSourceItem mysqlDataSource = getDataSourceOfType("mysql", dataSources);
             if (mysqlDataSource != null && !mysqlDataSource.isLibertySharedJDBCDriver() && requireLibraryElement(mysqlDataSource, webapps)) {
                   list.add(new Text("\n" + "\n" + indentation));
                   list.add(new Comment(" Declare the jar files for MySQL access through JDBC. "));
                   list.add(new Text("\n" + indentation));
                   Element libraryElement = new Element(Library_Tag);
                   setAttribute(libraryElement, Many_idAttrName, mysqlLibId);
                   libraryElement.addNode(new Text("\n" + indentation + "    "));
                   libraryElement.addNode(createFilesetElementForJDBCDriver(mysqlDataSource));
                   libraryElement.addNode(new Text("\n" + indentation));
                   list.add(libraryElement);
              }

           DataSourceItem oracleDataSource = getDataSourceOfType("oracle", dataSources);
           if (oracleDataSource != null && !oracleDataSource.isLibertySharedJDBCDriver() && requireLibraryElement(oracleDataSource, webapps)) {
                 list.add(new Text("\n" + "\n" + indentation));
                 list.add(new Comment(" Declare the jar files for Oracle access through JDBC. "));
                 list.add(new Text("\n" + indentation));
                 Element libraryElement = new Element(Library_Tag);
                 setAttribute(libraryElement, Many_idAttrName, oracleLibId);
                 libraryElement.addNode(new Text("\n" + indentation + "    "));
                 libraryElement.addNode(createFilesetElementForJDBCDriver(oracleDataSource));
                 libraryElement.addNode(new Text("\n" + indentation));
                 list.add(libraryElement);
            }

          DataSourceItem sqlserverDataSource = getDataSourceOfType("sqlserver", dataSources);
          if (sqlserverDataSource != null && !sqlserverDataSource.isLibertySharedJDBCDriver() && requireLibraryElement(sqlserverDataSource, webapps)) {
                 list.add(new Text("\n" + "\n" + indentation));
                 list.add(new Comment(" Declare the jar files for SQL Server access through JDBC. "));
                 list.add(new Text("\n" + indentation));
                 Element libraryElement = new Element(Library_Tag);
                 setAttribute(libraryElement, Many_idAttrName, sqlserverLibId);
                 libraryElement.addNode(new Text("\n" + indentation + "    "));
                 libraryElement.addNode(createFilesetElementForJDBCDriver(sqlserverDataSource));
                 libraryElement.addNode(new Text("\n" + indentation));
                 list.add(libraryElement);
          }

             // Add the datasource element(s); the jndi prefix is the ID of the web application.
             boolean nonTransactional = true;
             for (DataSourceItem ds : dataSources) {
                  list.add(new Text("\n" + "\n" + indentation));
                  list.add(new Comment(" Declare the "+ds.getDescription()+". "));
                  list.add(new Text("\n" + indentation));
                  // The data source JNDI name uses the application id, not jndiPrefix, so a prefix
                  // override does not apply here. Example: id "app" and JNDI name "jdbc/x" give
                  // "app/jdbc/x".
                  addDataSourceElement(ds,
                                        applicationId + '/',
                                        nonTransactional,
                                        derbyLibId, db2LibId, mysqlLibId, oracleLibId, sqlserverLibId,
                                        indentation,
                                        list);
            }
        }


        // Add the final blank line if we are not in update mode or if in update mode and we added application elements.
        if ((!updateMode ) ||
             (updateMode && applicationEltAdded)) {
             list.add(new Text("\n"+"\n"+indentation));
        }

        // In update mode, add all items at the position found in the block,
        // else append them.
        if (updateMode) {
            // The insertion index is looked up just before use, and the nodes go in before the
            // recorded point in list order.
            int insertionIndex = serverElement.nodeIndexOf(insertPointForUpdate);
            for (Node n : list)
                serverElement.addNode(insertionIndex++, n);
        } else  {
            for (Node n : list)
                serverElement.addNode(n);

            // The end comment is written only when a new block was started.
            serverElement.addNode(new Comment(endComment));
            serverElement.addNode(new Text("\n"+"\n"));
        }

        // True when some application uses Derby and this is not update mode.
        return needDerbyLibrary && !updateMode;
    }

    /*
     * Returns the data source of the given type, or null. Several data sources of the
     * same type must use the same JDBC driver files.
     */
    private static DataSourceItem getDataSourceOfType(String dbms, DataSourceItem[] dataSources) {
        DataSourceItem found = null;
        for (DataSourceItem ds : dataSources) {
            if (ds.getDBMS().equals(dbms)) {
                if (found == null) {
                    found = ds;
                }
                else {
                    // one library is declared per type, so the drivers must be the same
                    boolean sameDriverFiles = found.getWASLibertyDriverDir().equals(ds.getWASLibertyDriverDir());
                    if (sameDriverFiles) {
                        File[] foundDriverFiles = found.getDriverPath();
                        File[] otherDriverFiles = ds.getDriverPath();
                        if (foundDriverFiles.length == otherDriverFiles.length) {
                            for (int i = 0; i < foundDriverFiles.length; i++) {
                                String foundBasename = foundDriverFiles[i].getName();
                                String otherBasename = otherDriverFiles[i].getName();
                                if (!foundBasename.equals(otherBasename)) {
                                    sameDriverFiles = false;
                                    break;
                                }
                            }
                        } else {
                            sameDriverFiles = false;
                        }
                    }
                    if (!sameDriverFiles)
                        throw new RuntimeException("Unsupported situation: different data sources, both of type '"+dbms+"' but with different JDBC drivers");
                }
            }
        }
        // The first matching data source, or null when none has the type.
        return found;
    }

    private static Element createFilesetElementForJDBCDriver(DataSourceItem dataSource) {
        Element filesetElement = new Element("fileset");
        setAttribute(filesetElement, "dir", dataSource.getWASLibertyDriverDir());
        File[] jars = dataSource.getDriverPath();
        StringBuilder concatenatedJars = new StringBuilder();
        // Base names only; the directory comes from the data source. Example: /d/x.jar and
        // /d/y.jar give includes="x.jar,y.jar".
        for (int i = 0; i < jars.length; i++) {
            if (i > 0) {
                concatenatedJars.append(',');
            }
            concatenatedJars.append(jars[i].getName());
        }
        setAttribute(filesetElement, "includes", concatenatedJars.toString());
        return filesetElement;
    }

    /**
     * Produces true if the <server> element contains a <library id="DerbyLib"> element
     * between beginIndex and endIndex.
     *
     * @param serverElement
     * @return whether such a library element is present
     */
    private static boolean hasDerbyLibrary(Element serverElement, int beginIndex, int endIndex) {
        // The range includes both comments. A missing or misordered pair gives false.
        if (beginIndex >= 0 && endIndex > beginIndex) {
            List<Node> serverChildren = serverElement.getNodes();
            for (int i = beginIndex; i <= endIndex; i++) {
                Node serverChild = serverChildren.get(i);
                if (serverChild instanceof Element && Library_Tag.equals(((Element) serverChild).getName())) {
                    Element libraryElement = (Element) serverChild;
                    if (DERBY_LIB_ID.equals(libraryElement.getAttributeValue("id"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Produce true if a data source between beginIndex and endIndex references the Derby library.
     * @param serverElement
     * @param beginIndex
     * @param endIndex
     * @return whether such a data source is present
     */
    private static boolean hasDataSourceReferencingDerbyLib(Element serverElement, int beginIndex, int endIndex) {

        if (beginIndex >= 0 && endIndex > beginIndex) {
            List<Node> serverChildren = serverElement.getNodes();
            for (int i = beginIndex; i <= endIndex; i++) {
                Node serverChild = serverChildren.get(i);
                if (serverChild instanceof Element && "dataSource".equals(((Element) serverChild).getName())) {
                    Element dataSourceElement = (Element)serverChild;
                    List<Node> dataSourceChildren = dataSourceElement.getNodes();
                    int dataSourceChildrenCount = dataSourceChildren.size();
                    // Only direct jdbcDriver children are checked, and libraryRef must be exactly
                    // DERBY_LIB_ID.
                    for (int j = 0; j < dataSourceChildrenCount; j++) {
                        Node dataSourceChild = dataSourceChildren.get(j);
                        if (dataSourceChild instanceof Element && "jdbcDriver".equals(((Element) dataSourceChild).getName())) {
                            Element jdbcDriverElement = (Element) dataSourceChild;
                            if (DERBY_LIB_ID.equals(jdbcDriverElement.getAttributeValue("libraryRef")))
                                return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Removes the block delimited by the installer comments for the
     * Application Center, keeping a <basicRegistry> element that lies
     * inside the block.
     *
     * Return true if a Derby library was removed.
     */
    private static boolean removeAppCenterApplicationAndDataSourceElements(Document document) {

        boolean removedDerbyLibrary = false;

        Element serverElement = DecentXMLHelper.ensureElement(document, Server_Tag, false, 0 );
        if (serverElement != null) {
            int beginIndex = -1;
            int endIndex = -1;
            List<Node> serverChildren = serverElement.getNodes();
            int serverChildrenCount = serverChildren.size();
            for (int i = 0; i < serverChildrenCount; i++) {
                Node serverChild = serverChildren.get(i);
                if (serverChild instanceof Comment) {
                    if (BEGIN_COMMENT.equals(((Comment) serverChild).getText()))
                        beginIndex = i;
                    if (END_COMMENT.equals(((Comment) serverChild).getText()))
                        endIndex = i;
                }
            }

            // Checked before the block is removed, since both tests read the block's contents.
            boolean usesDerbyLibrary = hasDataSourceReferencingDerbyLib(serverElement, beginIndex, endIndex);
            if (usesDerbyLibrary) {
                // Counted as removed when the block itself held a DerbyLib library that its data
                // sources used.
                removedDerbyLibrary |= hasDerbyLibrary(serverElement, beginIndex, endIndex);
            }

            // find the index of the first basicRegistry element
            int basicRegistryIndex = -1;
            List<Node> serverChildrenBeforeRemoval = serverElement.getNodes();
            int serverChildrenBeforeRemovalCount = serverChildrenBeforeRemoval.size();
            // This finds the first basicRegistry anywhere among server's children. It is kept
            // below only if it lies strictly inside the block.
            for (int i = 0; i < serverChildrenBeforeRemovalCount; i++){
                Node serverChild = serverChildrenBeforeRemoval.get(i);
                if(serverChild instanceof Element){
                    Element serverChildAsElement = (Element)serverChild;
                    if(serverChildAsElement != null){
                        String serverChildText = serverChildAsElement.getName();
                        if(serverChildText != null && serverChildText.equals(BasicRegistry_Tag)){
                            basicRegistryIndex = i;
                            break;
                        }
                    }
                }
            }

            if (beginIndex >= 0 && endIndex > beginIndex) {
                // If the basicRegistry lies inside the block, remove everything but it.
                if(basicRegistryIndex > beginIndex && endIndex > basicRegistryIndex){
                    // The part after the registry is removed first so that basicRegistryIndex
                    // stays valid for the second loop. Both comments are removed; the registry
                    // stays.
                    for(int i = endIndex; i > basicRegistryIndex ; i--){
                        serverElement.removeNode(i);
                    }
                    for(int i = basicRegistryIndex - 1; i >= beginIndex; i--){
                        serverElement.removeNode(i);
                    }
                }
                else{
                    for (int i = endIndex; i >= beginIndex; i--) {
                        serverElement.removeNode(i);
                    }
                }
            }

            // The cutdown also contributes true when no library element is left afterwards.
            if (usesDerbyLibrary) {
                // The id and task name must be the same pair used when the Derby library was added
                // for the Application Center in addAppCenterApplicationAndDataSourceElements.
                DecentXMLHelper.CommentStyle europeanCommentStyle = new DecentXMLHelper.CommentStyle(true, false);
                removedDerbyLibrary |= cutdownDerbyLibraryElement(document, "applicationcenter", "installapplicationcenter", europeanCommentStyle);
            }

        }

        return removedDerbyLibrary;
    }

    /**
     * Removes the block delimited by the installer comments for this
     * installation, together with the blank text that preceded it.
     *
     * @return true if a Derby library was removed.
     */
    private static boolean removeRalsalorApplicationAndDataSourceElements(Document document,
                                                        String installationId,
                                                        String configurationTaskName) {

        String beginComment = MessageFormat.format(BEGIN_RALSALOR_COMMENT_FMT, configurationTaskName, installationId);
        String endComment = MessageFormat.format(END_RALSALOR_COMMENT_FMT, configurationTaskName, installationId);

        boolean removedDerbyLibrary = false;
        Element serverElement = DecentXMLHelper.ensureElement(document, Server_Tag, false, 0 );
        if (serverElement != null) {
            int beginIndex = -1;
            int endIndex = -1;
            List<Node> serverChildren = serverElement.getNodes();
            int serverChildrenCount = serverChildren.size();
            for (int i = 0; i < serverChildrenCount; i++) {
                Node serverChild = serverChildren.get(i);
                if (serverChild instanceof Comment) {
                    if (beginComment.equals(((Comment) serverChild).getText()))
                        beginIndex = i;
                    if (endComment.equals(((Comment) serverChild).getText()))
                        endIndex = i;
                }
            }

            // This must run before the block is removed, because it reads the dataSource elements
            // inside the block. Only a jdbcDriver whose libraryRef is exactly DERBY_LIB_ID counts.
            // A data source using a prefixed Derby id does not trigger the Derby cutdown below.
            boolean usesDerbyLibrary = hasDataSourceReferencingDerbyLib(serverElement, beginIndex, endIndex);

            if (beginIndex >= 0 && endIndex > beginIndex) {
                for (int i = endIndex; i >= beginIndex; i--) {
                    serverElement.removeNode(i);
                }
            }

            // now check if the child at the former block position is empty text (spaces)
            endIndex = beginIndex;

            // The block is gone, so beginIndex now names the node that followed it. endIndex is
            // set to that same index. If that node is blank text, beginIndex walks back over the
            // blank text nodes before the old block. The loop below then removes only those
            // preceding nodes and keeps the one that followed. Example: children [T("\n    "),
            // begin, ..., end, T("\n\n")] become [T("\n    "), T("\n\n")] once the block is
            // removed. beginIndex then moves back by one, and only the "\n    " node is removed.
            if ((endIndex != -1) ) {
                final Node current = serverElement.getNode(endIndex);
                if ((current != null) && (current instanceof Text)) {
                    final String currentText = ((Text) current).getText();
                    if (currentText.trim().isEmpty()) {
                        // extend the range back over the preceding blank text nodes
                        while (beginIndex > 0) {
                            final Node previous = serverElement.getNode(beginIndex-1);
                            if ((previous != null) && (previous instanceof Text)) {
                                final String previousText = ((Text) previous).getText();
                                if (previousText.trim().isEmpty()) {
                                    beginIndex--;
                                }
                                else break;
                            }
                            else {
                                break;
                            }
                        }
                    }
                }
            }

            // Removes endIndex - beginIndex nodes, all at position beginIndex. The count is zero
            // in three cases: no begin comment was found, the begin comment had no end after it
            // (the node there is the comment, not text), or no blank text came before the block.
            for (int i=0; i < endIndex-beginIndex; i++) {
                serverElement.removeNode(beginIndex);
            }

            if (usesDerbyLibrary) {
                DecentXMLHelper.CommentStyle europeanCommentStyle = new DecentXMLHelper.CommentStyle(true, false);
                removedDerbyLibrary = cutdownDerbyLibraryElement(document, installationId, configurationTaskName, europeanCommentStyle);
            }
        }

        return removedDerbyLibrary;
    }

    /**
     * Configures a data source from a data source item. A shared JDBC
     * driver makes the data source reference the shared libraries.
     */
    private static void addDataSourceElement(DataSourceItem ds,
                                             String jndiPrefix,
                                             boolean nonTransactional,
                                             String derbyLibId, String db2LibId, String mysqlLibId, String oracleLibId, String sqlserverLibId,
                                             String indentation,
                                             List<Node> list) {
        // The encoded password is preferred; the plain one is used only when none is encoded.
        String password = ds.getUserEncodedPassword();
        // A shared driver redirects every non-Derby library id to the shared library name; the
        // Derby id is kept.
        if (ds.isLibertySharedJDBCDriver()) {
            db2LibId   = makeJDBCSharedLibraryName("db2");
            mysqlLibId = makeJDBCSharedLibraryName("mysql");
            oracleLibId = makeJDBCSharedLibraryName("oracle");
            sqlserverLibId = makeJDBCSharedLibraryName("sqlserver");
        }
        if (password == null)
            password = ds.getUserPassword();
        addDataSourceElement(ds.getDBMS(),
                                   ds.getDriverClass(),
                                   ds.getHost(),
                                   ds.getPort(),
                                   ds.getJDBCURL(),
                                   ds.getUserName(),
                                   password,
                                   ds.getDBName(),
                                   ds.getSchema(),
                                   nonTransactional,
                                   ds.getProperties(),
                                   jndiPrefix + ds.getJNDIName(),
                                   derbyLibId, db2LibId, mysqlLibId, oracleLibId, sqlserverLibId,
                                   indentation,
                                   list);
    }

    /**
     * Configures a data source for any supported database.
     *
     * @param dbType one of "derby", "db2", "mysql", "oracle", "sqlserver" and "none".
     *
     * @param dbDriverClass Driver class, used for SQL Server.
     *
     * @param dbHost host name or IP address.
     *
     * @param dbPort port number.
     *
     * @param dbURL JDBC URL, for MySQL, Oracle and some SQL Server drivers.
     *
     * @param userName user name
     *
     * @param userPassword password
     *
     * @param dbName name of the database.
     *
     * @param schema for the data source.
     *
     * @param nonTransactional if true, includes transactional="false"
     * in the generated data source.
     *
     * @param additionalProperties additional properties for the data source,
     * the connection manager or the driver.
     *
     * @param JNDIName name of the data source.
	 *
     * @param derbyLibId specifies the Derby library to reference
     *
     * @param db2LibId specifies the DB2 library to reference
     *
     * @param mysqlLibId specifies the MySQL library to reference
     *
     * @param oracleLibId specifies the Oracle library to reference
     *
     * @param sqlserverLibId specifies the SQL Server library to reference
     *
     * @param indentation
     * @param list
     */
    private static void addDataSourceElement(String dbType,
                                             String dbDriverClass,
                                             String dbHost,
                                             String dbPort,
                                             String dbURL,
                                             String userName,
                                             String userPassword,
                                             String dbName,
                                             String schema,
                                             boolean nonTransactional,
                                             DataSourcePropertyItem[] additionalProperties,
                                             String JNDIName,
                                             String derbyLibId, String db2LibId, String mysqlLibId, String oracleLibId, String sqlserverLibId,
                                             String indentation,
                                             List<Node> list) {

        String missingDatabaseConfigurationComment =
            " Add the details of how to connect to the database here." + "\n" +
            indentation + "    " +
            "     For reference, see the documentation section \"Configuration elements in the server.xml file\" at" + "\n" +
            indentation + "    " +
            "     http://pic.dhe.ibm.com/infocenter/wasinfo/beta/index.jsp?topic=/com.ibm.websphere.wlp.nd.doc/autodita/rw4d_metatype_4ic.html ";

        Element dataSourceElement = new Element("dataSource");
        setAttribute(dataSourceElement, "jndiName", JNDIName);
        if (nonTransactional)
            setAttribute(dataSourceElement, "transactional", "false");

        // Split the properties into dataSource attributes, connectionManager attributes
        // and driver-specific properties.
        List<DataSourcePropertyItem> connectionManagerProperties = new ArrayList<DataSourcePropertyItem>();
        List<DataSourcePropertyItem> driverSpecificProperties = new ArrayList<DataSourcePropertyItem>();

        // Each property goes to exactly one place: a dataSource attribute, a connectionManager
        // attribute, or the vendor properties element. For "none" and any unknown type there is no
        // properties element, so driver-specific properties are dropped.
        for (DataSourcePropertyItem property : additionalProperties) {
            if (isLibertyDataSourceProperty(property))
                setAttribute(dataSourceElement, property.getName(), property.getValue());
            else if (isLibertyConnectionManagerProperty(property))
                connectionManagerProperties.add(property);
            else
                driverSpecificProperties.add(property);
        }

        // connectionManager, when present, is the first child, placed before the jdbcDriver.
        if (connectionManagerProperties.size() > 0) {
            dataSourceElement.addNode(new Text("\n" + indentation + "    "));
            Element connectionManagerElement = new Element("connectionManager");
            for (DataSourcePropertyItem property : connectionManagerProperties) {
                setAttribute(connectionManagerElement, property.getName(), property.getValue());
            }
            dataSourceElement.addNode(connectionManagerElement);
        }

        if(dbType.equals("none")){
            dataSourceElement.addNode(new Text("\n" + indentation + "    "));
            dataSourceElement.addNode(new Comment(missingDatabaseConfigurationComment));
        }

        if (dbType.equals("derby")) {
            dataSourceElement.addNode(new Text("\n" + indentation + "    "));
            Element jdbcDriverElement = new Element("jdbcDriver");
            setAttribute(jdbcDriverElement, "libraryRef", derbyLibId);
            dataSourceElement.addNode(jdbcDriverElement);
            dataSourceElement.addNode(new Text("\n" + indentation + "    "));
            Element propertiesElement = new Element("properties.derby.embedded");
            setAttribute(propertiesElement, "databaseName", dbName);
            // For Derby the schema is written as the user and no password is set; userName and
            // userPassword are not used.
            setAttribute(propertiesElement, "user", schema);
            for (DataSourcePropertyItem property : driverSpecificProperties) {
                setAttribute(propertiesElement, property.getName(), property.getValue());
            }
            dataSourceElement.addNode(propertiesElement);
        }
        else if (dbType.equals("db2")) {
            dataSourceElement.addNode(new Text("\n" + indentation + "    "));
            Element jdbcDriverElement = new Element("jdbcDriver");
            setAttribute(jdbcDriverElement, "libraryRef", db2LibId);
            dataSourceElement.addNode(jdbcDriverElement);
            dataSourceElement.addNode(new Text("\n" + indentation + "    "));
            Element propertiesElement = new Element("properties.db2.jcc");
            setAttribute(propertiesElement, "databaseName", dbName);
            setAttribute(propertiesElement, "serverName", dbHost);
            setAttribute(propertiesElement, "portNumber", dbPort);
            setAttribute(propertiesElement, "user", userName);
            setAttribute(propertiesElement, "password", userPassword);
            // An empty schema omits currentSchema.
            if (! schema.equals(""))
                setAttribute(propertiesElement, "currentSchema", schema);
            for (DataSourcePropertyItem property : driverSpecificProperties) {
                setAttribute(propertiesElement, property.getName(), property.getValue());
            }
            dataSourceElement.addNode(propertiesElement);

            // Commented-out template for DB2 over SSL
            dataSourceElement.addNode(new Text("\n"));
            dataSourceElement.addNode(new Text("    "));
            // A commented template follows the properties for the user to adapt. It uses a fixed
            // four-space indentation, not the indentation parameter.
            dataSourceElement.addNode(new Comment("  OPTIONAL - Update the below fields to configure IBM MobileFirst servers to communicate with DB2 over SSL  " ));
            dataSourceElement.addNode(new Text("\n"));
            dataSourceElement.addNode(new Text("    "));
            dataSourceElement.addNode(new Comment("  <properties.db2.jcc databaseName=\"update DB2 instance details\" serverName=\"update DB2 Host details\" portNumber=\"update DB2 port details\" "+"\n"+" " +
                    "user=\"update DB2 user details\" password=\"update the Password\" currentSchema=\"update DB2 Schema details\"  sslConnection=\"true\" sslTrustStoreLocation=\" Location of the trustStore - .jks file\" "+"\n"+" " +
                    "sslTrustStorePassword=\"password given for the trustStore - .jks file\"/>  "));

        }
        else if (dbType.equals("mysql")) {
            dataSourceElement.addNode(new Text("\n" + indentation + "    "));
            Element jdbcDriverElement = new Element("jdbcDriver");
            setAttribute(jdbcDriverElement, "libraryRef", mysqlLibId);
            dataSourceElement.addNode(jdbcDriverElement);
            dataSourceElement.addNode(new Text("\n" + indentation + "    "));
            Element propertiesElement = new Element("properties");
            setAttribute(propertiesElement, "URL", dbURL);
            setAttribute(propertiesElement, "user", userName);
            setAttribute(propertiesElement, "password", userPassword);
            for (DataSourcePropertyItem property : driverSpecificProperties) {
                setAttribute(propertiesElement, property.getName(), property.getValue());
            }
            dataSourceElement.addNode(propertiesElement);
        }
        else if (dbType.equals("oracle")) {
            dataSourceElement.addNode(new Text("\n" + indentation + "    "));
            Element jdbcDriverElement = new Element("jdbcDriver");
            setAttribute(jdbcDriverElement, "libraryRef", oracleLibId);
            dataSourceElement.addNode(jdbcDriverElement);
            dataSourceElement.addNode(new Text("\n" + indentation + "    "));
            Element propertiesElement = new Element("properties.oracle");
            setAttribute(propertiesElement, "driverType", "thin");
            setAttribute(propertiesElement, "URL", dbURL);
            setAttribute(propertiesElement, "user", userName);
            setAttribute(propertiesElement, "password", userPassword);
            for (DataSourcePropertyItem property : driverSpecificProperties) {
                setAttribute(propertiesElement, property.getName(), property.getValue());
            }
            dataSourceElement.addNode(propertiesElement);
        }
        else if (dbType.equals("sqlserver")) {
            dataSourceElement.addNode(new Text("\n" + indentation + "    "));
            Element jdbcDriverElement = new Element("jdbcDriver");
            setAttribute(jdbcDriverElement, "libraryRef", sqlserverLibId);
            dataSourceElement.addNode(jdbcDriverElement);
            dataSourceElement.addNode(new Text("\n" + indentation + "    "));
            Element propertiesElement;
            // The driver class picks the properties element. The two known classes take database
            // name, host and port; any other class uses the generic element with the JDBC URL.
            if (dbDriverClass.equals("com.microsoft.sqlserver.jdbc.SQLServerDriver")){
                propertiesElement = new Element("properties.microsoft.sqlserver");
                setAttribute(propertiesElement, "databaseName", dbName);
                setAttribute(propertiesElement, "serverName", dbHost);
                setAttribute(propertiesElement, "portNumber", dbPort);
            }
            else if (dbDriverClass.equals("com.ddtek.jdbc.sqlserver.SQLServerDriver")){
                propertiesElement = new Element("properties.datadirect.sqlserver");
                setAttribute(propertiesElement, "databaseName", dbName);
                setAttribute(propertiesElement, "serverName", dbHost);
                setAttribute(propertiesElement, "portNumber", dbPort);
            }
            else {
                propertiesElement = new Element("properties");
                setAttribute(propertiesElement, "URL", dbURL);
            }
            setAttribute(propertiesElement, "user", userName);
            setAttribute(propertiesElement, "password", userPassword);
            for (DataSourcePropertyItem property : driverSpecificProperties) {
                setAttribute(propertiesElement, property.getName(), property.getValue());
            }
            dataSourceElement.addNode(propertiesElement);
        }
        // The closing text puts the end tag at the given indentation.
        dataSourceElement.addNode(new Text("\n" + indentation));
        list.add(dataSourceElement);
    }

    private static boolean isLibertyDataSourceProperty(DataSourcePropertyItem property) {

        // Properties that are attributes of the dataSource element itself.

        String name = property.getName();
        // Names listed here become attributes of dataSource itself. Matching is case-sensitive.
        return
            name.equals("connectionManagerRef") ||
            name.equals("type") ||
            name.equals("connectionSharing") ||
            name.equals("isolationLevel") ||
            name.equals("statementCacheSize") ||
            name.equals("transactional") ||
            name.equals("beginTranForResultSetScrollingAPIs") ||
            name.equals("beginTranForVendorAPIs") ||
            name.equals("commitOrRollbackOnCleanup") ||
            name.equals("queryTimeout") ||
            name.equals("recoveryAuthDataRef") ||
            name.equals("syncQueryTimeoutWithTransactionTimeout") ||
            name.equals("supplementalJDBCTrace");
    }

    private static boolean isLibertyConnectionManagerProperty(DataSourcePropertyItem property) {

        // Properties that are attributes of the connectionManager element.

        String name = property.getName();
        return
            name.equals("agedTimeout") ||
            name.equals("connectionTimeout") ||
            name.equals("maxIdleTime") ||
            name.equals("maxPoolSize") ||
            name.equals("minPoolSize") ||
            name.equals("purgePolicy") ||
            name.equals("reapTime") ||
            name.equals("maxConnectionsPerThread") ||
            name.equals("numConnectionsPerThreadLocal");
    }

    /**
     * Constructs a single jndiEntry element, encoding special
     * characters in the value if and only if the type is
     * java.lang.String.
     */
    private static Element makeJNDIEnvironmentEntry(String name, String type, String value) {
        // Only String values are escaped; other types are written as given.
        if (type.equals("java.lang.String"))
            value = Util.escapeAsJavaStringLiteral(value);
        Element jndiEntryElement = new Element(JNDIEntry_Tag);
        setAttribute(jndiEntryElement, JNDIName_Attr, name);
        setAttribute(jndiEntryElement, JNDIValue_Attr, value);
        return jndiEntryElement;
    }

    /**
    * The jndi entry already exists, update it only
    */
    private static void updateJNDIEnvironmentEntry(Element jndiEntryElement, String type, String value) {
        if (type.equals("java.lang.String"))
            value = Util.escapeAsJavaStringLiteral(value);
        setAttribute(jndiEntryElement, JNDIValue_Attr, value);
    }

    /**
     * Constructs a single jndiEntry element, encoding special
     * characters in the value if and only if the type is
     * java.lang.String.
     *
     * If commented is true, then it is added as a comment.
     */
    private static void addJNDIEnvironmentEntry(String name, String type, String value, boolean commented, List<Node> list) {
        Element jndiEntryElement = makeJNDIEnvironmentEntry(name, type, value);
        // A commented entry is the element's XML text, padded with spaces, inside a comment. The
        // user can enable it by removing the comment markers.
        if (commented)
            list.add(new Comment(" "+jndiEntryElement.toString()+" "));
        else
            list.add(jndiEntryElement);
    }

    private static void setAttribute(Element element, String name, String value) {
        element.setAttribute(name, value);
    }

    /**
     * Installs the JMX configuration into a server.xml file:
     *
     * - a minimal <keyStore id="defaultKeyStore"> element, if none is
     * present and the server is not part of a Liberty collective.
     *
     * - comments out the <quickStartSecurity> element.
     *
     * - the admin users in the <administrator-role> element.
     *
     * - a <jndiEntry> element for each of the Liberty properties of
     * the JMXItem, or an update of the value of an existing one.
     */
    private static void installJMXIfRequired(Document document, File filename, String installationId, String configureTaskName, JMXItem jmxInstallItem, LibertyCollectiveItem collectiveItem, DecentXMLHelper.CommentStyle commentStyle) {
        Element serverElement = DecentXMLHelper.ensureElement(document, Server_Tag, true, 0 );

        boolean libertyCollective = collectiveItem != null ? collectiveItem.isLibertyCollectiveTopology() : false;
        boolean libertyCollectiveController = collectiveItem != null ? collectiveItem.isControllerConfig() : false;

        boolean defaultKeystoreDefined = DecentXMLHelper.processNamedElement(serverElement,
                new DefaultKeyStoreMatcher(),
                installationId, configureTaskName,
                DEFAULT_KEYSTORE_COMMENT_1, DEFAULT_KEYSTIORE_COMMENT_2,
                true, // add the softTab
                true, // install element to be cut down
                commentStyle);

        // The minimal keystore is added only when none is found and the server is not in a
        // collective. It is appended at the end of server, and a warning naming the file is
        // printed.
        if (!defaultKeystoreDefined && !libertyCollective) {

            System.out.println(MessageFormat.format(KEYSTORE_WARNING_FMT,filename.getAbsolutePath()));

            String comment =
                    DecentXMLHelper.buildNamedElementComment(installationId, configureTaskName,
                            DEFAULT_KEYSTORE_COMMENT_1,
                            DEFAULT_KEYSTIORE_COMMENT_2,
                            commentStyle);

            serverElement.addNode(new Text("\n"));
            serverElement.addNode(new Text("    "));
            serverElement.addNode(new Comment(comment));
            serverElement.addNode(new Text("\n"));
            serverElement.addNode(new Text("    "));

            Element keyStoreElement = new Element(KeyStore_Tag);
            setAttribute(keyStoreElement, Many_idAttrName, KeyStore_defaultKeyStoreId);
            setAttribute(keyStoreElement, Many_passwordAttrName, KeyStore_defaultSSLPassword);
            serverElement.addNode(keyStoreElement);
            serverElement.addNode(new Text("\n"));
        }

        List<String> names = new ArrayList<String>();

        // jmxInstallItem must be a LibertyCollectiveJMXItem for a collective and an
        // AnyAppServerJMXItem otherwise, or the cast fails. A controller gets both the Liberty
        // admin and the controller admin; a member gets only the controller admin.
        if(libertyCollective) {
            // If it's a controller then by default both Controller admin and Liberty admin roles will be configured
            // otherwise, we only configure Controller admin role
            if(libertyCollectiveController) {
                names.add(((LibertyCollectiveJMXItem) jmxInstallItem).getLibertyAdminUser());
            }

            names.add(((LibertyCollectiveJMXItem) jmxInstallItem).getControllerAdminName());
        } else {
            names.add(((AnyAppServerJMXItem) jmxInstallItem).getLibertyAdminUser());
        }

        DecentXMLHelper.TagElementMatcher tagMatcher = new DecentXMLHelper.TagElementMatcher(QuickStartSecurity_Tag);
        DecentXMLHelper.maskNameElements(
                serverElement,
                tagMatcher,
                installationId, configureTaskName,
                NAMED_ELEMENT_COMMENT_1, NAMED_ELEMENT_COMMENT_2,
                true, // add the softTab
                false, // not install
                commentStyle);


        for(String name : names) {
            // The administrator-role element is created if missing. Looking it up inside the loop
            // still creates it only once.
            Element adminRole = DecentXMLHelper.ensureElement(serverElement, AdministratorRole_Tag, true, 1);
            DecentXMLHelper.ElementMatcher matcher = new TextElementMatcher(User_Tag, name);

            // Users are matched by exact element text, so an admin already listed is not added
            // again.
            if (!DecentXMLHelper.processNamedElement(adminRole,
                    matcher,
                    installationId, configureTaskName,
                    JMX_USER_COMMENT_1, USER_COMMENT_2,
                    true, // add the softTab
                    true, // install element to be cut down
                    commentStyle)) {
                Element user = new Element(User_Tag);
                user.setText(name);
                DecentXMLHelper.insertNode(
                        adminRole,
                        user,
                        2,
                        DecentXMLHelper.buildNamedElementComment(installationId, configureTaskName, JMX_USER_COMMENT_1, USER_COMMENT_2, commentStyle),
                        false
                );
            }
        }

        Set<Map.Entry<String, String>> props = jmxInstallItem.getLibertyProps();

        for (Map.Entry<String, String> entry : props) {

            DecentXMLHelper.ElementMatcher jndiMatcher = new DecentXMLHelper.NamedElementMatcher(JNDIEntry_Tag, JNDIName_Attr, entry.getKey());
            // A missing JNDI entry is appended at the end of server with its comment. An existing
            // one only gets its value replaced.
            if (!DecentXMLHelper.processNamedElement(serverElement,
                    jndiMatcher,
                    installationId, configureTaskName,
                    JMX_JNDI_COMMENT_1, JMX_JNDI_COMMENT_2,
                    true, // DO add the softTab
                    true, // install element to be cut down
                    commentStyle)) {
                String comment =
                        DecentXMLHelper.buildNamedElementComment(installationId, configureTaskName,
                                JMX_JNDI_COMMENT_1,
                                JMX_JNDI_COMMENT_2,
                                commentStyle);
                serverElement.addNode(new Text("    "));
                serverElement.addNode(new Comment(comment));
                serverElement.addNode(new Text("\n"));
                serverElement.addNode(new Text("    "));
                serverElement.addNode(makeJNDIEnvironmentEntry(entry.getKey(), "java.lang.String", entry.getValue()));
                serverElement.addNode(new Text("\n"));
            } else {
                // The entry exists: update its value.
                Element jndiProperty = DecentXMLHelper.ensureElement(serverElement, jndiMatcher);
                if (jndiProperty != null)
                    updateJNDIEnvironmentEntry(jndiProperty, "java.lang.String", entry.getValue());
            }
        }
    }

    /*
     * Add the users to a <basicRegistry> element
     */
    private static void createUsersIfRequired(Document document,
                                              File filename,
                                              String installationId,
                                              String configureTaskName,
                                              UserItem userItem,
                                              DecentXMLHelper.CommentStyle commentStyle) {

        // An empty user set returns before anything is created, so no basicRegistry is added.
        if (userItem.getUsers().size() == 0) {
            return;
        }

        Element serverElement = DecentXMLHelper.ensureElement(document, Server_Tag, true, 0 );

        // If there is no <basicRegistry> element, then add one
        Element basicRegistry = DecentXMLHelper.ensureElement(serverElement, BasicRegistry_Tag, true, 1);

        for(String userName : userItem.getUsers()) {
            DecentXMLHelper.ElementMatcher matcher = new DecentXMLHelper.NamedElementMatcher(User_Tag, Many_NameAttr, userName);
            // A user already present is not added again, and its password is not changed here.
            if (!DecentXMLHelper.processNamedElement(basicRegistry,
                    matcher,
                    installationId, configureTaskName,
                    USER_COMMENT_1, USER_COMMENT_2,
                    true, // add the softTab
                    true, // install element to be cut down
                    commentStyle)) {

                Element user = new Element(User_Tag);
                user.addAttribute(Many_NameAttr, userName);
                String password = userItem.getPassword(userName);
                user.addAttribute(Many_passwordAttrName, password);

                DecentXMLHelper.insertNode(basicRegistry,
                                           user,
                                           2,
                                           DecentXMLHelper.buildNamedElementComment(installationId, configureTaskName, USER_COMMENT_1, USER_COMMENT_2, commentStyle),
                                           false);
            }
        }
    }

    /*
     * Add the group and its members to a <basicRegistry> element
     */
    private static void createGroupIfRequired(Document document,
                                              String installationId,
                                              String configureTaskName,
                                              String groupName,
                                              UserItem memberNames,
                                              DecentXMLHelper.CommentStyle commentStyle)
    {
        Element serverElement = DecentXMLHelper.ensureElement (document,
                                                               Server_Tag, true, 0);

        Element basicRegistryElement = DecentXMLHelper.ensureElement (
                serverElement, BasicRegistry_Tag, true, 1);

        // Process Group
        DecentXMLHelper.ElementMatcher matcher =
                new DecentXMLHelper.NamedElementMatcher (Group_Tag, Many_NameAttr, groupName);
        if (! DecentXMLHelper.processNamedElement(basicRegistryElement,
                                                  matcher,
                                                  installationId, configureTaskName,
                                                  GROUP_COMMENT_1, GROUP_COMMENT_2,
                                                  true, // add the softTab
                                                  true, // install element to be cut down
                                                  commentStyle)) {
            // Members are added only when the group is new; an existing group keeps its members as
            // they are.
            Element groupElement = new Element(Group_Tag);
            groupElement.addAttribute(Many_NameAttr, groupName);

            DecentXMLHelper.insertNode(basicRegistryElement,
                    groupElement,
                    2,
                    DecentXMLHelper.buildNamedElementComment(installationId, configureTaskName, GROUP_COMMENT_1, GROUP_COMMENT_2, commentStyle),
                    true);

            // The group was just added, so add its members.
            //
            Set<String> allMemberNames = memberNames.getUsers();
            for (String memberName: allMemberNames) {

                matcher =
                        new DecentXMLHelper.NamedElementMatcher (Member_Tag, Many_NameAttr, memberName);
                // The group was just created and is empty, so every member is added, each with its
                // own comment at level 3.
                if (!DecentXMLHelper.processNamedElement(groupElement,
                                                         matcher,
                                                         installationId, configureTaskName,
                                                         null, null,
                                                         true, // add the softTab
                                                         false, // install element to be cut down
                                                         commentStyle)) {
                    // Member was not found in the group, so we have to add it
                    Element memberElement = new Element(Member_Tag);
                    memberElement.addAttribute(Many_NameAttr, memberName);
                    DecentXMLHelper.insertNode(groupElement,
                                               memberElement,
                                               3,
                                               DecentXMLHelper.buildNamedElementComment(installationId, configureTaskName, GROUP_MEMBER_COMMENT_1, GROUP_MEMBER_COMMENT_2, commentStyle),
                                               false);
                }
            }
        }
    }

    /**
     * Removes the JMX configuration added by installJMXIfRequired:
     * the default keystore, the admin users of the <administrator-role>
     * element and the JNDI entries, and restores the masked
     * <quickStartSecurity> element.
     */
    private static void removeJMXInstall(Document document, String installationId, String configureTaskName, JMXItem jmxInstallItem, LibertyCollectiveItem collectiveItem, DecentXMLHelper.CommentStyle commentStyle) {
        Element serverElement = DecentXMLHelper.ensureElement(document, Server_Tag, false, 0 );
        if(serverElement == null){
            return;
        }

        DecentXMLHelper.processNamedElement(serverElement,
                new DefaultKeyStoreMatcher(),
                installationId, configureTaskName,
                DEFAULT_KEYSTORE_COMMENT_1, DEFAULT_KEYSTIORE_COMMENT_2,
                true, // remove the softTab
                false, // not install
                commentStyle);

        boolean libertyCollective = collectiveItem != null ? collectiveItem.isLibertyCollectiveTopology() : false;
        boolean libertyCollectiveController = collectiveItem != null ? collectiveItem.isControllerConfig() : false;
        // The name list must be built exactly as in installJMXIfRequired so the same admin users
        // are removed, and the same casts apply.
        List<String> names = new ArrayList<String>();

        if(libertyCollective) {
            // If it's a controller then by default both Controller admin and Liberty admin roles were configured
            // otherwise, only the Controller admin role was configured
            if(libertyCollectiveController) {
                names.add(((LibertyCollectiveJMXItem) jmxInstallItem).getLibertyAdminUser());
            }

            names.add(((LibertyCollectiveJMXItem) jmxInstallItem).getControllerAdminName());
        } else {
            names.add(((AnyAppServerJMXItem) jmxInstallItem).getLibertyAdminUser());
        }

        Element adminRole = DecentXMLHelper.ensureElement(serverElement, AdministratorRole_Tag, false, 1 );
        if (adminRole != null) {
            for(String name : names) {
                DecentXMLHelper.ElementMatcher matcher = new TextElementMatcher(User_Tag, name);

                DecentXMLHelper.processNamedElement(adminRole,
                        matcher,
                        installationId, configureTaskName,
                        JMX_USER_COMMENT_1, USER_COMMENT_2,
                        true, // remove the softTab
                        false, // do not install element to be cut down
                        commentStyle);
            }
        }

        DecentXMLHelper.TagElementMatcher tagMatcher = new DecentXMLHelper.TagElementMatcher(QuickStartSecurity_Tag);
        DecentXMLHelper.maskNameElements(
                serverElement,
                tagMatcher,
                installationId, configureTaskName,
                NAMED_ELEMENT_COMMENT_1, NAMED_ELEMENT_COMMENT_2,
                false, // do not add the softTab
                false, // do not install element to be cut down
                commentStyle);


        Set<Map.Entry<String, String>> props = jmxInstallItem.getLibertyProps();

        for (Map.Entry<String, String> entry : props) {
            DecentXMLHelper.ElementMatcher jndiMatcher = new DecentXMLHelper.NamedElementMatcher(JNDIEntry_Tag, JNDIName_Attr, entry.getKey());
            DecentXMLHelper.processNamedElement(serverElement,
                    jndiMatcher,
                    installationId, configureTaskName,
                    JMX_JNDI_COMMENT_1, JMX_JNDI_COMMENT_2,
                    true, // remove the softTab
                    false, // do not install element to be cut down
                    commentStyle);
        }
    }

    /*
     * Remove the users from a <basicRegistry> element
     */
    private static void removeUsers(Document document, String installationId, String configureTaskName, UserItem userItem, DecentXMLHelper.CommentStyle commentStyle) {
        Element serverElement = DecentXMLHelper.ensureElement(document, Server_Tag, false, 0 );
        // Nothing to do without a server or basicRegistry element.
        if(serverElement == null)
            return;
        Element basicRegistry = DecentXMLHelper.ensureElement(serverElement, BasicRegistry_Tag, false, 1);
        if(basicRegistry == null)
            return;

        for(String userName : userItem.getUsers()) {
            DecentXMLHelper.ElementMatcher matcher = new DecentXMLHelper.NamedElementMatcher(User_Tag, Many_NameAttr, userName);
            DecentXMLHelper.processNamedElement(basicRegistry,
                    matcher,
                    installationId, configureTaskName,
                    USER_COMMENT_1, USER_COMMENT_2,
                    true, // remove the softTab
                    false, // do not install element to be cut down
                    commentStyle);
        }
    }


    // if there are security roles to be added, add them in an application-bnd element
    private static void addSecurityRoles(Element applicationElement, SecurityRoleItem securityRoleItem, int indent) {

        Element applicationBnd = DecentXMLHelper.ensureElement(applicationElement, ApplicationBnd_Tag, true, 2);

        // process roles (in reverse order since inserting them 'backward' from applicationBnd
        String[] roles = securityRoleItem.getRoles();
        for (int i = roles.length - 1; i >= 0; i--) {

            Element role = new Element(SecurityRole_Tag);
            role.addAttribute(Many_NameAttr, roles[i]);
            DecentXMLHelper.insertNode(applicationBnd, role, 3, null, true);

            //add all users
            String[] userNames = securityRoleItem.getUsersForRole(roles[i]);
            for (int u = userNames.length -1; u >= 0 ; --u) {
                Element userElement = new Element(User_Tag);
                userElement.setAttribute(Many_NameAttr, userNames[u]);
                DecentXMLHelper.insertNode(role, userElement, 4, null, false);
            }

            // add ALL_AUTHENTICATED_USERS if this is set as a value for the role
            if (securityRoleItem.isAllAuthenticatedUsers(roles[i])) {
                Element specialSubjectElement = new Element(SpecialSubject_Tag);
                specialSubjectElement.addAttribute(Type_Attr, "ALL_AUTHENTICATED_USERS");
                DecentXMLHelper.insertNode(role, specialSubjectElement, 4, null, false);
            }
        }
    }


}
