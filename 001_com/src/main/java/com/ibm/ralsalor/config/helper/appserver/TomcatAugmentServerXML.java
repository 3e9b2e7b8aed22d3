package com.ibm.ralsalor.config.helper.appserver;

import com.ibm.ralsalor.config.util.appserver.TomcatUtil;

import de.pdark.decentxml.Comment;
import de.pdark.decentxml.Document;
import de.pdark.decentxml.Element;
import de.pdark.decentxml.Node;
import de.pdark.decentxml.Text;
import de.pdark.decentxml.XMLParseException;
import de.pdark.decentxml.XMLParser;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Utility class to augment the Tomcat server.xml file.
 */                                                  
public class TomcatAugmentServerXML {

	/**
	 * Marker wording written by earlier installers. It is still recognized so those sections are
	 * replaced on install and removed on uninstall.
	 */
	private static final String BEGIN_COMMENT_OLD = // old
			" Begin of configuration added by IBM MobileFirst installer. ";

	private static final String END_COMMENT_OLD = // old
			" End of configuration added by IBM MobileFirst installer. ";

	private static final String BEGIN_CONTEXT_AND_REALM_COMMENT = // new
			" Begin of Context and Realm configuration added by IBM MobileFirst installer. ";

	private static final String END_CONTEXT_AND_REALM_COMMENT = // new
			" End of Context and Realm configuration added by IBM MobileFirst installer. ";

	/**
	 * Markers are found by exact equality with the comment text, untrimmed, so any change to these
	 * formats orphans existing sections. {0} is the ant task and {1} the application name, and ''
	 * yields a single quote. With "t" and "app", the end of the text reads "<t> ant task for
	 * context root '/app'. ".
	 */
	private static final String BEGIN_CONTEXT_RALSALOR_COMMENT_FMT = // MFPF specific
			" Begin of Context configuration added by IBM MobileFirst <{0}> ant task for context root ''/{1}''. ";

	private static final String END_CONTEXT_RALSALOR_COMMENT_FMT = // MFPF specific
			" End of Context configuration added by IBM MobileFirst <{0}> ant task for context root ''/{1}''. ";

	private static final String BEGIN_REMOVE_VALVE_COMMENT = // new
			" Begin of Valve SingleSignOn comment removed by IBM MobileFirst installer. ";

	private static final String END_REMOVE_VALVE_COMMENT = // new
			" End of Valve SingleSignOn comment removed by IBM MobileFirst installer. ";

	private static final String BEGIN_ADD_VALVE_COMMENT = // new
			" Begin of Valve SingleSignOn configuration added by IBM MobileFirst installer. ";

	private static final String END_ADD_VALVE_COMMENT = // new
			" End of Valve SingleSignOn configuration added by IBM MobileFirst installer. ";

	private static final String INDENT      = "  ";
    /**
     * Eight spaces, the indentation of Host children. Context children use one more INDENT.
     */
    private static final String HOST_INDENT = INDENT + INDENT + INDENT + INDENT;

    
    private static final String ValveClassnameSingleSignOn = "org.apache.catalina.authenticator.SingleSignOn";
    
	
	/*
	 * Main program installs the IBM AppCenter configuration.
	 */
	public static void mainInstallApplicationCenter(String[] args)
			throws Exception, ConfigurationWriteException {
		// args[0] is the server.xml path and args[1] the mode. args[3] to args[30] are the 28
		// AppCenter values, in the order of the parameters of addAppCenterElementsToHostSection.
		File filename = new File(args[0]);
		String mode = args[1];
		
		// Local variables for AppCenter parameters.
		Document d = null;
		
		// Read or update failures propagate unchanged and nothing is written. Only write failures
		// are wrapped in ConfigurationWriteException.
		try {
			d = DecentXMLHelper.readXMLFile(filename);
			Element e = getOrCreateHostElement(d, mode);
			// Update XML file with application information from Appcenter.
			addAppCenterElementsToHostSection(d, e, 
					args[ 3], args[ 4], args[ 5], args[ 6], args[ 7], 
					args[ 8], args[ 9], args[10], com.ibm.ralsalor.config.util.Util.clear(args[11]), 
					args[12], args[13], args[14], args[15], args[16],
					args[17], args[18], args[19], args[20], args[21],
					args[22], args[23], args[24], args[25], args[26],
					args[27], args[28], args[29], args[30]);

		} catch (Exception ex) {
			throw ex;
		}
		try {
			DecentXMLHelper.writeXMLFile(d, filename);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new ConfigurationWriteException(ex);
		}
	}

	/*
	 * Main program uninstalls the IBM AppCenter configuration.
	 */
	public static void mainUninstallApplicationCenter(String[] args)
			throws Exception, ConfigurationWriteException {
		File filename = new File(args[0]);
		String mode = args[1];
		
		Document d = null;
		Element e = null;
		try {
			d = DecentXMLHelper.readXMLFile(filename);
			e = getOrCreateHostElement(d, mode);
			// Without a Host element there is nothing to remove, and the file is not rewritten.
			if ( e != null ) {
				removeAppCenterElementsFromHostSection(d, e);
			}
		} catch (Exception ex) {
			throw ex;
		}
		try {
			if ( e != null ) {
				DecentXMLHelper.writeXMLFile(d, filename);
			}
		} catch (Exception ex) {
			throw new ConfigurationWriteException(ex);
		}
	}

