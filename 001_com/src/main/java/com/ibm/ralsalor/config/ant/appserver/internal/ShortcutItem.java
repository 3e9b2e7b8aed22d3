package com.ibm.ralsalor.config.ant.appserver.internal;

import com.ibm.ralsalor.config.helper.appserver.Item;
import com.ibm.ralsalor.config.util.appserver.Endpoint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

import org.apache.tools.ant.BuildException;

/**
 * A desktop shortcut (an Internet shortcut file, name.url) to a page of an installed
 * application.
 */
public class ShortcutItem implements Item {

	private final String path;
	private final File dir;
	private final String name;
	private final boolean replace;

	/**
	 * @param path the path of the page on the server, e.g. the context root
	 * @param dir the directory that receives the shortcut
	 * @param name the name of the shortcut, without extension
	 * @param replace whether an existing shortcut of that name is replaced
	 */
	public ShortcutItem(String path, File dir, String name, boolean replace) {
		this.path = path;
		this.dir = dir;
		this.name = name;
		this.replace = replace;
	}

	public File getFile() {
		return new File(dir, name + ".url");
	}

	/**
	 * Writes the shortcut. Without a known endpoint of the server no shortcut can be made.
	 */
	public void install(Endpoint endpoint) {
		File file = getFile();
		if (endpoint == null || (file.exists() && !replace)) {
			return;
		}
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new BuildException(MessageFormat.format("Could not create directory {0}.", dir));
		}
		try {
			Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
			try {
				out.write("[InternetShortcut]\r\nURL=" + endpoint.getURL() + path + "\r\n");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new BuildException(MessageFormat.format("Could not write file {0}. Error: {1}.", file, e.getMessage()), e);
		}
	}

	public void uninstall() {
		File file = getFile();
		if (file.exists() && !file.delete()) {
			System.out.println(MessageFormat.format("*** Warning: could not delete {0}.", file));
		}
	}
}
