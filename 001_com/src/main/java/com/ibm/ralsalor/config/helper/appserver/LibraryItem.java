package com.ibm.ralsalor.config.helper.appserver;

import java.util.Arrays;
import java.util.Iterator;

/**
 * A library of jar files that a web application loads, with the directories the jars are placed in
 * on each kind of application server, and the jars of the Liberty installation it also needs.
 */
public class LibraryItem implements Item {

	private final LibraryFileItem[] jars;
	private final String tomcatLibDir;
	private final String wasLibertyLibDir;
	private final boolean wasLibertyPrivate;
	private final String[] libertyLibraries;

	public LibraryItem(LibraryFileItem[] jars, String tomcatLibDir, String wasLibertyLibDir,
			boolean wasLibertyPrivate, String[] libertyLibraries) {
		this.jars = jars;
		this.tomcatLibDir = tomcatLibDir;
		this.wasLibertyLibDir = wasLibertyLibDir;
		this.wasLibertyPrivate = wasLibertyPrivate;
		this.libertyLibraries = libertyLibraries;
	}

	public LibraryFileItem[] getJars() {
		return jars;
	}

	/**
	 * @return The directory of the jars, relative to ${catalina.base}, starting with '/'.
	 */
	public String getTomcatLibDir() {
		return tomcatLibDir;
	}

	/**
	 * @return The directory of the jars, relative to ${shared.resource.dir}, starting with '/'.
	 */
	public String getWASLibertyLibDir() {
		return wasLibertyLibDir;
	}

	/**
	 * @return true for a private library of the application, false for a common library.
	 */
	public boolean isWASLibertyPrivate() {
		return wasLibertyPrivate;
	}

	/**
	 * @return The jar files, relative to ${wlp.install.dir}/lib, of the Liberty installation.
	 */
	public Iterator<String> getLibertyLibraries() {
		return Arrays.asList(libertyLibraries).iterator();
	}

}
