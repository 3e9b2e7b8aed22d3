package com.ibm.ralsalor.config.helper.appserver;

import com.ibm.ralsalor.config.ant.appserver.internal.AppServerParams;
import com.ibm.ralsalor.config.ant.appserver.internal.Operation;
import com.ibm.ralsalor.config.ant.appserver.types.ConfigurationParameters;
import com.ibm.ralsalor.config.ant.appserver.types.JNDIProperty;
import com.ibm.ralsalor.config.util.appserver.TomcatUtil;
import com.ibm.ralsalor.config.util.appserver.WASLibertyUtil;
import com.ibm.ralsalor.config.util.appserver.WASUtil;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.tools.ant.BuildException;

/**
 * Helper to manage Configuration REST Service
 */
public class ConfigurationServiceHelper {
	
	/**
	 * Default configuration user name
	 */
	private static final String DEFAULT_CONFIG_USER_NAME = "configUser";
	
	
	/**
	 * The administrative user to create on the application server
	 */
	private String configAdminUser;
	/**
	 * The password of the administrative user to create on the application server
	 */
	private String configAdminPassword;
	/**
	 * true if the administrative user must be created, false otherwise
	 */
	private boolean createConfigAdminUser = false;
	/**
	 * User's name when it already exists in the server's configuration
	 */
	private String configAdminUserAlreadyDefined;
	/**
	 * User's password when it already exists in the server's configuration
	 */
	private String configAdminPasswordAlreadyDefined;
	
	/**
	 * true if user and password for configuration REST module are already defined in application server configuration.
	 * If this flag is true, then it means that
	 * we must take and use values that are already configured in the application server
	 * (THESE USER AND PASSWORD MUST ALSO BE CONFIGURED IN USER REGISTRY)
	 */
	private boolean configAdminAlreadyDefined = false;

	
	
	/**
	 * Constructor by Ant Task.
	 * 
	 * @param configParameters
	 *            The parameters given to the task
	 * @param appserver
	 *             The parameters describing the application server used
	 * @param userItem
	 *             The sub-element on user registry
	 * @param installationId
	 *             The installation identifier of the product
	 * @param operation
	 *             Either INSTALL or UNINSTALL
	 */
	public ConfigurationServiceHelper(ConfigurationParameters configParameters, AppServerParams appserver, UserItem userItem, String installationId, Operation operation) {
		
		// Must run before augmentUserItem, which reads the user, password and creation flag
		// computed here.
		setAdminUserValues(configParameters, installationId, appserver, operation);
		
		augmentUserItem(userItem);
				
	}
	
	/**
	 * Check if User password for Configuration REST Services is already defined in
	 * Liberty or Tomcat server.xml configuration file, or not
	 * (WAS implementation is currently managed by the product and the server configuration is not
	 * used at all to hold user's credentials).
	 * @param appserver the application server parameters
     * @param installationId the product installation identifier
	 */
	private void checkConfigAdminExistence(AppServerParams appserver, String installationId) {
		if ( appserver != null ) {
			if ( appserver.isWasLiberty() ) {
				File serverDir = WASLibertyUtil.getLibertyServerPathFile(appserver.wasLiberty_rootDir, appserver.wasLiberty_serverInstance);
				File serverFile = new File(serverDir, "server.xml" );
				// Local entries are looked up per installationId, so each installation on the same
				// server keeps its own credentials.
				configAdminUserAlreadyDefined = WASLibertyUtil.getLocalJNDIEntryValue( serverFile, "mfp.config.service.user", installationId );
				configAdminPasswordAlreadyDefined = WASLibertyUtil.getLocalJNDIEntryValue( serverFile, "mfp.config.service.password", installationId );
			} else if ( appserver.isTomcat() ) {
				// Tomcat keeps server.xml under conf in its install directory.
				File serverDir = new File(appserver.tomcat_installDir, "conf");
				File serverFile = new File(serverDir, "server.xml");
				configAdminUserAlreadyDefined = TomcatUtil.getLocalJNDIEntryValue( serverFile, "mfp.config.service.user", installationId );
				configAdminPasswordAlreadyDefined = TomcatUtil.getLocalJNDIEntryValue( serverFile, "mfp.config.service.password", installationId );
			}
			
			// WAS full profile reads nothing, so both values stay null and the flag is false. The
			// default or task values are then used.
			setConfigAdminAlreadyDefined( (configAdminUserAlreadyDefined != null && configAdminPasswordAlreadyDefined != null) );
		}
	}
	
