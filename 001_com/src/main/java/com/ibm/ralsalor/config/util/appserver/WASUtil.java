package com.ibm.ralsalor.config.util.appserver;

import com.ibm.ralsalor.config.util.Messages;
import com.ibm.ralsalor.config.util.Util;
import com.ibm.worklight.config.util.helper.JVMBitness;
import com.ibm.ralsalor.config.util.osenv.OSEnvUtil;
import com.ibm.ralsalor.config.util.osenv.WindowsUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements utility methods for searching and inspecting WAS installations
 */
public class WASUtil {
	
	/**
	 * Minimum acceptable full version
	 */
	public static final String MINIMUM_VERSION = "8.5.0.0"; //$NON-NLS-1$
	
	/**
	 * Placeholder for Liberty Profile
	 */
	public static final String LIBERTY_PROFILE = "Liberty"; //$NON-NLS-1$
	
	/**
	 * Tells if a path is a valid WAS installation directory.
	 * @param directory the WAS installation directory
	 * @return <code>null</code> when the WAS installation directory is valid, otherwise the validation-error message
	 */
	public static String isWASInstallationDirectory(String directory) {
		// directory must not be null. The checks run in this order, so only the first failing one
		// determines the message.
		if (directory.isEmpty()) {
			return Messages.WASUtil_VE_directory_missing;
		}
		File file = new File(directory);
		if (!file.exists()) {
			return Messages.Directory_VE_directory_not_existent;
		}
		if (!file.isDirectory()) {
			return Messages.Directory_VE_directory_not_dir;
		}
		if (!file.isAbsolute()) {
			return Messages.Directory_VE_directory_not_absolute;
		}
		boolean hasWASFull = hasWASFullProfile(file);
		boolean hasWASLiberty = hasWASLibertyProfile(file);
		if (!hasWASFull && !hasWASLiberty) {
			return MessageFormat.format(Messages.WASUtil_VE_directory_invalid_FMT, "WebSphere Application Server"); //$NON-NLS-1$
		}
		// Null signals a valid directory. Either profile type is enough.
		return null;
	}
	
	/**
	 * Tells if an existing directory is a WAS installation with the Full profile
	 * @param wasInstallDir
	 * @return true if WAS Full profile is present
	 */
	static boolean hasWASFullProfile(File wasInstallDir) {
		String wasId = null;
    	// The Full profile is recognized only through this product file; its absence ends the
    	// check early.
    	File wasProductFile = new File(wasInstallDir, "properties/version/WAS.product"); //$NON-NLS-1$
    	if (!wasProductFile.exists()) {
    		return false;
    	}
	      try {
	         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	         // DTD loading and external entities are turned off, so parsing reads only the local
	         // file and fetches nothing else.
	         dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false); //$NON-NLS-1$
	         dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
	         dbf.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
	         dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
	         DocumentBuilder db = dbf.newDocumentBuilder();
	         // Parse errors, including a file that is present but malformed, are caught below;
	         // this method then reports false instead of throwing.
	         Document doc = db.parse(wasProductFile);
	         Element root = doc.getDocumentElement();
             root.normalize();
	         if ("product".equals(root.getNodeName())) { //$NON-NLS-1$
	            Element product = root;
	            NodeList productChildren = product.getChildNodes();
	            int productChildrenCount = productChildren.getLength();
	            for (int i = 0; i < productChildrenCount; i++) {
	               Node productChild = productChildren.item(i);
	               if (productChild instanceof Element && "id".equals(productChild.getNodeName())) { //$NON-NLS-1$
	                  Element id = (Element)productChild;
	                  wasId = id.getTextContent();
	                  break;
	               }
	            }
	         }
	      }
	      catch(Exception e) {
	    	  e.printStackTrace();
	      }
	      // Ensure that the found ID is one of "ND" or "BASE"
	      if (wasId == null || (!wasId.equals("ND") && !wasId.equals("BASE")) ) { //$NON-NLS-1$ //$NON-NLS-2$
	    	  return false;
	      }

