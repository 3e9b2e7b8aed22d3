/*
 * Ant task that takes flat string attributes and turns them into the nested parameter objects of
 * an Application Center install, update or uninstall task, then runs that task. Ant calls the
 * setters for each attribute before execute. execute picks the delegate task from operation and
 * binds it to this task. It then builds and adds the console, application-server, user and
 * database parameters, and finally calls the delegate's execute. appSrvSelection decides both
 * which server branch is built and which users are added, wasScope picks the WAS deployment
 * target, and dbSelection picks the database branch.
 */
package com.ibm.ralsalor.config.ant.appserver;

import com.ibm.ralsalor.config.ant.appserver.types.AllAppServerParameters;
import com.ibm.ralsalor.config.ant.appserver.types.AppCenterConsoleParameter;
import com.ibm.ralsalor.config.ant.appserver.types.DB2Parameters;
import com.ibm.ralsalor.config.ant.appserver.types.DataSourceParameters;
import com.ibm.ralsalor.config.ant.appserver.types.DerbyParameters;
import com.ibm.ralsalor.config.ant.appserver.types.MySQLParameters;
import com.ibm.ralsalor.config.ant.appserver.types.OracleParameters;
import com.ibm.ralsalor.config.ant.appserver.types.TomcatParameters;
import com.ibm.ralsalor.config.ant.appserver.types.UserParameter;
import com.ibm.ralsalor.config.ant.appserver.types.WASNDCell;
import com.ibm.ralsalor.config.ant.appserver.types.WASNDCluster;
import com.ibm.ralsalor.config.ant.appserver.types.WASNDNode;
import com.ibm.worklight.config.ant.appserver.types.WASParameters;
import com.ibm.ralsalor.config.ant.appserver.types.WASServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;

public class ConfigureApplicationCenterIMWrapper extends Task {

	/**
	 * Must be install, update or uninstall, and must be set, because execute calls equals on it
	 * directly.
	 */
	private String operation;
	private String serviceWarFile;
	private String shortcutsDir;
	private String aaptDir;
	private String consoleWarFile;
	/**
	 * Expected values are tomcat, was85liberty or was. It must be set, because equals is called on
	 * it. Any other value adds an empty application-server element and only the admin user.
	 */
	private String appSrvSelection;
	/**
	 * Only the branch chosen by appSrvSelection reads these: tomcatInstallDir for tomcat,
	 * wasInstallDir for both WAS branches, and wasLibertyServerInstance only for was85liberty.
	 */
	private String tomcatInstallDir;
	private String wasInstallDir;
	private String wasLibertyServerInstance;

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public void setServiceWarFile(String serviceWarFile) {
		this.serviceWarFile = serviceWarFile;
	}

	public void setShortcutsDir(String shortcutsDir) {
		this.shortcutsDir = shortcutsDir;
	}

	public void setAaptDir(String aaptDir) {
		this.aaptDir = aaptDir;
	}

	public void setConsoleWarFile(String consoleWarfile) {
		this.consoleWarFile = consoleWarfile;
	}

	public void setAppSrvSelection(String appSrvSelection) {
		this.appSrvSelection = appSrvSelection;
	}

	public void setTomcatInstallDir(String tomcatInstallDir) {
		this.tomcatInstallDir = tomcatInstallDir;
	}

	public void setWasInstallDir(String wasInstallDir) {
		this.wasInstallDir = wasInstallDir;
	}

	public void setWasLibertyServerInstance(String wasLibertyServerInstance) {
		this.wasLibertyServerInstance = wasLibertyServerInstance;
	}

	/**
	 * Read only in the was85liberty branch, together with libertyAESKey; both default to null and
	 * are passed on as they are.
	 */
	private String libertyEncoding = null;

	public void setLibertyEncoding(String libertyEncoding) {
		this.libertyEncoding = libertyEncoding;
	}

	private String libertyAESKey = null;

	/**
	 * wasProfile, wasScope, wasAdminName and wasAdminPassword are read only when appSrvSelection
	 * is was.
	 */
	private String wasProfile;
	private String wasScope;
	private String wasAdminName;
	private String wasAdminPassword;
	private String appCntrAdminName;
	private String appCntrAdminPassword;
	/**
	 * Used as the admin password only when appSrvSelection is was; every other server type uses
	 * appCntrAdminPassword.
	 */
	private String wasAppCntrAdminPassword;
	private String appCntrAdminRole;

