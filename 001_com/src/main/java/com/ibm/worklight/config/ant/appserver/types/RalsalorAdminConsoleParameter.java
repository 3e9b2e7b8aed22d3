/*
 * Holds the admin console settings: an install flag that starts as true, and an ordered list of
 * artifacts parameters. addArtifacts fills the list and getArtifacts reads it back through a
 * read-only view.
 */
package com.ibm.worklight.config.ant.appserver.types;

public class RalsalorAdminConsoleParameter extends com.ibm.ralsalor.config.ant.appserver.types.ConsoleParameter {

	private boolean install = true;

	public boolean isInstall() {
		return install;
	}

	public void setInstall(final boolean parameter) {
		install = parameter;
	}

	private java.util.List<com.ibm.ralsalor.config.ant.appserver.types.ArtifactsParameter> artifacts = new java.util.ArrayList<com.ibm.ralsalor.config.ant.appserver.types.ArtifactsParameter>();

	public java.util.List<com.ibm.ralsalor.config.ant.appserver.types.ArtifactsParameter> getArtifacts() {
		// The view shows later additions, but the list cannot be changed through it.
		return java.util.Collections.unmodifiableList(artifacts);
	}

	public void setArtifacts(final java.util.List<com.ibm.ralsalor.config.ant.appserver.types.ArtifactsParameter> parameter) {
		// Replaces the list with the caller's own instance, so later addArtifacts calls append to
		// that instance.
		artifacts = parameter;
	}

	public void addArtifacts(final com.ibm.ralsalor.config.ant.appserver.types.ArtifactsParameter artifactsParameter) {
		artifacts.add(artifactsParameter);
	}

}
