package com.ibm.ralsalor.config.util.appserver;

import com.ibm.ralsalor.config.util.Messages;
import com.ibm.ralsalor.config.util.Util;

import de.pdark.decentxml.Document;
import de.pdark.decentxml.Element;
import de.pdark.decentxml.Node;
import de.pdark.decentxml.XMLParseException;
import de.pdark.decentxml.XMLParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;

/**
 * This class provides a set of utility functions for Tomcat.
 */
public class TomcatUtil {

	/**
	 * This function gets the Element focused on the Tomcat Service.
	 *
	 * @param document the current document
	 * @return the Element focused on the Tomcat Service.
	 */
	public static Element getServiceElement(Document document) {
		Element serviceElement = null;	
		// Retrieve Server element node (/Server) 
		List<Node> toplevelNodes = document.getNodes();
		// Only the first Service under the first Server element is returned. The result is null
		// when there is no Server, or when it has no Service child.
		int toplevelNodesCount = toplevelNodes.size();
		for (int i = 0; i < toplevelNodesCount; i++) {
			Node toplevelNode = toplevelNodes.get(i);
			if (toplevelNode instanceof Element && "Server".equals(((Element)toplevelNode).getName())) {
				List<Element> serverChildNodes = ((Element)toplevelNode).getChildren();
				int serverChildNodesCount = serverChildNodes.size();
				for (int j = 0; j < serverChildNodesCount; j++) {
					Node serverChild = serverChildNodes.get(j);
					if (serverChild instanceof Element && "Service".equals(((Element)serverChild).getName())) {
						// Element reached: /Server/Service
						serviceElement = (Element)serverChild;
						return serviceElement;
					}
				}
			}			
		}
		return serviceElement;
	}

	/**
	 * This function gets the Element focused on the Tomcat Host.
	 *
	 * @param document the current document
	 * @return the Element focused on the Tomcat Host.
	 */
	public static Element getHostElement(Document document) {
		Element hostElement = null;	
		// Retrieve Server element node (/Server) 
		List<Node> toplevelNodes = document.getNodes();
		int toplevelNodesCount = toplevelNodes.size();
		// The search continues into later Service and Engine elements when an earlier one has no
		// Host, and the first Host in document order is returned. The result is null when no
		// /Server/Service/Engine/Host exists.
		for (int i = 0; i < toplevelNodesCount; i++) {
			Node toplevelNode = toplevelNodes.get(i);
			if (toplevelNode instanceof Element && "Server".equals(((Element)toplevelNode).getName())) {
				// Server element: /Server 
				List<Element> serverChildNodes = ((Element)toplevelNode).getChildren();
				int serverChildNodesCount = serverChildNodes.size();
				for (int j = 0; j < serverChildNodesCount; j++) {
					Node serverChild = serverChildNodes.get(j);
					if (serverChild instanceof Element && "Service".equals(((Element)serverChild).getName())) {
						// Service element: /Server/Service
						List<Element> serviceChildNodes = ((Element)serverChild).getChildren();
						int serviceChildNodesCount = serviceChildNodes.size();
						for (int k = 0; k < serviceChildNodesCount; k++) {
							Node serviceChild = serviceChildNodes.get(k);
							if (serviceChild instanceof Element && "Engine".equals(((Element)serviceChild).getName())) {
								// Engine element: /Server/Service/Engine
								List<Element> engineChildNodes = ((Element)serviceChild).getChildren();
								int engineChildNodesCount = engineChildNodes.size();
								for (int l = 0; l < engineChildNodesCount; l++) {
									Node engineChild = engineChildNodes.get(l);
									if (engineChild instanceof Element && "Host".equals(((Element)engineChild).getName())) {
										// Host element reached: /Server/Service/Engine/Host
										hostElement = (Element)engineChild;
										return hostElement;
									}
								}
							}
						}
					}
				}
			}			
		}

		return hostElement;
	}
	