	/**
	 * The demo user is added only for was85liberty and tomcat.
	 */
	private String appCntrDemoName;
	private String appCntrDemoPassword;
	private String appCntrDemoRole;

	/**
	 * The guest user is added only for tomcat.
	 */
	private String appCntrGuestName;
	private String appCntrGuestPassword;
	private String appCntrGuestRole;

	public void setLibertyAESKey(String libertyAESKey) {
		this.libertyAESKey = libertyAESKey;
	}

	public void setWasProfile(String wasProfile) {
		this.wasProfile = wasProfile;
	}

	public void setWasScope(String wasScope) {
		this.wasScope = wasScope;
	}

	public void setWasAdminName(String wasAdminName) {
		this.wasAdminName = wasAdminName;
	}

	public void setWasAdminPassword(String wasAdminPassword) {
		this.wasAdminPassword = wasAdminPassword;
	}

	public void setAppCntrAdminName(String appCntrName) {
		this.appCntrAdminName = appCntrName;
	}

	public void setAppCntrAdminPassword(String appCntrPassword) {
		this.appCntrAdminPassword = appCntrPassword;
	}

	public void setWasAppCntrAdminPassword(String wasAppCntrPassword) {
		this.wasAppCntrAdminPassword = wasAppCntrPassword;
	}

	public void setAppCntrAdminRole(String appCntrRole) {
		this.appCntrAdminRole = appCntrRole;
	}

	public void setAppCntrDemoName(String appCntrName) {
		this.appCntrDemoName = appCntrName;
	}

	public void setAppCntrDemoPassword(String appCntrPassword) {
		this.appCntrDemoPassword = appCntrPassword;
	}

	public void setAppCntrDemoRole(String appCntrRole) {
		this.appCntrDemoRole = appCntrRole;
	}

	public void setAppCntrGuestName(String appCntrName) {
		this.appCntrGuestName = appCntrName;
	}

	public void setAppCntrGuestPassword(String appCntrPassword) {
		this.appCntrGuestPassword = appCntrPassword;
	}

	public void setAppCntrGuestRole(String appCntrRole) {
		this.appCntrGuestRole = appCntrRole;
	}

	/**
	 * wasScope decides which of these are read: wasServerInstance for server, node plus server for
	 * nd-server, node for nd-node and cluster for nd-cluster. wasNDDeploymentID becomes the task
	 * id for every scope that starts with nd-.
	 */
	private String wasServerInstance;
	private String wasNDServer;
	private String wasNDNode;
	private String wasNDCluster;
	private String wasNDDeploymentID;

	public void setWasServerInstance(String wasServerInstance) {
		this.wasServerInstance = wasServerInstance;
	}

	public void setWasNDServer(String wasNDServer) {
		this.wasNDServer = wasNDServer;
	}

	public void setWasNDNode(String wasNDNode) {
		this.wasNDNode = wasNDNode;
	}

	public void setWasNDCluster(String wasNDCluster) {
		this.wasNDCluster = wasNDCluster;
	}

	public void setWasNDDeploymentID(String wasNDDeploymentID) {
		this.wasNDDeploymentID = wasNDDeploymentID;
	}

	/**
	 * Fixed Derby database name, so the data directory is the only Derby setting taken from Ant.
	 */
	private final String DerbyAppCenterBase = "APPCNTR";

	/**
	 * dbUserPassword is shared by Oracle, MySQL and DB2, and the Derby branch does not read it.
	 */
	private String dbSelection;
	private String dbUserPassword;

	/**
	 * The SSL settings are passed on only in the DB2 branch.
	 */
	private String sslConnection;
	private String sslTrustStoreLocation;
	private String sslTrustStorePassword;

	private String derbyDataDir;

	private String oracleDriver;
	private String oracleUserName;
	private String oracleJDBCURL;

	private String mysqlHost;
	private String mysqlPort;
	private String mysqlDriver;
	private String mysqlUserName;
	private String mysqlDBName;

	private String db2Host;
	private String db2Port;
	private String db2Driver;
	private String db2UserName;
	private String db2DBName;
	private String db2Schema;

