package com.ibm.ralsalor.config.util.appserver;

import com.ibm.ralsalor.config.util.Messages;
import com.ibm.ralsalor.config.util.Util;
import com.ibm.ralsalor.config.util.exec.ExecResult;
import com.ibm.ralsalor.config.util.osenv.OSEnvUtil;
import com.ibm.ralsalor.config.util.osenv.UnixUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers for a WAS Liberty installation: locating the user directory and servers, reading
 * server.xml, and calling securityUtility. Most XML readers print parse failures and return false,
 * null or an empty result instead of throwing.
 */
public class WASLibertyUtil {
	/**
	 * Encoding option representing no encoding
	 */
	public static final String NO_ENCODING = "none"; //$NON-NLS-1$

	/**
	 * Encoding option using XOR
	 */
	public static final String XOR_ENCODING = "xor"; //$NON-NLS-1$

	/**
	 * With this algorithm, encodePassword adds the --key option and refuses 8.5.0 installations.
	 */
	public static final String AES_ENCODING = "aes";
	
	/**
	 * Minimum WAS Liberty version
	 */
	public static final String MINIMUM_VERSION = "8.5.5.3"; //$NON-NLS-1$

	/**
	 * Returns the installation directory of WAS Liberty Profile inside given WAS installation directory.
	 * 
	 * @param wasInstallDir
	 *            WAS installation directory
	 * @return directory for WAS Liberty Profile inside given WAS installation directory
	 */
	public static File getLibertyProfileRootDir(File wasInstallDir) {
		// A full WAS installation keeps Liberty in a wlp subdirectory. Otherwise the given
		// directory is taken as the Liberty root itself; for example, /opt/WAS with a wlp child
		// yields /opt/WAS/wlp.
		File wlp = new File(wasInstallDir, "wlp");
		if (wlp.isDirectory()) {
			return wlp;
		} else {
			return wasInstallDir;
		}
	}

	/**
	 * Validates given String as an WAS Liberty installation directory on the local filesystem.
	 * 
	 * @param filename
	 *            The directory is checked for being a real directory and whether it contains WAS Liberty Server installation.
	 * 
	 * @return String. An error message or null if not available.
	 */
	public static String isWASLibertyInstallationDirectory(String filename) {

		// The checks run in this order and the first failure decides the message. A null filename
		// throws NullPointerException here.
		if (filename.isEmpty())
			return Messages.WASUtil_VE_directory_missing;

		File file = new File(filename);

		if (!file.exists()) {
			return Messages.Directory_VE_directory_not_existent;
		}

		if (!file.isDirectory()) {
			return Messages.Directory_VE_directory_not_dir;
		}

		if (!file.isAbsolute()) {
			return Messages.Directory_VE_directory_not_absolute;
		}

		if (!WASUtil.hasWASLibertyProfile(file)) {
			return MessageFormat.format(Messages.WASLibertyUtil_directory_invalid_FMT, "WebSphere Application Server");
		}

		return null;
	}

