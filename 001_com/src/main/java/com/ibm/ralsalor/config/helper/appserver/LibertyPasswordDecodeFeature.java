package com.ibm.ralsalor.config.helper.appserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

import org.apache.tools.ant.BuildException;

/**
 * The Liberty user feature that lets the applications read encoded passwords from their JNDI
 * values (declared in server.xml as LibertyFeatureItem.custom_pwddecode). Installing it
 * declares the feature in the user extension directory of the Liberty installation; it stays
 * there for the other installations that use it.
 */
public class LibertyPasswordDecodeFeature implements Item {

	public static final String FEATURE_NAME = "MFPDecoderFeature-1.0";

	public File getManifestFile(File libertyUserDir) {
		return new File(libertyUserDir, "extension/lib/features/" + FEATURE_NAME + ".mf");
	}

	public void install(File libertyUserDir) {
		File manifest = getManifestFile(libertyUserDir);
		if (manifest.exists()) {
			return;
		}
		if (!manifest.getParentFile().isDirectory() && !manifest.getParentFile().mkdirs()) {
			throw new BuildException(MessageFormat.format("Could not create directory {0}.", manifest.getParentFile()));
		}
		try {
			Writer out = new OutputStreamWriter(new FileOutputStream(manifest), StandardCharsets.UTF_8);
			try {
				out.write("Manifest-Version: 1.0\n"
						+ "Subsystem-ManifestVersion: 1.0\n"
						+ "Subsystem-SymbolicName: " + FEATURE_NAME + "; visibility:=public\n"
						+ "Subsystem-Version: 1.0.0\n"
						+ "Subsystem-Type: osgi.subsystem.feature\n");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new BuildException(MessageFormat.format("Could not write file {0}. Error: {1}.", manifest, e.getMessage()), e);
		}
	}
}