	public void setDBSelection(String dbSelection) {
		this.dbSelection = dbSelection;
	}

	public void setDBUserPassword(String dbUserPassword) {
		this.dbUserPassword = dbUserPassword;
	}

	public void setSSLConnection(String sslConnection) {
		this.sslConnection = sslConnection;
	}

	public void setSSLTrustStoreLocation(String sslTrustStoreLocation) {
		this.sslTrustStoreLocation = sslTrustStoreLocation;
	}

	public void setSSLTrustStorePassword(String sslTrustStorePassword) {
		this.sslTrustStorePassword = sslTrustStorePassword;
	}

	public void setDerbyDataDir(String derbyDataDir) {
		this.derbyDataDir = derbyDataDir;
	}

	public void setOracleDriver(String oracleDriver) {
		this.oracleDriver = oracleDriver;
	}

	public void setOracleUserName(String oracleUserName) {
		this.oracleUserName = oracleUserName;
	}

	public void setOracleJDBCURL(String oracleJDBCURL) {
		this.oracleJDBCURL = oracleJDBCURL;
	}

	public void setMySQLHost(String mysqlHost) {
		this.mysqlHost = mysqlHost;
	}

	public void setMySQLPort(String mysqlPort) {
		this.mysqlPort = mysqlPort;
	}

	public void setMySQLDriver(String mysqlDriver) {
		this.mysqlDriver = mysqlDriver;
	}

	public void setMySQLUserName(String mysqlUserName) {
		this.mysqlUserName = mysqlUserName;
	}

	public void setMySQLDBName(String mysqlDBName) {
		this.mysqlDBName = mysqlDBName;
	}

	public void setDB2Host(String db2Host) {
		this.db2Host = db2Host;
	}

	public void setDB2Port(String db2Port) {
		this.db2Port = db2Port;
	}

	public void setDB2Driver(String db2Driver) {
		this.db2Driver = db2Driver;
	}

	public void setDB2UserName(String db2UserName) {
		this.db2UserName = db2UserName;
	}

	public void setDB2DBName(String db2DBName) {
		this.db2DBName = db2DBName;
	}

	public void setDB2Schema(String db2Schema) {
		this.db2Schema = db2Schema;
	}

	@Override
	public void execute() throws BuildException {
		// The delegate type is chosen by operation. An unknown value stops the build with a
		// BuildException before any parameter object is built.
		AppCenterAppServerTask task = null;

		if (operation.equals("install")) {
			task = new InstallApplicationCenterTask();
		} else if (operation.equals("update")) {
			task = new UpdateApplicationCenterTask();
		} else if (operation.equals("uninstall")) {
			task = new UninstallApplicationCenterTask();
		} else {
			throw new BuildException("Unknown operation '" + operation + "'. It must be install, update or uninstall.");
		}

		// Ant's bindToOwner copies this task's project, owning target, task name and location to
		// the delegate, so the delegate runs in the same project as this wrapper.
		task.bindToOwner(this);

		task.setServiceWar(serviceWarFile);
		task.setShortcutsDir(shortcutsDir);
		task.setAaptDir(aaptDir);

		// The console settings are added whatever the server type.
		AppCenterConsoleParameter console = new AppCenterConsoleParameter();
		addConsoleParameters(console);
		task.addConsole(console);

		// An appSrvSelection that matches none of the three names still adds an empty
		// AllAppServerParameters.
		AllAppServerParameters applicationServer = new AllAppServerParameters();
		if (appSrvSelection.equals("tomcat")) {
			addTomcatParameters(applicationServer);
		} else if (appSrvSelection.equals("was85liberty")) {
			addWASLibertyParameters(applicationServer);
		} else if (appSrvSelection.equals("was")) {
			addWASParameters(applicationServer, task);
		}
		task.addApplicationServer(applicationServer);

		addUserParameters(task);

		// The data source kind is always ApplicationCenter. The constant-first equals calls let
		// dbSelection be null or unknown; in that case the data source is still added, with no
		// database child.
		DataSourceParameters dataSource = new DataSourceParameters();
		dataSource.setKind("ApplicationCenter");

		if ("derby".equals(dbSelection)) {
			addDerbyParameters(dataSource);
		} else if ("db2".equals(dbSelection)) {
			addDB2Parameters(dataSource);
		} else if ("mysql".equals(dbSelection)) {
			addMySQLParameters(dataSource);
		} else if ("oracle".equals(dbSelection)) {
			addOracleParameters(dataSource);
		}

		task.addDatabase(dataSource);

		// All configuration is done before this single call, which performs the chosen operation.
		task.execute();
	}