	/**
	 * Main program adds the Tomcat configuration of a MobileFirst project.
	 */
	public static void mainInstallRalsalorProject(
		File f,	                       // server.xml file
		String applicationName,        // installation id, used as context root in the section comments
		String antTaskName,            // ant task name
		WebApplicationItem[] webApps,  // the web applications to declare
		String tomcatDir)              // Tomcat installation directory
		throws Exception, ConfigurationWriteException
	{		                                                  
		Document d;
		try {
			d = DecentXMLHelper.readXMLFile(f);
			
			// Get/create the element where the ralsalor application entries have to be added.
			Element e = getOrCreateHostElement(d, "install");

			addRalsalorElementsToHostSection(d, e, applicationName, antTaskName, webApps, tomcatDir, false);
			
		} catch (Exception ex) {
			throw ex;
		}
		try {
			DecentXMLHelper.writeXMLFile(d, f);
		} catch (Exception ex) {
			throw new ConfigurationWriteException(ex);
		}
	}

	public static void mainUpdateJNDIProperties(
		File f,
		WebApplicationItem[] warsToUpdate) 
		throws Exception, ConfigurationWriteException 
	{
		Document d;
		try {
			d = DecentXMLHelper.readXMLFile(f);
			
			// Get the element where the application entries are.
			Element e = getOrCreateHostElement(d, "uninstall");
			
			if (e == null) {
				// can't find the element
				throw new Exception(MessageFormat.format(
						"the ''{0}'' element is not found. Invalid configuration file : {1}.", 
						"Host", f.getAbsolutePath()));
			}

			// Update JNDI properties
			for (WebApplicationItem war : warsToUpdate) {
				
				if (war.hasPropertyToOverrideInMinimalUpdate()) {
					Iterator<JNDIPropertyItem> iter = war.propertiesToOverrideInMinimalUpdateIterator();
					while (iter.hasNext()) {
						JNDIPropertyItem prop = iter.next();
						// A null result aborts the whole update before anything is written. The
						// lookup repeats for every property.
						Element contextElt = DecentXMLHelper.ensureElement(e, new DecentXMLHelper.NamedElementMatcher("Context", "path", war.getContextRoot()));
						if (contextElt == null) {
							throw new Exception(MessageFormat.format(
									"The application can not be updated. ''{0}'' element for context root {1} is not found in file {2}. ", 
									"Context", war.getContextRoot(), f.getAbsolutePath()));
						}
						Element propElt = DecentXMLHelper.ensureElement(contextElt, new DecentXMLHelper.NamedElementMatcher("Environment", "name", prop.getName()));
						if (propElt == null) {
							// property does not already exist in the file, so add it.
							contextElt.addNode(new Text("\n          "));
							addJNDIEnvironmentEntry(prop.getName(), prop.getType(), prop.getValue(), false, contextElt);
							contextElt.addNode(new Text("\n        "));
						} else {
							// property already exists, update its value.
							propElt.setAttribute("value", prop.getValue());
						}
					}
				}
			}
		} catch (Exception ex) {
			throw ex;
		}
		try {
			DecentXMLHelper.writeXMLFile(d, f);
		} catch (Exception ex) {
			throw new ConfigurationWriteException(ex);
		}
	}
	
	/**
	 * Main program removes the Tomcat configuration of the specified MobileFirst project.
	 */
	public static void mainUninstallRalsalorProject(
		File f,
		String applicationName,      
		String antTaskName)
		throws Exception, ConfigurationWriteException
	{
		Document d;
		try {
			d = DecentXMLHelper.readXMLFile(f);
			
			// Get the element where the application entries are.
			Element e = getOrCreateHostElement(d, "uninstall");
			
			// Without a Host element there is nothing to remove, and the file is not rewritten.
			if (e == null) {
				return;
			}
			removeRalsalorElementsFromHostSection(d, e, applicationName, antTaskName);
		} catch (Exception ex) {
			throw ex;
		}
		try {
			DecentXMLHelper.writeXMLFile(d, f);
		} catch (Exception ex) {
			throw new ConfigurationWriteException(ex);
		}
	}

	/**
	 * Retrieves the Host section of the given server.xml file document. The Server, Service and Engine
	 * elements are created if missing; the Host element is created only in "install" mode.
	 * @param d the Document representing the server.xml file
	 * @param mode the operation mode
	 * @return the Host section of the given server.xml file, or null if it doesn't exist and was not created
	 */
	private static Element getOrCreateHostElement(final Document d, final String mode) {
		// Get/create server element
		Element serverElt = null;
		// Each level uses the first child element with the expected name. Missing levels are
		// appended with no whitespace text around them.
		List<Node> serverNodes = d.getNodes();
		int size = serverNodes.size();
		for (int i = 0; i < size; i++) {
			Node n = serverNodes.get(i);
			if (n instanceof Element && "Server".equals(((Element)n).getName())) {
				serverElt = (Element) n;
				break;
			}
		}
		if (serverElt == null) {
			serverElt = new Element("Server");
			d.addNode(serverElt);
		}

		// Get/create Service element
		Element serverServiceElt = null;
		List<Node> serviceNodes = serverElt.getNodes();
		size = serviceNodes.size();
		for (int i = 0; i < size; i++) {
			Node n = serviceNodes.get(i);
			if (n instanceof Element && "Service".equals(((Element)n).getName())) {
				serverServiceElt = (Element) n;
				break;
			}
		}
		if (serverServiceElt == null) {
			serverServiceElt = new Element("Service");
			serverElt.addNode(serverServiceElt);
		}

		// Get/create engine element
		Element engineElt = null;
		List<Node> engineNodes = serverServiceElt.getNodes();
		size = engineNodes.size();
		for (int i = 0; i < size; i++) {
			Node n = engineNodes.get(i);
			if (n instanceof Element && "Engine".equals(((Element)n).getName())) {
				engineElt = (Element) n;
				break;
			}
		}
		if (engineElt == null) {
			engineElt = new Element("Engine");
			serverServiceElt.addNode(engineElt);
		}

		// Get/create host element
		Element hostElt = null;
		List<Node> hostNodes = engineElt.getNodes();
		size = hostNodes.size();
		for (int i = 0; i < size; i++) {
			Node n = hostNodes.get(i);
			if (n instanceof Element && "Host".equals(((Element)n).getName())) {
				hostElt = (Element) n;
				break;
			}
		}
		// Only "install" creates Host; other modes may return null. mode must not be null.
		if (hostElt == null && mode.equals("install")) { 
			hostElt = new Element("Host");
			engineElt.addNode(hostElt);
		}

		return hostElt;
	}