	/**
	 * Checks whether the WAS Liberty installation uses only acceptable directory names. Checks are as follows:
	 * - The WAS Liberty installation directory does not contain one of the following characters: #, ?, =
	 * and, on systems using a slash as file separator, neither a colon nor a backslash
	 * - The user directory does not contain a comma
	 * - The user directory does not contain a #, ?, % or * character
	 * - The user directory for WAS Liberty 8.5.5.3 does not contain one of: " " (blank), '"', "%", "<", ">", "[", "]", "^", "`", "{", "|", "}"
	 * 
	 * @param wasInstallDir
	 *            WAS Liberty installation directory is assumed to be absolute.
	 * 
	 * @return A warning message, or <code>null</code> if everything conforms to specifications.
	 */
	public static String isPossibleWASLibertyInstallDir(File wasInstallDir) {
		int result;

		File libertyRootDir = WASLibertyUtil.getLibertyProfileRootDir(wasInstallDir);
		String version = WASLibertyUtil.getWASLibertyVersion(wasInstallDir);
		String wlpInstallDir = libertyRootDir.getPath();

		String wlpUserDir = null;

		// The user directory comes from etc/server.env when that file names one; otherwise it
		// defaults to <liberty root>/usr. The other server lookups resolve it the same way.
		File wasLibertyServerEnvFile = new File(libertyRootDir, "etc/server.env");
		if (wasLibertyServerEnvFile.exists()) {
			wlpUserDir = WASLibertyFindUserDir.findUserDir(wasLibertyServerEnvFile);
		}

		if (wlpUserDir == null) {
			wlpUserDir = new File(libertyRootDir, "usr").getPath();
		}

		// Bit 1 marks a bad install directory, bit 2 a comma in the user directory, and bit 4 any
		// other bad user-directory character. Several checks may set the same bit.
		result = 0;

		// The WAS Liberty installation directory does not contain a # or ? character
		if (wlpInstallDir.indexOf('#') >= 0 || wlpInstallDir.indexOf('?') >= 0) {
			result |= 1;
		}

		// The WAS Liberty installation directory does not contain a colon on systems using a slash as file separator
		if (File.separatorChar == '/' && wlpInstallDir.indexOf(':') >= 0) {
			result |= 1;
		}

		// The WAS Liberty installation directory does not contain an equals sign
		if (wlpInstallDir.indexOf('=') >= 0) {
			result |= 1;
		}

		// The WAS Liberty installation directory does not contain a backslash on systems using a slash as file separator
		if (File.separatorChar == '/' && wlpInstallDir.indexOf('\\') >= 0) {
			result |= 1;
		}

		// The user directory does not contain a comma
		if (wlpUserDir.indexOf(',') >= 0) {
			result |= 2;
		}

		// The user directory does not contain a # or ? character
		if (wlpUserDir.indexOf('#') >= 0 || wlpUserDir.indexOf('?') >= 0) {
			result |= 4;
		}

		// For WAS Liberty 8.5.5.3, the user directory does not contain a blank, a quote or the other characters listed in the Javadoc.
		if (WASLibertyUtil.MINIMUM_VERSION.equals(version)) {
			if (wlpUserDir.indexOf(' ') >= 0 || wlpUserDir.indexOf('"') >= 0 || wlpUserDir.indexOf('%') >= 0 || wlpUserDir.indexOf('<') >= 0
					|| wlpUserDir.indexOf('>') >= 0 || wlpUserDir.indexOf('[') >= 0 || wlpUserDir.indexOf(']') >= 0 || wlpUserDir.indexOf('^') >= 0
					|| wlpUserDir.indexOf('`') >= 0 || wlpUserDir.indexOf('{') >= 0 || wlpUserDir.indexOf('|') >= 0 || wlpUserDir.indexOf('}') >= 0) {
				result |= 4;
			}
		}

		// The user directory does not contain a % character.
		if (wlpUserDir.indexOf('%') >= 0) {
			result |= 4;
		}

		// The user directory does not contain a * character.
		if (wlpUserDir.indexOf('*') >= 0) {
			result |= 4;
		}

		// Only one message is returned. The install-directory bit 1 takes precedence over the
		// comma bit 2, which takes precedence over bit 4. For example, result 6 reports only the
		// comma.
		if ((result & 1) != 0) {
			return MessageFormat.format(Messages.WASLibertyUtil_VW_install_directory_has_invalid_chars_may_not_start_FMT, "WebSphere Application Server", wlpInstallDir);
		}

		if ((result & 2) != 0) {
			return MessageFormat.format(Messages.WASLibertyUtil_VW_user_directory_has_invalid_chars_may_not_start_FMT, "WebSphere Application Server", wlpUserDir);
		}

		if ((result & 4) != 0) {
			return MessageFormat.format(Messages.WASLibertyUtil_VW_user_directory_has_invalid_chars_may_not_work_FMT, "IBM MobileFirst Platform", "WebSphere Application Server", wlpUserDir);
		}

		return null;
	}

	/**
	 * Returns the WAS Liberty Profile server names configured in a WAS Liberty profile.
	 * 
	 * @param wasInstallDir
	 *            WebSphere Application Server installation directory.
	 * @return an array containing all WAS Liberty Profile server names.
	 */
	public static String[] getConfiguredServers(File wasInstallDir) {

		File libertyRootDir = WASLibertyUtil.getLibertyProfileRootDir(wasInstallDir);

		String wasLibertyUserDir = null;

		File wasLibertyServerEnvFile = new File(libertyRootDir, "etc/server.env");
		if (wasLibertyServerEnvFile.exists()) {
			wasLibertyUserDir = WASLibertyFindUserDir.findUserDir(wasLibertyServerEnvFile);
		}

		if (wasLibertyUserDir == null) {
			wasLibertyUserDir = new File(libertyRootDir, "usr").getPath();
		}

		File serversDir = new File(wasLibertyUserDir, "servers");

		// Only entries that contain a regular server.xml file are listed as servers. The names are
		// sorted with the default locale's collator.
		if (serversDir.exists() && serversDir.isDirectory()) {
			String[] servers = serversDir.list(new FilenameFilter() {

				public boolean accept(File dir, String name) {
					File serverDir = new File(dir, name);
					File configurationFile = new File(serverDir, "server.xml");

					return configurationFile.exists() && configurationFile.isFile();
				}
			});
			Arrays.sort(servers, Collator.getInstance());

			return servers;
		} else
			return new String[0];
	}

	/**
	 * Returns whether the given name is for an WAS Liberty server configured in the WAS Liberty installation directory.
	 * 
	 * @param name
	 *            the Server name to match.
	 * @param wasLibertyInstallDir
	 *            the WAS Liberty installation directory to search for matching server directories.
	 * @return if the name is for an WAS Liberty server configured.
	 */
	public static boolean isWASLibertyServerName(String name, String wasLibertyInstallDir) {
		String[] serverNames = getConfiguredServers(new File(wasLibertyInstallDir));
		for (String serverName : serverNames) {
			// The match is exact and case-sensitive against the configured server names.
			if (name.equals(serverName))
				return true;
		}
		return false;
	}

