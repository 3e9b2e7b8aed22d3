/*
 * Turns the first application-server element of the first AllAppServerParameters entry into a flat
 * set of final fields describing a WebSphere server (full profile or Liberty) or a Tomcat install.
 * The constructor does all the work in one pass. It picks the platform and fills that platform's
 * basics, setting the other platform's fields to empty strings or null. It unpacks the bundled
 * resources into the given temp dir, then derives install-relative directories, the deployment
 * manager name, the config resources path, and Tomcat's Ant task classes and manager credentials.
 * After construction, only the running flag and the cached clear AES key change.
 */
package com.ibm.ralsalor.config.ant.appserver.internal;

import com.ibm.ralsalor.config.ant.AntTaskConstants;
import com.ibm.ralsalor.config.ant.appserver.types.AllAppServerParameters;
import com.ibm.ralsalor.config.ant.appserver.types.AppServerParameters;
import com.ibm.ralsalor.config.ant.appserver.types.LibertyCollectiveController;
import com.ibm.ralsalor.config.ant.appserver.types.LibertyCollectiveMember;
import com.ibm.ralsalor.config.ant.appserver.types.TomcatParameters;
import com.ibm.ralsalor.config.ant.appserver.types.WASDeploymentTarget;
import com.ibm.ralsalor.config.ant.appserver.types.WASNDCell;
import com.ibm.ralsalor.config.ant.appserver.types.WASNDCluster;
import com.ibm.ralsalor.config.ant.appserver.types.WASNDNode;
import com.ibm.worklight.config.ant.appserver.types.WASParameters;
import com.ibm.ralsalor.config.ant.appserver.types.WASServer;
import com.ibm.worklight.config.ant.internal.AntUtil;
import com.ibm.worklight.config.ant.internal.PasswordUtil;
import com.ibm.ralsalor.config.util.appserver.Endpoint;
import com.ibm.ralsalor.config.util.appserver.TomcatUtil;
import com.ibm.ralsalor.config.util.appserver.WASLibertyFindUserDir;
import com.ibm.ralsalor.config.util.appserver.WASLibertyUtil;
import com.ibm.ralsalor.config.util.appserver.WASUtil;
import com.ibm.ralsalor.config.util.database.DatabaseUtil;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;

/**
 * Reader of application server parameters based on a list of AllAppServerParameters.
 */
public class AppServerParams {

	/**
	 * Resource lists
	 */
	
	private static final String RESOURCES_PREFIX = "com/ibm/worklight/config/ant/appserver/"; //$NON-NLS-1$
	
	/**
	 * Empty, so the Liberty branch unpacks nothing; any entry added here is copied into tmpdir by
	 * the constructor.
	 */
	private static final String[] RESOURCES_FOR_WAS_LIBERTY = new String[] {
	};
	
	/**
	 * Unpacked into tmpdir only for a WAS full profile, after all scope fields are set.
	 */
	private static final String[] RESOURCES_FOR_WAS_FULL = new String[] {
		RESOURCES_PREFIX + "was.py", //$NON-NLS-1$
		RESOURCES_PREFIX + "was.properties", //$NON-NLS-1$
	};
	
	/**
	 * Empty, so nothing is unpacked for Tomcat.
	 */
	private static final String[] RESOURCES_FOR_TOMCAT = new String[] {
	};

	/**
	 * Application server selection
	 */

	public enum topology_platform
	{
		Liberty,
		WAS,
		Tomcat
	}

	/**
	 * Names accepted by isTopologyClusterModeValid, matched case-insensitively.
	 */
	public enum topology_clusterMode
	{
		Standalone,
		Cluster,
		Farm
	}

	public enum LibertyCollectiveTarget {
		Controller,
		Member
	}

	/**
	 * Either "was" or "tomcat"; the constructor throws for any other parameter type, so every
	 * later selection.equals check sees one of these two values.
	 */
	public final String selection;

	/**
	 * Set at the end of the constructor from getConfigureFarm; farmServerId is read only when this
	 * is true and otherwise stays null.
	 */
	private boolean farm=false;
	private String farmServerId = null;
	/**
	 * Set from the type of the single deployment target before the profile is checked, so either
	 * flag can be true even for a full profile; isLibertyCollectiveTopology adds the Liberty test.
	 */
	private boolean liberty_collectiveController=false;
	private boolean liberty_collectiveMember=false;