	/**
	 * Matches trimmed comment text holding one self-closing SSO Valve element with this exact
	 * className. Pattern.quote keeps the dots literal, and since '.' does not match a newline, a
	 * Valve split over several lines inside the comment is not recognized.
	 */
	private static final Pattern ValveElementRegexp =
			Pattern.compile("^<Valve\\s.?.*className=\"" + Pattern.quote(ValveClassnameSingleSignOn) + "\".*/>$");

	/**
	 * Adds the Application Center applications and the Realm to the specified Host element.
	 *
     * @param document                                - DOM document for the XML file
     * @param e                                       - Element where the elements are to be added
     * @param appcenterDescription
     * @param appcenterConsoleContext
     * @param appcenterConsoleDescription
     * @param appcenterServicesContext
     * @param appcenterServicesDescription
     * @param appcenterDBType
     * @param appcenterDBDriverClass
     * @param appcenterUserName
     * @param appcenterUserPassword
     * @param appcenterDBURL
     * @param appcenterSchema
     * @param appcenterJNDIName
     * @param appcenterServicesEndpointDescription
     * @param appcenterServicesEndpointJNDIName
     * @param appcenterServicesEndpointJNDIValue
     * @param appcenterAndroidAaptDirDescription
     * @param appcenterAndroidAaptDirJNDIName
     * @param appcenterAndroidAaptDirJNDIValue
     * @param appcenterProxyProtocolDescription
     * @param appcenterProxyProtocolJNDIName
     * @param appcenterProxyProtocolJNDIValue
     * @param appcenterProxyHostDescription
     * @param appcenterProxyHostJNDIName
     * @param appcenterProxyHostJNDIValue
     * @param appcenterProxyPortDescription
     * @param appcenterProxyPortJNDIName
     * @param appcenterProxyPortJNDIValue
     * @param tomcatDir                               - the Tomcat installation directory
     */
	private static void addAppCenterElementsToHostSection(
            Document document, Element e, 
			String appcenterDescription, String appcenterConsoleContext, String appcenterConsoleDescription,
            String appcenterServicesContext, String appcenterServicesDescription, 
            String appcenterDBType, String appcenterDBDriverClass, String appcenterUserName,
            String appcenterUserPassword, String appcenterDBURL, String appcenterSchema,
            String appcenterJNDIName, 
            String appcenterServicesEndpointDescription, String appcenterServicesEndpointJNDIName, String appcenterServicesEndpointJNDIValue,
            String appcenterAndroidAaptDirDescription, String appcenterAndroidAaptDirJNDIName, String appcenterAndroidAaptDirJNDIValue,
            String appcenterProxyProtocolDescription, String appcenterProxyProtocolJNDIName, String appcenterProxyProtocolJNDIValue,
            String appcenterProxyHostDescription, String appcenterProxyHostJNDIName, String appcenterProxyHostJNDIValue,
            String appcenterProxyPortDescription, String appcenterProxyPortJNDIName, String appcenterProxyPortJNDIValue,
            String tomcatDir)

