package com.ibm.worklight.config.ant.internal;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Helpers for the Ant tasks.
 */
public class AntUtil {

	private AntUtil() {
	}

	/**
	 * Copies a resource of the class path into a directory, under its own file name.
	 * 
	 * @param resource the resource name, e.g. "a/b/c.py"
	 * @param dir the target directory
	 * @return The copied file.
	 */
	public static File unpackResource(String resource, File dir) throws IOException {
		File target = new File(dir, resource.substring(resource.lastIndexOf('/') + 1));
		try (InputStream in = AntUtil.class.getClassLoader().getResourceAsStream(resource)) {
			if (in == null) {
				throw new FileNotFoundException(resource);
			}
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return target;
	}

}