	/**
	 * @param wasInstallDir
	 *            the directory path where WebSphere Application Server resides.
	 * @param serverName
	 *            the name of one server of the list from {@link #getConfiguredServers(File)}.
	 * @return the directory containing server.xml for server name <code>serverName</code>.
	 */
	public static File getLibertyServerPathFile(File wasInstallDir, String serverName) {

		File libertyRootDir = WASLibertyUtil.getLibertyProfileRootDir(wasInstallDir);

		String wasLibertyUserDir = null;

		File wasLibertyServerEnvFile = new File(libertyRootDir, "etc/server.env");
		if (wasLibertyServerEnvFile.exists()) {
			wasLibertyUserDir = WASLibertyFindUserDir.findUserDir(wasLibertyServerEnvFile);
		}

		if (wasLibertyUserDir == null) {
			wasLibertyUserDir = new File(libertyRootDir, "usr").getPath();
		}

		File serversDir = new File(wasLibertyUserDir, "servers");
		if (serversDir.exists() && serversDir.isDirectory()) {
			// Unlike getConfiguredServers, this does not require server.xml; it returns null when
			// the servers directory or the named directory is missing.
			File serverDir = new File(serversDir, serverName);
			if (serverDir.exists() && serverDir.isDirectory()) {
				return serverDir;
			} else
				return null;
		} else
			return null;
	}

	/**
	 * Checks if a version is greater than or equal to the other version
	 * 
	 * @param version
	 *            - version to test
	 * 
	 * @param referenceVersion
	 *            - reference version
	 * 
	 * @return true if the version under test is greater or equal to the reference version
	 */
	public static boolean isVersionGreaterThanOrEqual(String version, String referenceVersion) {
		String[] versionTokens = version.split("\\.");
		String[] referenceVersionTokens = referenceVersion.split("\\.");

		if ((versionTokens.length == referenceVersionTokens.length) && (version.equals(referenceVersion))) {
			return true;
		}

		for (int i = 0; i < Math.min(versionTokens.length, referenceVersionTokens.length); i++) {
			try {
				if (Integer.parseInt(versionTokens[i]) > Integer.parseInt(referenceVersionTokens[i])) {
					return true;
				} else if (Integer.parseInt(versionTokens[i]) < Integer.parseInt(referenceVersionTokens[i])) {
					return false;
				}
			} catch (NumberFormatException nfe) {
				return false;
			}
		}

		// All compared tokens are equal, but the version strings differ
		return versionTokens.length >= referenceVersionTokens.length;
	}