    {
		String tomcatVersion = TomcatUtil.getTomcatVersion(new File(tomcatDir));
		
        if (e == null) {
            e = new Element("Host");
            document.addNode(e);
        }

        // 1) Add the host valve for SSO
        Element valveElt = null;
        // An active SSO Valve is left exactly as found.
        List<Element> lElt = e.getChildren("Valve");
        int size = lElt.size();
        for (int i = 0; i < size; i++) { 
            Element n = lElt.get(i);
            if (ValveClassnameSingleSignOn.equals(n.getAttributeValue("className"))) {
                valveElt = n;
                // Nothing to do
                break;
            }
        }
        
        if (valveElt == null) {
            // Uncomment the valve if it is present as a comment
            List<Node> lNodes = e.getNodes();
            size = lNodes.size();
            for (int i = 0; i < size; i++) { 
                Node n = lNodes.get(i);
                if (n instanceof Comment) {
                    String s = ((Comment) n).getText().trim();
                    if (ValveElementRegexp.matcher(s).matches()) {
                        // The comment is replaced in place by the parsed Valve wrapped in the
                        // remove-valve markers, so uninstall can turn it back into a comment at
                        // the same spot. If parsing fails, the exception comes before removeNode,
                        // the comment stays, valveElt stays null and a fresh Valve is generated
                        // below.
                        try {
                            valveElt = XMLParser.parse(s).getRootElement();
                            e.removeNode(i);
                            ArrayList<Node> nl = new ArrayList<Node>();
                            nl.add(new Comment(BEGIN_REMOVE_VALVE_COMMENT));
                            nl.add(new Text("\n" + HOST_INDENT));
                            nl.add(valveElt);
                            nl.add(new Text("\n" + HOST_INDENT));
                            nl.add(new Comment(END_REMOVE_VALVE_COMMENT));
                            e.addNodes(i, nl);
                        } catch (XMLParseException xmlpe) {
                            xmlpe.printStackTrace();
                        }
                        // Only the first matching comment is handled, even when its parse failed.
                        break;
                    }
                }
            }
        }

        // The generated Valve goes at index 0, ahead of every existing Host child, between the
        // add-valve markers that uninstall removes.
        if (valveElt == null) {
            // Add the valve into a generated association.
            valveElt = new Element("Valve");
            setAttribute(valveElt, "className", ValveClassnameSingleSignOn);
            // Add at the top of the section
            ArrayList<Node> nl = new ArrayList<Node>();
            nl.add(new Text("\n\n"+HOST_INDENT));
            nl.add(new Comment(BEGIN_ADD_VALVE_COMMENT));
            nl.add(new Text("\n"+HOST_INDENT));
            nl.add(valveElt);
            nl.add(new Text("\n"+HOST_INDENT));
            nl.add(new Comment(END_ADD_VALVE_COMMENT));
            e.addNodes(0, nl);
        }

        // 2) Add the Context element entries for the MobileFirst application, and the Realm element.
        // Document order is not specified, but by convention the Context comes first.

        // 2a) First remove any old configuration for All MobileFirst Contexts and Realms.
        // There should only be one instance of this comment block.

        int iBeginSectionCtxAndRealm = -1;
        int iEndSectionCtxAndRealm = -1;
        List<Node> lNodes = e.getNodes();
        int size2 = lNodes.size();
        for (int j = 0; j < size2; j++) {
            Node n1 = lNodes.get(j);
            if (n1 instanceof Comment) {
                if (BEGIN_CONTEXT_AND_REALM_COMMENT.equals(((Comment) n1).getText()) ||
                    BEGIN_COMMENT_OLD.equals(((Comment) n1).getText())) {
                   iBeginSectionCtxAndRealm = j;
                }
                if (END_CONTEXT_AND_REALM_COMMENT.equals(((Comment) n1).getText()) ||
                   END_COMMENT_OLD.equals(((Comment) n1).getText())) {
                   iEndSectionCtxAndRealm = j;
                }
            }
        }
        Node insertionPointCtxAndRealm = null;
        if (iBeginSectionCtxAndRealm >= 0 && iEndSectionCtxAndRealm > iBeginSectionCtxAndRealm) {
            // Capture the insertion point of the old section and remove all old section children.
            insertionPointCtxAndRealm = e.getNodes().get(iEndSectionCtxAndRealm); // End of section is insertion point, even if old section is empty
            // Removes only the nodes strictly between the markers, from the end down so indices
            // don't shift. Both markers stay, and the end marker becomes the anchor for the new
            // content.
            for (int i = iEndSectionCtxAndRealm-1; i > iBeginSectionCtxAndRealm; i--) {
                e.removeNode(i);
            }
        }
        // Reached when there is no section, or when the end marker comes before the begin marker.
        // In both cases a fresh section is appended at the end of Host.
        if (insertionPointCtxAndRealm == null) {
            // No old version of the section, add one at the end of the "Host" section.
            e.addNode(new Text("\n"+HOST_INDENT));
            e.addNode(new Comment(BEGIN_CONTEXT_AND_REALM_COMMENT));
        }

        // 2b) Add new entries at insertionPoint.
        ArrayList<Node> nl = new ArrayList<Node>();

        // Add a comment at the beginning
        nl.add(new Text("\n\n" + HOST_INDENT));
        nl.add(new Comment(" Declare the " + appcenterDescription + " applications. "));
        
        // Declare the Web application context.
        nl.add(new Text("\n\n" + HOST_INDENT));
        nl.add(new Comment(" Declare the " + appcenterConsoleDescription + " application. "));
        nl.add(new Text("\n" + HOST_INDENT));
        Element contextElt = createContextElement(appcenterConsoleContext);

        contextElt.addNode(new Text("\n\n" + INDENT + HOST_INDENT));
        contextElt.addNode(new Comment(" " + appcenterServicesEndpointDescription + " "));
        contextElt.addNode(new Text("\n" + INDENT + HOST_INDENT));
        // The services endpoint entry is written commented out. The aapt directory below is
        // active, while the proxy entries are commented out too.
        addJNDIEnvironmentEntry(appcenterServicesEndpointJNDIName, "java.lang.String", appcenterServicesEndpointJNDIValue, true, contextElt);

        contextElt.addNode(new Text("\n\n" + HOST_INDENT));
        nl.add(contextElt);

        // Add comment
        nl.add(new Text("\n\n" + HOST_INDENT));
        nl.add(new Comment(" Declare the " + appcenterServicesDescription + " application. "));
        
        // Declare the Web application context.
        nl.add(new Text("\n" + HOST_INDENT));
        contextElt = createContextElement(appcenterServicesContext);

        contextElt.addNode(new Text("\n\n" + INDENT + HOST_INDENT));
        contextElt.addNode(new Comment(" " + appcenterAndroidAaptDirDescription + " "));
        contextElt.addNode(new Text("\n" + INDENT + HOST_INDENT));
        addJNDIEnvironmentEntry(appcenterAndroidAaptDirJNDIName, "java.lang.String", appcenterAndroidAaptDirJNDIValue, false, contextElt);

        contextElt.addNode(new Text("\n\n" + INDENT + HOST_INDENT));
        contextElt.addNode(new Comment(" " + appcenterProxyProtocolDescription + " "));
        contextElt.addNode(new Text("\n" + INDENT + HOST_INDENT));
        addJNDIEnvironmentEntry(appcenterProxyProtocolJNDIName, "java.lang.String", appcenterProxyProtocolJNDIValue, true, contextElt);

        contextElt.addNode(new Text("\n\n" + INDENT + HOST_INDENT));
        contextElt.addNode(new Comment(" " + appcenterProxyHostDescription + " "));
        contextElt.addNode(new Text("\n" + INDENT + HOST_INDENT));
        addJNDIEnvironmentEntry(appcenterProxyHostJNDIName, "java.lang.String", appcenterProxyHostJNDIValue, true, contextElt);

        contextElt.addNode(new Text("\n\n" + INDENT + HOST_INDENT));
        contextElt.addNode(new Comment(" " + appcenterProxyPortDescription + " "));
        contextElt.addNode(new Text("\n" + INDENT + HOST_INDENT));
        // The proxy port is the only entry typed as Integer.
        addJNDIEnvironmentEntry(appcenterProxyPortJNDIName, "java.lang.Integer", appcenterProxyPortJNDIValue, true, contextElt);

        contextElt.addNode(new Text("\n\n" + INDENT + HOST_INDENT));
        contextElt.addNode(new Comment(" Declare the " + appcenterServicesDescription + " database. "));
        contextElt.addNode(new Text("\n" + INDENT + HOST_INDENT));
        // The empty array means no extra Resource attributes.
        addDataSourceElement(appcenterDBType, appcenterDBDriverClass, appcenterUserName, 
        		             appcenterUserPassword, appcenterDBURL, appcenterSchema, new DataSourcePropertyItem[0], 
        		             appcenterJNDIName, tomcatDir, contextElt);
        contextElt.addNode(new Text("\n\n" + HOST_INDENT));
        nl.add(contextElt);

        // Declare the Realm element.
        // Select the link based on tomcat version
        String memoryRealmConfigLink = tomcatVersion.startsWith("7.0") ? "http://tomcat.apache.org/tomcat-7.0-doc/realm-howto.html" :
        	(tomcatVersion.startsWith("8.0") ? "http://tomcat.apache.org/tomcat-8.0-doc/realm-howto.html" : "");
        
        nl.add(new Text("\n\n" + HOST_INDENT));
        nl.add(new Comment(
              " Declare the user registry for the " + appcenterDescription + ".\n"+ 
              HOST_INDENT + "     The MemoryRealm recognizes the users defined in conf/tomcat-users.xml.\n"+
        	  HOST_INDENT + "     For other choices, see Apache Tomcat's \"Realm Configuration HOW-TO\"\n"+
              HOST_INDENT + "     " + memoryRealmConfigLink + " . "));
        nl.add(new Text("\n" + HOST_INDENT));
        Element realmElt = new Element("Realm");
        setAttribute(realmElt, "className", "org.apache.catalina.realm.MemoryRealm");
        nl.add(realmElt);
        nl.add(new Text("\n\n" + HOST_INDENT));

        // Each insertion at idx + i pushes the end marker one place right. The new nodes keep
        // their list order and the marker ends up after them.
        if (insertionPointCtxAndRealm != null) {
            int idx = e.nodeIndexOf(insertionPointCtxAndRealm);
            for (int i = 0; i < nl.size(); i++) {
                e.addNode(idx + i, nl.get(i));
            }
        } else {
            // no previous section - add at the end
            for (Node n : nl) {
                e.addNode(n);
            }
        }
        // Only a newly created section needs its end marker. The six spaces that follow align the
        // closing Host tag one level above HOST_INDENT.
        if (insertionPointCtxAndRealm == null) {
            e.addNode(new Comment(END_CONTEXT_AND_REALM_COMMENT));
            e.addNode(new Text("\n\n" + INDENT + INDENT + INDENT));
        }
    }
	
