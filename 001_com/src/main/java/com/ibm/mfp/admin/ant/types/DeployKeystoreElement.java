/*
 * Ant element that deploys a keystore to a runtime. It needs two attributes: file, the keystore
 * path, and properties, a string passed through to the command. syntaxCheck requires both to be
 * non-empty, but validate only checks that the file exists. createCommand builds a DeployKeystore
 * from the runtime, the keystore file and the properties string.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.DeployKeystore;
import com.ibm.mfp.admin.restclient.ActionInterface;

import java.io.File;
import java.text.MessageFormat;

import org.apache.tools.ant.BuildException;

public class DeployKeystoreElement extends RuntimeActionElement implements MFPAdmChild {
	
	
	public String getTag() {
		return "<deploy-keystore>";
	}
	
	private String file;
	public String getFile() { return file; }
	public void setFile(String file) { this.file = file; }
	
	private String properties;
	public String getProperties() { return properties; }
	public void setProperties(String properties) { this.properties = properties; }
	
	@Override
	public void syntaxCheck(MFPAdmTask task) throws BuildException {
		super.syntaxCheck(task);
		if (file == null || file.equals("")) {
			throw new BuildException(MessageFormat.format(
					"Element {0} inside {1} lacks an attribute ''{2}''.",
					getTag(), "<mfpadm>", "file"));
		}

		// Only presence is checked for properties; nothing here inspects its content before it
		// reaches DeployKeystore.
		if (properties == null || properties.equals("")) {
			throw new BuildException(MessageFormat.format(
					"Element {0} inside {1} lacks an attribute ''{2}''.",
					getTag(), "<mfpadm>", "properties"));
		}
	}
	
	@Override
	public void validate(MFPAdmTask task) throws BuildException {
		// Depends on syntaxCheck having rejected a null file. A relative path resolves against the
		// JVM's working directory.
		if( ! new File(file).exists()){
			throw new BuildException(MessageFormat.format(
					"Element {0} inside {1}, attribute ''{2}'' is invalid: file {3} does not exist.",
					getTag(), "<mfpadm>", "file", file));
		}

		return;
	}

	
	@Override
	protected ActionInterface createCommand() {
		// The declared return type is the ActionInterface parent rather than DeployKeystore,
		// unlike the sibling deploy elements.
		return new DeployKeystore(getRuntime(), new File(getFile()), getProperties());
	}
}
