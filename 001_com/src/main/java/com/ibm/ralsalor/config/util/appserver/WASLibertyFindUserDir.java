package com.ibm.ralsalor.config.util.appserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Finds the user directory (WLP_USER_DIR) that a Liberty server.env file sets.
 */
public class WASLibertyFindUserDir {

	private static final String USER_DIR_KEY = "WLP_USER_DIR="; //$NON-NLS-1$

	/**
	 * @param serverEnvFile a server.env file: lines KEY=value, '#' starts a comment line.
	 * @return The value of the last WLP_USER_DIR line, or null if there is none or the file cannot
	 *         be read.
	 */
	public static String findUserDir(File serverEnvFile) {
		String userDir = null;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(serverEnvFile), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith(USER_DIR_KEY)) {
					String value = line.substring(USER_DIR_KEY.length()).trim();
					if (value.length() > 0) {
						userDir = value;
					}
				}
			}
		} catch (IOException e) {
			return null;
		}
		return userDir;
	}

}
