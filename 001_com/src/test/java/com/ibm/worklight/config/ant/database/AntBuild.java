/*
 * Loads examples/database-build.xml, relative to the working directory, into a fresh Ant project,
 * runs one target with the given user properties, and returns the messages logged at info level or
 * more urgent, one per line. Tests read the returned text to see which branches the build took.
 * Build failures pass through as exceptions.
 */
package com.ibm.worklight.config.ant.database;

import java.io.File;
import java.util.Map;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Runs a target of the example database build file as Ant does, keeping the messages it logs.
 */
class AntBuild {

	static String run(String target, Map<String, String> properties) throws Exception {
		File buildFile = new File("examples/database-build.xml");
		Project project = new Project();
		// User properties are set before the build file is parsed, so they take precedence over
		// property definitions in the file.
		for (Map.Entry<String, String> property : properties.entrySet()) {
			project.setUserProperty(property.getKey(), property.getValue());
		}
		final StringBuilder log = new StringBuilder();
		project.addBuildListener(new BuildListener() {
			public void messageLogged(BuildEvent event) {
				// Ant priorities grow as messages get less urgent (error 0, warning 1, info 2), so
				// this keeps those three and drops verbose and debug.
				if (event.getPriority() <= Project.MSG_INFO) {
					log.append(event.getMessage()).append('\n');
				}
			}
			public void buildStarted(BuildEvent event) { }
			public void buildFinished(BuildEvent event) { }
			public void targetStarted(BuildEvent event) { }
			public void targetFinished(BuildEvent event) { }
			public void taskStarted(BuildEvent event) { }
			public void taskFinished(BuildEvent event) { }
		});
		project.init();
		ProjectHelper.configureProject(project, buildFile);
		project.executeTarget(target);
		return log.toString();
	}
}