	/**
	 * This function tells whether the Ralsalor Console context path is already declared in <install>/conf/server.xml,
	 *    or not, if anything changed with respect to the arguments, stored in Environment declarations.
	 *
	 * @param tomcatInstallDir the Tomcat installation directory.
	 * @param consoleContextRoot the Ralsalor Console context root/context path; "/" for ROOT context.
	 * @param serviceContextRoot the Service context root/context path.  
	 * @param endPointJNDIProperty the Ralsalor Console JNDI property.
	 * @return true only in case the Ralsalor Console context root, "consoleContextRoot", 
	 *    is already declared in tomcat server.xml, and this declaration is different from what is being passed. 
	 */
	public static boolean isConsoleContextRootDefined(String tomcatInstallDir, String consoleContextRoot, String serviceContextRoot, String endPointJNDIProperty) {
		boolean serviceContextRootDifferent = false;
		Document document = null;

		try {
			document = XMLParser.parse(new File(tomcatInstallDir, "conf/server.xml"));
			Element hostElement = getHostElement(document);
			// Context paths are compared by exact string equality with consoleContextRoot, so "/"
			// and "" are different roots.
			if ("Host".equals(hostElement.getName())) {
				// Host element reached: /Server/Service/Engine/Host
				List<Element> hostChildren = hostElement.getChildren("Context");
				int hostChildrenCount = hostChildren.size();
				for (int i = 0; i < hostChildrenCount; i++) {
					Element hostChild = hostChildren.get(i);
					String contextPathValue = hostChild.getAttributeValue("path");
					if (contextPathValue != null && contextPathValue.equals(consoleContextRoot)) {
						// Context element declaration reached: /Server/Service/Engine/Host/Context[@path=consoleContextRoot]
						List<Element> contextChildren = hostChild.getChildren("Environment");
						int contextChildrenCount = contextChildren.size();
						for (int j = 0; j < contextChildrenCount; j++) {
							Element contextChild = contextChildren.get(j);
							String environmentName = contextChild.getAttributeValue("name");
							if (environmentName != null && environmentName.equals(endPointJNDIProperty)) {
								// Environment element reached: /Server/Service/Engine/Host/Context[@path=consoleContextRoot]/Environment[@name=endPointJNDIProperty]
								String environmentValue = contextChild.getAttributeValue("value");
								// Parse environment value and determine whether it points to the same service context root, or not
								Pattern servicePattern = Pattern.compile("^.*://.*:.*(/.*).*$");
								Matcher serviceMatcher = servicePattern.matcher(environmentValue);

								if (serviceMatcher.matches()) {
									String existingServiceContextRoot = serviceMatcher.group(1);
									if (!existingServiceContextRoot.equals(serviceContextRoot)) {
										serviceContextRootDifferent = true;
										// The first mismatching Environment decides the result.
										// Everything else, including parse and I/O errors, ends as
										// false.
										return serviceContextRootDifferent;
									}
								}
							}
						}
					}
				}
			}
		} catch(XMLParseException xmlpe) {
			// Parse and I/O failures are printed, not rethrown.
			xmlpe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return serviceContextRootDifferent; 
	}
	
	/**
	 * This function determines whether <tomcat_binaries_directory> argument is a valid Apache Tomcat binaries directory.
	 * 
	 *  @param filename pathname in which a Tomcat binaries directory must be found.
	 *  @return null when the tomcat binaries directory is valid; 
	 *      a String identifying the type of validation error, otherwise.
	 */
	public static String isTomcatBinariesDirectory(String filename) {
		// filename must not be null. An empty string gets the "missing" message rather than a
		// file-system check.
		if (filename.isEmpty()) {
			return MessageFormat.format(Messages.TomcatUtil_VE_directory_missing_FMT, "Apache Tomcat");
		}

		// Check for specified directory: non-existent, not a directory, or not absolute
		File file = new File(filename);
		// Directory must exist
		if (!file.exists()) {
			return Messages.Directory_VE_directory_not_existent;
		}
		// Directory must be a directory type
		if (!file.isDirectory()) {
			return Messages.Directory_VE_directory_not_dir;					
		}
		// Directory must be absolute path
		if (!file.isAbsolute()) {
			return Messages.Directory_VE_directory_not_absolute;
		}

		// Is it pointing to a valid Tomcat binaries directory?
		File bootstrapJar = new File(file, "bin/bootstrap.jar");
		// A bin/bootstrap.jar file is the marker for a binaries directory. The existence,
		// directory and absolute-path checks run first, so their messages take precedence.
		boolean isValid = bootstrapJar.isFile(); // needs a bootstrap.jar inside to be considered a good potential install dir
		if (!isValid) {
			return MessageFormat.format(Messages.TomcatUtil_binaries_directory_invalid_FMT, "Apache Tomcat");
		}

		return null;	
	}

	/**
	 * This function determines whether <tomcat_installation_directory> argument is a valid Apache Tomcat installation directory.
	 * 
	 *  @param filename pathname in which a Tomcat installation directory must be found.
	 *  @return null when the tomcat installation directory is valid; 
	 *      a String identifying the type of validation error, otherwise.
	 */
	public static String isTomcatInstallationDirectory(String filename) {
		if (filename.isEmpty()) {
			return MessageFormat.format(Messages.TomcatUtil_VE_directory_missing_FMT, "Apache Tomcat");
		}

		// Check for specified directory: non-existent, not a directory, or not absolute
		File file = new File(filename);
		// Directory must exist
		if (!file.exists()) {
			return Messages.Directory_VE_directory_not_existent;
		}
		// Directory must be a directory type
		if (!file.isDirectory()) {
			return Messages.Directory_VE_directory_not_dir;					
		}
		// Directory must be absolute path
		if (!file.isAbsolute()) {
			return Messages.Directory_VE_directory_not_absolute;
		}

		// Is it pointing to a valid Tomcat base directory?
		File tomcatUsersXML = new File(file, "conf/tomcat-users.xml");
		boolean isValid = tomcatUsersXML.isFile(); // needs a tomcat-users.xml inside to be considered a good potential install dir
		if (!isValid) {
			String errorCode = null;
			// A directory holding bin/bootstrap.jar but no conf/tomcat-users.xml looks like
			// CATALINA_HOME rather than CATALINA_BASE. The message then names both variables.
			if(isTomcatBinariesDirectory(filename) == null) {
				errorCode = MessageFormat.format(Messages.TomcatUtil_VE_directory_invalid_use_catalina_base_FMT, "Apache Tomcat", "CATALINA_BASE", "CATALINA_HOME");
			} else {
				errorCode = MessageFormat.format(Messages.TomcatUtil_VE_directory_invalid_FMT, "Apache Tomcat");
			}

			return errorCode;
		}

		return null;	
	}
	

	/* Check against unsafe characters in tomcat installation dir path
	 * 	    BIT_VALUE	Condition                
	 *		-----------------------------------------------------------------------------
	 *			0000 	No special characters
	 *			0001	Contains double quotes, backquotes or colons (unix only), dollar signs or commas
	 *			0010	Contains backslashes (unix only), asterisks or semicolons
	 *      
	 */
	public static int isPossibleTomcatInstallDir(String filename) {
		// Flags are OR-ed together. On a '/' system, "/opt/a$b;c" yields 0x1 | 0x2 = 3.
		int result = 0;
		
				// Only unix shells require escaping backslashes
		if (File.separatorChar == '/' && 
				filename.indexOf('\\')>=0) {
			result |= 0x02;
		}

				// These characters can still confuse the unix shells, albeit in a tricky way that requires back-slashing the character
		if (File.separatorChar == '/' &&  (filename.indexOf('\"')>=0 || filename.indexOf('`')>=0)) {
			result |= 0x1;
		}

		// Colons are flagged only where the separator is '/', since Windows paths carry one after
		// the drive letter.
		if (File.separatorChar == '/' &&  (filename.indexOf(':')>=0 )) {
			result |= 0x1;
		}


				// Dollar signs are flagged on all systems
		if (filename.indexOf('$')>=0) {
			result |= 0x1;
		}

				// Commas are flagged on all systems
		if (filename.indexOf(',')>=0) {
			result |= 0x1;
		}

				// Asterisks and semicolons are flagged on all systems
		if (filename.indexOf('*')>=0) {
			result |= 0x2;
		}

		if (filename.indexOf(';')>=0) {
			result |= 0x2;
		}

		return result;
	}
	
	
	/**
	 * This function checks if we can obtain write permissions in tomcat/conf, tomcat/webapps, tomcat/lib directories.
	 * A directory that does not exist is checked through the Tomcat directory itself.
	 * @param tomcatInstallDir catalina_base. should not be catalina_home
	 * @return true if we have WRITE permissions in each of the three directories, false otherwise.
	 * 
	 */
	public static boolean hasFileSystemPermissions(File tomcatInstallDir) {		
		File confDir = new File(tomcatInstallDir, "conf");
		File webappsDir = new File(tomcatInstallDir, "webapps");
		File libDir = new File(tomcatInstallDir, "lib");
		// A missing subdirectory is judged by whether the install directory itself is writable.
		// Evaluation stops at the first directory that fails.
		return (confDir.exists()? confDir.canWrite():tomcatInstallDir.canWrite()) && (webappsDir.exists()? webappsDir.canWrite():tomcatInstallDir.canWrite()) && (libDir.exists() ? libDir.canWrite():tomcatInstallDir.canWrite());
	}

	
	/**
	 * Retrieve a Tomcat Endpoint
	 * @param tomcatInstallDir the Tomcat installation directory.
	 * @return a Tomcat Endpoint for the current Tomcat installation, or null if none is found.
	 */
 	 public static Endpoint getEndpoint(File tomcatInstallDir) {
			File serverFile = new File(tomcatInstallDir, "conf/server.xml"); 
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// External entities and DTDs are not loaded
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				// These feature names are Xerces-specific. A parser that does not recognise them
				// throws, and the catch below turns that into a null endpoint.
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				org.w3c.dom.Document doc =db.parse(serverFile);
				org.w3c.dom.Element root = doc.getDocumentElement();
				// normalize merges adjacent text nodes before the child walk.
				root.normalize();
				if("Server".equals(root.getNodeName())) {
					NodeList rootChildren = root.getChildNodes();
					int rootChildrenCount = rootChildren.getLength();
					for(int i=0;i<rootChildrenCount;i++) {	
						if(rootChildren.item(i) instanceof org.w3c.dom.Element) {
							org.w3c.dom.Element service = (org.w3c.dom.Element) rootChildren.item(i);
							if("Service".equals(service.getNodeName())) {
								NodeList serviceChildren = service.getChildNodes();
								int serviceChildrenCount = serviceChildren.getLength();
								for(int j=0;j<serviceChildrenCount;j++) {
									if(serviceChildren.item(j) instanceof org.w3c.dom.Element) {
										org.w3c.dom.Element connector = (org.w3c.dom.Element) serviceChildren.item(j);
										if("Connector".equals(connector.getNodeName())) {
											String protocol = connector.getAttribute("protocol");
											String port = connector.getAttribute("port");
											String scheme = connector.getAttribute("scheme");
											// Only HTTP/1.1 connectors are considered
											if((protocol.equals("") || protocol.equals("HTTP/1.1") || protocol.startsWith("org.apache.coyote.http11.")) && port.length() > 0 && Util.isValidPort(port))
												return new Endpoint(scheme.equals("https") ? "https" : "http" , "localhost" ,port);
										}	
									}
								}
							}
								
						}
					}
				}  
			} catch (Exception e) {
					e.printStackTrace();
				}
			
		    return null;
	}
	 
	 
	/**
	 * This function finds credentials of an existent server administrator, for Manager Script usage.
	 *
	 * @param tomcatInstallDir the Tomcat installation directory.
	 * @return an array of 2 Strings, containing server administrator's credentials: 
	 *    - position 0: username of an administrator, for manager script usage
	 *    - position 1: password of an administrator, for manager script usage.
	 *    null if no such administrator is found.
	 */
	public static String[] findManagerScriptCredentials(File tomcatInstallDir) {
		Document document = null;

		try {
			document = XMLParser.parse(new File(tomcatInstallDir, "conf/tomcat-users.xml"));
			Element rootElement = document.getRootElement();
			if ("tomcat-users".equals(rootElement.getName())) {
				Element tomcatusersElement = rootElement;
				// Reached: /tomcat-users
				// We're only interested in the "/tomcat-users/user" Elements.
				List<Element> tomcatusersChildren = tomcatusersElement.getChildren("user");
				int tomcatusersChildrenCount = tomcatusersChildren.size();
				for (int i = 0; i < tomcatusersChildrenCount; i++) {
					Element tomcatusersChild = tomcatusersChildren.get(i);
					// "username" is the user name attribute; "name" is the older one
					String name = tomcatusersChild.getAttributeValue("username");
					if (name == null) {
						// fall back to the older attribute
						name = tomcatusersChild.getAttributeValue("name");
					}
					String password = tomcatusersChild.getAttributeValue("password");
					String roles = tomcatusersChild.getAttributeValue("roles");
					// When there is no roles attribute, the "name" attribute is tokenised as the
					// role list instead.
					if (roles == null) {
						// fall back to the "name" attribute
						roles = tomcatusersChild.getAttributeValue("name");
					}

					// Users without a non-empty name are skipped, and the first user holding
					// manager-script is returned.
					if (name != null && name.length() > 0) {
						if (password.length() > 0) {
							// Roles are split on commas only and compared exactly, so a token with
							// surrounding spaces, such as " manager-script", does not match.
							StringTokenizer tks = new StringTokenizer(roles,",");
							while (tks.hasMoreTokens()) {
								String tk = tks.nextToken();
								if ("manager-script".equals(tk)) {
									return new String[]{name, password};
								}
							}
						}
					}
				}
			}
		} catch(XMLParseException xmlpe) {
			xmlpe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		return null;
	}
	
	private static boolean isConnectable(String protocol, String host, String port) {
		if (Util.isConnectableHostAndPort(host, port)) {
			try {
				URL url = new URL(protocol + "://" + (host.indexOf(':')>=0 ? ("[" + host + "]") : host) + ":" + port + "/");
				URLConnection connection = url.openConnection();
				// Both timeouts are five seconds, so one probe can take up to about ten seconds.
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(5000);

				// For HTTP connections, a response status of 400 or above makes getInputStream
				// throw, and the catch below then reports false.
				InputStream in = connection.getInputStream();

				if(in == null)
					return false;

				try {
					BufferedInputStream bin = new BufferedInputStream(in);
					try {
						// The body is read to the end before true is returned.
						while (bin.read() >= 0)
							;
						return true;
					} finally {
						bin.close();
					}
				} finally {
					in.close();
				}
			}catch (SocketTimeoutException e) {
				// A timeout still means something is listening
				return true;
			}catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	public static boolean isTomcatServerRunning(Endpoint endpoint) {
		if(endpoint == null) {
			return false;
		}
		String protocol = endpoint.getProtocol();
		String port = endpoint.getPort();
		String localhost_IPv4 = "127.0.0.1";
		String localhost_IPv6 = "::1";
		
		// The endpoint host is not used. IPv4 loopback is probed first, and IPv6 loopback only if
		// that fails.
		return (isConnectable(protocol, localhost_IPv4, port) ||
				isConnectable(protocol, localhost_IPv6, port));
	}
	
	public static boolean isTomcatServerRunning(File tomcatInstallDir) {
		Endpoint endpoint = TomcatUtil.getEndpoint(tomcatInstallDir);
		return isTomcatServerRunning(endpoint);
	}
	
	public static boolean isPortValid(int port) {
		boolean ret = true;
		// The accepted range is 1 to 65535 inclusive, so 0 is rejected.
		if((port<1)||(port>65535))
			ret = false;
		return ret;
	}
	
	public static boolean isPortFree(int port) {
		boolean ret = true;
		Socket s = new Socket();
		// InetSocketAddress(port) uses the wildcard address. A port outside 0 to 65535 throws
		// here, before the try block.
		InetSocketAddress endpoint = new InetSocketAddress(port);	
		try {
			s.connect(endpoint);
			ret = false;
			if(s.isClosed()) {
				// A socket already closed after connecting counts as free
				return true;
			}
			s.close();
		}catch(Throwable t) {
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * This function finds the version of the specified Tomcat installation.
	 * 
	 * @param tomcatInstallDir the Tomcat installation directory.
	 * @return a String identifying the current version of Tomcat
	 */
	public static String getTomcatVersion(File tomcatInstallDir) {
		
		String version = null;
		if(tomcatInstallDir != null){
			InputStream inStream = null;
			 URLClassLoader  ucl = null; 
			 try{
				 File libDir = new File(tomcatInstallDir, "lib");
				 if(libDir.isDirectory() && libDir.canRead()){
					  // The loader is built over lib/catalina.jar only. It is created only when
					  // lib is a readable directory.
					  ucl = new URLClassLoader(new  URL[] {new File(libDir, "catalina.jar").toURI().toURL()});
					 //Using classloader to get resources packed in the jar
					  inStream = ucl.getResourceAsStream("org/apache/catalina/util/ServerInfo.properties");
					  Properties infoProps = new Properties();
					  infoProps.load(inStream);
					  // The value is read from ServerInfo.properties inside lib/catalina.jar. If
					  // the jar or the entry is missing, the stream is null, load throws, and the
					  // catch leaves the version null.
					  version = infoProps.getProperty("server.number");
				 }
			   }catch(Exception e) {
				   // version stays unknown
			   } finally {
				  if(inStream != null) {
					  try {
						  inStream.close();
					  }catch(IOException e) {
						  // best effort
					  }
				  }
				  if(ucl != null) {
					  try {
						  ucl.close();
					  }catch(IOException e) {
						  // best effort
					  }
				  }
			   }
		}
		return version;
	}
	
	/**
	 * This function tells whether the specified version of Tomcat
	 *    is a version supported by this Ralsalor solution.
	 *    
	 * @param tomcatVersion the version of the existent Tomcat installation
	 * @return true only when the Tomcat version is supported
	 */
	public static boolean isCompatibleVersion (String tomcatVersion) {
		
		boolean versionSupported = false;
		
		if ( (tomcatVersion != null) && tomcatVersion.matches("[0-9]+.[0-9]+.[0-9]+.[0-9]+")) {
			String major = tomcatVersion.split("\\.")[0].trim();
			String minor = tomcatVersion.split("\\.")[1].trim();
			// Supported versions: 7.0.x and 8.0.x
			if ( ("7".equals(major) && "0".equals(minor)) ||
                 ("8".equals(major) && "0".equals(minor))     
			) {
				versionSupported = true;
			}
		}
		
		return versionSupported;
	}

	public static String getLocalJNDIEntryValue(File serverFile, String jndiName, String installationId) {
		String jndiValue = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// External entities and DTDs are not loaded
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			org.w3c.dom.Document doc =db.parse(serverFile);
			org.w3c.dom.Element root = doc.getDocumentElement();
			root.normalize();
			if("Server".equals(root.getNodeName())) {
				XPathFactory xpathFactory = XPathFactory.newInstance(); 
				XPath xPath = xpathFactory.newXPath(); 
				// Values are passed as XPath variables, not pasted into the expression
				xPath.setXPathVariableResolver(variableName -> "installationId".equals(variableName.getLocalPart()) ? String.valueOf(installationId) : String.valueOf(jndiName));
				// The Context is matched by its docBase attribute, not by path. Only the first
				// matching Environment in document order is used.
				String searchPath = "/Server/Service/Engine/Host/Context[@docBase=$installationId]/Environment[@name=$jndiName]";
				
				org.w3c.dom.Node jndiEntryNode = (org.w3c.dom.Node) xPath.evaluate(searchPath, doc, XPathConstants.NODE);
				if(jndiEntryNode != null) {
					// A matched Environment without a value attribute throws here. Like every
					// other error, it is printed, and null is returned.
					jndiValue = Util.unquote(jndiEntryNode.getAttributes().getNamedItem("value").getNodeValue());
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return jndiValue;
	}
	/**
	 * This function checks if a user allready exists in tomcat conf/tomcat-users.xml
	 * 
	 * @param tomcatInstallDir the Tomcat installation directory
	 * @param userName the user name to check
	 * @return true if the user exists in the user registry false otherwise.
	 */
	public static boolean isUserInUserRegistry(File tomcatInstallDir, String userName) {
		
		Document document = null;

		try {
			document = XMLParser.parse(new File(tomcatInstallDir, "conf/tomcat-users.xml"));
			Element rootElement = document.getRootElement();
			if ("tomcat-users".equals(rootElement.getName())) {
				Element tomcatusersElement = rootElement;
				List<Element> tomcatusersChildren = tomcatusersElement.getChildren("user");
				int tomcatusersChildrenCount = tomcatusersChildren.size();
				for (int i = 0; i < tomcatusersChildrenCount; i++) {
					Element tomcatusersChild = tomcatusersChildren.get(i);
					// "username" is the user name attribute; "name" is the older one
					String name = tomcatusersChild.getAttributeValue("username");
					
					if (name == null) {
						// fall back to the older attribute
						name = tomcatusersChild.getAttributeValue("name");
					}

					// User names are compared exactly and case-sensitively. Any exception is
					// printed and reported as false.
					if (name != null && name.equals(userName) ) {
						// User exists in the registry
						return true;
					} 
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} 

		return false;
	}
	/**
	 * This function check if a Ralsalor web application is declared in Tomcat
	 * server.xml / Host element
	 * 
	 * @param tomcatInstallDir the Tomcat installation directory
	 * @param contextRoot the web application context root
	 * @return true if the application exists in the server configuration, else false
	 */
	public static boolean isWebAppDeclared( File tomcatInstallDir, String contextRoot) {
		boolean declared = false;
		Document document = null;

		try {
			document = XMLParser.parse(new File(tomcatInstallDir, "conf/server.xml"));
			Element hostElement = getHostElement(document);
			if ("Host".equals(hostElement.getName())) {
				// Host element reached: /Server/Service/Engine/Host
				List<Element> hostChildren = hostElement.getChildren("Context");
				int hostChildrenCount = hostChildren.size();
				for (int i = 0; i < hostChildrenCount; i++) {
					Element hostChild = hostChildren.get(i);

					String contextPath = hostChild.getAttributeValue("path");
					if(contextPath != null) {
						// Only an exact match on the Context path attribute counts as declared.
						if (contextPath.equals(contextRoot)) {
							declared = true;
							return declared;
						} 						
					}
				}				
			}
		} catch(XMLParseException xmlpe) {
			xmlpe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return declared; 
	}
}
