package com.ibm.ralsalor.config.helper.appserver;

import com.ibm.ralsalor.config.ant.appserver.internal.AppServerParams;
import com.ibm.ralsalor.config.ant.appserver.internal.Operation;
import com.ibm.ralsalor.config.ant.appserver.types.JMXParameter;
import com.ibm.ralsalor.config.ant.appserver.types.JNDIProperty;
import com.ibm.ralsalor.config.util.appserver.Endpoint;
import com.ibm.ralsalor.config.util.appserver.TomcatUtil;
import com.ibm.ralsalor.config.util.appserver.WASLibertyUtil;
import com.ibm.ralsalor.config.util.appserver.WASUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.tools.ant.BuildException;

/**
 * Used by the install and uninstall operations on a foundation component when JMX Connections are required to the application server
 */
public class AnyAppServerJMXItem implements JMXItem {
	/**
	 * The administrative user to create on the application server
	 */
	protected String libertyAdminUser;

	/**
	 * The password of the administrative user to create on the application server
	 */
	protected String libertyAdminPassword;

	/**
	 * true if the administrative user must be created, false if it exists already
	 */
	protected boolean createLibertyAdmin = true;

	/**
	 * Liberty user's name when it already exists in the server's configuration
	 */
	private String libertyAdminUserAlreadyDefined;
	
	/**
	 * Liberty user's password when it already exists in the server's configuration
	 */
	private String libertyAdminPasswordAlreadyDefined;

	/**
	 * true if user and password for JMX are already defined in server configuration.
	 * If this flag is true, then it means that
	 * we must take and use values that are already configured in JMX section
	 * (THESE USER AND PASSWORD MUST ALSO BE CONFIGURED IN USER REGISTRY)
	 */
	private boolean libertyAdminAlreadyDefined = false;

	/**
	 * JNDI properties specific to a Liberty topology
	 */
	protected HashMap<String, String> libertyJNDIProps = new LinkedHashMap<String, String>();

	/**
	 * The parameters of the application server
	 */
	protected AppServerParams appserver;

	/**
	 * Only used by unit testing
	 */
	private AnyAppServerJMXItem() {
	}

	/**
	 * Constructor by Ant Task
	 * 
	 * @param jmxParam
	 *            The parameters given to the task
	 * @param appserver
	 *            The parameters of the application server
	 * @param userItem
	 *            The sub-element on user registry
	 * @param operation 
	 *              Current operation 
	 */
	public AnyAppServerJMXItem(JMXParameter jmxParam, AppServerParams appserver, UserItem userItem, Operation operation) {
		// Must be assigned first, because setLibertyValues reads this.appserver through
		// checkLibertyAdminExistence and isLibertyAdminInUserRegistry.
		this.appserver = appserver;

		if (appserver.isWasLiberty()) {
			setLibertyValues(jmxParam, operation);
		}

		// Runs after setLibertyValues so that the user, password and createLibertyAdmin flag are
		// final. For non-Liberty servers nothing is added, even though createLibertyAdmin defaults
		// to true.
		augmentUserItem(userItem);
	}

	/**
	 * Computes the Liberty administrative user, its password and whether it must be created.
	 * 
	 * @param jmxParam
	 *            The parameters given to the task
	 * @param operation 
	 *            Current operation
	 */
	protected void setLibertyValues(JMXParameter jmxParam, Operation operation ) {
		// Liberty topology
	    if ( operation == Operation.INSTALL ) {
	        // Only an install reads existing entries from server.xml. On uninstall the
	        // already-defined flag stays false, so the default or task values below are used.
	        checkLibertyAdminExistence( appserver );
	    }
	    
		// True only when both the user and the password were found (see
		// checkLibertyAdminExistence). If only one is present, the defaults below apply instead.
		if ( operation == Operation.INSTALL && isLibertyAdminAlreadyDefined() ) {
		    // We must take the values that are already defined in the server configuration
	        libertyAdminUser = libertyAdminUserAlreadyDefined;
	        libertyAdminPassword = libertyAdminPasswordAlreadyDefined;
	        createLibertyAdmin = !isLibertyAdminInUserRegistry();
		}
		else {
		    // Default values management (for installation and uninstallation)
    		if (jmxParam.getLibertyAdminUser() == null) { // JMX not given
    			libertyAdminUser = makeDefaultLibertyAdminUser(); // e.g. MfpRESTUser
    			// The default user never reuses a password from server.xml; a fresh one is
    			// computed on every call.
    			libertyAdminPassword = WASUtil.computeFreshPassword();
    			createLibertyAdmin = true;
    		} else { // JMX given
    			libertyAdminUser = jmxParam.getLibertyAdminUser();
    			libertyAdminPassword = jmxParam.getLibertyAdminPassword();
    			// With an explicit user, whether to create it follows the task attribute rather
    			// than a registry lookup.
    			createLibertyAdmin = jmxParam.isCreateLibertyAdmin();
    		}
		}
	}