	private void addConsoleParameters(AppCenterConsoleParameter console) {
		console.setWarFile(consoleWarFile);
	}

	/**
	 * Only the install directory is passed for Tomcat; its users are added separately in
	 * addUserParameters.
	 */
	private void addTomcatParameters(AllAppServerParameters applicationServer) {
		TomcatParameters tomcatParameters = new TomcatParameters();
		tomcatParameters.setInstallDir(tomcatInstallDir);
		applicationServer.addTomcat(tomcatParameters);
	}

	/**
	 * The profile is fixed to Liberty and no admin user or password is set, unlike the full WAS
	 * branch. The server is identified by its name only.
	 */
	private void addWASLibertyParameters(AllAppServerParameters applicationServer) {
		WASParameters wasParameters = new WASParameters();
		wasParameters.setInstallDir(wasInstallDir);
		wasParameters.setProfile("Liberty");
		wasParameters.setLibertyEncoding(libertyEncoding);
		wasParameters.setLibertyAESKey(libertyAESKey);

		WASServer wasServer = new WASServer();
		wasServer.setName(wasLibertyServerInstance);
		wasParameters.addServer(wasServer);

		applicationServer.addWAS(wasParameters);
	}

	/**
	 * Besides filling the WAS parameters, this also changes the delegate task itself: it always
	 * allows all authenticated users and, for nd- scopes, sets the task id.
	 */
	private void addWASParameters(AllAppServerParameters applicationServer, AppCenterAppServerTask task) {
		WASParameters wasParameters = new WASParameters();
		wasParameters.setInstallDir(wasInstallDir);
		wasParameters.setProfile(wasProfile);
		wasParameters.setUser(wasAdminName);
		wasParameters.setPassword(wasAdminPassword);

		task.setAllowAllAuthenticatedUsersOnWAS(true);

		// nd-server, nd-cell, nd-node and nd-cluster all get the deployment id, while plain server
		// does not. wasScope must be set here, because startsWith is called on it.
		if (wasScope.startsWith("nd-")) {
			task.setId(wasNDDeploymentID);
		}

		// A scope that matches none of the five names adds no server, cell, node or cluster to the
		// WAS parameters.
		if (wasScope.equals("server")) {
			WASServer wasServer = new WASServer();
			wasServer.setName(wasServerInstance);
			wasParameters.addServer(wasServer);
		} else if (wasScope.equals("nd-server")) {
			WASServer wasServer = new WASServer();
			wasServer.setNodeName(wasNDNode);
			wasServer.setServerName(wasNDServer);
			wasParameters.addServer(wasServer);
		} else if (wasScope.equals("nd-cell")) {
			// The cell target takes no name.
			WASNDCell wasServer = new WASNDCell();
			wasParameters.addCell(wasServer);
		} else if (wasScope.equals("nd-node")) {
			WASNDNode wasServer = new WASNDNode();
			wasServer.setName(wasNDNode);
			wasParameters.addNode(wasServer);
		} else if (wasScope.equals("nd-cluster")) {
			WASNDCluster wasServer = new WASNDCluster();
			wasServer.setName(wasNDCluster);
			wasParameters.addCluster(wasServer);
		}

		applicationServer.addWAS(wasParameters);
	}

