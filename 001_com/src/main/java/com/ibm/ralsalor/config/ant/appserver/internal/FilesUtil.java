package com.ibm.ralsalor.config.ant.appserver.internal;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * File helpers for the application server tasks.
 */
public class FilesUtil {

	private FilesUtil() {
	}

	/**
	 * Writes the contents of a file to a stream, which stays open.
	 */
	public static void copyFileTo(File file, OutputStream out) throws IOException {
		Files.copy(file.toPath(), out);
		out.flush();
	}

}
