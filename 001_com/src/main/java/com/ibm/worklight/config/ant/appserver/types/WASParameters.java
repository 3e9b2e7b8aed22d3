/*
 * Carries the application server settings for this server kind: install directory, profile, user
 * and password strings, several Liberty options and a Java EE version, all null until set, plus a
 * decoded password array. The six add methods feed one shared deployment target list in call
 * order, so cells, clusters, nodes, servers and collective controllers or members can be mixed in
 * it. getDeploymentTargets exposes that list read-only.
 */
package com.ibm.worklight.config.ant.appserver.types;

public class WASParameters extends
		com.ibm.ralsalor.config.ant.appserver.types.AppServerParameters {

	private java.lang.String installDir;

	public java.lang.String getInstallDir() {
		return installDir;
	}

	public void setInstallDir(final java.lang.String parameter) {
		installDir = parameter;
	}

	private java.lang.String profile;

	public java.lang.String getProfile() {
		return profile;
	}

	public void setProfile(final java.lang.String parameter) {
		profile = parameter;
	}

	private java.lang.String user;

	public java.lang.String getUser() {
		return user;
	}

	public void setUser(final java.lang.String parameter) {
		user = parameter;
	}

	private java.lang.String password;

	public java.lang.String getPassword() {
		return password;
	}

	public void setPassword(final java.lang.String parameter) {
		password = parameter;
	}

	private String libertyEncoding = null;

	public String getLibertyEncoding() {
		return libertyEncoding;
	}

	public void setLibertyEncoding(final String parameter) {
		this.libertyEncoding = parameter;
	}

	private String libertyAESKey = null;

	public String getLibertyAESKey() {
		return libertyAESKey;
	}

	public void setLibertyAESKey(final String parameter) {
		this.libertyAESKey = parameter;
	}

	private String libertyShareJDBCDrivers = null;

	public String getLibertyShareJDBCDrivers() {
		return libertyShareJDBCDrivers;
	}

	public void setLibertyShareJDBCDrivers(final String parameter) {
		this.libertyShareJDBCDrivers = parameter;
	}

	private String jeeVersion = null;

	public String getJeeVersion() {
		return jeeVersion;
	}

	public void setJeeVersion(final String parameter) {
		this.jeeVersion = parameter;
	}

	/**
	 * Kept apart from the password string; the getter and setter pass the same array reference, so
	 * changes made to the returned array show up here.
	 */
	private char[] decodedPassword;

	public char[] getDecodedPassword() {
		return decodedPassword;
	}

	public void setDecodedPassword(final char[] parameter) {
		decodedPassword = parameter;
	}

	/*
	 * Specific to this kind of application server.
	 */
	private java.util.List<com.ibm.ralsalor.config.ant.appserver.types.WASDeploymentTarget> deploymentTargets = new java.util.ArrayList<com.ibm.ralsalor.config.ant.appserver.types.WASDeploymentTarget>();

	public java.util.List<com.ibm.ralsalor.config.ant.appserver.types.WASDeploymentTarget> getDeploymentTargets() {
		// The wrapper is a live view: targets added after this call appear in it, while add or
		// remove through it throw UnsupportedOperationException.
		return java.util.Collections.unmodifiableList(deploymentTargets);
	}

	/**
	 * Each typed adder accepts one target kind but stores it in the shared list, so the list order
	 * is the order of the add calls.
	 */
	public void addCell(final com.ibm.ralsalor.config.ant.appserver.types.WASNDCell target) {
		deploymentTargets.add(target);
	}

	public void addCluster(final com.ibm.ralsalor.config.ant.appserver.types.WASNDCluster target) {
		deploymentTargets.add(target);
	}

	public void addNode(final com.ibm.ralsalor.config.ant.appserver.types.WASNDNode target) {
		deploymentTargets.add(target);
	}

	public void addServer(final com.ibm.ralsalor.config.ant.appserver.types.WASServer target) {
		deploymentTargets.add(target);
	}

	public void addCollectiveController(
			final com.ibm.ralsalor.config.ant.appserver.types.LibertyCollectiveController target) {
		deploymentTargets.add(target);
	}

	public void addCollectiveMember(final com.ibm.ralsalor.config.ant.appserver.types.LibertyCollectiveMember target) {
		deploymentTargets.add(target);
	}

}
