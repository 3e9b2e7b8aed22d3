/*
 * Supplies the classpath the build tools need and looks up resources on it. getNecessaryClassPath
 * returns just this class's jar when running packaged, but from a classes directory it lists that
 * directory, a sibling linked-resources folder, derby.jar and the locations of several dependency
 * classes. getResource searches these entries in order and returns a URL for the first that holds
 * the resource; getResourceAsStream opens that URL.
 */
package com.ibm.ralsalor.config.ant;

import com.ibm.ralsalor.config.util.Util;
import com.ibm.ralsalor.config.util.osenv.OSEnvUtil;
import com.jcraft.jsch.JSch;
import com.ralsalor.common.log.RalsalorServerLogger;

import de.pdark.decentxml.Document;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class DevEnvSupport {
	
	/**
	 * Makes the development classpath print once per JVM rather than on every call.
	 */
	private static boolean infoShown = false;

	/** When running from a classes directory, the dependency locations are listed explicitly. */
	public static File[] getNecessaryClassPath() {
		String thisClassPathEntry = OSEnvUtil.getClassPathEntry(DevEnvSupport.class);
		if (thisClassPathEntry == null)
			throw new RuntimeException("Current class not found in classpath locations on disk! " +
							"Possibly some 'mvn clean' command erased them.");
		
		if (new File(thisClassPathEntry).isDirectory()) {
			List<File> entries = new ArrayList<File>();
			
			entries.add(new File(thisClassPathEntry));
			// Resolved relative to the classes directory; entries that do not exist are skipped by
			// getResource.
			entries.add(new File(thisClassPathEntry, "../eclipse-linked-resources"));
			
			entries.add(new File(OSEnvUtil.convertFileURLToFilename(DevEnvSupport.class.getClassLoader().getResource("com/ibm/ralsalor/config/ant/appserver/derby.jar"))));

			// Each dependency's location is found through a class it contains; the order of this
			// list sets search priority in getResource.
			entries.add(new File(OSEnvUtil.getClassPathEntry(Util.class)));
			entries.add(new File(OSEnvUtil.getClassPathEntry(JSch.class)));
			entries.add(new File(OSEnvUtil.getClassPathEntry(Document.class)));
			entries.add(new File(OSEnvUtil.getClassPathEntry(RalsalorServerLogger.class)));
			entries.add(new File(OSEnvUtil.getClassPathEntry(IOUtils.class)));
			entries.add(new File(OSEnvUtil.getClassPathEntry(StringUtils.class)));

			if (!infoShown) {
				System.out.println("Development environment classpath for ralsalor-build-tools: " + entries);
				infoShown = true;
			}
			
			return entries.toArray(new File[entries.size()]);
		}
		return new File[]{ new File(thisClassPathEntry) };
	}

	public static URL getResource(String resource) {
		// The classpath is rebuilt on each call, and the first entry holding the resource wins.
		for (File entry : getNecessaryClassPath()) {
			if (!entry.exists()) continue;
			
			if (!entry.isDirectory())
				try {
					// For a jar at path P and resource a/b.txt this gives jar:, then the URL of P,
					// then !/a/b.txt.
					URL url = new URL("jar:" + OSEnvUtil.convertFilenameToURL(entry.getPath()) + "!/" + resource);
					try {
						url.openStream().close(); // check that the resource can be read from the jar
					} catch (IOException fallthrough) {
						continue;
					}
					return url;
				} catch (MalformedURLException e) {
					// A malformed URL is reported and the loop moves on to the next entry.
					e.printStackTrace();
				}
				
			else {
				File file = new File(entry, resource);
				// A directory with the resource's name does not count as a match.
				if (file.exists() && !file.isDirectory()) {
					try {
						return OSEnvUtil.convertFilenameToURL(file.getPath());
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				}
				
			}
		}
		
		return null;
	}

	/**
	 * Null means either not found or failed to open; the caller owns any returned stream and must
	 * close it.
	 */
	public static InputStream getResourceAsStream(String resource) {
		URL url = getResource(resource);
		if (url != null) 
			try {
				return url.openStream();
			} catch (IOException e) {
				return null;
			}
		return null;
	}

	public static String getDefaultsPropertiesName() {
		OSEnvUtil.getClassPathEntry(DevEnvSupport.class);
		return "com/ibm/mfp/ant/defaults.properties";
	}

}
