package com.ibm.ralsalor.config.helper.appserver;

import com.ibm.ralsalor.config.ant.appserver.internal.AppServerParams;
import com.ibm.ralsalor.config.ant.appserver.internal.Operation;
import com.ibm.worklight.config.ant.appserver.types.WASParameters;
import com.ibm.ralsalor.config.util.appserver.WASLibertyUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.tools.ant.BuildException;

/**
 * Maps generic feature names to their JEE6 or JEE7 versions and checks them against what the
 * Liberty installation provides and what server.xml already declares.
 */
public class LibertyFeatureItem implements Item {
	/*
	 * Features 
	 */

	public static final String appSecurity_10 = "appSecurity-1.0";
	public static final String appSecurity_20 = "appSecurity-2.0";
	
	private static final String jaxrs_11 = "jaxrs-1.1";
	private static final String jaxrs_20 = "jaxrs-2.0";
	/**
	 * The unversioned names "jdbc", "jsp" and "servlet" are replaced by a versioned name in
	 * adjustFeatures and are never written as they stand.
	 */
	public static final String jdbc = "jdbc";
	
	private static final String jdbc_40 = "jdbc-4.0"; // JEE6
	private static final String jdbc_41 = "jdbc-4.1"; // JEE7 
	
	public static final String jndi_10 = "jndi-1.0";
	
	public static final String jsp = "jsp";
	private static final String jsp_22 = "jsp-2.2"; // JEE6
	private static final String jsp_23 = "jsp-2.3"; // JEE7 
	
	public static final String restConnector_10 = "restConnector-1.0";
	public static final String servlet = "servlet";
	
	private static final String servlet_30 = "servlet-3.0"; // JEE6
	private static final String servlet_31 = "servlet-3.1"; // JEE7 
	
	public static final String ssl_10 = "ssl-1.0";
	
	private static final String webProfile_70 = "webProfile-7.0"; // JEE7
	private static final String webProfile_60 = "webProfile-6.0"; // JEE6
	
	/* Java EE platform features */
	private static final String javaEE_70 = "javaee-7.0";
	private static final String javaEE_60 = "javaeePlatform-6.0";
	
	/* Feature for automated password encoding/decoding */
	public static final String custom_pwddecode = "usr:MFPDecoderFeature-1.0";
	
	/* Liberty Collective features */
	public static final String clusterMember_10 = "clusterMember-1.0";
	
	/* Constants for JEE version */
	private static final String JEE_7_VALUE = "7";
	private static final String JEE_6_VALUE = "6";
	private static final String JEE_AUTO_VALUE = "auto";
	
	/* Constants */
	private static final String features_folder = "lib/features/";
	
	/**
	 * Installed features are detected by file names in lib/features ending in these suffixes, for
	 * example "servlet-3.0.mf".
	 */
	private static final String servlet_30_mf = servlet_30 + ".mf";
	private static final String servlet_31_mf = servlet_31 + ".mf";
	
	private static final String jdbc_40_mf = jdbc_40 + ".mf";
	private static final String jdbc_41_mf = jdbc_41 + ".mf";
	
	private static final String jaxrs_11_mf = jaxrs_11 + ".mf";
	private static final String jaxrs_20_mf = jaxrs_20 + ".mf";
	
	private static final String jsp_22_mf = jsp_22 + ".mf";
	private static final String jsp_23_mf = jsp_23 + ".mf";
	
	private static final String webProfile_70_mf = webProfile_70 + ".mf";
	private static final String webProfile_60_mf = webProfile_60 + ".mf";
	
	private static final String javaEE_70_mf = javaEE_70 + ".mf";
	
	/**
	 * This is the lowest Liberty version for which jeeVersion="7" is accepted.
	 */
	private static final String Liberty8556 = "8.5.5.6";

	private Vector<String> libertyFeatureList = new Vector<String>();
	
	/**
	 * The feature mapping runs for every operation, so a JEE detection error can fail any
	 * operation. The conflict check runs only for INSTALL.
	 */
	public LibertyFeatureItem(Vector<String> neededFeatures, Operation operation, AppServerParams params) {
		// Adjust feature list - map generic features to their JEE6 or JEE7 versions
		this.libertyFeatureList = adjustFeatures(neededFeatures, params);
		// validation: (done only for Installation)
		if (operation == Operation.INSTALL)
			validate(params);
	}
	
