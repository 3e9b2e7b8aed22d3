/*
 * Sends push notifications through per-environment connections and keeps those connections in line
 * with the current credentials. The http2Enabled setting, read once in the constructor, decides
 * which of two maps holds the connections: the applications map with Netty-based connections, or
 * the notNoopApplications map with ApplicationConnection objects. Every register, send, lookup,
 * maintain and retain method branches on that same flag and touches only the matching map.
 * Connection freshness is judged by comparing the stored connection's last-update timestamp with
 * the one in the supplied credentials. The maintain method removes devices that a connection
 * reports as inactive, unless the device was updated after the inactive report.
 */
package com.ibm.mfp.push.server.notification.apns;

import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.common.Utils;
import com.ibm.mfp.push.server.core.PushServiceImpl;
import com.ibm.mfp.push.server.core.api.PushApnsEnvironmentInfo;
import com.ibm.mfp.push.server.core.api.PushConfig;
import com.ibm.mfp.push.server.core.api.PushEnvironmentInfo;
import com.ibm.mfp.push.server.entities.PushDevice;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.notification.Mediator;
import com.ibm.mfp.push.server.notification.Notification;
import com.ibm.mfp.push.server.notification.nettyapns.NettyApplicationConnection;
import com.ibm.mfp.push.server.notification.nettyapns.NettyProxy;