	/**
	 * Adds the Context elements for the MobileFirst project to the specified Host element.
	 * @param updateMode                if true, then we don't need to remove the existing configuration
	 */
	private static void addRalsalorElementsToHostSection(
		Document d,
		Element hostElt,                         // the "host" node
		String applicationName,                  // installation id, used as context root in the section comments
		String antTaskName,                      // ant task name
		WebApplicationItem[] webApps,            // the different MobileFirst web applications
		String tomcatDir,                        // Tomcat installation directory
		boolean updateMode)
	{
		// Including the task and application name in the markers lets several installations keep
		// separate sections in one Host.
		String beginContextRalsalorComment = MessageFormat.format(BEGIN_CONTEXT_RALSALOR_COMMENT_FMT, antTaskName, applicationName);
		String endContextRalsalorComment   = MessageFormat.format(END_CONTEXT_RALSALOR_COMMENT_FMT, antTaskName, applicationName);
		
		if (hostElt == null) {
			hostElt = new Element("Host");
			d.addNode(hostElt);
		}
		Node insertionPoint = null;                   // node marking the insertion point for new contexts

		// In install mode the existing section is emptied and refilled in place, so repeated
		// installs don't duplicate contexts.
		if (!updateMode) {
			
			// needed only in 'install'
			// 1) Remove existing section
			int iBeginSection = -1;
			int iEndSection = -1;
			
			List<Node> lNodes = hostElt.getNodes();
			int size2 = lNodes.size();
			for (int j = 0; j < size2; j++) {
				Node n1 = lNodes.get(j);
				if (n1 instanceof Comment) {
					if (beginContextRalsalorComment.equals(((Comment) n1).getText())) {
						iBeginSection = j;
					}
					if (endContextRalsalorComment.equals(((Comment) n1).getText())) {
						iEndSection = j;
					}
				}
			}
			if (iBeginSection >= 0 && iEndSection > iBeginSection) {                       
				// Capture the insertion point of the old section and remove all old section children.
				insertionPoint = hostElt.getNodes().get(iEndSection);     // End of section is insertion point, even if old section is empty
				for (int i = iEndSection-1; i > iBeginSection; i--) {
					hostElt.removeNode(i);
				}
			}
			if (insertionPoint == null) {
				// No old version of the section, add one at the end of the "Host" section.
				hostElt.addNode(new Text("\n"+HOST_INDENT));
				hostElt.addNode(new Comment(beginContextRalsalorComment));
			}
		} 
		else {
			// in update : get the insertion index (end of block)
			int insertIndex = DecentXMLHelper.getInsertionIndexWithinSection(hostElt,  beginContextRalsalorComment,  endContextRalsalorComment);
			if ( insertIndex == -1) {
				return;
			}
			insertionPoint = hostElt.getNode(insertIndex);
		} // end of updateMode
		
		// 2) Generate the list of Context Nodes for the MobileFirst application.
		ArrayList<Node> nl = new ArrayList<Node>();
		// Will be true once at least one context element has been added
		boolean contextEltAdded = false;
		// Will be true until the first context element has been processed
		boolean firstContextElt = true;
		
		for ( WebApplicationItem item : webApps) {

			// Set for every item, so it is true exactly when webApps is non-empty. In update mode
			// an empty list therefore adds no trailing blank line.
			contextEltAdded = true;
			if ( !updateMode) {
				// in install, add a blank line before each context
				nl.add(new Text("\n\n"+HOST_INDENT));
			}
			else {
				// in update, add a blank line before each context except the first one
				if ( firstContextElt) {
					firstContextElt = false;
				}
				else {
					nl.add(new Text("\n\n"+HOST_INDENT));
				}
			}			
	        // Add a comment at the beginning
	        nl.add(new Comment(" Declare the " + item.getDescription() + " application. "));
	        
			// Declare the Web application context.
			nl.add(new Text("\n"+HOST_INDENT));
	        Element contextElt = createContextElement(item.getContextRoot());
	        
	        // Declare the class loader.
	        LibraryItem lib = item.getLibrary();
	        if (lib != null) {
        		contextElt.addNode(new Text("\n\n"+INDENT+HOST_INDENT));
        		contextElt.addNode(new Comment(" Declare the class loader for the " + item.getDescription() + ". "));
        		contextElt.addNode(new Text("\n"+INDENT+HOST_INDENT));
        		Element loader = new Element("Loader");
        		setAttribute(loader, "className", "org.apache.catalina.loader.VirtualWebappLoader");
        		LibraryFileItem[] jars = lib.getJars();
        		StringBuilder concatenatedJars = new StringBuilder();
        		for (int i = 0; i < jars.length; i++) {
        			if (i > 0) {
        				concatenatedJars.append(';');
        			}
        			// ${catalina.base} is written literally and resolved by Tomcat. With lib dir
        			// "/lib" and jars a.jar and b.jar this gives
        			// "${catalina.base}/lib/a.jar;${catalina.base}/lib/b.jar".
        			concatenatedJars.append("${catalina.base}" + lib.getTomcatLibDir() + "/" + jars[i].getName());
        		}

        		setAttribute(loader, "virtualClasspath", concatenatedJars.toString());
        		// The virtual classpath jars are searched before the web application's own.
        		setAttribute(loader, "searchVirtualFirst", "true");
        		contextElt.addNode(loader);
	        }

	        // Declare the JNDI entries.
    		contextElt.addNode(new Text("\n\n"+INDENT+HOST_INDENT));
    		contextElt.addNode(new Comment(" Declare the JNDI environment entries for the " + item.getDescription() + ". "));
	        // 1) Add the default values, if not defined in the project
    		for (JNDIPropertyItem defaultProperty : item.getJNDIPropertiesDefaults() ) {
    			// A default is skipped when the project defines a property of the same unprefixed
    			// name. Project properties below are written without the prefix.
    			if ( !Util.hasJNDIProperty(defaultProperty.getName(), item.getJNDIProperties()) ) {
		    		contextElt.addNode(new Text("\n"+INDENT+HOST_INDENT));
            		String jndiPrefixOverride = item.getJndiPrefixOverride();
            		String propName = null;
            		// With prefix "p" and default name "x", the entry is named "p/x".
            		if (jndiPrefixOverride != null) {
            			propName = jndiPrefixOverride + "/" + defaultProperty.getName();
            		} else {
            			propName = defaultProperty.getName();
            		}
					addJNDIEnvironmentEntry(propName, defaultProperty.getType(), defaultProperty.getValue(), false, contextElt);
    			}
    		}
    		// 2) Add the JNDI properties
	        for (JNDIPropertyItem prop : item.getJNDIProperties()) {
	    		contextElt.addNode(new Text("\n"+INDENT+HOST_INDENT));
				addJNDIEnvironmentEntry(prop.getName(), prop.getType(), prop.getValue(), false, contextElt);
	        }

	        
	        // Declare the data sources of the application.
	        DataSourceItem[] dss = item.getDataSources();
	        for (DataSourceItem ds : dss) {
	    		contextElt.addNode(new Text("\n\n"+INDENT+HOST_INDENT));
	    		contextElt.addNode(new Comment(" Declare the " + ds.getDescription() + ". "));
	    		contextElt.addNode(new Text("\n"+INDENT+HOST_INDENT));
	    		addDataSourceElement(ds, tomcatDir, contextElt);	 
	        }
	        
	        // Finalize the addition of this context.
	        contextElt.addNode(new Text("\n\n"+HOST_INDENT));
            nl.add(contextElt);        
		}// end of loop on applications

		// add a blank line after the last context if needed
		if ( !updateMode || (updateMode && contextEltAdded))
		{
			nl.add(new Text("\n\n"+HOST_INDENT));
		}
		
		// 5) Add the generated Nodes at the insertion point.
		if (insertionPoint != null) {
			int idx = hostElt.nodeIndexOf(insertionPoint);
			for (int i = 0; i < nl.size(); i++) {
				// idx++ inserts each node before the insertion point, keeping list order; the end
				// marker follows them.
				hostElt.addNode(idx++, nl.get(i));
			}
		} else {
			// No old version of the section, add one at the end of the "Host" section.
			for (Node n : nl) {
				hostElt.addNode(n);
			}
		}
		// Only install mode with no previous section adds the end marker. In update mode the
		// existing end marker is reused.
		if (!updateMode && insertionPoint == null) {
			hostElt.addNode(new Comment(endContextRalsalorComment));
			hostElt.addNode(new Text("\n\n"+INDENT+INDENT+INDENT));
		}
	} 