	/**
	 * element1 to element3 are used only in error messages, outermost element first. A missing or
	 * "auto" jeeVersion, or an unreadable Liberty version, skips the check.
	 */
	public static void ValidateWasLibertyJeeVersion(WASParameters was,
			String element1, String element2, String element3) {
		// the attribute is not set: it does the same as 'auto'
		if (was.getJeeVersion() == null ||
			JEE_AUTO_VALUE.equalsIgnoreCase(was.getJeeVersion())) {
			return;
		}
		
		// Get the Liberty version
		File libertyDir = new File(was.getInstallDir());
		String libertyVersion = WASLibertyUtil.getWASLibertyVersion(libertyDir);
		
		// if liberty version is null, just leave this and let the user deal with it manually
		if (libertyVersion == null)
			return;
		
		// if the liberty version is below 8.5.5.6, jeeVersion=7 is not accepted
		if (CompareVersion(libertyVersion, Liberty8556) < 0) {
			if (JEE_7_VALUE.equals(was.getJeeVersion())) {
				// fail
				throw new BuildException(MessageFormat.format(
						"Element {0} inside {1} inside {2}: attribute ''{3}'' is only allowed with WAS Liberty 8.5.5.6 or later. However, your WAS Liberty is {4}.", 
						new Object[] { element3, element2, element1,  
										"jeeVersion",
										libertyVersion }));
			}
			// else if jeeVersion=6, everything is fine, nothing to be done;
		}
		else {
			// at this point, Liberty is 8.5.5.6 or later
			if (JEE_6_VALUE.equals(was.getJeeVersion())) {
				// verify that we have JEE6 features installed (for example, feature 'jdbc-4.0' is installed)
				if (!IsJee6Installed(libertyDir, false))
					throw JeeMismatchException(element1, element2, element3, libertyDir, libertyVersion, was.getJeeVersion());
			}
			else if (JEE_7_VALUE.equals(was.getJeeVersion())) {
				if (!IsJee7Installed(libertyDir, false))
					throw JeeMismatchException(element1, element2, element3, libertyDir, libertyVersion, was.getJeeVersion());
			}
		}
	}
	
	/*
	 * Compares two versions with the syntax a.b.c.d where a, b, c and d are non-negative integers.
	 * Returns an integer less than, equal to, or greater than zero if version1 is respectively less than, equal to, or greater than version2
	 */
	public static int CompareVersion(String version1, String version2) {
		
		// Null and empty versions are both rejected before the format check.
		if (version1 == null || version2 == null || version1.isEmpty() || version2.isEmpty())
			throw new BuildException ("Liberty version must not be null!");
		
		String legalChars = "\\d+\\.\\d+\\.\\d+\\.\\d+";
		if (!version1.matches(legalChars) || !version2.matches(legalChars))
			throw new BuildException("Liberty version has wrong format!");
		
		String[] digitals1 = version1.split("\\.");
		String[] digitals2 = version2.split("\\.");
		
		for (int i=0; i<4; i++) {
			int digital1 = Integer.parseInt(digitals1[i]);
			int digital2 = Integer.parseInt(digitals2[i]);
			
			if (digital1 > digital2)
				return 1;
			else if (digital1 < digital2)
				return -1;
		}
		
		return 0;
	}

	/**
	 * This builds the exception but does not throw it; the caller throws it.
	 */
	private static BuildException JeeMismatchException(String element1, String element2, String element3, File libertyDir, String libertyVersion, String jeeVersion) {
		return new BuildException(MessageFormat.format(
				"The Liberty under {0} which is version {1} does not have the required JEE features specified by the attribute jeeVersion=''{2}'' of the element {3} inside {4} inside {5}.", 
				new Object[] { 
						libertyDir.getAbsolutePath(),
						libertyVersion,
						jeeVersion,  
						element3, 
						element2, 
						element1 }));
	}
	