	/**
	 * Computes the configuration user, its password and whether it must be created.
	 * @param configParameters the parameters given to the task
	 * @param installationId the product installation identifier
	 * @param appserver the application server parameters
	 * @param operation the current operation
	 */
	private void setAdminUserValues( ConfigurationParameters configParameters, String installationId, AppServerParams appserver, Operation operation ) {
		if ( operation != Operation.UNINSTALL ) {
			// Existing entries are read on install and update. On uninstall the flag stays false.
			checkConfigAdminExistence(appserver, installationId);
		}
		if (operation != Operation.UNINSTALL && isConfigAdminAlreadyDefined()) {
	        // We must take the values that are already defined in the server configuration
			configAdminUser = configAdminUserAlreadyDefined;
			configAdminPassword = configAdminPasswordAlreadyDefined;
			// The creation flag comes from the registry lookup, not from the task parameters.
			createConfigAdminUser = !isConfigAdminInUserRegistry(appserver);
	    } else {
	    	// Default values management (for installation and uninstallation)
	    	if ( configParameters.getConfigAdminUser()==null ) { // Configuration user not given
	    		configAdminUser = makeDefaultConfigServiceUserName(installationId); // e.g. configUser_mfp
	    		configAdminPassword = WASUtil.computeFreshPassword();
	    		createConfigAdminUser = true;
	    	} else { // Configuration user given
	    		configAdminUser = configParameters.getConfigAdminUser();
	    		// A decoded password, when present, takes precedence over the password attribute
	    		// as given.
	    		configAdminPassword =( (configParameters.getDecodedPassword() != null)? String.valueOf(configParameters.getDecodedPassword()) : configParameters.getConfigAdminPassword());
	    		createConfigAdminUser = configParameters.isCreateConfigAdminUser();
	    	}
	    }
	}
	
	/**
	 * Compute a default user name based on the installation identifier
	 * @param installationId
	 * @return The default name for the configuration user to be used
	 */
	public static String makeDefaultConfigServiceUserName(String installationId) {
		String userName = DEFAULT_CONFIG_USER_NAME;
		String suffix = "";
		// A null or empty id gives plain "configUser". For example, id "mfp" gives
		// "configUser_mfp".
		if ( installationId != null && !("".equals(installationId)) ) {
			suffix = "_" + installationId;
		}
		userName += suffix;
		return userName;
	}
	
	/**
	 * @return a new list of properties, being the union of the input list and the auto-generated properties required to connect to
	 *         the configuration service.
	 * @param userProperties
     * @param appserver
	 */
	public List<JNDIProperty> augmentAdminAppJNDIProperties(List<JNDIProperty> userProperties, AppServerParams appserver) {
		HashMap<String, String> configServiceProps = new LinkedHashMap<String, String>();
		
		configServiceProps.put("mfp.config.service.user", configAdminUser);
				
		// The password is encoded for Liberty (unless already defined) and for WAS full profile, kept as is otherwise
		configServiceProps.put("mfp.config.service.password", (appserver.isWasLiberty() && ! isConfigAdminAlreadyDefined())?
				encryptConfigServicePasswordForLiberty(appserver) :
				appserver.isWasFullProfile() ? encryptConfigServicePasswordForWAS(appserver) : configAdminPassword);

		return JNDIProperty.merge(userProperties, configServiceProps, true);
	}
	
	/**
	 * @return a new security role item with a user in the 'configadmin' role
	 */
	public SecurityRoleItem makeConfigSecurityRoleItem() {
		SecurityRoleItem roles = new SecurityRoleItem(getConfigSecurityRole());
		// The role name must match the one returned by getConfigSecurityRole.
		roles.addUserToRole(configAdminUser, "configadmin");
		
		return roles;
	}
	
	
	 /** 
     * Returns the configuration service roles.
     * @return an array with security roles.
     */
  public static  String[] getConfigSecurityRole(){
      // A new array on every call, so a caller may change it without affecting others.
      return new String[]{"configadmin"};
  }
	