	/**
	 * Removes the elements created by the MobileFirst AppCenter installation from the specified element.
	 */
	private static void removeAppCenterElementsFromHostSection(Document d, Element hostElt) {

		// 1) Put back into a comment the host valve that was uncommented by the installer.
        int iBeginSectionValve = -1;
        int iEndSectionValve = -1;
		// Each step re-reads the node list, because the previous step's removals shift indices.
		List<Node> lNodes = hostElt.getNodes();
		int size = lNodes.size();
		for (int i = 0; i < size; i++) { 
			Node n = lNodes.get(i);
			if (n instanceof Comment) {
                if (BEGIN_REMOVE_VALVE_COMMENT.equals(((Comment) n).getText())) {
                    iBeginSectionValve = i;
                }
                if (END_REMOVE_VALVE_COMMENT.equals(((Comment) n).getText())) {
                    iEndSectionValve = i;
                }
			}
		}
        if (iBeginSectionValve >= 0 && iEndSectionValve > iBeginSectionValve) {
            // Rebuilds the original comment from the non-blank nodes between the markers, each
            // followed by a newline and HOST_INDENT. For one Valve this gives "\n        <Valve
            // .../>\n        ". Trimmed, that matches ValveElementRegexp again, so a later install
            // can uncomment it once more.
            StringBuilder valveBlockString = new StringBuilder();
            valveBlockString.append("\n"+HOST_INDENT);
            for (int i = iBeginSectionValve+1; i < iEndSectionValve; i++) { 
            	Node n = lNodes.get(i);
            	String nstr = n.toString().trim();
            	if (!nstr.equals("")) {
            		valveBlockString.append(nstr + "\n"+HOST_INDENT);
            	}
            }
            // Remove old section and all old nodes
            for (int i = iEndSectionValve; i >= iBeginSectionValve; i--) {
                hostElt.removeNode(i);
            }
            hostElt.addNode(iBeginSectionValve, new Comment(valveBlockString.toString()));
        }


        // 2) Remove the host valve generated by MobileFirst, if present, along with the comment
        int iBeginSectionConfigValve = -1;
        int iEndSectionConfigValve = -1;
		List<Node> lNodesValve = hostElt.getNodes();
		size = lNodesValve.size();
		for (int i = 0; i < size; i++) { 
			Node n = lNodesValve.get(i);
			if (n instanceof Comment) {
                if (BEGIN_ADD_VALVE_COMMENT.equals(((Comment) n).getText())) {
                    iBeginSectionConfigValve = i;
                }
                if (END_ADD_VALVE_COMMENT.equals(((Comment) n).getText())) {
                    iEndSectionConfigValve = i;
                }
			}
		}
        // The generated Valve and its markers are removed entirely.
        if (iBeginSectionConfigValve >= 0 && iEndSectionConfigValve > iBeginSectionConfigValve) {
            // Remove old section and all old nodes
            for (int i = iEndSectionConfigValve; i >= iBeginSectionConfigValve; i--) {
                hostElt.removeNode(i);
            }
        }

        // 3) Remove old context
        int iBeginSectionCtxAndRealm = -1;
        int iEndSectionCtxAndRealm = -1;
		List<Node> lNodes2 = hostElt.getNodes();
		size = lNodes2.size();
		for (int i = 0; i < size; i++) { 
			Node n = lNodes2.get(i);
			if (n instanceof Comment) {
                if (BEGIN_CONTEXT_AND_REALM_COMMENT.equals(((Comment) n).getText()) ||
                   BEGIN_COMMENT_OLD.equals(((Comment) n).getText())) {
                    iBeginSectionCtxAndRealm = i;
                }
                if (END_CONTEXT_AND_REALM_COMMENT.equals(((Comment) n).getText()) ||
                     END_COMMENT_OLD.equals(((Comment) n).getText())) {
                    iEndSectionCtxAndRealm = i;
                }
			}
		}
		if (iBeginSectionCtxAndRealm >= 0 && iEndSectionCtxAndRealm > iBeginSectionCtxAndRealm) {
            // Remove old section and all old nodes
            for (int i = iEndSectionCtxAndRealm; i >= iBeginSectionCtxAndRealm; i--) {
                hostElt.removeNode(i);
            }
		}
	}
	
