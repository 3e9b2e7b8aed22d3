/*
 * Ant task that gathers a source WAR, a destination and property files from build-file attributes
 * and nested filesets, then passes them to a JNDIInjectionCommand and runs it. Ant calls the
 * setters and addFileSet while configuring the task, before execute. execute copies that state
 * into the command through transferParams and only then runs it. Any IOException becomes a
 * BuildException with the same message, so the build fails.
 */
package com.ralsalor.ant.jndi;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

/**
 * The following example demonstrates jndi resource injection within ant.
 * 
 * <pre>
 * &lt;target name=&quot;injectjndi&quot;&gt;
 *  &lt;taskdef name=&quot;injectjndi&quot; classname=&quot;com.ralsalor.ant.jndi.JNDIInjectionTask&quot; /&gt;
 * 		&lt;echo&gt;injecting jndi resource
 * 		&lt;/echo&gt;
 * 		&lt;injectjndi sourcewarfile=&quot;${war.location}/${ear.name}&quot; destfile=&quot;${build.dir}/${ear.name}&quot; &gt;
 *            &lt;fileset dir=&quot;shared/config&quot;&gt;
 *               &lt;include name=&quot;**&#92;/*.properties&quot;/&gt;
 *            &lt;/fileset&gt;
 * 		&lt;/injectjndi&gt;
 * 	
 *  &lt;/target&gt;
 * 
 * </pre>
 */

public class JNDIInjectionTask extends Task {
	private File srcWarFile;
	private File destFile;
	private File destWarFile;
	/**
	 * Nested filesets, kept in the order they appear; each one is scanned only when execute runs.
	 */
	private Vector<FileSet> fileSets = new Vector<FileSet>();
	private File propertyFile = null;
	private JNDIInjectionCommand command;

	public JNDIInjectionTask() {
		command = new JNDIInjectionCommand();
	}

	@Override
	public void execute() throws BuildException {
		try {
			transferParams();
			command.execute();
		} catch (IOException ex) {
			throw new BuildException(ex.getMessage(), ex);
		}

	}

	private void transferParams() {
		command.setSourceWarFile(srcWarFile);
		// An explicit destfile wins; destwarfile is used only when destfile is unset, and both may
		// be null.
		if (destFile != null) {
			command.setDestFile(destFile);
		} else {
			command.setDestFile(destWarFile);
		}
		if (propertyFile != null) {
			command.addPropertyFile(propertyFile);
		}
		Iterator<FileSet> it = fileSets.iterator();
		while (it.hasNext()) {
			FileSet fs = it.next();
			DirectoryScanner ds = fs.getDirectoryScanner();
			String[] files = ds.getIncludedFiles();
			for (int i = 0; i < files.length; i++) {
				// Included names are relative to the fileset's base directory, so each is joined
				// back onto it. For example, dir shared/config and name a/b.properties give
				// shared/config/a/b.properties.
				File file = new File(fs.getDir() + "/" + files[i]);
				command.addPropertyFile(file);
			}
		}
	}

	public void setSourceWarFile(File wfile) {
		srcWarFile = wfile;
	}

	public void setDestFile(File wfile) {
		destFile = wfile;
	}

	public void setDestWarFile(File wfile) {
		destWarFile = wfile;
	}

	public void addFileSet(FileSet fs) {
		fileSets.addElement(fs);
	}

	public void setPropertyFile(File f) {
		propertyFile = f;
	}

	protected void cleanUp() {
		command.cleanUp();
	}

}