	      return true;
	}
	
	/**
	 * Tells if a directory is a WAS instalation with the Liberty profile
	 * @param wasInstallDir
	 * @return true if a WAS Liberty profile is present on the given dir
	 */
	static boolean hasWASLibertyProfile(File wasInstallDir) {
		// Layout with a "wlp" subdirectory
		boolean oldLiberty = ((new File(wasInstallDir, "wlp")).isDirectory()
				&& ((new File(wasInstallDir, "wlp/usr")).isDirectory()
						|| (new File(wasInstallDir, "wlp/etc/server.env")).isFile()));
		// The "wlp" layout is accepted as soon as wlp/usr or wlp/etc/server.env exists, without
		// checking the bin scripts.
		if (oldLiberty) return true;  // accept unconditionally
		// Layout with the "server" command directly in the bin directory
		return ((new File(wasInstallDir, "bin")).isDirectory()
				&& (((new File(wasInstallDir, "bin/server")).isFile()
						|| (new File(wasInstallDir, "bin/server.bat")).isFile())));
	}
	
	/**
	 * WAS versions
	 */
	enum WASVersion {WAS_7_0, WAS_8_0, WAS_8_5, WAS_8_5_5}
	
	/**
	 * Determines the full version of a WAS installation, in the format x.y.z.v.
	 * @param wasInstallDir WAS install dir
	 * @return String version, a validation-error message if the directory is invalid,
	 *         or null if no version available for given path
	 */
	public static String getWASFullVersion(File wasInstallDir) {
		String wasVersion = null;
		// The return value mixes validation messages and versions in one String. Callers tell them
		// apart with isWASFullVersionValid.
		if (wasInstallDir == null || wasInstallDir.getAbsolutePath().isEmpty()) {
			return Messages.WASUtil_VE_directory_missing;
		}
		if (!wasInstallDir.exists()) {
			return Messages.Directory_VE_directory_not_existent;
		}
		if (!wasInstallDir.isDirectory()) {
			return Messages.Directory_VE_directory_not_dir;
		}
		if (!wasInstallDir.isAbsolute()) {
			return Messages.Directory_VE_directory_not_absolute;
		}
		boolean hasWASFull = hasWASFullProfile(wasInstallDir);
		boolean hasWASND = hasWASDeploymentManager(wasInstallDir);
		// hasWASDeploymentManager itself requires the Full profile, so in effect this branch is
		// taken only when the product file was recognized.
		if (hasWASFull || hasWASND) {
	    	File wasProductFile = new File(wasInstallDir, "properties/version/WAS.product"); //$NON-NLS-1$
		      try {
		         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		         dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false); //$NON-NLS-1$
		         dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
		         dbf.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		         dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		         DocumentBuilder db = dbf.newDocumentBuilder();
		         Document doc = db.parse(wasProductFile);
		         Element root = doc.getDocumentElement();
	             root.normalize();
		         if ("product".equals(root.getNodeName())) { //$NON-NLS-1$
		            Element product = root;
		            NodeList productChildren = product.getChildNodes();
		            int productChildrenCount = productChildren.getLength();
		            for (int i = 0; i < productChildrenCount; i++) {
		               Node productChild = productChildren.item(i);
		               if (productChild instanceof Element && "version".equals(productChild.getNodeName())) { //$NON-NLS-1$
		                  Element version = (Element)productChild;
		                  wasVersion = version.getTextContent();
		                  break;
		               }
		            }
		         }
		      }
		      catch(Exception e) {
		    	  e.printStackTrace();
		      }
		}
		// Null when the product file has no top-level version element or could not be parsed.
		return wasVersion;	
	}

	/**
	 * Checks that the WAS full version is in the expected format
	 * @param WASVersion as a String under the format [0-9]+.[0-9]+.[0-9]+.[0-9]+
	 * @return true if valid or false otherwise
	 */
	public static boolean isWASFullVersionValid(String WASVersion) {
		return (WASVersion != null ? WASVersion.matches("[0-9]+.[0-9]+.[0-9]+.[0-9]+") : false); //$NON-NLS-1$
	}
	
	/**
	 * Detects the WAS version
	 * @param wasInstallDir
	 * @return WAS version
	 */
	static WASVersion getWASVersion(File wasInstallDir) {
		// The checks run from newest marker to oldest. An install holding both feature directories
		// reports 8.5, and one with no marker falls through to 7.0.
		if ((new File(wasInstallDir, "wlp")).isDirectory()) {
			return WASVersion.WAS_8_5;
		}
		if ((new File(wasInstallDir, "features/com.ibm.ws.osgi.applications_1.2.0.0")).isDirectory()) {
			return WASVersion.WAS_8_5;
		}
		if ((new File(wasInstallDir, "features/com.ibm.ws.osgi.applications_1.1.0.0")).isDirectory()) {
			return WASVersion.WAS_8_0;
		}
		return WASVersion.WAS_7_0;
	}
	
	/**
	 * Detects the default bitness (32 or 64) of the WAS installation
	 * @param wasInstallDir
	 * @return 32 or 64, or null if not determinable
	 */
	public static Integer getDefaultJVMBitness(File wasInstallDir) {
		File binDir = new File(wasInstallDir, "bin"); //$NON-NLS-1$
		if (! (binDir.exists() && binDir.isDirectory())) {
			return null;
		}
		// This class is launched in the JVM found by the WAS setup script. The last line it prints
		// must be exactly "32" or "64"; anything else gives null.
		final Class mainClass = JVMBitness.class;
		String classpathEntry = OSEnvUtil.getClassPathEntry(mainClass);
		// Without a classpath entry for the class there is nothing to launch, so the bitness stays
		// unknown.
		if (classpathEntry == null) {
			return null;
		}
		try {
			String interpreter;
			String input;
			if (File.separatorChar == '\\') {
				if (! (new File(binDir, "setupCmdLine.bat")).exists()) { //$NON-NLS-1$
					return null;
				}
				// Input begins with 'ECHO OFF' in order to avoid cmd.exe echoing its script.
				interpreter = "cmd.exe"; //$NON-NLS-1$
				input = new StringBuilder(
						"ECHO OFF\nCALL \"").append(new File(binDir, "setupCmdLine.bat")).append("\"\n") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						.append("if exist \"%JAVA_HOME%\\bin\\java.exe\" goto :A\n") //$NON-NLS-1$ //$NON-NLS-2$
						.append("set JAVA_EXE=\"%JAVA_HOME%\\jre\\bin\\java\"\n") //$NON-NLS-1$ //$NON-NLS-2$
						.append("goto :B\n") //$NON-NLS-1$ //$NON-NLS-2$
						.append(":A\n") //$NON-NLS-1$ //$NON-NLS-2$
						.append("set JAVA_EXE=\"%JAVA_HOME%\\bin\\java\"\n") //$NON-NLS-1$ //$NON-NLS-2$
						.append(":B\n") //$NON-NLS-1$ //$NON-NLS-2$
						.append("%JAVA_EXE% -classpath \"").append(classpathEntry) //$NON-NLS-1$
						.append("\" ").append(mainClass.getName()).append("\n") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						.append("EXIT\n") //$NON-NLS-1$
						.toString();
			}
			else {
				if (! (new File(binDir, "setupCmdLine.sh")).exists()) { //$NON-NLS-1$
					return null;
				}
				interpreter = "/bin/sh"; //$NON-NLS-1$
				// Input begins with '. ./setupCmdLine.sh' in order to set up JAVA_HOME.
				input = new StringBuilder(
						". ./setupCmdLine.sh\n") //$NON-NLS-1$
						.append("if test -f \"${JAVA_HOME}/bin/java\"; then JAVA_EXE=\"${JAVA_HOME}/bin/java\"; else JAVA_EXE=\"${JAVA_HOME}/jre/bin/java\"; fi\n") //$NON-NLS-1$ //$NON-NLS-2$
						.append("exec \"$JAVA_EXE\" -classpath '").append(classpathEntry) //$NON-NLS-1$
						.append("' ").append(mainClass.getName()).append("\n") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						.toString();
			}
			// Encoded with the platform default charset, so the paths and class name embedded in
			// the script must survive that encoding.
			final byte[] inputBytes = input.getBytes();
			
			ProcessBuilder pb = new ProcessBuilder(interpreter);
			// The Unix script sources "./setupCmdLine.sh" by a relative path, so the working
			// directory must be the bin directory.
			pb.directory(binDir);
			// Passes the WAS installation directory to the Unix setup script.
			if (File.separatorChar == '/') {
				// Only set on Unix. The Unix setup script is sourced with this variable present;
				// the Windows script gets nothing extra.
				pb.environment().put("REPLACE_WAS_HOME", wasInstallDir.getPath()); //$NON-NLS-1$
			}
			final Process p = pb.start();
			final ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			Runnable outputConsumer = new Runnable() {
				@Override
				public void run() {
					InputStream istream = p.getInputStream();
					try {
						int bufsize = 1024;
						byte[] buf = new byte[bufsize];
						while (true) {
							int n = istream.read(buf, 0, bufsize);
							if (n < 0) break;
							ostream.write(buf, 0, n);
						}
					}
					catch (IOException e) {
						e.printStackTrace();
					}
					try { istream.close(); } catch(IOException e) { /* ignore */ }
				}
			};
			Thread outputConsumerThread = new Thread(outputConsumer, WASUtil.class.getName() + " subprocess stdout consumer"); //$NON-NLS-1$
			// Both output streams are drained on their own threads while stdin is written and the
			// process runs. Otherwise a full pipe buffer could block the child and waitFor would
			// never return.
			outputConsumerThread.start();
			// One-element array so the anonymous stderr reader can set the flag. It is read only
			// after both threads are joined, and join makes the write visible here.
			final boolean[] failed = new boolean[1];
			Runnable errorConsumer = new Runnable() {
				@Override
				public void run() {
					InputStream errstream = p.getErrorStream();
					try {
						int bufsize = 1024;
						byte[] buf = new byte[bufsize];
						while (true) {
							int n = errstream.read(buf, 0, bufsize);
							if (n < 0) break;
							if (n > 0) {
								System.err.write(buf, 0, n);
								// Any byte at all on stderr marks the run as failed, even if
								// stdout also carries a valid bitness line.
								failed[0] = true;
							}
						}
					}
					catch (IOException e) {
						e.printStackTrace();
					}
					try { errstream.close(); } catch(IOException e) { /* ignore */ }
				}
			};
			Thread errorConsumerThread = new Thread(errorConsumer, WASUtil.class.getName() + " subprocess stderr consumer"); //$NON-NLS-1$
			errorConsumerThread.start();
			OutputStream stream = p.getOutputStream();
			try {
				stream.write(inputBytes);
				stream.flush();
			} finally {
				stream.close();
			}
			p.waitFor();
			try { outputConsumerThread.join(); } catch(InterruptedException e) { /* ignore */ }
			try { errorConsumerThread.join(); } catch(InterruptedException e) { /* ignore */ }
			// Stderr output takes precedence over whatever stdout produced.
			if (failed[0]) {
				return null;
			}
			byte[] resultBytes = ostream.toByteArray();
			// Decode the subprocess output as windows-1252.
			String resultString = new String(resultBytes, "windows-1252"); //$NON-NLS-1$
			if (File.separatorChar == '\\') {
				resultString = WindowsUtil.convertWindowsNewlines(resultString);
				// Cutoff the final/closing 'EXIT\n'.
				if (resultString.endsWith("\nEXIT\n")) { //$NON-NLS-1$
					// Removes the trailing "EXIT\n" (5 characters) but keeps the newline before
					// it, so the output still ends in "\n" and the last-line extraction below
					// still finds the bitness line.
					resultString = resultString.substring(0, resultString.length() - 5);
				}
			}
			String lastResultLine;
			if (resultString.endsWith("\n")) { //$NON-NLS-1$
				// Takes the last complete line without its newline. Example: "foo\n64\n" has
				// length 7, the search from index 5 finds the newline at 3, so the substring is
				// 4..6, giving "64". With a single line "64\n" the search returns -1 and the line
				// starts at 0.
				lastResultLine = resultString.substring(
						resultString.lastIndexOf('\n', resultString.length() - 2) + 1,
						resultString.length() - 1);
			}
			else {
				// Output that does not end in a newline has no complete last line, so the bitness
				// counts as unknown.
				lastResultLine = ""; //$NON-NLS-1$
			}
			if (lastResultLine.equals("32")) { //$NON-NLS-1$
				return Integer.valueOf(32);
			}
			else if (lastResultLine.equals("64")) { //$NON-NLS-1$
				return Integer.valueOf(64);
			}
			else {
				return null;
			}
		}
		catch(IOException e) {
			e.printStackTrace();
			return null;
		}
		catch(InterruptedException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 
	 * @param wasInstallDir
	 * @return A map of profile name to profile directory, or an empty map if no profiles can be found
	 */
	public static Map<String,String> getProfileRegistry(File wasInstallDir) {
		Map<String,String> map = new HashMap<String,String>();
		File propertiesFile = new File(wasInstallDir, "properties/wasprofile.properties"); //$NON-NLS-1$
		Properties properties = new Properties();
		try {
			InputStream stream = new BufferedInputStream(new FileInputStream(propertiesFile));
			try {
				properties.load(stream);
			}
			finally {
				stream.close();
			}
		}
		catch(IOException e) {
			System.err.println("Failed to load " + propertiesFile); //$NON-NLS-1$
			e.printStackTrace();
		}
		// If the properties file cannot be read, properties stays empty and this default registry
		// location is used.
		String profileRegistryFileName = properties.getProperty("WS_PROFILE_REGISTRY", "${was.install.root}/properties/profileRegistry.xml"); //$NON-NLS-1$ //$NON-NLS-2$
		if (profileRegistryFileName.startsWith("${was.install.root}")) { //$NON-NLS-1$
			// Replaces the 19-character prefix "${was.install.root}" with the install path.
			// Example: "${was.install.root}/properties/profileRegistry.xml" under /opt/WAS becomes
			// "/opt/WAS/properties/profileRegistry.xml". Other placeholders are not expanded.
			profileRegistryFileName = wasInstallDir.getPath() + profileRegistryFileName.substring(19);
		}
		File profileRegistryFile = new File(profileRegistryFileName);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(profileRegistryFile);
			Element root = doc.getDocumentElement();
            root.normalize();
			if ("profiles".equals(root.getNodeName())) { //$NON-NLS-1$
				Element profiles = root;
				NodeList profilesChildren = profiles.getChildNodes();
				int profilesChildrenCount = profilesChildren.getLength();
				for (int i = 0; i < profilesChildrenCount; i++) {
					Node profilesChild = profilesChildren.item(i);
					if (profilesChild instanceof Element && "profile".equals(profilesChild.getNodeName())) { //$NON-NLS-1$
						Element profile = (Element)profilesChild;
						String name = profile.getAttribute("name"); //$NON-NLS-1$
						String path = profile.getAttribute("path"); //$NON-NLS-1$
						// Under DOM, a missing attribute is returned as an empty string, not null,
						// so such profile entries are kept.
						if (name != null && path != null) {
							map.put(name, path);
						}
					}
				}
			}
		}
		catch(Exception e) {
			// A missing or unparsable registry yields an empty or partial map, never an exception.
			e.printStackTrace();
		}
		return map;
	}
	
	/**
	 * 
	 * @param wasInstallDir
	 * @return A sorted array of configured profile names, or an empty array if no profiles can be found
	 */
	public static String[] getConfiguredProfiles(File wasInstallDir) {
		HashSet<String> allProfiles = new HashSet<String>();
		// A set, so a full profile that happens to be called "Liberty" merges with the placeholder
		// instead of appearing twice.
		if (hasWASLibertyProfile(wasInstallDir)) {
			allProfiles.add(LIBERTY_PROFILE);
		}
		if (hasWASFullProfile(wasInstallDir)) {
			Map<String,String> profileRegistry = getProfileRegistry(wasInstallDir);
			for (String profile : profileRegistry.keySet()) {
				String profileDir = profileRegistry.get(profile);
				File configDir = new File(profileDir + "/config"); //$NON-NLS-1$
				// Registered profiles whose config directory is missing or unreadable are left
				// out.
				if (configDir.exists() && configDir.isDirectory() && configDir.canRead()) {
					allProfiles.add(profile);
				}
			}
		}
		String[] profiles = allProfiles.toArray(new String[0]);
		// Collator ordering is locale-sensitive, so the order, and with it the fallback default
		// profiles[0], can vary by locale.
		Arrays.sort(profiles, Collator.getInstance());
		return profiles;
	}
	
	/**
	 * 
	 * @param wasInstallDir
	 * @return The name of the "default" profile, or null when there are no profiles
	 */
	public static String getDefaultProfile(File wasInstallDir) {
		// Liberty takes precedence, even when the same directory also has full-profile profiles.
		if (hasWASLibertyProfile(wasInstallDir)) {
			return LIBERTY_PROFILE;
		}
		String[] profiles = getConfiguredProfiles(wasInstallDir);
		// The .sh and .bat lookups below can only return registered profiles. An empty list means
		// there is nothing to fall back to.
		if (profiles.length == 0) {
			return null;
		}
		File default_sh = new File(wasInstallDir, "properties/fsdb/_was_profile_default/default.sh"); //$NON-NLS-1$
		if (default_sh.exists() && default_sh.canRead()) {
			String WAS_USER_SCRIPT = null;
			try {
				String encoding = "windows-1252"; //$NON-NLS-1$
				BufferedReader input = new BufferedReader(
						new InputStreamReader(new BufferedInputStream(new FileInputStream(default_sh)), encoding));
				try {
					while (true) {
						String line = input.readLine();
						if (line == null) break;
						if (line.startsWith("WAS_USER_SCRIPT=")) { //$NON-NLS-1$
							// "WAS_USER_SCRIPT=" is 16 characters. The loop keeps reading, so the
							// last matching line in the file wins.
							WAS_USER_SCRIPT = line.substring(16);
						}
					}
				}
				finally {
					input.close();
				}
			}
			catch(IOException e) {
				e.printStackTrace();
			}
			if (WAS_USER_SCRIPT != null && WAS_USER_SCRIPT.endsWith("/bin/setupCmdLine.sh")) { //$NON-NLS-1$
				// Strips the 20-character suffix "/bin/setupCmdLine.sh" to get the profile
				// directory. Example: "/opt/p/AppSrv01/bin/setupCmdLine.sh" becomes
				// "/opt/p/AppSrv01".
				String defaultProfileDir = WAS_USER_SCRIPT.substring(0, WAS_USER_SCRIPT.length() - 20);
				try {
					// Canonical forms are compared so that different spellings of the same
					// directory (symlinks, "..") still match a registry entry.
					File defaultProfileDirCanonical = new File(defaultProfileDir).getCanonicalFile();
					Map<String,String> profileRegistry = getProfileRegistry(wasInstallDir);
					for (String profile : profileRegistry.keySet()) {
						String profileDir = profileRegistry.get(profile);
						try {
							if (new File(profileDir).getCanonicalFile().equals(defaultProfileDirCanonical)) {
								return profile;
							}
						}
						catch(IOException e) {
							// ignore profile if its dir is not accessible
						}
					}
				}
				catch(IOException e) {
					// WAS user script of default profile is not accessible
				}
			}
		}
		// Reached when the .sh file is absent or names no registered profile. Both files are
		// checked on every platform.
		File default_bat = new File(wasInstallDir, "properties/fsdb/_was_profile_default/default.bat"); //$NON-NLS-1$
		if (default_bat.exists() && default_bat.canRead()) {
			String WAS_USER_SCRIPT = null;
			try {
				String encoding = "windows-1252"; //$NON-NLS-1$
				BufferedReader input = new BufferedReader(
						new InputStreamReader(new BufferedInputStream(new FileInputStream(default_bat)), encoding));
				try {
					while (true) {
						String line = input.readLine();
						if (line == null) break;
						if (line.startsWith("set WAS_USER_SCRIPT=")) { //$NON-NLS-1$
							// "set WAS_USER_SCRIPT=" is 20 characters. As with the .sh file, the
							// last matching line wins.
							WAS_USER_SCRIPT = line.substring(20);
						}
					}
				}
				finally {
					input.close();
				}
			}
			catch(IOException e) {
				e.printStackTrace();
			}
			if (WAS_USER_SCRIPT != null && WAS_USER_SCRIPT.endsWith("\\bin\\setupCmdLine.bat")) { //$NON-NLS-1$
				// Strips the 21-character suffix "\bin\setupCmdLine.bat", e.g.
				// "C:\p\AppSrv01\bin\setupCmdLine.bat" becomes "C:\p\AppSrv01".
				String defaultProfileDir = WAS_USER_SCRIPT.substring(0, WAS_USER_SCRIPT.length() - 21);
				try {
					File defaultProfileDirCanonical = new File(defaultProfileDir).getCanonicalFile();
					Map<String,String> profileRegistry = getProfileRegistry(wasInstallDir);
					for (String profile : profileRegistry.keySet()) {
						String profileDir = profileRegistry.get(profile);
						try {
							if (new File(profileDir).getCanonicalFile().equals(defaultProfileDirCanonical)) {
								return profile;
							}
						}
						catch(IOException e) {
							// ignore profile if its dir is not accessible
						}
					}
				}
				catch(IOException e) {
					// WAS user script of default profile is not accessible
				}
			}
		}
		// Do not return null, return the first of the configured profiles
		return profiles[0];
	}
	
	/**
	 * 
	 * @param wasInstallDir
	 * @param profile
	 * @return Indicates whether this profile hosts a deployment manager
	 */
	public static boolean isDeploymentManagerProfile(File wasInstallDir, String profile) {
		// profile must not be null; this equals call and the ones in the methods below throw on
		// null.
		if (profile.equals(LIBERTY_PROFILE)) {
			return false;
		}
		Map<String,String> profileRegistry = getProfileRegistry(wasInstallDir);
		String profileDir = profileRegistry.get(profile);
		if (profileDir != null) {
			// A profile counts as hosting a deployment manager when either start script exists;
			// the server configuration is not read.
			return new File(profileDir, "bin/startManager.sh").exists()
					|| new File(profileDir, "bin/startManager.bat").exists();
		}
		else {
			return false;
		}
	}
	
	/**
	 * 
	 * @param wasInstallDir
	 * @param profile
	 * @return A sorted array of configured cell names, or an empty array if no profile or no cell could be found
	 */
	public static String[] getConfiguredCells(File wasInstallDir, String profile) {
		// The cell, node, cluster and user lookups throw for Liberty instead of returning empty
		// results, so callers must branch on LIBERTY_PROFILE first.
		if (profile.equals(LIBERTY_PROFILE)) {
			throw new IllegalArgumentException("method not applicable to Liberty Profile installation"); //$NON-NLS-1$
		}
		HashSet<String> allCells = new HashSet<String>();
		Map<String,String> profileRegistry = getProfileRegistry(wasInstallDir);
		String profileDir = profileRegistry.get(profile);
		if (profileDir != null) {
			File cellsDir = new File(profileDir + "/config/cells"); //$NON-NLS-1$
			if (cellsDir.exists() && cellsDir.isDirectory() && cellsDir.canRead()) {
				String[] cells = cellsDir.list();
				if (cells != null) {
					for(String cell : cells) {
						File nodesDir = new File(cellsDir, cell + "/nodes"); //$NON-NLS-1$
						// Only cell directories that contain a readable nodes directory count as
						// cells.
						if (nodesDir.exists() && nodesDir.isDirectory() && nodesDir.canRead()) {
							allCells.add(cell);
						}
					}
				}
			}
		}
		String[] cells = allCells.toArray(new String[0]);
		Arrays.sort(cells, Collator.getInstance());
		return cells;
	}
	
	/**
	 * 
	 * @param wasInstallDir
	 * @param profile
	 * @return The name of the "default" cell of a profile, or null when there are no cells of the profile
	 */
	public static String getDefaultCell(File wasInstallDir, String profile) {
		if (profile.equals(LIBERTY_PROFILE)) {
			throw new IllegalArgumentException("method not applicable to Liberty Profile installation"); //$NON-NLS-1$
		}
		String[] cells = getConfiguredCells(wasInstallDir, profile);
		if (cells.length == 0) {
			return null;
		}
		Map<String,String> profileRegistry = getProfileRegistry(wasInstallDir);
		String profileDir = profileRegistry.get(profile);
		if (profileDir == null) {
			return null;
		}
		File setupCmdLine_sh = new File(profileDir + "/bin/setupCmdLine.sh"); //$NON-NLS-1$
		if (setupCmdLine_sh.exists() && setupCmdLine_sh.canRead()) {
			String cell = WASConfigFileParsers.getDefaultCellFromSetupCmdLine_sh(setupCmdLine_sh);
			// A default named by the setup script is used only if it is also one of the configured
			// cells, so a stale script value falls through.
			if (cell != null && isElement(cell, cells)) {
				return cell;
			}
		}
		File setupCmdLine_bat = new File(profileDir + "/bin/setupCmdLine.bat"); //$NON-NLS-1$
		if (setupCmdLine_bat.exists() && setupCmdLine_bat.canRead()) {
			String cell = WASConfigFileParsers.getDefaultCellFromSetupCmdLine_bat(setupCmdLine_bat);
			if (cell != null && isElement(cell, cells)) {
				return cell;
			}
		}
		// cells is non-empty here, so the fallback is the first cell in collation order.
		return cells[0];
	}
	
	/**
	 * 
	 * @param wasInstallDir
	 * @param profile
	 * @param cell
	 * @return A sorted array of user names, or an empty array if no profile or no cell could be found
	 */
	public static String[] getUserNames(File wasInstallDir, String profile, String cell) {
		if (profile.equals(LIBERTY_PROFILE)) {
			throw new IllegalArgumentException("method not applicable to Liberty Profile installation"); //$NON-NLS-1$
		}
		// Immutable empty set; it is only read, and replaced when the registry file is readable.
		Set<String> allUserNames = Collections.emptySet();
		Map<String,String> profileRegistry = getProfileRegistry(wasInstallDir);
		String profileDir = profileRegistry.get(profile);
		if (profileDir != null) {
			File registry = new File(profileDir + "/config/cells/" + cell + "/fileRegistry.xml"); //$NON-NLS-1$ //$NON-NLS-2$
			if (registry.exists() && registry.canRead()) {
				allUserNames = WASConfigFileParsers.getUserNamesFromFileRegistry_xml(registry);
			}
		}
		String[] userNames = allUserNames.toArray(new String[0]);
		Arrays.sort(userNames, Collator.getInstance());
		return userNames;
	}
	
	/**
	 * 
	 * @param wasInstallDir
	 * @param profile
	 * @param cell
	 * @param name
	 * @return Indicates whether name is a configured user name of a profile and given cell
	 */
	public static boolean isValidUserName(File wasInstallDir, String profile, String cell, String name) {
		String[] userNames = getUserNames(wasInstallDir, profile, cell);
		// name must not be null.
		return isElement(name, userNames);
	}
	
	/**
	 * 
	 * @param wasInstallDir
	 * @param profile
	 * @param cell
	 * @return Indicates whether security is enabled for administrative functions
	 */
	public static boolean isAdministratorSecurityEnabled(File wasInstallDir, String profile, String cell) {
		if (profile.equals(LIBERTY_PROFILE)) {
			throw new IllegalArgumentException("method not applicable to Liberty Profile installation"); //$NON-NLS-1$
		}
		Map<String,String> profileRegistry = getProfileRegistry(wasInstallDir);
		String profileDir = profileRegistry.get(profile);
		if (profileDir != null) {
			File security = new File(profileDir + "/config/cells/" + cell + "/security.xml"); //$NON-NLS-1$ //$NON-NLS-2$
			Boolean enabled = WASConfigFileParsers.isAdministratorSecurityEnabledFromSecurity_xml(security);
			if (enabled != null) {
				// A null result means the setting could not be determined; that is reported as
				// disabled.
				return enabled;
			}
		}
		return false;
	}
	
	/**
	 * 
	 * @param wasInstallDir
	 * @param profile
	 * @param cell
	 * @return Indicates whether security is enabled for application functions
	 */
	public static boolean isApplicationSecurityEnabled(File wasInstallDir, String profile, String cell) {
		if (profile.equals(LIBERTY_PROFILE)) {
			throw new IllegalArgumentException("method not applicable to Liberty Profile installation"); //$NON-NLS-1$
		}
		Map<String,String> profileRegistry = getProfileRegistry(wasInstallDir);
		String profileDir = profileRegistry.get(profile);
		if (profileDir != null) {
			File security = new File(profileDir + "/config/cells/" + cell + "/security.xml"); //$NON-NLS-1$ //$NON-NLS-2$
			Boolean enabled = WASConfigFileParsers.isApplicationSecurityEnabledFromSecurity_xml(security);
			if (enabled != null) {
				return enabled;
			}
		}
		return false;
	}
	
	/**
	 * 
	 * @param wasInstallDir
	 * @param profile
	 * @param cell
	 * @return The activeAuthMechanism from the security.xml of the given cell of a profile,
	 *         or an empty string if that file is not readable
	 */
	public static String getActiveAuthMechanism(File wasInstallDir, String profile, String cell) {
		if (profile.equals(LIBERTY_PROFILE)) {
			throw new IllegalArgumentException("method not applicable to Liberty Profile installation"); //$NON-NLS-1$
		}
		// Empty string, not null, when the profile is unknown or security.xml is unreadable.
		String activeAuthMechanism = ""; //$NON-NLS-1$
		Map<String,String> profileRegistry = getProfileRegistry(wasInstallDir);
		String profileDir = profileRegistry.get(profile);
		if (profileDir != null) {
			File security = new File(profileDir + "/config/cells/" + cell + "/security.xml"); //$NON-NLS-1$ //$NON-NLS-2$
			if (security.exists() && security.canRead()) {
				activeAuthMechanism = WASConfigFileParsers.getActiveAuthMechanismFromSecurity_xml(security);
			}
		}
		return activeAuthMechanism;
	}
	
	/**
	 * 
	 * @param wasInstallDir
	 * @param profile
	 * @param cell
	 * @return An array of administrator user names (primary admins, explicit users, then members of explicit groups,
	 *         each part sorted), or an empty array if no profile or no cell could be found
	 */
	public static String[] getAdministratorUserNames(File wasInstallDir, String profile, String cell) {
		boolean considerPrimaryAdmins = false;
		List<String> primaryAdmins = new ArrayList<String>();
		List<String> explicitUsers = new ArrayList<String>();
		List<String> explicitGroups = new ArrayList<String>();
		HashSet<String> explicitGroupsUsers = new HashSet<String>();
		Map<String,String> profileRegistry = getProfileRegistry(wasInstallDir);
		String profileDir = profileRegistry.get(profile);
		if (profileDir != null) {
			File authz = new File(profileDir + "/config/cells/" + cell + "/admin-authz.xml"); //$NON-NLS-1$ //$NON-NLS-2$
			// The parser fills both lists and its result decides whether the primary admins from
			// security.xml are added.
			considerPrimaryAdmins = WASConfigFileParsers.getAuthorizationsFromAdminAuthz_xml(authz, explicitUsers, explicitGroups);
		}
		if (considerPrimaryAdmins && profileDir != null) {
			File security = new File(profileDir + "/config/cells/" + cell + "/security.xml"); //$NON-NLS-1$ //$NON-NLS-2$
			WASConfigFileParsers.getPrimaryAdmins(security, primaryAdmins);
		}
		// The file registry is read only when at least one group was authorized.
		if (explicitGroups.size() > 0 && profileDir != null) {
			File registry = new File(profileDir + "/config/cells/" + cell + "/fileRegistry.xml"); //$NON-NLS-1$ //$NON-NLS-2$
			if (registry.exists() && registry.canRead()) {
				WASConfigFileParsers.getExplicitGroupsMembers(registry, explicitGroups, explicitGroupsUsers);
			}
		}
		String[] primaryAdminsArray = primaryAdmins.toArray(new String[0]);
		String[] explicitUsersArray = explicitUsers.toArray(new String[0]);
		String[] explicitGroupsUsersArray = explicitGroupsUsers.toArray(new String[0]);
		Arrays.sort(primaryAdminsArray, Collator.getInstance());
		Arrays.sort(explicitUsersArray, Collator.getInstance());
		Arrays.sort(explicitGroupsUsersArray, Collator.getInstance());
		int primaryAdminsCount = primaryAdminsArray.length;
		int explicitUsersCount = explicitUsersArray.length;
		int explicitGroupsUsersCount = explicitGroupsUsersArray.length;
		// The result is the three sorted parts concatenated in the order primary admins, explicit
		// users, group members. A name appearing in more than one part appears more than once.
		String[] result = new String[primaryAdminsCount + explicitUsersCount + explicitGroupsUsersCount];
		System.arraycopy(primaryAdminsArray, 0, result, 0, primaryAdminsCount);
		System.arraycopy(explicitUsersArray, 0, result, primaryAdminsCount, explicitUsersCount);
		System.arraycopy(explicitGroupsUsersArray, 0, result, primaryAdminsCount + explicitUsersCount, explicitGroupsUsersCount);
		return result;
	}
	
	/**
	 * 
	 * @param wasInstallDir
	 * @param profile
	 * @param cell
	 * @param userName
	 * @param password
	 * @return whether the given password is valid password for the user with the given username, or whether the serverStatus command could not be run
	 */
	public static boolean isAdministratorPasswordValid(File wasInstallDir, String profile, String cell, String userName, String password) {
		String[] command = new String[] {
				(File.separatorChar == '\\'
					? new File(wasInstallDir, "bin/serverStatus.bat").getPath() //$NON-NLS-1$
						: new File(wasInstallDir, "bin/serverStatus.sh").getPath()), //$NON-NLS-1$
				"-all", //$NON-NLS-1$
				"-profileName", profile, //$NON-NLS-1$
				"-username", userName, //$NON-NLS-1$
				"-password", password //$NON-NLS-1$
		};
    	// The password travels as a command-line argument of the serverStatus script.
    	String output = getCommandOutput(OSEnvUtil.protectInvocation(command));
    	if (output == null) {
    		// A command that could not be run counts as a valid password, so this check never
    		// blocks in that case.
    		return true; // no further appraisal possible since serverStatus could not be run
    	}
        // ADMU0002E in the output is taken as a failed check
    	return !output.contains("ADMU0002E"); //$NON-NLS-1$
	}
	
	/**
	 * 
	 * @param wasInstallDir
	 * @param profile
	 * @param cell
	 * @return Indicates whether users can be added according to the security.xml of the given cell
	 */
	public static boolean canAddUsers(File wasInstallDir, String profile, String cell) {
		if (profile.equals(LIBERTY_PROFILE)) {
			throw new IllegalArgumentException("method not applicable to Liberty Profile installation"); //$NON-NLS-1$
		}
		Map<String,String> profileRegistry = getProfileRegistry(wasInstallDir);
		String profileDir = profileRegistry.get(profile);
		if (profileDir != null) {
			File security = new File(profileDir + "/config/cells/" + cell + "/security.xml"); //$NON-NLS-1$ //$NON-NLS-2$
			Boolean can = WASConfigFileParsers.canAddUsersFromSecurity_xml(security);
			if (can != null) {
				// An undeterminable setting counts as not allowed.
				return can;
			}
		}
		return false;
	}
	
	/**
	 * 
	 * @param wasInstallDir
	 * @param profile
	 * @param cell
	 * @return A sorted array of configured cluster names, or an empty array if no profile or no cell or no cluster could be found
	 */
	public static String[] getConfiguredClusters(File wasInstallDir, String profile, String cell) {
		if (profile.equals(LIBERTY_PROFILE)) {
			throw new IllegalArgumentException("method not applicable to Liberty Profile installation"); //$NON-NLS-1$
		}
		HashSet<String> allClusters = new HashSet<String>();
		Map<String,String> profileRegistry = getProfileRegistry(wasInstallDir);
		String profileDir = profileRegistry.get(profile);
		if (profileDir != null) {
			File clustersDir = new File(profileDir + "/config/cells/" + cell + "/clusters"); //$NON-NLS-1$ //$NON-NLS-2$
			if (clustersDir.exists() && clustersDir.isDirectory() && clustersDir.canRead()) {
				String[] clusters = clustersDir.list();
				if (clusters != null) {
					for(String cluster : clusters) {
						File file = new File(clustersDir, cluster + "/cluster.xml"); //$NON-NLS-1$
						// Only cluster directories with a readable cluster.xml count as clusters.
						if (file.exists() && file.canRead()) {
							allClusters.add(cluster);
						}
					}
				}
			}
		}
		String[] clusters = allClusters.toArray(new String[0]);
		Arrays.sort(clusters, Collator.getInstance());
		return clusters;
	}
	
	/**
	 * 
	 * @param wasInstallDir
	 * @param profile
	 * @param cell
	 * @return A sorted array of configured node names, or an empty array if no profile or no cell or no node could be found
	 */
	public static String[] getConfiguredNodes(File wasInstallDir, String profile, String cell) {
		if (profile.equals(LIBERTY_PROFILE)) {
			throw new IllegalArgumentException("method not applicable to Liberty Profile installation"); //$NON-NLS-1$
		}
		HashSet<String> allNodes = new HashSet<String>();
		Map<String,String> profileRegistry = getProfileRegistry(wasInstallDir);
		String profileDir = profileRegistry.get(profile);
		if (profileDir != null) {
			File nodesDir = new File(profileDir + "/config/cells/" + cell + "/nodes"); //$NON-NLS-1$ //$NON-NLS-2$
			if (nodesDir.exists() && nodesDir.isDirectory() && nodesDir.canRead()) {
				String[] nodes = nodesDir.list();
				if (nodes != null) {
					for(String node : nodes) {
						File serversDir = new File(nodesDir, node + "/servers"); //$NON-NLS-1$
						// Only node directories with a readable servers directory count as nodes.
						if (serversDir.exists() && serversDir.isDirectory() && serversDir.canRead()) {
							allNodes.add(node);
						}
					}
				}
			}
		}
		String[] nodes = allNodes.toArray(new String[0]);
		Arrays.sort(nodes, Collator.getInstance());
		return nodes;
	}
	
	/**
	 * 
	 * @param wasInstallDir
	 * @param profile
	 * @return The name of the "default" node of a profile and of the "default" cell of that, or null when there are none
	 */
	public static String getDefaultNode(File wasInstallDir, String profile) {
		if (profile.equals(LIBERTY_PROFILE)) {
			throw new IllegalArgumentException("method not applicable to Liberty Profile installation"); //$NON-NLS-1$
		}
		// The nodes are taken from the default cell; cell may be null when the profile has no
		// cells.
		String cell = getDefaultCell(wasInstallDir, profile);
		String[] nodes = getConfiguredNodes(wasInstallDir, profile, cell);
		if (nodes.length == 0) {
			return null;
		}
		Map<String,String> profileRegistry = getProfileRegistry(wasInstallDir);
		String profileDir = profileRegistry.get(profile);
		if (profileDir == null) {
			return null;
		}
		File setupCmdLine_sh = new File(profileDir + "/bin/setupCmdLine.sh"); //$NON-NLS-1$
		if (setupCmdLine_sh.exists() && setupCmdLine_sh.canRead()) {
			String node = WASConfigFileParsers.getDefaultNodeFromSetupCmdLine_sh(setupCmdLine_sh);
			if (node != null && isElement(node, nodes)) {
				return node;
			}
		}
		File setupCmdLine_bat = new File(profileDir + "/bin/setupCmdLine.bat"); //$NON-NLS-1$
		if (setupCmdLine_bat.exists() && setupCmdLine_bat.canRead()) {
			String node = WASConfigFileParsers.getDefaultNodeFromSetupCmdLine_bat(setupCmdLine_bat);
			if (node != null && isElement(node, nodes)) {
				return node;
			}
		}
		// nodes is non-empty here, so the fallback is the first node in collation order.
		return nodes[0];
	}
	
	/**
	 * 
	 * @param wasInstallDir
	 * @param profile
	 * @param cell
	 * @param node
	 * @return A sorted array of configured server names, or an empty array if no profile or no cell or no node or no server could be found
	 */
	public static String[] getConfiguredServers(File wasInstallDir, String profile, String cell, String node) {
		if (profile.equals(LIBERTY_PROFILE)) {
			// For Liberty, cell and node are ignored and the servers come from the Liberty layout.
			return WASLibertyUtil.getConfiguredServers(wasInstallDir);
		}
		HashSet<String> allServers = new HashSet<String>();
		Map<String,String> profileRegistry = getProfileRegistry(wasInstallDir);
		String profileDir = profileRegistry.get(profile);
		if (profileDir != null) {
			File serversDir = new File(profileDir + "/config/cells/" + cell + "/nodes/" + node + "/servers"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (serversDir.exists() && serversDir.isDirectory() && serversDir.canRead()) {
				String[] servers = serversDir.list(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						File serverDir = new File(dir, name);
						File configurationFile = new File(serverDir, "server.xml"); //$NON-NLS-1$
						if (configurationFile.exists() && configurationFile.isFile()) {
							// Only server directories whose server.xml the parser recognizes as an
							// application server are listed.
							return WASConfigFileParsers.hasApplicationServerFromServer_xml(configurationFile);
						} else {
							return false;
						}
					}
				});
				if (servers != null) {
					for(String server: servers) {
						allServers.add(server);
					}
				}
			}
		}
		String[] servers = allServers.toArray(new String[0]);
		Arrays.sort(servers, Collator.getInstance());
		return servers;
	}
	
	/**
	 * 
	 * @param name
	 * @param wasInstallDir
	 * @param profile
	 * @param cell
	 * @param node
	 * @return Indicates whether name is a configured server name of a profile, a cell, and a node
	 */
	public static boolean isServerName(String name, File wasInstallDir, String profile, String cell, String node) {
		return isElement(name, getConfiguredServers(wasInstallDir, profile, cell, node));
	}
	
	/**
	 * Class for identifying a cluster member.
	 * Immutable class.
	 */
	public static class ClusterMember {
		public final String nodeName;
		public final String serverName;
		public ClusterMember(String nodeName, String serverName) {
			// Nulls are rejected here, so equals and hashCode can dereference both fields without
			// checks.
			if (nodeName == null || serverName == null) throw new IllegalArgumentException();
			this.nodeName = nodeName;
			this.serverName = serverName;
		}
		@Override
		public boolean equals(Object o) {
			if (o instanceof ClusterMember) {
				ClusterMember other = (ClusterMember)o;
				return this.nodeName.equals(other.nodeName) && this.serverName.equals(other.serverName);
			}
			else {
				return false;
			}
		}
		@Override
		public int hashCode() {
			// Consistent with equals: equal members hash equally. The multiplier keeps ("a","b")
			// and ("b","a") from simply summing to the same value.
			return 107 * this.nodeName.hashCode() + this.serverName.hashCode();
		}
		@Override
		public String toString() {
			return "{server:" + this.serverName + " in node:" + this.nodeName + "}"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/**
	 * 
	 * @param wasInstallDir
	 * @param profile
	 * @param cell
	 * @param cluster
	 * @return An array of configured cluster members (alphabetically ordered by node name and server name),
	 *         or an empty array if no profile or no cell or no cluster could be found
	 */
	public static ClusterMember[] getConfiguredClusterMembers(File wasInstallDir, String profile, String cell, String cluster) {
		if (profile.equals(LIBERTY_PROFILE)) {
			throw new IllegalArgumentException("method not applicable to Liberty Profile installation"); //$NON-NLS-1$
		}
		Set<ClusterMember> allServers = Collections.emptySet();
		Map<String,String> profileRegistry = getProfileRegistry(wasInstallDir);
		String profileDir = profileRegistry.get(profile);
		if (profileDir != null) {
			File clusterFile = new File(profileDir + "/config/cells/" + cell + "/clusters/" + cluster + "/cluster.xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			allServers = WASConfigFileParsers.getClusterMembersFromCluster_xml(clusterFile);
		}
		ClusterMember[] servers = allServers.toArray(new ClusterMember[0]);
		final Comparator stringCollator = Collator.getInstance();
		Comparator<ClusterMember> clusterMemberCollator = new Comparator<ClusterMember>() {
			@Override
			public int compare(ClusterMember cm1, ClusterMember cm2) {
				// Orders by node name first, then by server name, both with the locale's collator.
				int cmp = stringCollator.compare(cm1.nodeName, cm2.nodeName);
				if (cmp == 0) {
					// same node: order by server name
					cmp = stringCollator.compare(cm1.serverName, cm2.serverName);
				}
				return cmp;
			}
		};
		Arrays.sort(servers, clusterMemberCollator);
		return servers;
	}
	
	/**
	 * 
	 * @param wasInstallDir
	 * @param profile
	 * @param cell
	 * @param node
	 * @return A sorted array of configured server names excluding those which are cluster members,
	 *         or an empty array if no profile or no cell or no node or no server could be found
	 *         (including possibly those servers in clusters)
	 */
	public static String[] getConfiguredServersExcludingClusters(File wasInstallDir, String profile, String cell, String node) {
		String[] servers = getConfiguredServers(wasInstallDir, profile, cell, node);
		// Liberty has no clusters, so its servers are returned as they are.
		if (servers.length > 0 && !profile.equals(LIBERTY_PROFILE)) {
			HashSet<String> serversInClusters = new HashSet<String>();
			for (String cluster : getConfiguredClusters(wasInstallDir, profile, cell)) {
				for (ClusterMember member : getConfiguredClusterMembers(wasInstallDir, profile, cell, cluster)) {
					// Only cluster members on this same node are excluded; a server of the same
					// name on another node does not matter.
					if (member.nodeName.equals(node)) {
						serversInClusters.add(member.serverName);
					}
				}
			}
			ArrayList<String> remainingServers = new ArrayList<String>();
			for (String server : servers) {
				if (!serversInClusters.contains(server)) {
					remainingServers.add(server);
				}
			}
			// The filtered array keeps the collation order of the input.
			servers = remainingServers.toArray(new String[remainingServers.size()]);
		}
		return servers;
	}
	
	/**
	 * 
	 * @param wasInstallDir
	 * @param profile
	 * @param cell
	 * @param node
	 * @param server
	 * @return Indicates whether this server is a deployment manager
	 */
	public static boolean isDeploymentManager(File wasInstallDir, String profile, String cell, String node, String server) {
		if (profile.equals(LIBERTY_PROFILE)) {
			return false;
		}
		Map<String,String> profileRegistry = getProfileRegistry(wasInstallDir);
		String profileDir = profileRegistry.get(profile);
		if (profileDir != null) {
			File configurationFile = new File(profileDir + "/config/cells/" + cell + "/nodes/" + node + "/servers/" + server + "/server.xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$  //$NON-NLS-4$  //$NON-NLS-5$
			if (configurationFile.exists() && configurationFile.isFile()) {
				return WASConfigFileParsers.hasCellManagerFromServer_xml(configurationFile);
			}
		}
		return false;
	}
	
	/**
	 * @param wasInstallDir
	 * @param profile
	 * @param cell
	 * @return name of the WAS deployment manager server for the given installation path, profile, and cell. If not found returns null.
	 */
	public static String findWASDeploymentManagerServer(File wasInstallDir, String profile, String cell){
		if (profile.equals(LIBERTY_PROFILE)) {
			return null;
		}
		String profileDir = getProfileRegistry(wasInstallDir).get(profile);
		if (profileDir != null) {
			String[] nodes = getConfiguredNodes(wasInstallDir, profile, cell);
			for(String node : nodes) {
				File serverindexFile = new File(profileDir + "/config/cells/" + cell + "/nodes/" + node + "/serverindex.xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// The first node whose serverindex.xml names a deployment manager wins; nodes are
				// tried in collation order.
				String serverName = WASConfigFileParsers.findDeploymentManagerServer(serverindexFile);
				if (serverName != null) {
					return serverName;
				}
			}
		}
		return null;
	}

	/**
	 * Tells if an existing directory is a potential WAS deployment manager.
	 * This does *not* guarantee that it is a deployment manager!
	 * @param wasInstallDir WAS install dir
	 * @return true if WAS deployment manager is present
	 */
	public static boolean hasWASDeploymentManager(File wasInstallDir) {
		// Walks every profile, cell, node and server, and stops at the first one whose server.xml
		// declares a cell manager. The registry is re-read for every server checked.
		if (hasWASFullProfile(wasInstallDir)) {
			Map<String,String> profileRegistry = getProfileRegistry(wasInstallDir);
			for (String profile : profileRegistry.keySet()) {
				String profileDir = profileRegistry.get(profile);
				File cellsDir = new File(profileDir + "/config/cells"); //$NON-NLS-1$
				if (cellsDir.exists() && cellsDir.isDirectory() && cellsDir.canRead()) {
					String[] cells = cellsDir.list();
					if (cells != null) {
						for(String cell : cells) {
							File nodesDir = new File(cellsDir, cell + "/nodes"); //$NON-NLS-1$
							if (nodesDir.exists() && nodesDir.isDirectory() && nodesDir.canRead()) {
								String[] nodes = nodesDir.list();
								if (nodes != null) {
									for(String node : nodes) {
										File serversDir = new File(nodesDir, node + "/servers"); //$NON-NLS-1$
										if (serversDir.exists() && serversDir.isDirectory() && serversDir.canRead()) {
											String[] servers = serversDir.list();
											if (servers != null) {
												for(String server : servers) {
													File serverDir = new File(serversDir, server);
													if (serverDir.exists() && serverDir.isDirectory() && serverDir.canRead()) {
														if(isDeploymentManager(wasInstallDir, profile, cell, node, server)) {
															return true;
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
		}
		return false;
	}
	
	/**
	 * @param wasInstallDir WAS install dir
	 * @param profile
	 * @return the endpoint for WAS deployment manager
	 */
	public static Endpoint getDeploymentManagerSoapEndPoint(File wasInstallDir, String profile) {
		Endpoint endPoint = null;
		Map<String,String> profileRegistry = getProfileRegistry(wasInstallDir);
		String profileDir = profileRegistry.get(profile);
		File cellsDir = new File(profileDir + "/config/cells"); //$NON-NLS-1$
		if (cellsDir.exists() && cellsDir.isDirectory() && cellsDir.canRead()) {
			String[] cells = cellsDir.list();
			if (cells != null) {
				for(String cell : cells) {
					File nodesDir = new File(cellsDir, cell + "/nodes"); //$NON-NLS-1$
					if (nodesDir.exists() && nodesDir.isDirectory() && nodesDir.canRead()) {
						String[] nodes = nodesDir.list();
						if (nodes != null) {
							for(String node : nodes) {
								File serversDir = new File(nodesDir, node + "/servers"); //$NON-NLS-1$
								if (serversDir.exists() && serversDir.isDirectory() && serversDir.canRead()) {
									String[] servers = serversDir.list();
									if (servers != null) {
										for(String server : servers) {
											File serverDir = new File(serversDir, server);
											if (serverDir.exists() && serverDir.isDirectory() && serverDir.canRead()) {
												if(isDeploymentManager(wasInstallDir, profile, cell, node, server)) {
													endPoint = getEndpointForProtocol(wasInstallDir, profile, cell, node, server, "SOAP_CONNECTOR_ADDRESS", "soap"); //$NON-NLS-1$ //$NON-NLS-2$
													// Returns the SOAP endpoint of the first deployment
													// manager found; the walk order follows the unsorted
													// directory listings.
													return endPoint;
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
		return endPoint;
	}
	/**
	 * 
	 * @param wasInstallDir
	 * @param profile
	 * @param cell
	 * @param node
	 * @param server
	 * @param protocolKey
	 * @param protocol
	 * @return the endpoint specified by protocolKey for the given installation path, profile, cell, node, and server. If not found returns null.
	 */
	private static Endpoint getEndpointForProtocol(File wasInstallDir, String profile, String cell, String node, String server, String protocolKey, String protocol) {
		String profileDir = getProfileRegistry(wasInstallDir).get(profile);
		if (profileDir != null) {
			File serverindexFile = new File(profileDir + "/config/cells/" + cell + "/nodes/" + node + "/serverindex.xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return WASConfigFileParsers.getEndpointForProtocol(serverindexFile, server, protocolKey, protocol);
		}
		return null;
	}

	/**
	 * 
	 * @param wasInstallDir
	 * @param profile
	 * @param cell
	 * @param node
	 * @param server
	 * @return Indicates whether ClassLoaderMode of this server is always PARENT_FIRST
	 */
	public static boolean isClassLoaderModeAlwaysParentFirst(File wasInstallDir, String profile, String cell, String node, String server) {
		if (profile.equals(LIBERTY_PROFILE)) {
			return false;
		}
		Map<String,String> profileRegistry = getProfileRegistry(wasInstallDir);
		String profileDir = profileRegistry.get(profile);
		if (profileDir != null) {
			File serverFile = new File(profileDir + "/config/cells/" + cell + "/nodes/" + node + "/servers/" + server + "/server.xml"); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$  //$NON-NLS-5$
			return WASConfigFileParsers.isClassLoaderModeAlwaysParentFirst(serverFile);
		}
		return false;
	}
	
	/**
	 * 
	 * @param wasInstallDir
	 * @param profile
	 * @param cell
	 * @param node
	 * @param server
	 * @return Validation-error message if the given server is configured to ClassLoaderMode having been set always to PARENT_FIRST, otherwise null
	 */
	public static String checkClassLoaderMode(File wasInstallDir, String profile, String cell, String node, String server) {
		if (isClassLoaderModeAlwaysParentFirst(wasInstallDir, profile, cell, node, server)) {
			return MessageFormat.format(Messages.WASUtil_VE_server_configured_to_parent_first_FMT, server, node);
		}
		return null;
	}
	
	/**
	 * 
	 * @param wasInstallDir
	 * @param profile
	 * @param cell
	 * @param node
	 * @return Validation-error message if one of the given node's servers is configured to ClassLoaderMode having been set always to PARENT_FIRST, otherwise null
	 */
	public static String checkClassLoaderModeAcrossNode(File wasInstallDir, String profile, String cell, String node) {
		for (String server : getConfiguredServersExcludingClusters(wasInstallDir, profile, cell, node)) {
			if (isClassLoaderModeAlwaysParentFirst(wasInstallDir, profile, cell, node, server)) {
				return MessageFormat.format(Messages.WASUtil_VE_server_configured_to_parent_first_FMT, server, node);
			}
		}
		return null;
	}

	/**
	 * 
	 * @param wasInstallDir
	 * @param profile
	 * @param cell
	 * @param cluster
	 * @return Validation-error message if one of the given cluster's servers is configured to ClassLoaderMode having been set always to PARENT_FIRST, otherwise null
	 */
	public static String checkClassLoaderModeAcrossCluster(File wasInstallDir, String profile, String cell, String cluster) {
		for (ClusterMember member : getConfiguredClusterMembers(wasInstallDir, profile, cell, cluster)) {
			String node = member.nodeName;
			String server = member.serverName;
			if (isClassLoaderModeAlwaysParentFirst(wasInstallDir, profile, cell, node, server)) {
				return MessageFormat.format(Messages.WASUtil_VE_server_configured_to_parent_first_FMT, server, node);
			}
		}
		return null;
	}

	/**
	 * 
	 * @param wasInstallDir
	 * @param profile
	 * @param cell
	 * @return Validation-error message if one of the given cell's servers is configured to ClassLoaderMode having been set always to PARENT_FIRST, otherwise null
	 */
	public static String checkClassLoaderModeAcrossCell(File wasInstallDir, String profile, String cell) {
		for (String node : getConfiguredNodes(wasInstallDir, profile, cell)) {
			for (String server : getConfiguredServers(wasInstallDir, profile, cell, node)) {
				if (isClassLoaderModeAlwaysParentFirst(wasInstallDir, profile, cell, node, server)) {
					return MessageFormat.format(Messages.WASUtil_VE_server_configured_to_parent_first_FMT, server, node);
				}
			}
		}
		return null;
	}

	/**
	 * 
	 * @param wasInstallDir
	 * @param profile
	 * @param cell
	 * @return Indicates whether user has write permission to the cell folder
	 */
	public static boolean hasFileSystemPermissions(File wasInstallDir, String profile, String cell) {
		if (profile.equals(LIBERTY_PROFILE)) {
			return true;
		}
		Map<String,String> profileRegistry = getProfileRegistry(wasInstallDir);
		String profileDir = profileRegistry.get(profile);
		if (profileDir != null) {
			File cellDir = new File(profileDir + "/config/cells/" + cell); //$NON-NLS-1$
			// A missing or read-only cell directory counts as lacking permission. An unknown
			// profile is treated as permitted.
			if (!cellDir.exists() || !cellDir.isDirectory() || !cellDir.canWrite()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 
	 * @param wasInstallDir
	 * @param profile
	 * @param cell
	 * @param node
	 * @param server
	 * @return Indicates whether user has write permission to log output folders of server
	 */
	public static boolean hasFileSystemPermissions(File wasInstallDir, String profile, String cell, String node, String server) {
		if (profile.equals(LIBERTY_PROFILE)) {
			return true;
		}
		if (!hasFileSystemPermissions(wasInstallDir, profile, cell)) {
			return false;
		}
		Map<String,String> profileRegistry = getProfileRegistry(wasInstallDir);
		String profileDir = profileRegistry.get(profile);
		if (profileDir != null) {
			File logsDir = new File(profileDir + "/logs/" + server); //$NON-NLS-1$
			// A logs directory that does not exist yet passes; only an existing, non-writable one
			// fails.
			if (logsDir.exists() && logsDir.isDirectory() && !logsDir.canWrite()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @param wasInstallDir
	 * @param profile
	 * @param cell
	 * @param node
	 * @param server
	 * @return the endpoint (either HTTP or HTTPS, as configured) for WAS
	 */
	public static Endpoint getEndpoint(File wasInstallDir, String profile, String cell, String node, String server) {
		// HTTP is preferred; HTTPS is tried only when no plain HTTP endpoint is configured.
		Endpoint HTTPEndPoint = getEndpointForProtocol(wasInstallDir, profile, cell, node, server, "WC_defaulthost", "http"); //$NON-NLS-1$ //$NON-NLS-2$
		if( HTTPEndPoint != null){
			return HTTPEndPoint;
		}
		return getEndpointForProtocol(wasInstallDir, profile, cell, node, server, "WC_defaulthost_secure", "https"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Tells if a string equals some elements of an array of strings
	 * @param s string
	 * @param array array of strings
	 * @return true if the string equals at least one element of array
	 */
	public static boolean isElement(String s, String[] array) {
		// s must not be null; elements of array may be null.
		for (int i = 0, n = array.length; i < n; i++) {
			if (s.equals(array[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null when the command cannot be run or the wait is interrupted. Callers rely on null
	 * meaning "not run" rather than "empty output".
	 */
	private static String getCommandOutput(String[] command) {
		try {
			Process p = OSEnvUtil.execInvocation(command);
			byte[] resultBytes = OSEnvUtil.getProcessOutput(p);
			p.waitFor();
			// Command output is decoded as windows-1252, the same as the bitness probe.
			String resultString = new String(resultBytes, "windows-1252"); //$NON-NLS-1$
			return resultString;
		} catch(IOException e) {
			return null;
		} catch(InterruptedException e) {
			return null;
		}
	}
	
	/**
	 * Computes a random admin password.
	 * @return password
	 */
	public static String computeFreshPassword() {
		int length = 12;
		// 8 digits plus 23 upper-case and 23 lower-case letters give 54 symbols. The set leaves
		// out 0, 1, I, J, O, j, l and o.
		String allowedCharacters = "23456789" + "ABCDEFGHKLMNPQRSTUVWXYZ" + "abcdefghikmnpqrstuvwxyz"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return Util.randomString(allowedCharacters, length);
	}
	
	/** 
	 * Generates a random serial of 10 digits
	 */
	public static String randomSerial() {
		// Ten decimal digits, returned as a String so leading zeros are kept.
		return Util.randomDigitString(10);
	}
	
	/**
	 * Encodes a password.
	 * 
	 * @param wasInstallDir WAS installation directory
	 * @param password to encode
	 * @param algorithm "xor" to encode; any other value returns the password unchanged
	 * @return the encoded password, a String instance
	 * @throws Exception
	 */
	public static String encodePassword(File wasInstallDir, String password, String algorithm)
		throws Exception
	{
		// Any algorithm other than "xor", including null, returns the password unchanged.
		if (algorithm != null && "xor".equals(algorithm)) //$NON-NLS-1$
		{
			String encoded = null;
			File wasRuntimeDir = new File(wasInstallDir, "runtimes"); //$NON-NLS-1$
			String[] wasRuntimes = null;
			if (wasRuntimeDir.isDirectory() && wasRuntimeDir.canRead()) {
				wasRuntimes = wasRuntimeDir.list(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String name) {
							return (dir != null && name != null
									&& dir.equals(wasRuntimeDir)
									&& name.startsWith("com.ibm.ws.admin.client_") //$NON-NLS-1$
									&& name.endsWith(".jar")); //$NON-NLS-1$
						}
					}
				);
			}
			// Encoding needs the admin client jar of this installation; without it the call fails
			// instead of returning plain text.
			if(wasRuntimes == null || wasRuntimes.length == 0) {
				throw new FileNotFoundException("com.ibm.ws.admin.client_*.jar"); //$NON-NLS-1$
			}
			// If several admin client jars match, the first name returned by the directory listing
			// is used.
			URLClassLoader urlClassLoader = new URLClassLoader(
							new URL[]{new URL("file:///" + wasRuntimeDir + "/" + wasRuntimes[0])});  //$NON-NLS-1$//$NON-NLS-2$
			String className = "com.ibm.websphere.crypto.PasswordUtil"; //$NON-NLS-1$
			String methodName = "passwordEncode"; //$NON-NLS-1$
			try {
				// load PasswordUtil class from the admin client jar of the given WAS installation
				Class<?> clazz = urlClassLoader.loadClass("com.ibm.websphere.crypto.PasswordUtil"); //$NON-NLS-1$
				// Creating an instance forces class initialization before the method is looked up.
				// The instance is passed to invoke, which ignores it for a static method.
				Object instance = clazz.newInstance(); // implicitly also initializes the class
				Method method = clazz.getMethod("passwordEncode", String.class); //$NON-NLS-1$
				// additional safety
				int modifiers = method.getModifiers();
				// Only a public static method returning String is accepted; any other signature is
				// rejected as if the method were missing.
				if (method.getReturnType() != String.class ||
					!Modifier.isStatic(modifiers) || !Modifier.isPublic(modifiers)) {
					throw new NoSuchMethodException("passwordEncode"); //$NON-NLS-1$
				}
				method.setAccessible(true);
				encoded = (String)method.invoke(instance, password);
				return encoded;
			} catch(Exception e) {
				throw e;
			} finally {
				urlClassLoader.close();
			}
		}
		return password;
	}
	
}