	/**
	 * Prints a diagnostic; the verbose checks also print each feature they find.
	 */
	public static void CheckJeeStatus(File installDir) {
		System.out.println(installDir.getAbsolutePath() + " has JEE 6? " + IsJee6Installed(installDir, true));
		System.out.println(installDir.getAbsolutePath() + " has JEE 7? " + IsJee7Installed(installDir, true));
	}
	

	/**
	 * JEE6 counts as installed if all four JEE6 feature manifests are present, or if the JEE6 web
	 * profile manifest alone is present.
	 */
	public static boolean IsJee6Installed(File installDir, boolean verbose) {
		Set<String> features = getLibertyFeatures(installDir);
		
		// check both a set of jee6 feature combinations and the jee6 web profile
		return 
			(
			CheckFeature(jdbc_40_mf, features, verbose) &&
			CheckFeature(servlet_30_mf, features, verbose) &&
			CheckFeature(jaxrs_11_mf, features, verbose) &&
			CheckFeature(jsp_22_mf, features, verbose) 
			) ||
			CheckFeature(webProfile_60_mf, features, verbose);
	}
	
	/**
	 * JEE7 also accepts the full platform manifest alone, besides the web profile and the
	 * four-feature set.
	 */
	public static boolean IsJee7Installed(File installDir, boolean verbose) {
		Set<String> features = getLibertyFeatures(installDir);
		
		// check both a set of jee7 feature combinations and the jee7 platform or web profile
		return
			(CheckFeature(jdbc_41_mf, features, verbose) &&
			CheckFeature(servlet_31_mf, features, verbose) &&
			CheckFeature(jaxrs_20_mf, features, verbose) &&
			CheckFeature(jsp_23_mf, features, verbose)) ||
			CheckFeature(javaEE_70_mf, features, verbose) ||
			CheckFeature(webProfile_70_mf, features, verbose)
			;
	}