	/**
	 * Removes the elements created for the given MobileFirst project installation from the specified element.
	 * Does not remove other installations, or other applications.
	 * @param applicationName   installation id, used as context root in the section comments
	 * @param antTaskName          ant task name
	 */
	private static void removeRalsalorElementsFromHostSection(Document d, Element hostElt, 
		String applicationName, String antTaskName)
	{
		String beginContextRalsalorComment = MessageFormat.format(BEGIN_CONTEXT_RALSALOR_COMMENT_FMT, antTaskName, applicationName);
		String endContextRalsalorComment   = MessageFormat.format(END_CONTEXT_RALSALOR_COMMENT_FMT, antTaskName, applicationName);
	
		int iBeginSection = -1;
		int iEndSection = -1;
		List<Node> lNodes = hostElt.getNodes();
		int size2 = lNodes.size();
		for (int i = 0; i < size2; i++) {
			Node n = lNodes.get(i);
			if (n instanceof Comment) {
				if (beginContextRalsalorComment.equals(((Comment) n).getText())) {
					iBeginSection = i;
				}
				if (endContextRalsalorComment.equals(((Comment) n).getText())) {
					iEndSection = i;
				}
			}
		}
		if (iBeginSection >= 0 && iEndSection > iBeginSection) {
			// Remove old section and all old nodes
			for (int j = iEndSection; j >= iBeginSection; j--) {
				hostElt.removeNode(j);
			}
		}
	}