	/**
	 * <p>Calculate the Liberty properties which are jndi configuration
	 * entries in "server.xml" required for the internal application
	 * topologies to know where to connect the Liberty JMX MBeanServer.</p>
	 *<pre>
 libertyProps['mfp.admin.jmx.host']=...;
 libertyProps['mfp.admin.jmx.port']=...;
 libertyProps['mfp.admin.jmx.user']=...;
 libertyProps['mfp.admin.jmx.pwd']=...;
 libertyProps['mfp.topology.platform']='Liberty'
 libertyProps['mfp.topology.clustermode']='Standalone'|'Farm'
	 *</pre>
	 * @throws BuildException 
	 */
	protected void computeLibertyProps() throws BuildException {
		File serverDir = appserver.getLibertyServerDir();
		// The JMX host and port come from the local HTTPS endpoint. A null result means no
		// httpsPort is configured, and the build stops.
		Endpoint httpsEndpoint = WASLibertyUtil.getEndpoint(serverDir, true/*localHost*/, true/* https */);
		if (httpsEndpoint == null) {
			// MessageFormat turns each doubled quote into a single one, so the message reads
			// 'httpsPort'.
			throw new BuildException(MessageFormat.format("The Liberty HTTPS endpoint is not configured. An attribute ''httpsPort'' is missing in the ''httpEndPoint'' element in the file ''{0}''.", new File(serverDir, "server.xml").getAbsolutePath())); 
		}
		// Kept in insertion order by the LinkedHashMap, so getLibertyProps yields the entries in
		// this order. A repeated call overwrites the same keys.
		libertyJNDIProps.put("mfp.admin.jmx.host", httpsEndpoint.getHost());
		libertyJNDIProps.put("mfp.admin.jmx.port", httpsEndpoint.getPort());
		// Read through the getters, so setLibertyValues must already have run, as it does in the
		// constructor.
		libertyJNDIProps.put("mfp.admin.jmx.user", getLibertyAdminUser());
		libertyJNDIProps.put("mfp.admin.jmx.pwd", getLibertyAdminPassword());
		libertyJNDIProps.put("mfp.topology.platform", String.valueOf(AppServerParams.topology_platform.Liberty));
		if (appserver.isFarmTopology()){
			libertyJNDIProps.put("mfp.topology.clustermode", String.valueOf(AppServerParams.topology_clusterMode.Farm));
			// The server id is written only for a farm topology.
			libertyJNDIProps.put("mfp.admin.serverid", appserver.getFarmServerId());
		}else{
			libertyJNDIProps.put("mfp.topology.clustermode", String.valueOf(AppServerParams.topology_clusterMode.Standalone));
		}
	}

	/**
	 * @return a Set holding the {@link java.util.Map.Entry} of (key=<jndi configuration entry name>,value=<jndi configuration
	 *         entry value>) pairs that are required for the internal WAS or Liberty topology used by the application to know the JMX server to
	 *         use.
	 *         <p>
	 * The possible jndi names are
	 * <ul>
	 * <li>mfp.admin.jmx.host</li>
	 * <li>mfp.admin.jmx.port</li>
	 * <li>mfp.admin.jmx.user</li>
	 * <li>mfp.admin.jmx.pwd</li>
	 * <li>mfp.topology.platform</li>
	 * <li>mfp.topology.clustermode</li>
	 * <li>mfp.admin.serverid</li>
	 * </ul>
	 */
	@Override
	public Set<Map.Entry<String, String>> getLibertyProps() {
		// This is a live view of the map. It stays empty until augmentJNDIProperties has run
		// computeLibertyProps on a Liberty server.
		return libertyJNDIProps.entrySet();
	}

