/*
 * Configures JMX for a Liberty Collective. The server is built either as a controller, which takes
 * a JMX parameter, or as a member, which takes none, and the appserver must be flagged for that
 * same role. The overrides fill the collective admin name, password and create flag from the
 * appserver parameters. They add that admin to the user item when creation is enabled. They then
 * build JNDI properties that point admin JMX at the controller's own HTTPS endpoint, or, for a
 * member, at its configured controller host and port.
 */
package com.ibm.ralsalor.config.helper.appserver;

import com.ibm.ralsalor.config.ant.appserver.internal.AppServerParams;
import com.ibm.ralsalor.config.ant.appserver.internal.Operation;
import com.ibm.ralsalor.config.ant.appserver.types.JMXParameter;
import com.ibm.ralsalor.config.ant.appserver.types.JNDIProperty;
import com.ibm.ralsalor.config.util.appserver.Endpoint;
import com.ibm.ralsalor.config.util.appserver.WASLibertyUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;

import org.apache.tools.ant.BuildException;

/**
 * Liberty Collective version of {@link AnyAppServerJMXItem} 
 */
public class LibertyCollectiveJMXItem extends AnyAppServerJMXItem {

	// Configuration of a Liberty Collective controller.
	public LibertyCollectiveJMXItem(JMXParameter jmxParam, AppServerParams appserver, UserItem userItem, Operation operation) throws IllegalStateException {
		// If the appserver is not flagged as collective controller, construction fails with
		// IllegalStateException.
		super(jmxParam, appserver, userItem, operation);
		if (!isControllerConfig())
			throw new IllegalStateException();
	}
	
	// Configuration of a Liberty Collective member.
	public LibertyCollectiveJMXItem(AppServerParams appserver, UserItem userItem, Operation operation) throws IllegalStateException {
		// A member passes no JMX parameter and must be flagged as collective member, otherwise
		// IllegalStateException is thrown.
		super(null, appserver, userItem, operation);
		if (!isMemberConfig())
			throw new IllegalStateException();
	}
	
	private boolean isControllerConfig() {
		return appserver.isLibertyCollectiveController();
	}

	private boolean isMemberConfig() {
		return appserver.isLibertyCollectiveMember();
	}

	
	@Override
	protected void setLibertyValues(JMXParameter jmxParam, Operation operation) {
		if (isControllerConfig())
			super.setLibertyValues(jmxParam, operation);
		else if (isMemberConfig()) {
			// Members get no Liberty admin credentials from a JMX parameter, so both are set to
			// empty strings.
			libertyAdminUser = "";
			libertyAdminPassword = "";
		}
		if (isControllerConfig() || isMemberConfig()) {
			// Both roles read these from the appserver parameters. Boolean.valueOf yields false
			// for anything but a case-insensitive "true", including null.
			this.controllerAdminName = appserver.collectiveAdminName;
			this.controllerAdminPwd = appserver.collectiveAdminPwd;
			this.createControllerAdmin = Boolean.valueOf(appserver.createCollectiveAdmin);
		}
	}
	
	@Override
	protected void augmentUserItem(UserItem userItem) {
		if (isControllerConfig())
			super.augmentUserItem(userItem);
		if (isControllerConfig() || isMemberConfig())
			try {
				// The user is added only when creation is enabled. A UserItem failure is rethrown
				// as BuildException with its message, so the Ant build stops.
				if (this.createControllerAdmin)
					userItem.addUser(this.controllerAdminName , this.controllerAdminPwd);
			} catch (UserItem.UserItemException uie) {
				throw new BuildException(uie.getMessage());
			}
	}
	
	@Override
	/* Need to get the correct information from the server.xml file to support automated field detection. */
	protected void computeLibertyProps() throws BuildException {
		File serverDir = appserver.getLibertyServerDir();
		
		// Both roles require the HTTPS endpoint, though only the controller uses its host and
		// port. A missing endpoint aborts with the absolute server.xml path.
		Endpoint httpsEndpoint = WASLibertyUtil.getEndpoint(serverDir, true, true);
		if (httpsEndpoint == null) {
			throw new BuildException(MessageFormat.format("The Liberty HTTPS endpoint is not configured. An attribute ''httpsPort'' is missing in the ''httpEndPoint'' element in the file ''{0}''.", new Object[] {
					new File(serverDir, "server.xml").getAbsolutePath() }));
		}
		
		libertyJNDIProps.put("mfp.topology.platform", String.valueOf(AppServerParams.topology_platform.Liberty));
		
		// For Collective runtime we need to set also information for the Controller
		if (appserver.isLibertyCollectiveTopology()) {
			// Collective topology always sets cluster mode. Outside it, only the platform property
			// is written.
			libertyJNDIProps.put("mfp.topology.clustermode", String.valueOf(AppServerParams.topology_clusterMode.Cluster));
			
			if (appserver.isLibertyCollectiveController()) {
				// For LibertyCollective Controller point to itself
				libertyJNDIProps.put("mfp.admin.jmx.host",   httpsEndpoint.getHost());
				libertyJNDIProps.put("mfp.admin.jmx.port",   httpsEndpoint.getPort());
				libertyJNDIProps.put("mfp.admin.jmx.user",   this.libertyAdminUser);
				libertyJNDIProps.put("mfp.admin.jmx.pwd",    this.libertyAdminPassword);
				// The controller's server id is the fixed string "controller", while a member uses
				// its configured collectiveMember_serverId.
				libertyJNDIProps.put("mfp.admin.serverid","controller");
			}
			// LibertyCollective Member
			else if (appserver.isLibertyCollectiveMember()) {
				libertyJNDIProps.put("mfp.admin.jmx.host",   appserver.collectiveMember_controllerHost);
				libertyJNDIProps.put("mfp.admin.jmx.port",   appserver.collectiveMember_controllerPort);
				libertyJNDIProps.put("mfp.admin.jmx.user",   this.appserver.collectiveAdminName);
				libertyJNDIProps.put("mfp.admin.jmx.pwd",    this.appserver.collectiveAdminPwd);
				libertyJNDIProps.put("mfp.admin.serverid",this.appserver.collectiveMember_serverId);
			}
		}
	}
	
	@Override
	public List<JNDIProperty> augmentJNDIProperties(List<JNDIProperty> userProperties) {
		// Each call rewrites the properties into libertyJNDIProps; the user list is returned as
		// passed in.
		computeLibertyProps();
		return userProperties;
	}
	
	public String getControllerAdminName() { 
		return this.controllerAdminName; 
	}
	public String getControllerAdminPwd() { 
		return this.controllerAdminPwd; 
	}
	
	private String controllerAdminName;
	private String controllerAdminPwd;
	/**
	 * Replaced in setLibertyValues whenever the role is controller or member.
	 */
	private boolean createControllerAdmin = true; // by default it creates the admin user at the Controller
}