	/**
	 * The admin user is always first. The list has two entries for was85liberty and three for
	 * tomcat; for example, tomcat gives admin, demo and guest in that order, while was gives only
	 * the admin.
	 */
	private void addUserParameters(AppCenterAppServerTask task) {
		List<UserParameter> userParameters = new ArrayList<UserParameter>();

		UserParameter userAppCntrAdminParameter = new UserParameter();
		userAppCntrAdminParameter.setName(appCntrAdminName);
		// Full WAS takes the admin password from wasAppCntrAdminPassword; every other server type
		// uses appCntrAdminPassword.
		if (appSrvSelection.equals("was")) {
			userAppCntrAdminParameter.setPassword(wasAppCntrAdminPassword);
		} else {
			userAppCntrAdminParameter.setPassword(appCntrAdminPassword);
		}
		userAppCntrAdminParameter.setRole(appCntrAdminRole);
		userParameters.add(userAppCntrAdminParameter);

		if (appSrvSelection.equals("was85liberty") || appSrvSelection.equals("tomcat")) {
			UserParameter userAppCntrDemoParameter = new UserParameter();
			userAppCntrDemoParameter.setName(appCntrDemoName);
			userAppCntrDemoParameter.setPassword(appCntrDemoPassword);
			userAppCntrDemoParameter.setRole(appCntrDemoRole);
			userParameters.add(userAppCntrDemoParameter);
		}

		if (appSrvSelection.equals("tomcat")) {
			UserParameter userAppCntrGuestParameter = new UserParameter();
			userAppCntrGuestParameter.setName(appCntrGuestName);
			userAppCntrGuestParameter.setPassword(appCntrGuestPassword);
			userAppCntrGuestParameter.setRole(appCntrGuestRole);
			userParameters.add(userAppCntrGuestParameter);
		}

		// Hands the finished list to the task in one call, after all the users for this server
		// type have been added.
		task.setUsers(userParameters);
	}

	private void addDerbyParameters(DataSourceParameters dataSource) {
		DerbyParameters derby = new DerbyParameters();
		derby.setDataDir(derbyDataDir);
		derby.setDatabase(DerbyAppCenterBase);
		dataSource.addDerby(derby);
	}

	/**
	 * The driver jar becomes the only location of a Path tied to this task's project, and that
	 * Path is added as the data source's driver class path.
	 */
	private void addOracleParameters(DataSourceParameters dataSource) {
		OracleParameters oracle = new OracleParameters();
		oracle.setUser(oracleUserName);
		oracle.setPassword(dbUserPassword);
		oracle.setURL(oracleJDBCURL);

		Path driverClassPath = new Path(getProject());
		driverClassPath.setLocation(new File(oracleDriver));
		dataSource.addDriverClassPath(driverClassPath);
		dataSource.addOracle(oracle);
	}

	/**
	 * Built the same way as Oracle; the port is passed on as the raw attribute string.
	 */
	private void addMySQLParameters(DataSourceParameters dataSource) {
		MySQLParameters mysql = new MySQLParameters();
		mysql.setServer(mysqlHost);
		mysql.setPort(mysqlPort);
		mysql.setUser(mysqlUserName);
		mysql.setPassword(dbUserPassword);
		mysql.setDatabase(mysqlDBName);

		Path driverClassPath = new Path(getProject());
		driverClassPath.setLocation(new File(mysqlDriver));
		dataSource.addDriverClassPath(driverClassPath);
		dataSource.addMySQL(mysql);
	}

	/**
	 * Unlike Oracle and MySQL, the DB2 class path is a file set, so license jars next to the
	 * driver are included too.
	 */
	private void addDB2Parameters(DataSourceParameters dataSource) {
		DB2Parameters db2 = new DB2Parameters();
		db2.setServer(db2Host);
		db2.setPort(db2Port);
		db2.setUser(db2UserName);
		db2.setPassword(dbUserPassword);

		db2.setSSLConnection(sslConnection);
		db2.setSSLTrustStoreLocation(sslTrustStoreLocation);
		db2.setSSLTrustStorePassword(sslTrustStorePassword);

		db2.setDatabase(db2DBName);
		db2.setSchema(db2Schema);

		Path driverClassPath = new Path(getProject());
		FileSet fileSet = new FileSet();
		// The directory is the driver's parent and the patterns are the driver's own file name
		// plus db2jcc_license_*.jar. For example, lib/db2jcc4.jar brings in lib/db2jcc4.jar and
		// any lib/db2jcc_license_cu.jar, but no other jar in lib.
		fileSet.setDir(new File(db2Driver).getParentFile());
		fileSet.appendIncludes(new String[]{new File(db2Driver).getName(), "db2jcc_license_*.jar"});
		driverClassPath.addFileset(fileSet);
		dataSource.addDriverClassPath(driverClassPath);
		dataSource.addDB2(db2);
	}
}