	/**
	 * Basic WAS configuration
	 */
	
	public final File was_installDir;
	/**
	 * The literal "Liberty" selects the Liberty branch. For Tomcat it is set to "", so the later
	 * equals calls on it do not throw.
	 */
	public final String was_profile;
	public final String was_cell;
	public final String was_node;

	/**
	 * For a full profile, one of "server", "nd-cell", "nd-cluster", "nd-node" or "nd-server";
	 * empty otherwise. It drives the deployment manager lookup and the resources path.
	 */
	public final String was_scope;
	public final String was_serverInstance;
	public final String was_nd_cluster;
	public final String was_nd_node;
	public final String was_nd_server;
	/**
	 * Empty for Liberty and Tomcat; for a full profile the password is a new String built from
	 * getDecodedPassword.
	 */
	public final String was_admin_name;
	public final String was_admin_password;

	/**
	 * Basic WebSphere Liberty Profile configuration
	 */
	
	public final String wasLiberty_serverInstance;

	/**
	 * Set only for WAS. The Liberty getters below check isWasLiberty before reading it, which
	 * guarantees it is non-null there.
	 */
	private WASParameters wasParameters=null;

	/**
	 * Basic Apache Tomcat configuration
	 */
	
	public final File tomcat_installDir;

	/**
	 * Basic locations in WebSphere Liberty Profile
	 */
	
	public final File wasLiberty_rootDir;
	/**
	 * Taken from etc/server.env under the Liberty root when that yields a value, otherwise
	 * <root>/usr.
	 */
	public final File wasLiberty_userDir;
	public final File wasLiberty_webappDir;
	public final File wasLiberty_sharedResourcesDir;

	/**
	 * Basic locations in WebSphere Application Server
	 */
	
	public final File was_profileDir;
	/**
	 * Deployment manager server name, set only for the four nd-* scopes and null otherwise.
	 */
	public final String was_nd_dmgr;
	/**
	 * Profile-relative config path for the chosen scope, null unless full profile.
	 */
	public final String was_resourcesDir;

	/**
	 * Taken from the WAS parameters for Liberty, null for a full profile and Tomcat.
	 */
	public final String wasLiberty_jeeVersion;
	
	/**
	 * Basic locations and names in Apache Tomcat
	 */
	public final Endpoint tomcat_endpoint;
	/**
	 * Three-valued: TRUE when lib/catalina-ant.jar is a readable regular file, FALSE when it is
	 * not, and null when the platform is not Tomcat.
	 */
	private final Boolean tomcat_have_CATALINA_HOME;
	/**
	 * Loaded from Tomcat's own jars. It is null when the platform is not Tomcat, when
	 * catalina-ant.jar is missing, or when loading fails.
	 */
	public final Class tomcat_DeployTaskClass;
	public final Class tomcat_UndeployTaskClass;
	/**
	 * Manager-script credentials, null unless both task classes loaded and a matching user was
	 * found.
	 */
	public final String tomcat_admin_name;
	public final String tomcat_admin_password;
	public final File tomcat_webappDir;
	public final File tomcat_sharedLibDir;
	public final String collectiveAdminName;
	public final String collectiveAdminPwd;
	/**
	 * String form of a flag: "false" when there is no collective target, otherwise the value from
	 * the controller or member parameters.
	 */
	public final String createCollectiveAdmin;
	/**
	 * Member-only settings; empty strings for a controller, a non-collective server, a full
	 * profile or Tomcat.
	 */
	public final String collectiveMember_clusterName;
	public final String collectiveMember_controllerHost;
	public final String collectiveMember_controllerPort;
	public final String collectiveMember_serverId;