	/**
	 * Returns an element for a new MobileFirst application context.
	 */
	private static Element createContextElement(final String context) 
	{
		// The root context maps to the ROOT docBase; otherwise the docBase is the path
		// without its leading slash, with the remaining slashes replaced by '#'.
		Element e = new Element("Context");
		// "/" maps to docBase ROOT with an empty path. Otherwise the first character is dropped
		// and remaining slashes become '#', so "/a/b" gives docBase "a#b" with path "/a/b". An
		// empty string throws StringIndexOutOfBoundsException.
		if (context.equals("/")) {
			setAttribute(e, "docBase", "ROOT");
			setAttribute(e, "path", "");
		} else {
			setAttribute(e, "docBase", context.substring(1).replace('/', '#'));
			setAttribute(e, "path", context);
		}
		return e;
	}
	
	/**
	 * Adds a database data source under a Context element, using the given DataSourceItem.
	 */
	private static void addDataSourceElement(final DataSourceItem ds, String tomcatDir, Element contextElt) 
	{
		addDataSourceElement(
				ds.getDBMS(), 
				ds.getDriverClass(),
				ds.getUserName(), 
				ds.getUserPassword(), 
				ds.getJDBCURL(), 
				ds.getSchema(), 
				ds.getProperties(),
				ds.getJNDIName(),
				tomcatDir,
				contextElt);
	}

	/**
	 * Adds a database data source under the given Context element, using the given values.
	 * @param dbType                         - the database type
	 * @param dbDriverClass                  - the JDBC driver class
	 * @param userName                       - the database user
	 * @param userPassword                   - the database password
	 * @param dbURL                          - the JDBC URL
	 * @param schema                         - the database schema
	 * @param addProperties                  - additional attributes for the Resource element
	 */		
	private static void addDataSourceElement(
		final String dbType, final String dbDriverClass, 
		final String userName, final String userPassword, final String dbURL, 
		final String schema, final DataSourcePropertyItem[] addProperties, 
		final String JNDIName, String tomcatDir, Element contextElt) 
	{
		String tomcatVersion = TomcatUtil.getTomcatVersion(new File(tomcatDir));
		String major = tomcatVersion.split("\\.")[0];

		// The resource is declared in a Context, under the given JNDI name.
		Element e = new Element("Resource");
		setAttribute(e, "name", JNDIName);
		setAttribute(e, "type", "javax.sql.DataSource");
		// From major version 8 on, the JDBC pool factory is set and shared as a singleton.
		if (Integer.parseInt(major) >= 8) {
			setAttribute(e, "factory", "org.apache.tomcat.jdbc.pool.DataSourceFactory");
			setAttribute(e, "singleton", "true");
		}
		setAttribute(e, "driverClassName", dbDriverClass);
		if (dbType.equals("db2") && !schema.equals("")) {
			setAttribute(e, "url", dbURL + ":" + "currentSchema=" + schema + ";");
		} else {
			setAttribute(e, "url", dbURL);
		}
		// For derby the schema is used as the user name and the password is empty; the given user
		// and password are ignored.
		if (dbType.equals("derby")) {
			setAttribute(e, "username", schema);
			setAttribute(e, "password", "");
		} else {
			setAttribute(e, "username", userName);
			setAttribute(e, "password", userPassword);
		}
		setAttribute(e, "auth", "Container");
		
		// Tomcat 7 specific pool properties
		if (Integer.parseInt(major) < 8) {
			setAttribute(e, "maxActive", "8");
			setAttribute(e, "maxIdle", "4");
			setAttribute(e, "maxWait", "5000");
		}
		else {
			// Tomcat 8 specific pool properties
			setAttribute(e, "maxTotal", "14");
			setAttribute(e, "maxIdle", "10");
			setAttribute(e, "maxWaitMillis", "5000");
		}
		
		// Extra properties are applied after all the fixed attributes.
		for (DataSourcePropertyItem addProperty : addProperties) {
			setAttribute(e, addProperty.getName(), addProperty.getValue());
		}
		contextElt.addNode(e);
	}

	/**
	 * Adds a JNDI environment entry for the specified context, with the given values.
	 */		
	private static void addJNDIEnvironmentEntry(final String name, final String type, final String value, 
		final boolean commented, Element contextElt) 
	{
		Element e = new Element("Environment");
		setAttribute(e, "name", name);
		setAttribute(e, "value", value);
		setAttribute(e, "type", type);
		// override="false" stops the web application's own environment entries from replacing this
		// value.
		setAttribute(e, "override", "false");
		// A commented entry is written as the serialized element inside a comment, so Tomcat
		// ignores it until it is uncommented.
		if (commented) {
			contextElt.addNode(new Comment(" " + e.toString() + " "));
		} else {
			contextElt.addNode(e);
		}
	}

	/**
	 * Sets a name/value generic "attribute" on the given Element.
	 */
	private static void setAttribute(final Element elt, final String name, final String value)
	{
		elt.setAttribute(name, value);
	}		
}
