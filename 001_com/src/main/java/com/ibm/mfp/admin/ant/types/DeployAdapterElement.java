/*
 * Ant element that deploys an adapter file to a runtime. syntaxCheck requires a non-empty file
 * attribute. validate then checks that the path exists on disk. createCommand wraps the path in a
 * File for a DeployAdapter command.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.DeployAdapter;

import java.io.File;
import java.text.MessageFormat;

import org.apache.tools.ant.BuildException;

public class DeployAdapterElement extends RuntimeActionElement implements MFPAdmChild {

	public String getTag() {
		return "<deploy-adapter>";
	}
	
	private String file;
	public String getFile() { return file; }
	public void setFile(String file) { this.file = file; }
	
	@Override
	public void syntaxCheck(MFPAdmTask task) throws BuildException {
		super.syntaxCheck(task);
		if (file == null || file.equals("")) {
			throw new BuildException(MessageFormat.format(
					"Element {0} inside {1} lacks an attribute ''{2}''.",
					getTag(), "<mfpadm>", "file"));
		}

	}
	
	@Override
	public void validate(MFPAdmTask task) throws BuildException {
		// Relies on syntaxCheck having rejected a null file, since new File(null) throws
		// NullPointerException. A relative path is resolved against the JVM's working directory.
		if( ! new File(file).exists()){
			throw new BuildException(MessageFormat.format(
					"Element {0} inside {1}, attribute ''{2}'' is invalid: file {3} does not exist.",
					getTag(), "<mfpadm>", "file", file));
		}

		return;
	}

	@Override
	protected DeployAdapter createCommand() {
		// The path is wrapped in a new File again here; it is not the File checked in validate.
		return new DeployAdapter(getRuntime(), new File(getFile()));
	}

}