	/**
	 * Main constructor of the class
	 */
	public AppServerParams(List<AllAppServerParameters> allAppServers, String element1, File tmpdir)
			throws IOException {
		// element1 and element2 name the enclosing XML elements and appear only in the error
		// message for multiple deployment targets.
		String element2 = "<applicationserver>"; //$NON-NLS-1$
		// Only the first server of the first list entry is read; an empty list makes get(0) throw
		// IndexOutOfBoundsException.
		AppServerParameters appServerParameters = allAppServers.get(0).getAppServers().get(0);
		
		/*
		 * Basics
		 */
		if (appServerParameters instanceof WASParameters) {
			selection = "was"; //$NON-NLS-1$
		}
		else if (appServerParameters instanceof TomcatParameters) {
			selection = "tomcat"; //$NON-NLS-1$
		}
		else {
			// Any other parameter type stops construction here.
			throw new IllegalStateException();
		}

		// Each final field must be assigned exactly once on every path, so each branch below sets
		// all WAS, Liberty and collective fields, mostly using empty strings that later equals
		// calls can rely on.
		if(appServerParameters instanceof WASParameters) {
			WASParameters was = (WASParameters) appServerParameters;
			wasParameters = was;
			String element3 = "<websphereApplicationServer>"; //$NON-NLS-1$
			String installDir = was.getInstallDir();
			was_installDir = new File(installDir);
			String profile = was.getProfile();
			was_profile = profile;
			// Exactly one deployment target is supported; with zero targets the get(0) below
			// throws.
			if (was.getDeploymentTargets().size()>1) {
				throw new BuildException(MessageFormat.format("More than one element inside {0} inside {1} inside {2} is currently not supported.", element3, element2, element1)); //$NON-NLS-1$
			}
			WASDeploymentTarget deploymentTarget = was.getDeploymentTargets().get(0);
			LibertyCollectiveController collectiveControllerParms = null;
			LibertyCollectiveMember collectiveMemberParms = null;
			if (deploymentTarget instanceof LibertyCollectiveController) {
				liberty_collectiveController = true;
				collectiveControllerParms = (LibertyCollectiveController)deploymentTarget;
			}else if (deploymentTarget instanceof LibertyCollectiveMember) {
				liberty_collectiveMember = true;
				collectiveMemberParms = (LibertyCollectiveMember)deploymentTarget;
			}
			// Any profile name other than the exact string "Liberty" is treated as a full profile.
			if (profile.equals("Liberty")) { //$NON-NLS-1$
				String serverName;
				if(deploymentTarget instanceof WASServer){
					serverName = ((WASServer)deploymentTarget).getName();
				}else if(deploymentTarget instanceof LibertyCollectiveMember){
					serverName = ((LibertyCollectiveMember)deploymentTarget).getServerName();
				}else if(deploymentTarget instanceof LibertyCollectiveController){
					serverName = ((LibertyCollectiveController)deploymentTarget).getServerName();
				}else{
					// A target of any other type gives an empty server name, which then flows into
					// the derived server paths.
					serverName = "";
				}
				
				was_cell = ""; //$NON-NLS-1$
				was_node = ""; //$NON-NLS-1$
				was_scope = ""; //$NON-NLS-1$
				was_serverInstance = ""; //$NON-NLS-1$
				was_nd_cluster = ""; //$NON-NLS-1$
				was_nd_node = ""; //$NON-NLS-1$
				was_nd_server = ""; //$NON-NLS-1$
				was_admin_name = ""; //$NON-NLS-1$
				was_admin_password = ""; //$NON-NLS-1$
				wasLiberty_serverInstance = serverName;
				wasLiberty_jeeVersion = was.getJeeVersion();
				// Controllers and members both carry controller admin credentials; only a member
				// also carries cluster name, controller host, HTTPS port and server id.
				if(liberty_collectiveController){
					collectiveAdminName = collectiveControllerParms.getControllerAdminName();
					collectiveAdminPwd = collectiveControllerParms.getControllerAdminPassword();
					createCollectiveAdmin = collectiveControllerParms.getCreateControllerAdmin();
					collectiveMember_clusterName = "";
					collectiveMember_controllerHost = "";
					collectiveMember_controllerPort = "";
					collectiveMember_serverId = "";
				}else if(liberty_collectiveMember){
					collectiveMember_clusterName = collectiveMemberParms.getClusterName();
					collectiveAdminName = collectiveMemberParms.getControllerAdminName();
					collectiveAdminPwd = collectiveMemberParms.getControllerAdminPassword();
					createCollectiveAdmin = collectiveMemberParms.getCreateControllerAdmin();
					collectiveMember_controllerHost = collectiveMemberParms.getControllerHost(); 
					collectiveMember_controllerPort = collectiveMemberParms.getControllerHttpsPort();
					collectiveMember_serverId = collectiveMemberParms.getServerId();
				}else{
					collectiveAdminName = "";
					collectiveAdminPwd = "";
					createCollectiveAdmin = Boolean.FALSE.toString();
					collectiveMember_clusterName = "";
					collectiveMember_controllerHost = ""; 
					collectiveMember_controllerPort = "";
					collectiveMember_serverId = "";					

				}
				// Loops over an empty array, so no files are unpacked for Liberty.
				for (String resource : RESOURCES_FOR_WAS_LIBERTY) {
					AntUtil.unpackResource(resource, tmpdir);
				}
			}
			else {
				was_admin_name = was.getUser();
				was_admin_password = new String(was.getDecodedPassword());
				// Cell and node are read from the profile on disk under installDir, not from the
				// task parameters; both feed the resources path built later.
				String cellName = WASUtil.getDefaultCell(new File(installDir), profile);
				was_cell = cellName;
				String nodeName = WASUtil.getDefaultNode(new File(installDir), profile);
				was_node = nodeName;
				// A non-dmgr profile requires the target to be a WASServer; any other target type
				// fails this cast with ClassCastException.
				if (!WASUtil.isDeploymentManagerProfile(new File(installDir), profile)) {
					WASServer server = (WASServer) deploymentTarget;
					String serverName = server.getName();
					was_scope = "server"; //$NON-NLS-1$
					was_serverInstance = serverName;
					was_nd_cluster = ""; //$NON-NLS-1$
					was_nd_node = ""; //$NON-NLS-1$
					was_nd_server = ""; //$NON-NLS-1$
				}
				else {
					was_serverInstance = ""; //$NON-NLS-1$
					// On a dmgr profile the target type picks the nd-* scope. For nd-server, node
					// and server come from getNodeName and getServerName rather than getName.
					if (deploymentTarget instanceof WASNDCell) {
						was_scope = "nd-cell"; //$NON-NLS-1$
						was_nd_cluster = ""; //$NON-NLS-1$
						was_nd_node = ""; //$NON-NLS-1$
						was_nd_server = ""; //$NON-NLS-1$
					}
					else {
						if (deploymentTarget instanceof WASNDCluster) {
							WASNDCluster cluster = (WASNDCluster) deploymentTarget;
							was_scope = "nd-cluster"; //$NON-NLS-1$
							was_nd_cluster = cluster.getName();
							was_nd_node = ""; //$NON-NLS-1$
							was_nd_server = ""; //$NON-NLS-1$
						}
						else {
							if (deploymentTarget instanceof WASNDNode) {
								WASNDNode node = (WASNDNode) deploymentTarget;
								was_scope = "nd-node"; //$NON-NLS-1$
								was_nd_cluster = ""; //$NON-NLS-1$
								was_nd_node = node.getName();
								was_nd_server = ""; //$NON-NLS-1$
							}
							else {
								if (deploymentTarget instanceof WASServer) {
									WASServer server = (WASServer) deploymentTarget;
									was_scope = "nd-server"; //$NON-NLS-1$
									was_nd_cluster = ""; //$NON-NLS-1$
									was_nd_node = server.getNodeName();
									was_nd_server = server.getServerName();
								}
								else {
									// Other target types, including the collective ones, are
									// rejected on a dmgr profile.
									throw new IllegalStateException();
								}								
							}
						}
					}
				}
				// A full profile blanks all Liberty and collective fields, with the JEE version
				// left null.
				wasLiberty_serverInstance = ""; //$NON-NLS-1$
				for (String resource : RESOURCES_FOR_WAS_FULL) {
					AntUtil.unpackResource(resource, tmpdir);
				}
				wasLiberty_jeeVersion = null;
				collectiveAdminName = "";
				collectiveAdminPwd = "";
				createCollectiveAdmin = Boolean.FALSE.toString();
				collectiveMember_clusterName = "";
				collectiveMember_controllerHost = ""; 
				collectiveMember_controllerPort = "";
				collectiveMember_serverId = "";				

			}
		}
		else {
			// Tomcat path: every WAS field is blank, with was_installDir and the JEE version null.
			was_installDir = null;
			was_profile = ""; //$NON-NLS-1$
			was_cell = ""; //$NON-NLS-1$
			was_node = ""; //$NON-NLS-1$
			was_scope = ""; //$NON-NLS-1$
			was_serverInstance = ""; //$NON-NLS-1$
			was_nd_cluster = ""; //$NON-NLS-1$
			was_nd_node = ""; //$NON-NLS-1$
			was_nd_server = ""; //$NON-NLS-1$
			was_admin_name = ""; //$NON-NLS-1$
			was_admin_password = ""; //$NON-NLS-1$
			wasLiberty_serverInstance = ""; //$NON-NLS-1$
			wasLiberty_jeeVersion = null;
			collectiveAdminName = "";
			collectiveAdminPwd = "";
			createCollectiveAdmin = Boolean.FALSE.toString();
			collectiveMember_clusterName = "";
			collectiveMember_controllerHost = ""; 
			collectiveMember_controllerPort = "";
			collectiveMember_serverId = "";				

		}
		// The Tomcat install dir is used as given, with no existence check here.
		if (appServerParameters instanceof TomcatParameters) {
			TomcatParameters tomcat = (TomcatParameters) appServerParameters;
			String installDir = tomcat.getInstallDir();
			tomcat_installDir = new File(installDir);
			for (String resource : RESOURCES_FOR_TOMCAT) {
				AntUtil.unpackResource(resource, tmpdir);
			}
		}
		else {
			tomcat_installDir = null;
		}
		
		/*
		 * Derived locations
		 */
		
		if (selection.equals("was") && was_profile.equals("Liberty")) { //$NON-NLS-1$ //$NON-NLS-2$
			// Each derived block below repeats the platform test so every final field gets exactly
			// one assignment; the Liberty root comes from WASLibertyUtil.
			wasLiberty_rootDir = WASLibertyUtil.getLibertyProfileRootDir(was_installDir);
		}
		else {
			wasLiberty_rootDir = null;
		}
		
		if (selection.equals("was") && was_profile.equals("Liberty")) { //$NON-NLS-1$ //$NON-NLS-2$
			String userDir = null;
			// etc/server.env under the root is consulted first; when it is absent, or findUserDir
			// returns null, the default <root>/usr is used.
			File serverEnvFile = new File(wasLiberty_rootDir, "etc/server.env"); //$NON-NLS-1$
			if(serverEnvFile.exists()) {
				userDir = WASLibertyFindUserDir.findUserDir(serverEnvFile);
			}
			if(userDir != null) {
				wasLiberty_userDir = new File(userDir);
			}
			else {
				wasLiberty_userDir = new File(wasLiberty_rootDir, "usr"); //$NON-NLS-1$
			}
		}
		else {
			wasLiberty_userDir = null;
		}

		if (selection.equals("was") && was_profile.equals("Liberty")) { //$NON-NLS-1$ //$NON-NLS-2$
			// Example: userDir /opt/wlp/usr and server s1 give /opt/wlp/usr/servers/s1/apps.
			wasLiberty_webappDir = new File(wasLiberty_userDir, "servers/"+wasLiberty_serverInstance+"/apps"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else {
			wasLiberty_webappDir = null;
		}

		if (selection.equals("was") && was_profile.equals("Liberty")) { //$NON-NLS-1$ //$NON-NLS-2$
			wasLiberty_sharedResourcesDir = new File(wasLiberty_userDir, "shared/resources"); //$NON-NLS-1$
		}
		else {
			wasLiberty_sharedResourcesDir = null;
		}

		if (selection.equals("was") && !was_profile.equals("Liberty")) { //$NON-NLS-1$ //$NON-NLS-2$
			// The profile dir is looked up by name in the install's profile registry; an unknown
			// name fails the build, naming the profile and install dir.
			String profileDir = WASUtil.getProfileRegistry(was_installDir).get(was_profile);
			if (profileDir == null) {
				throw new BuildException("WebSphere Application Server profile '" + was_profile + "' not found at " + was_installDir); //$NON-NLS-1$ //$NON-NLS-2$
			}
			was_profileDir = new File(profileDir);
		}
		else {
			was_profileDir = null;
		}
		
		if (selection.equals("was") && !was_profile.equals("Liberty")) { //$NON-NLS-1$ //$NON-NLS-2$
			// Only the dmgr scopes need the deployment manager server; if none is found in the
			// cell, the build fails.
			if (was_scope.equals("nd-cell") || //$NON-NLS-1$
				was_scope.equals("nd-cluster") || //$NON-NLS-1$
				was_scope.equals("nd-node") || //$NON-NLS-1$
				was_scope.equals("nd-server")) { //$NON-NLS-1$
				String dmgrName = WASUtil.findWASDeploymentManagerServer(was_installDir, was_profile, was_cell);
				if (dmgrName == null) {
					throw new BuildException("No WebSphere Application Server deployment manager server found in profile '" + was_profile + "' at " + was_installDir); //$NON-NLS-1$ //$NON-NLS-2$
				}
				was_nd_dmgr = dmgrName;
			}
			else {
				was_nd_dmgr = null;
			}
		}
		else {
			was_nd_dmgr = null;
		}
		
		if (selection.equals("was") && !was_profile.equals("Liberty")) { //$NON-NLS-1$ //$NON-NLS-2$
			if (was_scope.equals("server")) { //$NON-NLS-1$
				// Example: cell c1, node n1 and server server1 give
				// config/cells/c1/nodes/n1/servers/server1.
				String resourcesDirName = "config/cells/"+was_cell+"/nodes/"+was_node+"/servers/"+was_serverInstance; //$NON-NLS-1$ //$NON-NLS-2$
				was_resourcesDir = resourcesDirName;
			}
			else {
				if (was_scope.equals("nd-cell")) { //$NON-NLS-1$
					String resourcesDirName = "config/cells/"+was_cell; //$NON-NLS-1$
					was_resourcesDir = resourcesDirName;
				}
				else {
					if (was_scope.equals("nd-cluster")) { //$NON-NLS-1$
						String resourcesDirName = "config/cells/"+was_cell+"/clusters/"+was_nd_cluster; //$NON-NLS-1$ //$NON-NLS-2$
						was_resourcesDir = resourcesDirName;
					}
					else {
						if (was_scope.equals("nd-node")) { //$NON-NLS-1$
							String resourcesDirName = "config/cells/"+was_cell+"/nodes/"+was_nd_node; //$NON-NLS-1$ //$NON-NLS-2$
							was_resourcesDir = resourcesDirName;
						}
						else {
							if (was_scope.equals("nd-server")) { //$NON-NLS-1$
								String resourcesDirName = "config/cells/"+was_cell+"/nodes/"+was_nd_node+"/servers/"+was_nd_server; //$NON-NLS-1$ //$NON-NLS-2$
								was_resourcesDir = resourcesDirName;
							}
							else {
								// A full profile always receives one of the five scopes above, so
								// this is reached only if those values change.
								throw new IllegalStateException();
							}
						}
					}
				}
			}
		}
		else {
			was_resourcesDir = null;
		}

		if (selection.equals("tomcat")) { //$NON-NLS-1$
			tomcat_endpoint = TomcatUtil.getEndpoint(tomcat_installDir);
		}
		else {
			tomcat_endpoint = null;
		}
		
		if (selection.equals("tomcat")) { //$NON-NLS-1$
			File catalina_ant_jar = new File(tomcat_installDir, "lib/catalina-ant.jar"); //$NON-NLS-1$
			if (catalina_ant_jar.exists() && catalina_ant_jar.canRead() && !catalina_ant_jar.isDirectory()) {
				tomcat_have_CATALINA_HOME = Boolean.TRUE;
				Class DeployTaskClass = null;
				Class UndeployTaskClass = null;
				// A separate class loader over four Tomcat jars supplies the deploy and undeploy
				// Ant tasks; a null loader leaves both classes null.
				ClassLoader tomcatAntTasksLoader = DatabaseUtil.createClassLoader(new File[]{
						new File(tomcat_installDir, "lib/catalina-ant.jar"), //$NON-NLS-1$
						new File(tomcat_installDir, "lib/tomcat-coyote.jar"), //$NON-NLS-1$
						new File(tomcat_installDir, "bin/tomcat-juli.jar"), //$NON-NLS-1$
						new File(tomcat_installDir, "lib/tomcat-util.jar") //$NON-NLS-1$
				});
				if (tomcatAntTasksLoader != null) {
					// Each class is tried on its own, and a loading failure is swallowed, leaving
					// only that class null.
					try { DeployTaskClass = tomcatAntTasksLoader.loadClass("org.apache.catalina.ant.DeployTask"); } catch (ClassNotFoundException e) { /* expected */ } catch (LinkageError e) { /* unexpected */ } //$NON-NLS-1$
					try { UndeployTaskClass = tomcatAntTasksLoader.loadClass("org.apache.catalina.ant.UndeployTask"); } catch (ClassNotFoundException e) { /* expected */ } catch (LinkageError e) { /* unexpected */ } //$NON-NLS-1$
				}
				tomcat_DeployTaskClass = DeployTaskClass;
				tomcat_UndeployTaskClass = UndeployTaskClass;
			}
			else {
				tomcat_have_CATALINA_HOME = Boolean.FALSE;
				tomcat_DeployTaskClass = null;
				tomcat_UndeployTaskClass = null;
			}
		}
		else {
			tomcat_have_CATALINA_HOME = null;
			tomcat_DeployTaskClass = null;
			tomcat_UndeployTaskClass = null;
		}

		// Credentials are looked up only when both task classes are available.
		if (selection.equals("tomcat") && tomcat_DeployTaskClass!=null && tomcat_UndeployTaskClass!=null) { //$NON-NLS-1$
			String[] managerScriptUser = TomcatUtil.findManagerScriptCredentials(tomcat_installDir);
			// findManagerScriptCredentials gives a name and password pair or null; on null a
			// message is printed and both fields stay null.
			if (managerScriptUser!=null) {
				tomcat_admin_name = managerScriptUser[0];
				tomcat_admin_password = managerScriptUser[1];
			}
			else {
				System.out.println("Found no manager-script user of Tomcat at "+tomcat_installDir); //$NON-NLS-1$
				tomcat_admin_name = null;
				tomcat_admin_password = null;
			}
		}
		else {
			tomcat_admin_name = null;
			tomcat_admin_password = null;
		}

		if (selection.equals("tomcat")) { //$NON-NLS-1$
			tomcat_webappDir = new File(tomcat_installDir, "webapps"); //$NON-NLS-1$
		}
		else {
			tomcat_webappDir = null;
		}

		if (selection.equals("tomcat")) { //$NON-NLS-1$
			tomcat_sharedLibDir = new File(tomcat_installDir, "lib"); //$NON-NLS-1$
		}
		else {
			tomcat_sharedLibDir = null;
		}
		
		// Farm mode is on only for a case-insensitive "true"; null or any other value means off.
		String configureFarmProp=appServerParameters.getConfigureFarm();
		farm=(configureFarmProp!=null && configureFarmProp.equalsIgnoreCase(Boolean.TRUE.toString()));
			
		// The farm server id is read only in farm mode and otherwise stays null.
		if(farm)farmServerId=appServerParameters.getFarmServerId();

	}
	
	public boolean isTomcat() {
		return "tomcat".equals(selection); //$NON-NLS-1$
	}
	
	/**
	 * Null until a caller invokes setWASRunning; nothing in this class sets it.
	 */
	private Boolean was_running = null;
	
	public Boolean isWASRunning() {
		return was_running;
	}
	
	public void setWASRunning(Boolean running) {
		this.was_running = running;
	}

	public boolean isWasLiberty() {
		return "was".equals(selection) && "Liberty".equals(was_profile); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public boolean isWasFullProfile() {
		return "was".equals(selection) && !"Liberty".equals(was_profile); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Asks WASUtil about the profile on disk on every call instead of caching the answer.
	 */
	public boolean isWasDeploymentManager() {
		if(!isWasFullProfile())
			return false;
		return WASUtil.isDeploymentManagerProfile(was_installDir, was_profile);
	}

	/**
	 * Null unless Liberty; otherwise <userDir>/servers/<server>, the parent of
	 * wasLiberty_webappDir.
	 */
	public File getLibertyServerDir() {
		if(!isWasLiberty())
			return null;
		return new File(wasLiberty_userDir, "servers/"+wasLiberty_serverInstance); //$NON-NLS-1$
	}

	/**
	 * Case-insensitive match against the enum names: "tomcat" and "TOMCAT" both match Tomcat,
	 * while null is invalid.
	 */
	public static boolean isTopologyPlatformValid(final String platformValue)
	{
		if(platformValue==null) return false;
		List<topology_platform> validPlatformValues=Arrays.asList(topology_platform.values());
		Iterator<topology_platform> i=validPlatformValues.iterator();
		while(i.hasNext())
		{
			topology_platform tp=i.next();
			if(tp.toString().equalsIgnoreCase(platformValue)) return true;
		}
		return false;
	}

	/**
	 * Same rule for cluster modes: "farm" matches Farm, and null or an unknown name returns false.
	 */
	public static boolean isTopologyClusterModeValid(final String clusterModeValue)
	{
		if(clusterModeValue==null) return false;
		List<topology_clusterMode> validClusterModeValues=Arrays.asList(topology_clusterMode.values());
		Iterator<topology_clusterMode> i=validClusterModeValues.iterator();
		while(i.hasNext())
		{
			topology_clusterMode tcm=i.next();
			if(tcm.toString().equalsIgnoreCase(clusterModeValue)) return true;
		}
		return false;
	}

	public boolean isFarmTopology(){
		return farm;
	}

	public String getFarmServerId() {
		return farmServerId;
	}

	/**
	 * Collective flags can be set for a full profile too, so this also requires Liberty.
	 */
	public boolean isLibertyCollectiveTopology(){
		return (isWasLiberty() && (liberty_collectiveController || liberty_collectiveMember));
	}
	
	public boolean isLibertyCollectiveController(){
		return liberty_collectiveController;
	}
	
	public boolean isLibertyCollectiveMember(){
		return liberty_collectiveMember;
	}	

    /**
     * Defaults to "xor" when the parameter is unset; returns null when the server is not Liberty.
     */
    public String getLibertyPasswordEncoding(){
        if(!isWasLiberty()) return null;
        String result = wasParameters.getLibertyEncoding();
        return result==null ? "xor" : result;//$NON-NLS-1$
    }

    public String getLibertyAESKey() {
        if(!isWasLiberty()) return null;
        return wasParameters.getLibertyAESKey();
    }

    /**
     * Returns false when not Liberty; any value other than a case-insensitive "true", such as
     * "yes", counts as not shared.
     */
    public boolean isLibertyJDBCDriverShared() {
        if(!isWasLiberty()) return false;
        String jdbcDriverShared = wasParameters.getLibertyShareJDBCDrivers();
        // an unset value means the drivers are shared
        if(jdbcDriverShared == null){
            jdbcDriverShared = "true";
        }
        return "true".equalsIgnoreCase(jdbcDriverShared);
    }

    /**
     * Caches the accepted clear key, so PasswordUtil is asked again only while no key has been
     * accepted.
     */
    private String clearAESKey = null;
    public String getClearLibertyAESKey() {
        if(clearAESKey!=null) return clearAESKey;
        AntTaskConstants.PasswordRole role = AntTaskConstants.WASLibertyAESKey;
        // The configured key, the role's JVM property name and its prompt format are passed to
        // PasswordUtil, whose result becomes the key string.
        String aesKey = new String(PasswordUtil.getPassword(getLibertyAESKey(), role.jvmPropertyName, role.promptFMT));
        // The all-asterisk string is refused with a build error, and nothing is cached in that
        // case.
        if("************".equals(aesKey)){//$NON-NLS-1$
            throw new BuildException(MessageFormat.format("Wrong AES key entered for encrypting password of the {0} user", "MobileFirst Live Update Services")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        clearAESKey=aesKey;
        return clearAESKey;
    }

}