	/**
	 * Add the properties for the controlled access to the user items
	 */
	private void augmentUserItem(UserItem userItem){
		try {
			// Only added when the user must be created. Existing registry users are left alone.
			if(createConfigAdminUser == true){
				userItem.addUser(configAdminUser, configAdminPassword);
			}
		} catch (UserItem.UserItemException uie) {
			throw new BuildException(uie.getMessage());
		}
	}
	
	/**
	 * Encodes the configuration service password for WAS with the 'xor' algorithm.
	 * @param appserver
	 * @return the cleartext password if for Liberty or Tomcat, else the password encoded with WAS algorithm (xor) 
	 */
	private String encryptConfigServicePasswordForWAS(AppServerParams appserver)  {
		// Liberty and Tomcat keep the password in clear text here.
		if ( appserver != null && (appserver.isWasLiberty() || appserver.isTomcat()) ) {
			// For Liberty and Tomcat, the password is kept in clear text
			return configAdminPassword;
		}
		// The fallback: if encoding fails, the clear password is returned unchanged.
		String encoded = configAdminPassword;
		
		try {
			encoded = WASUtil.encodePassword( appserver.was_installDir, configAdminPassword, "xor" );
		} catch (Exception e) {
			// The password is masked in the message before printing. A null message prints as
			// empty.
			String message = (e.getMessage() == null) ? "" : e.getMessage().replace(configAdminPassword, "************");
			System.out.println( "Failed to encode password for WAS: " + e.getClass().getName() + " " + message );
		}
		return encoded;
	}
	
	/**
	 * @param appserver
	 * @return The encrypted password to be put in the properties file
	 */
	private String encryptConfigServicePasswordForLiberty(AppServerParams appserver)  {
		if ( appserver != null && !appserver.isWasLiberty() ) {
			return configAdminPassword;
		}
		String encoded = configAdminPassword;
		
		try {
			String aesKey = null;
			// The clear AES key is passed only when one is configured. Otherwise encodePassword
			// receives null.
			if ( appserver.getLibertyAESKey() != null ) {
				aesKey = appserver.getClearLibertyAESKey();
			}
			encoded = WASLibertyUtil.encodePassword( appserver.was_installDir, configAdminPassword, appserver.getLibertyPasswordEncoding(), aesKey );
		} catch (Throwable t) {
			String message = (t.getMessage() == null) ? "" : t.getMessage().replace(configAdminPassword, "************");
			System.out.println( "Failed to encode password for Liberty: " + message );
		}
		return encoded;
	}
	
	/**
	 * Check if configuration user is registered in specific registry. At this time Liberty and Tomcat is implemented
	 * @param appserver
	 * @return true if the user was found in the registry
	 */
	private boolean isConfigAdminInUserRegistry(AppServerParams appserver) {
		boolean userFound = false;
		if ( appserver.isWasLiberty() ) {
			File serverDir = WASLibertyUtil.getLibertyServerPathFile(appserver.wasLiberty_rootDir, appserver.wasLiberty_serverInstance);
			userFound = WASLibertyUtil.isUserInBasciRegistry(serverDir, configAdminUser);
			
		} else if ( appserver.isTomcat() ) {
			userFound = TomcatUtil.isUserInUserRegistry(appserver.tomcat_installDir, configAdminUser);
			
		}
		return userFound;
	}
	

	/**
	 * Returns true if User password for Configuration REST services is already defined in
	 * Liberty or Tomcat configuration (server.xml), or not (WAS implementation currently managed
	 * by the product and the server configuration is not used at all to hold user's credentials).
	 * 
	 * @return the 'configAdminAlreadyDefined'
	 */
	private boolean isConfigAdminAlreadyDefined() {
		return configAdminAlreadyDefined;
	}
	
	/**
	 * Set if User password for Configuration REST services is already defined in
	 * Liberty or Tomcat configuration (server.xml), or not (WAS implementation currently managed
	 * by the product and the server configuration is not used at all to hold user's credentials).
	 * 
	 * @param configAdminAlreadyDefined the configAdminAlreadyDefined to set
	 */
	private void setConfigAdminAlreadyDefined(boolean configAdminAlreadyDefined) {
		this.configAdminAlreadyDefined = configAdminAlreadyDefined;
	}
	
}