	public static boolean isQuickStartSecurityEnabled(File serverFile) {
		boolean enabled = false;
		DocumentBuilderFactory dbf = newDocumentBuilderFactory();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(serverFile);
			Element root = doc.getDocumentElement();
			root.normalize();

			if ("server".equals(root.getNodeName())) {
				Element server = root;

				NodeList serverChildren = server.getChildNodes();
				int serverChildrenCount = serverChildren.getLength();
				for (int i = 0; i < serverChildrenCount; i++) {
					Node serverChild = serverChildren.item(i);

					if ((serverChild instanceof Element)) {
						// Any quickStartSecurity element directly under server counts, whatever
						// its attributes; a parse failure yields false.
						if ("quickStartSecurity".equals(serverChild.getNodeName())) {
							enabled = true;
							break;
						}
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return enabled;
	}

	/**
	 * Returns whether the file system permissions let a server deploy the application.
	 * 
	 * @param wasInstallDir
	 *            WAS installation directory
	 * @param server
	 *            server name to match
	 * 
	 * @return <code>true</code> iff the file system permissions let a server deploy the application.
	 */
	public static boolean hasFileSystemPermissions(File wasInstallDir, String server) {

		File libertyRootDir = WASLibertyUtil.getLibertyProfileRootDir(wasInstallDir);

		String wasLibertyUserDir = null;

		File wasLibertyServerEnvFile = new File(libertyRootDir, "etc/server.env");
		if (wasLibertyServerEnvFile.exists()) {
			wasLibertyUserDir = WASLibertyFindUserDir.findUserDir(wasLibertyServerEnvFile);
		}

		if (wasLibertyUserDir == null) {
			wasLibertyUserDir = new File(libertyRootDir, "usr").getPath();
		}

		File serverDir = new File(wasLibertyUserDir, "servers/" + server);

		// The server directory must exist and be writable, or deployment is refused outright.
		if (serverDir.exists() && serverDir.isDirectory() && serverDir.canWrite()) {
			{
				File appsDir = new File(serverDir, "apps");
				// A missing apps directory is acceptable because the writable server directory can
				// hold it once it is created.
				if (appsDir.exists() ? !(appsDir.isDirectory() && appsDir.canWrite()) : !serverDir.canWrite()) {
					return false;
				}
			}
			{
				File sharedDir = new File(wasLibertyUserDir, "shared");
				File resourcesDir = new File(sharedDir, "resources");
				// For each target, the nearest existing directory must be writable: resources if
				// present, else shared, else the user directory, where the missing levels would be
				// created.
				if (resourcesDir.exists() ? !(resourcesDir.isDirectory() && resourcesDir.canWrite()) : sharedDir.exists() ? !(sharedDir.isDirectory() && sharedDir.canWrite()) : !(new File(
						wasLibertyUserDir).canWrite())) {
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Returns the endpoint at localhost with the port configured in the httpEndpoint element of the given server.
	 * 
	 * @param serverDir
	 *            the server directory containing server.xml
	 * @param onlyHttps
	 *            whether only the httpsPort value is taken into account.
	 * @param supportVariableForPort
	 *            whether the port values are accepted without checking that they are positive numbers.
	 * @return an endpoint at localhost with port information, or null if no available port found.
	 * @see Endpoint
	 */
	public static Endpoint getEndpoint(File serverDir, boolean onlyHttps, boolean supportVariableForPort) {

		File serverFile = new File(serverDir, "server.xml");

		DocumentBuilderFactory dbf = newDocumentBuilderFactory();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(serverFile);
			Element root = doc.getDocumentElement();
			root.normalize();

			boolean haveHttpEndpointElement = false;
			if ("server".equals(root.getNodeName())) {
				Element server = root;
				String httpPort = null;
				String httpsPort = null;

				NodeList serverChildren = server.getChildNodes();
				int serverChildrenCount = serverChildren.getLength();
				for (int i = 0; i < serverChildrenCount; i++) {
					Node serverChild = serverChildren.item(i);

					if ((serverChild instanceof Element)) {
						if ("httpEndpoint".equals(serverChild.getNodeName())) {
							Element httpEndpoint = (Element) serverChild;

							// Each port takes its value from the first httpEndpoint element that
							// gives an acceptable one; later elements never override it.
							if ((httpPort == null) && !onlyHttps) {
								String portString = httpEndpoint.getAttribute("httpPort");
								httpPort = getPortString(portString, supportVariableForPort);
							}

							if (httpsPort == null) {
								String portString = httpEndpoint.getAttribute("httpsPort");
								httpsPort = getPortString(portString, supportVariableForPort);
							}
						}
					}
				}

				// An http port wins over an https port, so https is returned only when no http
				// port is acceptable or onlyHttps is set.
				if (httpPort != null) {
					return new Endpoint("http", "localhost", httpPort);
				} else if (httpsPort != null) {
					return new Endpoint("https", "localhost", httpsPort);
				}
			}

			// When no acceptable port was found and onlyHttps is false, the default 9080 is
			// returned; with onlyHttps, the result is null.
			if (!haveHttpEndpointElement && !onlyHttps) {
				// Fall back to the default HTTP port 9080
				return new Endpoint("http", "localhost", 9080);
			} else {
				return null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the value of an httpEndpoint port attribute like <code>httpPort</code> or <code>httpsPort</code> if it is acceptable.
	 * <p>
	 * If variables are supported, any non-empty value is accepted; otherwise the value must be a positive integer.
	 * 
	 * @param attribute
	 *            an attribute value that is supposed to contain server port information.
	 * @param supportVariableForPort
	 *            whether any non-empty value is accepted.
	 * @return String. The attribute value, if it was accepted, and <code>null</code> otherwise.
	 */
	private static String getPortString(String attribute, boolean supportVariableForPort) {
		if (attribute != null && !attribute.isEmpty()) {
			if (supportVariableForPort)
				return attribute;

			try {
				// Examples: "9443" is returned, while "0", "-1", "" and "${port}" give null unless
				// variables are supported.
				int port = Integer.parseInt(attribute);
				if (port > 0) {
					return attribute;
				} else {
					return null;
				}
			} catch (NumberFormatException e) {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Unlike the other lookups, this takes the Liberty root directory itself, not the WAS
	 * installation directory, so getLibertyProfileRootDir is not applied here.
	 */
	public static boolean isLibertyServerRunning(File libertyRootDir, String serverName) {

		File wasLibertyServerEnvFile = new File(libertyRootDir, "etc/server.env");

		String wasLibertyUserDir = null;

		if (wasLibertyServerEnvFile.exists()) {
			wasLibertyUserDir = WASLibertyFindUserDir.findUserDir(wasLibertyServerEnvFile);
		}

		if (wasLibertyUserDir == null) {
			wasLibertyUserDir = new File(libertyRootDir, "usr").getPath();
		}

		File serverDir = new File(wasLibertyUserDir, "servers/" + serverName);

		if (!serverDir.exists()) {
			return false;
		}

		File sCommandFile = new File(serverDir, "workarea/.sCommand");

		// If the s command file is not present, the server is stopped
		if (!sCommandFile.exists()) {
			return false;
		}

		// Check whether the configured port accepts connections on localhost
		Endpoint endpoint = getEndpoint(serverDir, false, false);
		// A null endpoint skips the port probe. Because getEndpoint is called with strict ports, a
		// port given as a variable yields no usable port, and the fallback 9080 may be probed
		// instead.
		if (endpoint != null) {
			String port = endpoint.getPort();
			String localhost_IPv4 = "127.0.0.1";
			String localhost_IPv6 = "::1";
			if (!Util.isConnectableHostAndPort(localhost_IPv4, port) && !Util.isConnectableHostAndPort(localhost_IPv6, port)) {
				return false;
			}
		}

		if (File.separatorChar != '\\') {
			// Outside Windows, check the process listed in the PID file, if available.
			File pidFile = new File(wasLibertyUserDir, "servers/.pid/" + serverName + ".pid");
			if (pidFile.exists()) {
				String encoding = "windows-1252"; //$NON-NLS-1$
				ArrayList<String> lines = new ArrayList<String>();
				try {
					BufferedInputStream instream = new BufferedInputStream(new FileInputStream(pidFile));
					BufferedReader in = new BufferedReader(new InputStreamReader(instream, encoding));
					try {
						for (;;) {
							String line = in.readLine();
							if (line == null)
								break;
							lines.add(line);
						}
					} finally {
						in.close();
						instream.close();
					}
				} catch (IOException e) {
				}

				// The PID is checked only when the file holds exactly one line; a read error
				// leaves the list empty and so skips the check.
				if (lines.size() == 1) {
					String pid = lines.get(0);

					// Only a positive PID is checked
					boolean valid;
					try {
						valid = Long.parseLong(pid) > 0;
					} catch (final NumberFormatException nfe) {
						valid = false;
					}
					if (valid) {
						// Let "ps" tell whether a process with this PID exists
						int exitCode = UnixUtil.getCommandExitCode(new String[] { "ps", "-p", pid });
						// ps exits with 1 when no process has this PID, so only that code means
						// stopped; any other exit code leaves the result as running.
						if (exitCode == 1) {
							return false;
						}
					}
				}
			}
		}

		// Every check above only returns false when it proves the server is down; when the
		// sCommand file exists and no check rules it out, the server is taken as running.
		return true;
	}

	/**
	 * Returns whether the ldap user registry declared in server.xml.
	 * 
	 * @param serverDir
	 *            The server directory containing server.xml
	 * 
	 * @return <code>true</code> iff the ldap user registy is declared. <code>false</code> Otherwise.
	 */
	public static boolean isLDAPRegistryDeclared(File serverDir) {

		File serverFile = new File(serverDir, "server.xml");

		DocumentBuilderFactory dbf = newDocumentBuilderFactory();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(serverFile);
			Element root = doc.getDocumentElement();
			root.normalize();

			if ("server".equals(root.getNodeName())) {
				Element server = root;

				NodeList serverChildren = server.getChildNodes();
				int serverChildrenCount = serverChildren.getLength();
				for (int i = 0; i < serverChildrenCount; i++) {
					Node serverChild = serverChildren.item(i);
					if ((serverChild instanceof Element)) {
						// Only direct children of the root server element are checked; nested or
						// included configuration is not seen.
						if ("ldapRegistry".equals(serverChild.getNodeName())) {
							return true;
						}
					}
				}
				return false;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns whether the user is defined in the basic user registry declared in server.xml.
	 * 
	 * @param serverDir
	 *            The server directory containing server.xml
	 * @param userName
	 *            The username to lookup
	 * 
	 * @return <code>true</code> iff the username is defined in basic registy. <code>false</code> Otherwise.
	 */
	public static boolean isUserInBasciRegistry(File serverDir, String userName) {

		File serverFile = new File(serverDir, "server.xml");

		DocumentBuilderFactory dbf = newDocumentBuilderFactory();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(serverFile);
			Element root = doc.getDocumentElement();
			root.normalize();

			if ("server".equals(root.getNodeName())) {
				Element server = root;

				NodeList serverChildren = server.getChildNodes();
				int serverChildrenCount = serverChildren.getLength();
				for (int i = 0; i < serverChildrenCount; i++) {
					Node serverChild = serverChildren.item(i);

					if ((serverChild instanceof Element) && "basicRegistry".equals(serverChild.getNodeName())) {
						NodeList basicRegistryChildren = serverChild.getChildNodes();
						int basicRegistryChildrenCount = basicRegistryChildren.getLength();
						for (int j = 0; j < basicRegistryChildrenCount; j++) {
							Node basicRegistryChild = basicRegistryChildren.item(j);
							if ((basicRegistryChild instanceof Element) && "user".equals(basicRegistryChild.getNodeName())) {
								String name = ((Element) basicRegistryChild).getAttribute("name");
								// Names match exactly and case-sensitively, in any basicRegistry
								// element directly under server.
								if ((name != null) && name.equals(userName)) {
									return true;
								}
							}
						}
					}
				}
				return false;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Tells the name of the .jar file containing the library with the given base-name
	 * 
	 * @param wasInstallDir
	 *            The WAS Liberty installation directory
	 * @param jarBaseName
	 *            The base-name of the library .jar (e.g. "derbyclient")
	 * @param withWildcards
	 *            Indicates the type of return value, with or without wildcards
	 * 
	 * @return The full name of the first matching file (e.g. "derbyclient_10.8.0.jar")
	 *         or, if <code>withWildcards</code> is <code>true</code> and exactly one file matches, the name with wildcards (e.g. "derbyclient_*.jar").
	 *         If no file matches the library given by its base-name <code>null</code> is returned.
	 */
	public static String getLibJarFileName(File wasInstallDir, String jarBaseName, boolean withWildcards) {

		File libertyRootDir = WASLibertyUtil.getLibertyProfileRootDir(wasInstallDir);

		File libDir = new File(libertyRootDir, "lib");

		final String filterName = jarBaseName;

		// The match is by prefix, so "derby" also matches "derbyclient_10.8.0.jar". listFiles
		// returns entries in no guaranteed order, so "first" depends on the file system.
		File[] files = libDir.listFiles(new FileFilter() {
			public boolean accept(File f) {
				return f.getName().startsWith(filterName);
			}
		});

		if (files.length == 0) {
			// No file matches the provided base-name
			return null;
		}

		if (!withWildcards) {
			// Go for the first match
			return files[0].getName();
		} else {
			// With wildcards, more than one match returns the first concrete name; exactly one
			// match returns the base name with "_*.jar" appended.
			if (files.length > 1) {
				return files[0].getName();
			} else {
				// Return name with appended wildcard (e.g. "derbyclient_*.jar")
				return jarBaseName + "_*.jar";
			}
		}
	}

	/**
	 * Returns the WAS Liberty version string. If the given directory does not contain a WAS Liberty server, then <code>null</code> is returned.
	 */
	public static String getWASLibertyVersion(File wasInstallDir) {
		if (wasInstallDir == null)
			return null;

		File libertyRootDir = WASLibertyUtil.getLibertyProfileRootDir(wasInstallDir);
		Properties props = new Properties();
		try {
			InputStream istream = new BufferedInputStream(new FileInputStream(new File(libertyRootDir, "lib/versions/WebSphereApplicationServer.properties")));
			try {
				props.load(istream);
			} finally {
				istream.close();
			}
		} catch (IOException e) {
		}
		// A missing or unreadable properties file leaves the property unset, so null is returned.
		String version = props.getProperty("com.ibm.websphere.productVersion"); //$NON-NLS-1$
		return version;
	}

	/**
	 * Returns the names of the applications in a server whose location is <code>warFile</code>.
	 * 
	 * @param serverDir
	 *            The server directory containing server.xml
	 * @param warFile
	 *            The war or ear file name
	 * @param excludeApp
	 *            The application to exclude from the result
	 * 
	 * @return An array of application names
	 */
	public static String[] getOtherApplicationUsing(File serverDir, String warFile, String excludeApp) {

		File serverFile = new File(serverDir, "server.xml");

		DocumentBuilderFactory dbf = newDocumentBuilderFactory();
		Vector<String> result = new Vector<String>();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(serverFile);
			Element root = doc.getDocumentElement();

			if ("server".equals(root.getNodeName())) {
				Element server = root;

				NodeList serverChildren = server.getChildNodes();
				int serverChildrenCount = serverChildren.getLength();
				for (int i = 0; i < serverChildrenCount; i++) {
					Node serverChild = serverChildren.item(i);

					if ((serverChild instanceof Element) && "application".equals(serverChild.getNodeName())) {
						Element application = (Element) serverChild;
						String usedWar = application.getAttribute("location");
						// Locations are compared as exact strings, so a different spelling of the
						// same path does not match. A null excludeApp excludes nothing.
						if (warFile.equals(usedWar)) {
							String appName = application.getAttribute("name");
							if (appName != null && !appName.equals(excludeApp)) {
								result.add(appName);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A parse failure yields an empty array, not null.
		return result.toArray(new String[0]);
	}

	/**
	 * Returns the list of features declared in server.xml.
	 * 
	 * @param serverFile
	 *            the location of the server.xml file
	 * @return the list of features declared in server.xml.
	 */
	public static Set<String> getDeclaredFeatures(File serverFile) {
		final Set<String> existingFeatures = new LinkedHashSet<String>();

		DocumentBuilderFactory dbf = newDocumentBuilderFactory();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(serverFile);
			Element root = doc.getDocumentElement();
			root.normalize();

			if ("server".equals(root.getNodeName())) {
				Element server = root;

				NodeList serverChildren = server.getChildNodes();
				int serverChildrenCount = serverChildren.getLength();
				for (int i = 0; i < serverChildrenCount; i++) {
					Node serverChild = serverChildren.item(i);

					if ((serverChild instanceof Element) && "featureManager".equals(serverChild.getNodeName())) {
						Element featureManager = (Element) serverChild;

						NodeList featureManagerChildren = featureManager.getChildNodes();
						int featureManagerChildrenCount = featureManagerChildren.getLength();
						for (int j = 0; j < featureManagerChildrenCount; j++) {
							Node featureManagerChild = featureManagerChildren.item(j);

							if ((featureManagerChild instanceof Element) && "feature".equals(featureManagerChild.getNodeName())) {
								// The text content is taken as is, without trimming, so
								// surrounding whitespace makes a different entry. The linked set
								// keeps declaration order and drops duplicates.
								String featureName = ((Element) featureManagerChild).getTextContent();
								existingFeatures.add(featureName);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The set is read-only for callers and is empty when the file cannot be parsed.
		return Collections.unmodifiableSet(existingFeatures);
	}

	public static String getApplicationMonitorUpdateTriggerValue(File serverDir) {
		File serverFile = new File(serverDir, "server.xml");
		DocumentBuilderFactory dbf = newDocumentBuilderFactory();
		String updateTriggerValue = null;
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(serverFile);
			Element root = doc.getDocumentElement();
			root.normalize();

			if ("server".equals(root.getNodeName())) {
				Element server = root;
				NodeList serverChildren = server.getChildNodes();
				int serverChildrenCount = serverChildren.getLength();
				for (int i = 0; i < serverChildrenCount; i++) {
					Node serverChild = serverChildren.item(i);
					// The loop does not stop at a match, so the last applicationMonitor element in
					// the file decides the value.
					if ((serverChild instanceof Element) && "applicationMonitor".equals(serverChild.getNodeName())) {
						Element applicationMonitor = (Element) serverChild;
						String updateTriggerString = applicationMonitor.getAttribute("updateTrigger");
						if (updateTriggerString == null || updateTriggerString.isEmpty()) {
							updateTriggerString = "polled"; // default value
						}
						updateTriggerValue = updateTriggerString;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With no applicationMonitor element or a parse failure, "polled" is returned, so the
		// result is never null.
		if (updateTriggerValue == null) {
			updateTriggerValue = "polled"; // default value
		}
		return updateTriggerValue;
	}

	public static String encodePassword(File wasInstallDir, String password, String algorithm, String aesKey) throws Exception {
		// No encoding is performed when the algorithm is 'none'
		if (NO_ENCODING.equals(algorithm)) {
			return password;
		}

		File libertyRootDir = WASLibertyUtil.getLibertyProfileRootDir(wasInstallDir);

		final String binDir = "/bin";

		final String windowsName = "securityUtility.bat";
		final String unixName = "securityUtility";

		String encodeCommand = "encode";
		String encodingSpec = "--encoding=" + algorithm;

		String version = WASLibertyUtil.getWASLibertyVersion(wasInstallDir);

		// 1. Locate the executable
		File securityUtility = new File(libertyRootDir + binDir, File.separatorChar == '\\' ? windowsName : unixName);

		if (!securityUtility.exists()) {
			throw new FileNotFoundException(securityUtility.getAbsolutePath());
		}

		// 2. Ensure it is executable
		if (!securityUtility.canExecute()) {
			throw new Exception(MessageFormat.format(Messages.WASLibertyUtil_Cannot_run_File_FMT, securityUtility.getAbsolutePath()));
		}

		// 3. Create the invocation
		String[] invocations = new String[] { securityUtility.getAbsolutePath(), encodeCommand, encodingSpec, password };
		// --key is passed only for AES with a non-null key; without a key, the tool's default AES
		// key handling applies.
		if (aesKey != null && AES_ENCODING.equals(algorithm)) {
			invocations = new String[] { securityUtility.getAbsolutePath(), encodeCommand, encodingSpec, "--key=" + aesKey, password };
		}

		// For 8.5.0 versions, the command gets no --encoding option, so only the tool's default
		// encoding is used, and AES is rejected.
		if (version != null && version.startsWith("8.5.0")) {
			invocations = new String[] { securityUtility.getAbsolutePath(), encodeCommand, password };

			if (AES_ENCODING.equals(algorithm)) {
				throw new IllegalArgumentException(MessageFormat.format(Messages.WASLibertyUtil_AES_NotSupportedon850_FMT, version));
			}
		}

		// 4. Execute. The encoded password shall be output back.
		ExecResult result = OSEnvUtil.getInvocationResult(OSEnvUtil.protectInvocation(invocations), null, new File(libertyRootDir, binDir), null);

		// Any text on the error stream fails the call with its first line, even if the tool also
		// produced output, and this is checked before a captured exception.
		if (result.error != null && !result.error.equals("")) {
			throw new Exception(new BufferedReader(new StringReader(result.error)).readLine());
		}

		if (result.exception != null) {
			throw result.exception;
		}

		// Trimming drops the line terminator the tool prints after the encoded value.
		return result.output.trim();
	}

	/**
	 * Returns the WAS Liberty Profile edition of the given WAS Liberty installation
	 * 
	 * @param wasInstallDir
	 *            The WAS Liberty installation directory
	 * 
	 * @return The WAS Liberty Profile edition, or an empty string if not available
	 */
	public static String getLibertyProfileEdition(File wasInstallDir) {

		// Get edition type
		String edition = ""; //$NON-NLS-1$
		// The edition is the empty string, never null, when the directory is invalid, the
		// properties file cannot be read, or the property is absent.
		if (wasInstallDir != null && WASLibertyUtil.isWASLibertyInstallationDirectory(wasInstallDir.getAbsolutePath()) == null) {
			File libertyRootDir = WASLibertyUtil.getLibertyProfileRootDir(wasInstallDir);
			Properties props = new Properties();
			try {
				FileInputStream istream = new FileInputStream(new File(libertyRootDir, "lib/versions/WebSphereApplicationServer.properties")); //$NON-NLS-1$
				BufferedInputStream bstream = new BufferedInputStream(istream);
				try {
					props.load(bstream);
				} finally {
					// Close the streams
					istream.close();
					bstream.close();
				}
			} catch (IOException e) {
			}
			String prop = props.getProperty("com.ibm.websphere.productEdition"); //$NON-NLS-1$
			if (prop != null) {
				edition = prop;
			}
		}

		return edition;
	}

	/**
	 * Returns an error message if an invalid WAS Liberty edition is detected, otherwise returns null.
	 * 
	 * @param wasInstallDir
	 *            The WAS Liberty installation directory
	 * 
	 * @return The error message
	 */
	public static String checkLibertyProductEdition(File wasInstallDir) {

		// Edition names are compared case-sensitively against this list.
		String[] supportedEditions = { "LIBERTY_CORE", "BASE", "BASE_ILAN", "ND", "DEVELOPERS" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		String errorMessage = null;

		String edition = WASLibertyUtil.getLibertyProfileEdition(wasInstallDir);
		if (edition != null) {
			// Must be supported edition
			if (Arrays.asList(supportedEditions).contains(edition)) {
				// Must have features installed
				if (edition.equals("BASE") || edition.equals("BASE_ILAN") || edition.equals("DEVELOPERS")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					if (wasInstallDir != null
							&& WASLibertyUtil.isWASLibertyInstallationDirectory(wasInstallDir.getAbsolutePath()) == null) {
						File libertyRootDir = WASLibertyUtil.getLibertyProfileRootDir(wasInstallDir);
						File featuresDir = new File(libertyRootDir, "lib/features"); //$NON-NLS-1$
						if (!featuresDir.isDirectory()) {
							errorMessage = MessageFormat.format(Messages.WASLibertyUtil_ProductEdition_not_supported_no_features_directory_FMT, edition);
						} else {
							String[] features = featuresDir.list(new FilenameFilter() {

								public boolean accept(File dir, String name) {
									return name.endsWith(".mf"); //$NON-NLS-1$
								}
							});
							if (features.length == 0) {
								errorMessage = MessageFormat.format(Messages.WASLibertyUtil_ProductEdition_not_supported_no_features_FMT, edition);
							}
						}
					}
				} else {
					// LIBERTY_CORE or ND - supported
					errorMessage = null;
				}
			} else {
				// An empty edition, meaning none could be read, gets the message without an
				// edition name.
				if (edition.equals("")) { //$NON-NLS-1$
					errorMessage = Messages.WASLibertyUtil_ProductEdition_not_supported;
				} else {
					errorMessage = MessageFormat.format(Messages.WASLibertyUtil_ProductEdition_not_supported_FMT, edition);
				}
			}
		}
		return errorMessage;
	}

	/**
	 * Returns the value of a global JNDI name, or <code>null</code> if not found.
	 * 
	 * @param serverFile
	 *            The server.xml file
	 * @param jndiName
	 *            The JNDI name to lookup
	 * 
	 * @return The JNDI value
	 */
	public static String getGlobalJNDIEntryValue(File serverFile, String jndiName) {

		String jndiValue = null;

		DocumentBuilderFactory dbf = newDocumentBuilderFactory();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(serverFile);
			Element root = doc.getDocumentElement();
			root.normalize();

			if ("server".equals(root.getNodeName())) { //$NON-NLS-1$

				XPathFactory xpathFactory = XPathFactory.newInstance();
				XPath xPath = xpathFactory.newXPath();
				// The JNDI name is bound as an XPath variable rather than inserted into the expression
				xPath.setXPathVariableResolver(variableName -> jndiName);
				String searchPath = "/server/jndiEntry[@jndiName=$jndiName]"; //$NON-NLS-1$

				// Only the first matching jndiEntry in document order is used.
				Node jndiEntryNode = (Node) xPath.evaluate(searchPath, doc, XPathConstants.NODE);
				if (jndiEntryNode != null) {
					// If the entry has no value attribute, getNamedItem returns null. The
					// resulting exception is caught and the method returns null.
					jndiValue = Util.unquote(jndiEntryNode.getAttributes().getNamedItem("value").getNodeValue());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return jndiValue;
	}

	/**
	 * Returns the value of a local JNDI name, or <code>null</code> if not found.
	 * 
	 * @param serverFile
	 *            The server.xml file
	 * @param jndiName
	 *            The JNDI name to lookup
	 * @param installationId
	 *            The installation ID
	 * 
	 * @return The JNDI value
	 */
	public static String getLocalJNDIEntryValue(File serverFile, String jndiName, String installationId) {
		// A local jndi name 'jndiName' is represented by the global jndi name <installation_id>/jndiName
		final String fullLocalJNDIName = installationId + "/" + jndiName;
		return getGlobalJNDIEntryValue(serverFile, fullLocalJNDIName);
	}

	/**
	 * Returns whether the web application specified by <code>name</code> is declared in the server configuration file <code>serverFile</code>.
	 * 
	 * @param serverFile
	 *            The server configuration file location
	 * @param name
	 *            The application name to search for, with or without a leading slash
	 * 
	 * @return <code>true</code> if the web application is declared in the configuration
	 */
	public static boolean isWebAppDeclared(File serverFile, String name) {

		boolean declared = false;

		DocumentBuilderFactory dbf = newDocumentBuilderFactory();
		try {

			String webAppName;

			// A null or empty name returns false without reading the file.
			if (name == null || name.isEmpty()) {
				return declared;
			}

			// Only one leading slash is removed, so "/myapp" and "myapp" both match name="myapp".
			webAppName = name.startsWith("/") ? name.substring(1) : name; //$NON-NLS-1$

			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(serverFile);
			Element root = doc.getDocumentElement();
			root.normalize();

			if ("server".equals(root.getNodeName())) { //$NON-NLS-1$

				XPathFactory xpathFactory = XPathFactory.newInstance();
				XPath xPath = xpathFactory.newXPath();
				// The application name is bound as an XPath variable rather than inserted into the expression
				xPath.setXPathVariableResolver(variableName -> webAppName);
				String searchPath = "/server/application[@name=$webAppName]"; //$NON-NLS-1$

				Node applicationNode = (Node) xPath.evaluate(searchPath, doc, XPathConstants.NODE);

				if (applicationNode != null) {
					declared = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return declared;
	}

	/**
	 * Returns a document builder factory that does not resolve external entities or external DTDs.
	 */
	private static DocumentBuilderFactory newDocumentBuilderFactory() {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// All three features are set in one try, so a parser rejecting the first one leaves the
		// later ones unset. The factory is still returned and used.
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
		} catch (ParserConfigurationException e) {
			// The parser does not support these features
		}
		dbf.setXIncludeAware(false);
		dbf.setExpandEntityReferences(false);
		return dbf;
	}
}