import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class APNSMediator extends Mediator {

	private static final PushWorksLogger logger = new PushWorksLogger(APNSMediator.class, BaseLogger.MessagesBundles.CORE);
	/**
	 * Set from configuration in the constructor and never changed afterwards.
	 */
	private boolean isSimulated=false;
	/**
	 * Connections keyed by environment id, used only when http2Enabled is true.
	 */
	private final Map<String, ApnsApplicationConnection> applications = new HashMap<String, ApnsApplicationConnection>();
	/**
	 * Connections keyed by environment id, used only when http2Enabled is false.
	 */
	private final Map<String, ApplicationConnection> notNoopApplications = new HashMap<String, ApplicationConnection>();
	private Proxy proxy;
	private int connectionIdleTimeout=0;
	private PasswordAuthentication socksCredentials = null;
	/**
	 * Holds the application id from the most recent registerEnvironment call; retainEnvironments
	 * passes it on when it registers again.
	 */
	String applicationId;
	private boolean proxyEnabled;
	/**
	 * Rebuilt on each HTTP/2 registration, so the latest registration's instance is the one held
	 * here.
	 */
	private NettyProxy nettyProxy;
	/**
	 * Chooses between the two connection maps for the life of the mediator, since it is only read
	 * in the constructor.
	 */
	boolean http2Enabled = false;

	public boolean isSimulated(){
		return isSimulated;
	}


	public APNSMediator(PushServiceImpl pushService) {
		super(pushService);
		 proxyEnabled = pushConfig.getBoolean("mfp.push.apns.proxy.enabled");
		http2Enabled= pushConfig.getBoolean("mfp.push.apns.http2.enabled");
		logger.debug("APNSMediator", "proxyEnabled : "+ proxyEnabled);
		logger.debug("APNSMediator", "after HTTP2 User : "+ http2Enabled);
		// The java.net Proxy and SOCKS credentials are built only for the non-HTTP/2 path; the
		// HTTP/2 path reads the same proxy settings again in registerEnvironment.
		if (proxyEnabled && !http2Enabled) {
			String proxyTypeStr = pushConfig.getProperty("mfp.push.apns.proxy.type");
			String proxyHost = pushConfig.getProperty("mfp.push.apns.proxy.host");
			int proxyPort = pushConfig.getInt("mfp.push.apns.proxy.port");
			String proxyUser = pushConfig.getProperty("mfp.push.apns.proxy.user");
			String proxyPassword = pushConfig.getProperty("mfp.push.apns.proxy.password");

			// Proxy.Type.valueOf needs the exact constant name (DIRECT, HTTP or SOCKS); any other
			// string throws IllegalArgumentException and a null string throws
			// NullPointerException, failing construction.
			this.proxy = new Proxy(Proxy.Type.valueOf(proxyTypeStr), new InetSocketAddress(proxyHost, proxyPort));
			logger.debug("APNSMediator", "Proxy User : "+ proxyUser);
			// Credentials are created only when both user and password are configured; otherwise
			// socksCredentials stays null.
			if(proxyUser != null && proxyPassword != null){
				this.socksCredentials = new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
				logger.debug("APNSMediator", "Created Socks Credentials : Proxy User :"+ this.socksCredentials.getUserName());
			}
		}

		// Falls back to 0 when the setting is absent.
		this.connectionIdleTimeout = pushConfig.getInt("mfp.push.apns.connectionIdleTimeout", 0);

		// Only a case-insensitive "true" turns simulation on; any other value or a missing key
		// leaves it off.
		if ("true".equalsIgnoreCase((String)pushConfig.get("mfp.push.apns.simulation.enabled"))) {
			isSimulated=true;
		}
		}
	/**
	 * Replaces any existing connection for the environment: the old one is removed and
	 * disconnected first, so a map never holds two connections for one id. Both this and
	 * unregisterEnvironment lock the mediator, so a registration and an unregistration never
	 * interleave.
	 */
	@Override
	public synchronized void registerEnvironment(String environmentId, PushEnvironmentInfo credentials, String applicationId) {
		this.applicationId = applicationId;
		unregisterEnvironment(environmentId);
		logger.debug("registerEnvironment()", "Registering a new APS connection for environment " + environmentId);
		if(http2Enabled){
			// Proxy address and user details are set on the NettyProxy only when the proxy is
			// enabled; otherwise the connection gets a NettyProxy with none of them set.
			nettyProxy = new NettyProxy();
			if (proxyEnabled) {
			String proxyHost = pushConfig.getProperty("mfp.push.apns.proxy.host");
			int proxyPort = pushConfig.getInt("mfp.push.apns.proxy.port");
			nettyProxy.setSocketAddress(new InetSocketAddress(proxyHost, proxyPort));
			nettyProxy.setApnsProxyUserName(pushConfig.getProperty("mfp.push.apns.proxy.user"));
			nettyProxy.setApnsProxyPassword(pushConfig.getProperty("mfp.push.apns.proxy.password"));
		}

		// The development endpoint and port settings are used for this connection; a port value
		// that is not a number makes Integer.parseInt throw NumberFormatException.
		this.applications.put(environmentId,new NettyApplicationConnection(this,environmentId,(PushApnsEnvironmentInfo)credentials,getConfig().getProperty("mfp.push.apns.development.endpoint"),Integer.parseInt(getConfig().getProperty("mfp.push.apns.development.port")),nettyProxy));
		}else{
			notNoopApplications.put(environmentId, new ApplicationConnection(this, (PushApnsEnvironmentInfo)credentials, this.socksCredentials, applicationId));
		}
	}

	public final PushConfig getConfig(){
		return pushConfig;
	}

	/**
	 * Removing an unknown id is a no-op, which lets registerEnvironment call this unconditionally.
	 */
	@Override
	public synchronized void unregisterEnvironment(String environmentId) {
		if(http2Enabled){
			ApnsApplicationConnection connection = this.applications.remove(environmentId);
			if(connection != null) {
				connection.disconnect();
			}
		}else{
			ApplicationConnection connection = this.notNoopApplications.remove(environmentId);
			if(connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Looks up the connection for the notification's environment in the active map and either
	 * sends through it or records an "appNotRegistered" failure.
	 */
	@Override
	public void sendNotification(Notification notification) {
		// Throws ClassCastException if the notification is not an APNSNotification.
		APNSNotification apnsnotification = (APNSNotification)notification;
		String environmentId = notification.getEnvironmentId();
		String applicationId = notification.getApplicationId();
		logger.debug("sendNotification()", "Get the application connection for the environment Id " + environmentId);
		if(http2Enabled){
			ApnsApplicationConnection connection = this.applications.get(environmentId);
			logger.debug("sendNotification", "connection is "+connection);
			// With no connection registered, the error counter is raised and a dispatch failure
			// event is fired, and nothing is sent.
			if (connection == null) {
				logger.error("sendNotification", "logger.apnsNotRegistered" , environmentId);
				incrementMessageErrorsCount(applicationId, notification.getTagId(), "appNotRegistered");
				fireMsgDispatchFailureEvent(notification.getNotificationId(), notification.getBatchNumber(), "appNotRegistered");
			} else {
				connection.sendNotification(apnsnotification);
				logger.debug("APNSMediator", "sendNotification() : "+ http2Enabled);
				// The sent count is raised only after the connection's send call returns without
				// throwing.
				incrementMessageSentCount(applicationId, notification.getTagId());
			}
	}else{
		ApplicationConnection connection = this.notNoopApplications.get(environmentId);
			if (connection == null) {
				logger.error("sendNotification", "logger.apnsNotRegistered" , environmentId);
				incrementMessageErrorsCount(applicationId, notification.getTagId(), "appNotRegistered");
				fireMsgDispatchFailureEvent(notification.getNotificationId(), notification.getBatchNumber(), "appNotRegistered");
			} else {
				connection.sendNotification(apnsnotification);
				logger.debug("APNSMediator", "sendNotification() : "+ http2Enabled);
				incrementMessageSentCount(applicationId, notification.getTagId());
			}
	}
	}

	/**
	 * For each connection, fires one purge event with every inactive token, then deletes devices
	 * one by one.
	 */
	@Override
	public void maintain() {
		logger.debug("APNSMediator", "maitain ()   : "+ http2Enabled);
		if(http2Enabled){
			for (Map.Entry<String, ApnsApplicationConnection> application : this.applications.entrySet()) {
				Map<String, Date> inactiveDevices = ((NettyApplicationConnection) application.getValue()).getInactiveDevices();
				fireInactiveDevicePurgeEvent(application.getKey(), inactiveDevices.keySet());
				for (String token : inactiveDevices.keySet()) {
					Date feedbackEntryTime = inactiveDevices.get(token);
					// Tokens are lower-cased for the lookup, matching the lower-casing in
					// deleteDeviceSubscriptionByToken.
					PushDevice pushDevice = getPushService().getDeviceByToken(application.getKey(), token.toLowerCase());
					if(pushDevice == null) {
						continue;
					}
					Date deviceLastUpdatedTime = Utils.parseTimeStamp(pushDevice.getLastUpdatedTime());
					// A device updated after the time it was reported inactive is kept; when its
					// last-updated time parses to null, it is deleted.
					if(deviceLastUpdatedTime != null && deviceLastUpdatedTime.after(feedbackEntryTime)) {
						continue;
					}
					logger.debug("maintain", "Deleting inactive device with token - " + token);
					deleteDeviceSubscriptionByToken(token);
				}
			}
	}else{
		for (Map.Entry<String, ApplicationConnection> application : this.notNoopApplications
				.entrySet()) {
			Map<String, Date> inactiveDevices = application.getValue()
					.getInactiveDevices();
			fireInactiveDevicePurgeEvent(application.getKey(),
					inactiveDevices.keySet());
			for (String token : inactiveDevices.keySet()) {
				Date feedbackEntryTime = inactiveDevices.get(token);
				PushDevice pushDevice = getPushService().getDeviceByToken(
						application.getKey(), token.toLowerCase());
				if (pushDevice == null) {
					continue;
				}
				Date deviceLastUpdatedTime = Utils.parseTimeStamp(pushDevice
						.getLastUpdatedTime());
				if (deviceLastUpdatedTime != null
						&& deviceLastUpdatedTime.after(feedbackEntryTime)) {
					continue;
				}
				logger.debug("maintain", "Deleting inactive device with token - "
						+ token);
				deleteDeviceSubscriptionByToken(token);
			}
		}
	}
}

	/**
	 * Lower-cases the token before deleting, so mixed-case tokens reported by a connection still
	 * match.
	 */
	@Override
	protected void deleteDeviceSubscriptionByToken(String token) {
		super.deleteDeviceSubscriptionByToken(token.toLowerCase());
	}

	protected void deleteDeviceSubscriptionByTokenWithContext(String token) {
		deleteDeviceSubscriptionByToken(token);
	}

	@Override
	public Platform getPlatform() {
		return Platform.A;
	}

	/**
	 * Returns a read-only view of the active map's keys, so it follows later registrations and
	 * removals.
	 */
	@Override
	public Collection<String> getRegisteredEnvironments() {
		logger.debug("APNSMediator", "maitain ()  : "+ http2Enabled);
		if (http2Enabled) {
			return Collections.unmodifiableCollection(this.applications.keySet());
		}
		return Collections.unmodifiableCollection(this.notNoopApplications.keySet());
	}

	@Override
	public int getMaxConnections() {
		// Defaults to 3 and never goes below 1: a configured 0 or -2 gives 1, a configured 5 gives
		// 5.
		int maxConnections = this.pushConfig.getInt("mfp.push.apns.connections", 3);
		return maxConnections > 1 ? maxConnections : 1;
	}

	@Override
	protected int getMaxThreads() {
		return 1;
	}


	protected Proxy getProxy() {
		return proxy;
	}

	public int getConnectionIdleTimeout() {
		return connectionIdleTimeout;
	}

	/**
	 * Answers whether the environment has a connection whose certificate matches the supplied
	 * credentials. Returns false when no connection exists or when both timestamps parse to
	 * different instants, and true when they are equal or when either timestamp is null.
	 */
	@Override
	public boolean isRegistered(String environmentId, PushEnvironmentInfo ps) {
		logger.debug("APNSMediator", "isRegistered () : "+ http2Enabled);
		if(http2Enabled){
			if (this.applications.containsKey(environmentId)) {
				logger.debug("isRegistered()", "Check if the cetificate is updated for environment " + environmentId);
				PushApnsEnvironmentInfo apnsCredentials = (PushApnsEnvironmentInfo)ps;
				try {
					String currentConnectionDateAsString = this.applications.get(environmentId).getLastUpdateTime();

					if(currentConnectionDateAsString == null) {
						return true;
					}
					String newConnectionDateAsString = apnsCredentials.getLastUpdatedTime();
					if(newConnectionDateAsString == null) {
						return true;
					}

					logger.debug("isRegistered()","The previous date is " + currentConnectionDateAsString + " and the new date is "
							+ newConnectionDateAsString + " for the envID " + environmentId);

					// A new formatter on each call, since SimpleDateFormat keeps internal state
					// and is not thread-safe; the format is read in UTC.
					DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
					dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date currentConnectionDate = dateFormat.parse(currentConnectionDateAsString);
					Date newConnectionDate = dateFormat.parse(newConnectionDateAsString);

					if (currentConnectionDate.equals(newConnectionDate)) {
						return true;
					}
					else {
						return false;
					}

				} catch (ParseException e) {
					// When either timestamp cannot be parsed, control falls through and the method
					// returns true.
					e.printStackTrace();
				}
			}
			else
			{
				// An environment with no connection is reported as not registered, so the caller
				// can register it.
				return false;
			}
			return true;
		}

		// Same date comparison as the HTTP/2 branch, applied to the non-HTTP/2 map.
		if(this.notNoopApplications.containsKey(environmentId)) {

			logger.debug("isRegistered() ", "Check if the cetificate is updated for environment " + environmentId);
			PushApnsEnvironmentInfo apnsCredentials = (PushApnsEnvironmentInfo)ps;
			try {
				String currentConnectionDateAsString = this.notNoopApplications.get(environmentId).getLastUpdateTime();

				if(currentConnectionDateAsString == null) {
					return true;
				}
				String newConnectionDateAsString = apnsCredentials.getLastUpdatedTime();
				if(newConnectionDateAsString == null) {
					return true;
				}

				logger.debug("isRegistered()","The previous date is " + currentConnectionDateAsString + " and the new date is "
						+ newConnectionDateAsString + " for the envID " + environmentId);

				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date currentConnectionDate = dateFormat.parse(currentConnectionDateAsString);
				Date newConnectionDate = dateFormat.parse(newConnectionDateAsString);

				if (currentConnectionDate.equals(newConnectionDate)) {
					return true;
				}
				else {
					return false;
				}

			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		else
		{
			return false;
		}
		return true;
	}

	/**
	 * Brings the active map in line with envMap: connections whose id is missing from envMap are
	 * unregistered, and those whose certificate timestamp changed are registered again.
	 */
	@Override
	public void retainEnvironments(Map<String, PushEnvironmentInfo> envMap) {
		Set<String> envIds = envMap.keySet();
		if(http2Enabled){
			logger.debug("retainEnvironments()", "Retain Environments " + envIds.size() + " app envs " + applications.size());
		// Iterates over a copy of the keys, so the loop does not walk the live key set while
		// unregister or register may change the map.
		Set<String> presentKeys = new HashSet<String>(this.applications.keySet());
			   for(String presentEnvId : presentKeys) {
					if(!envIds.contains(presentEnvId)) {
						logger.debug("retainEnvironments()", "The certificate is deleted for envId " + presentEnvId);
						unregister(presentEnvId);
					}
					else {
						PushEnvironmentInfo pushCredentials = envMap.get(presentEnvId);
						// Only credentials reporting Platform.A are compared; an entry with any
						// other platform is left as it is.
						if(pushCredentials.getPlatform()== Platform.A) {
							PushApnsEnvironmentInfo apnsCredentials = (PushApnsEnvironmentInfo)pushCredentials;
							try {
								String currentConnectionDateAsString = this.applications.get(presentEnvId).getLastUpdateTime();
								if(currentConnectionDateAsString == null) {
									continue;
								}
								String newConnectionDateAsString = apnsCredentials.getLastUpdatedTime();
								if(newConnectionDateAsString == null) {
									continue;
								}
								DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
								dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
								Date currentConnectionDate = dateFormat.parse(currentConnectionDateAsString);
								Date newConnectionDate = dateFormat.parse(newConnectionDateAsString);

								// Differing timestamps cause a fresh registration using the
								// application id kept from the last registerEnvironment call.
								if (!(currentConnectionDate.equals(newConnectionDate))) {
									logger.debug("retainEnvironments()", "Registering again with a new certificate for the envId " + presentEnvId);
									register(presentEnvId, apnsCredentials,this.applicationId);
								}

							} catch (ParseException e) {
								e.printStackTrace();
								// A timestamp that cannot be parsed leaves that connection
								// unchanged and moves on to the next environment.
								continue;
							}
						}
					}

				}

			}else{
			// Same retain logic as the HTTP/2 branch, applied to the non-HTTP/2 map.
			Set<String> presentKeys = new HashSet<String>(this.notNoopApplications.keySet());
			for(String presentEnvId : presentKeys) {
				if(!envIds.contains(presentEnvId)) {
					logger.debug("retainEnvironments()", "The certificate is deleted for envId " + presentEnvId);
					unregister(presentEnvId);
				}
				else {
					PushEnvironmentInfo pushCredentials = envMap.get(presentEnvId);
					if(pushCredentials.getPlatform()== Platform.A) {
						PushApnsEnvironmentInfo apnsCredentials = (PushApnsEnvironmentInfo)pushCredentials;
						try {
							String currentConnectionDateAsString = this.notNoopApplications.get(presentEnvId).getLastUpdateTime();
							if(currentConnectionDateAsString == null) {
								continue;
							}
							String newConnectionDateAsString = apnsCredentials.getLastUpdatedTime();
							if(newConnectionDateAsString == null) {
								continue;
							}
							DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
							dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
							Date currentConnectionDate = dateFormat.parse(currentConnectionDateAsString);
							Date newConnectionDate = dateFormat.parse(newConnectionDateAsString);

							if (!(currentConnectionDate.equals(newConnectionDate))) {
								logger.debug("retainEnvironments()", "Registering again with a new certificate for the envId " + presentEnvId);
								register(presentEnvId, apnsCredentials,this.applicationId);
							}

						} catch (ParseException e) {
							e.printStackTrace();
							continue;
						}
					}
				}

			}
		}
	}

}