	/**
	 * @param installDir
	 * @return the names of all files in the features folder of the Liberty installation
	 */
	private static Set<String> getLibertyFeatures(File installDir) {
		
		// A missing or unreadable folder gives an empty set, and then both IsJee6Installed and
		// IsJee7Installed return false.
		Set<String> features = new HashSet<String>();
		
		// open libertyRoot/lib/features, collect the file names
		File folder = new File(WASLibertyUtil.getLibertyProfileRootDir(installDir), features_folder);
		// listFiles() can be null if the directory does not exist, but throws SecurityException if denies read access to the directory
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile())
					features.add(file.getName());
			}
		}
		return features;
	}

	/**
	 * Case-sensitive suffix match, so a manifest name with any prefix in front of the feature name
	 * still counts.
	 */
	private static boolean CheckFeature(String feature, Set<String> features, boolean verbose) {
		// Manually iterate and match the end of the file names
		for (String s : features)
			if (s.endsWith(feature)) {
				if (verbose)
					System.out.println("feature " + feature + " exists");
				return true;
			}
		return false;
	}
	
	
	/**
	 * This overload matches server.xml feature names exactly but ignores case.
	 */
	private static boolean CheckFeature(Set<String> existingFeatures, String feature) {
		for (String item : existingFeatures)
			if (item.equalsIgnoreCase(feature))
				return true;
		return false;
	}
	
	/**
	 * @return the features declared in the server.xml of the server
	 */
	public static Set<String> GetConfiguredFeatures(AppServerParams appserver) {
		// The path is <userDir>/servers/<serverInstance>/server.xml.
		File configFile = new File(appserver.wasLiberty_userDir, "servers/" + appserver.wasLiberty_serverInstance + "/server.xml");
		return WASLibertyUtil.getDeclaredFeatures(configFile);
	}


	/**
	 * @return true if the server.xml includes any JEE6 features
	 */
	public static boolean HasJee6Configured(AppServerParams appserver) {
		Set<String> existingFeatures = GetConfiguredFeatures(appserver);
		return HasJee6Configured(existingFeatures);
	}

	public static boolean HasJee6Configured(Set<String> existingFeatures) {
		// A single matching feature is enough. Only these four names count; a JEE6 web profile
		// entry in server.xml is not checked here.
		return (
				CheckFeature(existingFeatures, jdbc_40) ||
				CheckFeature(existingFeatures, servlet_30) ||
				CheckFeature(existingFeatures, jaxrs_11) ||
				CheckFeature(existingFeatures, jsp_22)
			);
	}
	
	/**
	 * @return true if the server.xml includes any JEE7 features
	 */
	public static boolean HasJee7Configured(AppServerParams appserver) {
		Set<String> existingFeatures = GetConfiguredFeatures(appserver);
		return HasJee7Configured(existingFeatures);
	}
	
	/**
	 * @return true if the server.xml includes any JEE7 features
	 */
	public static boolean HasJee7Configured(Set<String> existingFeatures) {
		// Unlike the JEE6 check, the platform and web profile features count here too.
		return (
			CheckFeature(existingFeatures, jdbc_41) ||
			CheckFeature(existingFeatures, servlet_31) ||
			CheckFeature(existingFeatures, jaxrs_20) ||
			CheckFeature(existingFeatures, jsp_23) ||
			CheckFeature(existingFeatures, javaEE_70) ||
			CheckFeature(existingFeatures, webProfile_70)
		);
	}
	
	
	/**
	 * @return Vector with the needed features mapped to their JEE6 or JEE7 versions.
	 */
	private static Vector<String> adjustFeatures(Vector<String> neededFeatures,
			AppServerParams appserver) {
		
		// The JEE level is decided once for the whole list; this call can throw before any feature
		// is mapped.
		boolean jee7 = ShouldConfigureJee7(appserver);
		Vector<String> adjustedFeatures = new Vector<String>();
		
		for (String feature : neededFeatures) {
			
			// Names are compared case-sensitively. Unknown names pass through unchanged, and order
			// and duplicates are kept.
			if (feature.equals(jdbc)) {
				adjustedFeatures.add(jee7 ? jdbc_41 : jdbc_40);
			} 
			else if (feature.equals(servlet)) {
				adjustedFeatures.add(jee7 ? servlet_31 : servlet_30);
			}
			else if (feature.equals(jsp)) {
				adjustedFeatures.add(jee7 ? jsp_23 : jsp_22);
			}
			else if (feature.equals(jaxrs_11) || feature.equals(jaxrs_20)) {
				adjustedFeatures.add(jee7 ? jaxrs_20 : jaxrs_11);
			}
			else {
				adjustedFeatures.add(feature);
			}
		}

		return adjustedFeatures;
	}
	
	/**
	 * @return true if we want JEE7, false if we want JEE6
     * (Note that unless we reach 'return' at the end of this method, we throw an exception instead of returning.)
	 */
	public static boolean ShouldConfigureJee7(AppServerParams appserver) {
		// For starters, let's see what is configured, installed or explicitly required
		boolean jee6configured = HasJee6Configured(appserver);
		// All four facts are collected first; each installed check lists the features folder
		// again.
		boolean jee7configured = HasJee7Configured(appserver);
		boolean jee6installed = IsJee6Installed(appserver.was_installDir, false);
		boolean jee7installed = IsJee7Installed(appserver.was_installDir, false);
		// An explicit jeeVersion overrides detection but fails on a conflict. Without one, JEE7 is
		// preferred unless JEE6 is already configured or only JEE6 is installed.
		boolean jee7;

		// if both configured, fail
		if (jee6configured && jee7configured)
			throw BothJee6and7ConflictException(appserver);
		// if none installed, fail
		if (!jee6installed && !jee7installed)
			throw NoJeeDetectedException(appserver);
		
		// 1. JEE 7 is explicitly required 
		if (JEE_7_VALUE.equals(appserver.wasLiberty_jeeVersion)) {
			// - do we have some JEE6 configured ? -> report conflict!
			if (jee6configured)
				throw ConflictWithExistingException(appserver, JEE_7_VALUE, JEE_6_VALUE);
			// - if some required JEE7 not installed -> report missing requirement!
			if (!jee7installed)
				throw UnsatisfiedJeeInstallationException(appserver, JEE_7_VALUE, JEE_6_VALUE);
			// so the requirements are satisfied, jee7 is explicitly what we want
			jee7 = true;
		} 
		// 2. JEE 6 is explicitly required
		else if (JEE_6_VALUE.equals(appserver.wasLiberty_jeeVersion)) {
			// - do we have some JEE7 configured ? -> report conflict!
			if (jee7configured)
				throw ConflictWithExistingException(appserver, JEE_6_VALUE, JEE_7_VALUE);
			// - if some required JEE6 not installed -> report missing requirement!
			if (!jee6installed)
				throw UnsatisfiedJeeInstallationException(appserver, JEE_6_VALUE, JEE_7_VALUE);
			// so the requirements are satisfied, JEE6 is what we want
			jee7 = false; 
		}
		// 3. both JEE 6 and JEE 7 installed, the user did not require any of them explicitly	
		else if (jee6installed && jee7installed) {
			// do we have some JEE6 configured ? 
			if (jee6configured)
				jee7 = false;
			// no JEE6 configured, prefer JEE7
			else
				jee7 = true;
		}
		// 4. only one JEE version installed, check for conflicts with already configured features
		else {
			// 4.1 only 6 installed
			if (jee6installed) {
				// With only JEE6 installed, any configured JEE7 feature is an error, not a reason
				// to switch.
				jee7 = false;
				// do we have some JEE7 configured ?
				if (jee7configured)
					throw IllegalJeeConfigurationException(appserver, JEE_6_VALUE, JEE_7_VALUE);
			}
			// 4.2 only JEE7 installed
			else if (jee7installed) {
				jee7 = true;
				// do we have some JEE6 configured ?
				if (jee6configured) 
					throw IllegalJeeConfigurationException(appserver, JEE_7_VALUE, JEE_6_VALUE);
			}
			// 4.3 this should really not happen!!!
			else
				throw NoJeeDetectedException(appserver);
		}
		
		// debug what we have and what we configure
		System.out.println ( MessageFormat.format("JEE features detected: JEE6=''{0}'', JEE7=''{1}'';", 
				new Object[] { 
						jee6installed, 
						jee7installed }) 
			);
		System.out.println(MessageFormat.format("JEE features already configured: JEE6=''{0}'', JEE7=''{1}'';", 
				new Object[] { 
						jee6configured, 
						jee7configured }) 
			);
		System.out.println(MessageFormat.format("JEE features being configured: JEE6=''{0}'', JEE7=''{1}''.", 
				new Object[] { 
						!jee7, 
						jee7 }) 
			);	

		// true means JEE7 and false means JEE6; every other outcome has already thrown.
		return jee7;
	}


	/**
	 * Exception Messages 
	 **/
	private static BuildException BothJee6and7ConflictException(
			AppServerParams appserver ) {
		return new BuildException(MessageFormat.format(
				"Illegal JEE configuration detected in the Liberty installed in {0}:\nThe server.xml has already configured both JEE6 features and JEE7 features.\nCheck the features listed in the <featureManager> section of the server.xml",
				new Object[] { appserver.was_installDir }));
	}
	
	private static BuildException ConflictWithExistingException(
			AppServerParams appserver, String expected, String configured) {
		// {2} is the configured level, offered as the jeeVersion value that would resolve the
		// conflict.
		return new BuildException(MessageFormat.format(
				"JEE 6 and JEE 7 conflicts detected in the Liberty installed in {0}:\nThe server.xml has already been configured for JEE {2} features and JEE {1} features are explicitly required.\nSpecify jeeVersion=''{2}'' in the websphereapplicationserver element of your ant file.",
				new Object[] { 
						appserver.was_installDir,
						expected,
						configured }));
	}
	
	private static BuildException UnsatisfiedJeeInstallationException(
			AppServerParams appserver, String expected, String change) {
		return new BuildException(MessageFormat.format(
				"The Liberty installed in {0} does not have JEE {1} features installed. However, JEE {1} features are explicitly required.\nSpecify jeeVersion=''{2}'' in the websphereapplicationserver element of your ant file.",
				new Object[] { 
						appserver.was_installDir,
						expected,    // e.g. 7
						change }));  // e.g. 6
	}
	
	private static BuildException IllegalJeeConfigurationException(
			AppServerParams appserver, String installed, String configured) {
		return new BuildException(MessageFormat.format(
				"Illegal JEE configuration detected in the Liberty installed in {0}:\nThe server has only JEE {1} features installed, however, the server.xml has already configured JEE {2} features.\nCheck the features listed in the <featureManager> section of the server.xml",
				new Object[] { 
						appserver.was_installDir,
						installed,
						configured }));
	}
	
	private static BuildException NoJeeDetectedException(AppServerParams appserver) {
		return new BuildException(
					MessageFormat.format("The Liberty installed in {0} does not have JEE 6 or 7 features installed.\nOr the features can not be detected for unkown reasons.", 
							new Object[] { appserver.was_installDir }));
	}
	
	
	
	/**
	 * Get a feature item holding a list of features that are configured for the server.
	 */
	public Vector<String> getLibertyFeatures() {
		// Returns the internal vector itself, so a caller's changes alter this item's list.
		return this.libertyFeatureList;
	}
	
	/**
	 * Validation performed by the LibertyFeatureItem after instantiation.
	 * 
	 * If two features are found which are known conflicting, an error message will be printed.
	 * 
	 * If errors or warnings were printed, a link to the documentation describing Liberty Profile features is printed as well.
	 */
	private void validate(AppServerParams appserver) {
		/*	Currently the available validation covers the following aspects:
		 * 	- JDBC-4.0 and JDBC-4.1 can't co-exist.
		 * 	- RESTConnector-1.0 might cause a problem when it is used with JAXRS-2.0 
 		 * 	- Servlet-3.0 and Servlet-3.1 might cause a problem together.
 		 * 	- JAXRS-1.1 and JAXRS-2.0 can't co-exist. 
 		 */
		
		boolean combinationFound = false;
		// Validation only prints messages and never throws, so the configuration goes on even when
		// errors are reported.
		boolean issueDetected = false;
		
		// get the existing features
		Set<String> existingFeatures = GetConfiguredFeatures(appserver);
		
		// existing and new features
		Set<String> allFeatures = new LinkedHashSet<String>();
		// Existing features come first, and names present in both sources are kept once.
		allFeatures.addAll(existingFeatures);
		allFeatures.addAll(this.libertyFeatureList);
		
		 // errors
		 List<String[]> errorFeaturesCombinations = new Vector<String[]>();
		 errorFeaturesCombinations.add(new String[] { jdbc_40 , jdbc_41 });
		 
		 // JAXRS11 vs JAXRS20: this combination makes the server fail at startup
		 errorFeaturesCombinations.add(new String[] { jaxrs_11 , jaxrs_20 });
		 
		 for (String[] combination : errorFeaturesCombinations) {
			 
			 // These are exact, case-sensitive matches, unlike the case-insensitive CheckFeature.
			 combinationFound = allFeatures.containsAll(Arrays.asList(combination));
			
			 if (combinationFound) {
				
				issueDetected = true;
				
				// This combination will cause error. The user is informed about conflict.
				System.err.println("Error:");
				System.err.println(MessageFormat.format("Detected features ''{0}'' and ''{1}'' while performing server configuration. This combination will cause error at server startup.", combination[0], combination[1]));
				
			 }
		 }
		
		// warnings
		List<String[]> warningFeaturesCombinations = new Vector<String[]>();
		warningFeaturesCombinations.add(new String[] { servlet_30 , servlet_31 });
		warningFeaturesCombinations.add(new String[] { restConnector_10 , jaxrs_20 });
		
		for (String[] combination : warningFeaturesCombinations) {
			 
			 combinationFound = allFeatures.containsAll(Arrays.asList(combination));
			
			 if (combinationFound) {
				
				issueDetected = true;
				
				// Warning, this combination may cause issue at runtime. The user is informed about it.
				System.err.println("Warning:");
				System.err.println(MessageFormat.format("Detected features ''{0}'' and ''{1}'' while performing server configuration. This combination might cause a problem at runtime.", combination[0], combination[1]));
				
			 }
		 }
		
		// if any issue detected, print the link to the documentation
		if (issueDetected) {
			
			// The documentation pointer is printed only when at least one error or warning was
			// reported.
			System.err.println(MessageFormat.format("You may refer to Liberty Profile documentation for more information about features : {0}", "https://docs.example/wlp/rwlp_feat.html"));
			
		}
		 
	}
}