	/**
	 * @return a new list of properties, being the union of the input list and the auto-generated properties required to connect to
	 *         the application server.
	 */
	@Override
	public List<JNDIProperty> augmentJNDIProperties(List<JNDIProperty> userProperties) {
		// For Liberty this map stays empty. The Liberty values go to libertyJNDIProps instead, and
		// the merge below adds nothing for them.
		HashMap<String, String> jmxProps = new LinkedHashMap<String, String>();

		if ( appserver.isWasLiberty() ) {
			computeLibertyProps();
		} else if (  appserver.isWasDeploymentManager()) {
			// A deployment manager needs its SOAP endpoint. Without it the build fails instead of
			// producing incomplete JMX settings.
			Endpoint soapEndPoint = WASUtil.getDeploymentManagerSoapEndPoint(appserver.was_installDir, appserver.was_profile);
			if (soapEndPoint ==  null) {
				throw new BuildException("The SOAP port could not be found. Open the SOAP port on the deployment manager to enable JMX.");
			}
	        jmxProps.put("mfp.admin.jmx.dmgr.host", soapEndPoint.getHost());
	        jmxProps.put("mfp.admin.jmx.dmgr.port", soapEndPoint.getPort());
	        System.out.println("Found Dmgr host " +  soapEndPoint.getHost());
	        System.out.println("Found Dmgr SOAP port " +  soapEndPoint.getPort());
	        
			jmxProps.put("mfp.topology.platform", String.valueOf(AppServerParams.topology_platform.WAS));			
			jmxProps.put("mfp.topology.clustermode", String.valueOf(AppServerParams.topology_clusterMode.Cluster));
			jmxProps.put("mfp.admin.jmx.connector", "SOAP");

		} else if (appserver.isWasFullProfile()){
			jmxProps.put("mfp.topology.platform", String.valueOf(AppServerParams.topology_platform.WAS));
			if (appserver.isFarmTopology()){
				jmxProps.put("mfp.topology.clustermode", String.valueOf(AppServerParams.topology_clusterMode.Farm));
				jmxProps.put("mfp.admin.serverid", appserver.getFarmServerId());
			}else{
				jmxProps.put("mfp.topology.clustermode", String.valueOf(AppServerParams.topology_clusterMode.Standalone));
			}
			jmxProps.put("mfp.admin.jmx.connector", "SOAP");
		} else if(appserver.isTomcat()) {
			jmxProps.put("mfp.topology.platform", String.valueOf(AppServerParams.topology_platform.Tomcat));
			if (appserver.isFarmTopology()){
				jmxProps.put("mfp.topology.clustermode", String.valueOf(AppServerParams.topology_clusterMode.Farm));
				jmxProps.put("mfp.admin.serverid", appserver.getFarmServerId());
			}else{
				jmxProps.put("mfp.topology.clustermode", String.valueOf(AppServerParams.topology_clusterMode.Standalone));
			}
		}

		// Servers matching none of the branches add no generated properties.
		return JNDIProperty.merge(userProperties, jmxProps, true); 
	}

	/**
	 * Add the properties for JMX access to the user items
	 */
	protected void augmentUserItem(UserItem userItem) {
		try {
			// Only Liberty gets a user added here. A registry failure becomes a BuildException
			// that carries only the message.
			if ((appserver.isWasLiberty()) && (createLibertyAdmin == true)) {
				userItem.addUser(libertyAdminUser, libertyAdminPassword);
			}
		} catch (UserItem.UserItemException uie) {
			throw new BuildException(uie.getMessage());
		}
	}

	/**
	 * A fixed name with no installation suffix, unlike the configuration service user.
	 */
	private static String makeDefaultLibertyAdminUser() {
		return "MfpRESTUser";
	}

