package com.ibm.ralsalor.config.helper.appserver;

import java.io.File;

/**
 * A jar file of a shared library.
 */
public class LibraryFileItem {

	private final File file;

	public LibraryFileItem(File file) {
		this.file = file;
	}

	public String getName() {
		return file.getName();
	}

}