	/**
	 * @return The administrative user of the application server created for the component
	 */
	public String getLibertyAdminUser() {
		return libertyAdminUser;
	}

	/**
	 * @return the password of the administrative user of the application server created for the component
	 */
	public String getLibertyAdminPassword() {
		return libertyAdminPassword;
	}
	
	/**
	 * Check if User password for JMX connection is already defined in
	 * Liberty configuration (server.xml), or not (WAS implementation currently managed
	 * by the product).
	 */
	private void checkLibertyAdminExistence(AppServerParams appserver) {
		// With a null appserver, both values stay unset and the flag keeps its false default.
		if ( appserver != null ) {
			if ( appserver.isWasLiberty() ) {
				File serverDir = WASLibertyUtil.getLibertyServerPathFile(appserver.wasLiberty_rootDir, appserver.wasLiberty_serverInstance);
				File serverFile = new File(serverDir, "server.xml");
				// These are global JNDI entries, not the per-installation local entries that the
				// configuration service reads.
				libertyAdminUserAlreadyDefined = WASLibertyUtil.getGlobalJNDIEntryValue( serverFile, "mfp.admin.jmx.user" );
				libertyAdminPasswordAlreadyDefined = WASLibertyUtil.getGlobalJNDIEntryValue( serverFile, "mfp.admin.jmx.pwd" );
			}
			
			// Both values are required. A user without a password, or a password without a user,
			// counts as not defined.
			setLibertyAdminAlreadyDefined( (libertyAdminUserAlreadyDefined != null && libertyAdminPasswordAlreadyDefined != null) );
		}
	}
	
	/**
	 * Returns true if User password for JMX connection is already defined in
	 * Liberty configuration (server.xml), or not (WAS implementation currently managed
	 * by the product).
	 * 
	 * @return the libertyAdminAlreadyDefined
	 */
	private boolean isLibertyAdminAlreadyDefined() {
		return libertyAdminAlreadyDefined;
	}
	
	/**
	 * Set if User password for JMX connection is already defined in
	 * Liberty configuration (server.xml), or not (WAS implementation currently managed
	 * by the product).
	 * 
	 * @param libertyAdminAlreadyDefined the libertyAdminAlreadyDefined to set
	 */
	private void setLibertyAdminAlreadyDefined(boolean libertyAdminAlreadyDefined) {
		this.libertyAdminAlreadyDefined = libertyAdminAlreadyDefined;
	}
	
	/**
	 * Check if JMX user is registered in specific registry. At this time Liberty and Tomcat is implemented
	 * @return true if the user was found in the registry
	 */
	private boolean isLibertyAdminInUserRegistry() {
		boolean userFound = false;
		if ( appserver.isWasLiberty() ) {
			File serverDir = WASLibertyUtil.getLibertyServerPathFile(appserver.wasLiberty_rootDir, appserver.wasLiberty_serverInstance);
			userFound = WASLibertyUtil.isUserInBasciRegistry(serverDir, getLibertyAdminUser());
			
		} else if ( appserver.isTomcat() ) {
			userFound = TomcatUtil.isUserInUserRegistry(appserver.tomcat_installDir, getLibertyAdminUser());
			
		}
		return userFound;
	}
	
	/**
	 * Only used by unit testing to test the scenario where a liberty administrative user is created on
	 * the product.
	 */
    public static AnyAppServerJMXItem makeJMXInstallItemForLibertyUnitTest(JMXParameter jmxParam, String installId, UserItem userItem, Operation operation) {
		// The appserver field is null here. On INSTALL, checkLibertyAdminExistence therefore does
		// nothing, and the values come from jmxParam or the defaults.
		AnyAppServerJMXItem result = new AnyAppServerJMXItem();
		result.setLibertyValues(jmxParam, operation);
		try {
			// The user is added whatever createLibertyAdmin says, unlike augmentUserItem.
			userItem.addUser(result.libertyAdminUser, result.libertyAdminPassword);
		} catch (UserItem.UserItemException uie) {
			throw new BuildException(uie.getMessage());
		}
		return result;
	}
}
