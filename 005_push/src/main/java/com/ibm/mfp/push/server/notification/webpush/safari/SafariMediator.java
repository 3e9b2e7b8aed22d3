/*
 * Routes Safari web push notifications to APNs through one connection per push environment. The
 * connections are kept either as HTTP/2 NettyApplicationConnections in applications or as
 * ApplicationConnections in notNoopApplications, chosen by the http2Enabled flag set in the
 * constructor. registerEnvironment opens a connection after closing any earlier one for the same
 * environment id, and sendNotification, maintain, isRegistered, retainEnvironments and
 * getRegisteredEnvironments each read only the map that the flag selects. maintain purges device
 * subscriptions that APNs reported inactive and that were not renewed since. isRegistered and
 * retainEnvironments compare credential update times to tell whether a connection is stale.
 */
package com.ibm.mfp.push.server.notification.webpush.safari;

import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.common.Utils;
import com.ibm.mfp.push.server.core.PushServiceImpl;
import com.ibm.mfp.push.server.core.api.PushConfig;
import com.ibm.mfp.push.server.core.api.PushEnvironmentInfo;
import com.ibm.mfp.push.server.core.api.SafariWebPushEnvironmentInfo;
import com.ibm.mfp.push.server.entities.PushDevice;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.notification.Mediator;
import com.ibm.mfp.push.server.notification.Notification;
import com.ibm.mfp.push.server.notification.apns.ApplicationConnection;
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
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Implementation of a {@link Mediator} which is responsible for communication with APNs for Safari web push notifications.
 *
 */

public class SafariMediator extends Mediator {

	private static final PushWorksLogger logger = new PushWorksLogger(SafariMediator.class, BaseLogger.MessagesBundles.CORE);

	/**
	 * apns:simulation:enabled property values
	 */
	private boolean isSimulated = false;

	/**
	 * Map of registered application connections for each app context.
	 */
	private final Map<String, SafariApplicationConnection> applications = new HashMap <String, SafariApplicationConnection >();
	/**
	 * Connections of the non-HTTP/2 kind, keyed by environment id; registerEnvironment fills this
	 * map instead of applications when http2Enabled is false.
	 */
	private final Map<String, ApplicationConnection> notNoopApplications = new HashMap <String, ApplicationConnection >();

	/**
	 * Proxy used for APNs connections.
	 */
	private Proxy proxy;
	/**
	 * Default idle timeout of APNS connection
	 */
	private int connectionIdleTimeout= 0;
	
	/**
	 * An instance of socks credentials to enable proxy 
	 */
	private PasswordAuthentication socksCredentials = null;
	
	/**
	 * Application id from the latest registerEnvironment call; retainEnvironments re-registers
	 * every changed environment with this single value.
	 */
	String applicationId;
	
	/** Is it going through proxy */
	private boolean proxyEnabled;
	
	/**
	 * Settings for the Apple HTTP/2 based APNs.
	 */
	private NettyProxy nettyProxy;

	/**
	 * Decides, in each method here, which of the two connection maps is used, and whether proxy
	 * settings become a java.net.Proxy in the constructor or a NettyProxy at each registration.
	 */
	boolean http2Enabled =false;

	public SafariMediator(PushServiceImpl pushService) {
		
		super(pushService);
		
		proxyEnabled = pushConfig.getBoolean("mfp.push.apns.proxy.enabled");
		http2Enabled = pushConfig.getBoolean("mfp.push.apns.http2.enabled");
		logger.debug("APNSMediator","proxyEnabled : "+ proxyEnabled);
		logger.debug("APNSMediator","after HTTP2 User : "+ http2Enabled);
		
		// The java.net.Proxy and SOCKS credentials are built only for the non-HTTP/2 path; with
		// HTTP/2 the proxy host, port, user and password are read again on every registration.
		if (proxyEnabled && !http2Enabled) {
			
			String proxyTypeStr		= pushConfig.getProperty("mfp.push.apns.proxy.type");
			String proxyHost		= pushConfig.getProperty("mfp.push.apns.proxy.host");
			int proxyPort			= pushConfig.getInt("mfp.push.apns.proxy.port");
			String proxyUser		= pushConfig.getProperty("mfp.push.apns.proxy.user");
			String proxyPassword	= pushConfig.getProperty("mfp.push.apns.proxy.password");
			
			// The proxy type text must exactly name a Proxy.Type constant such as SOCKS or HTTP;
			// any other text makes valueOf throw IllegalArgumentException, and construction fails.
			proxy = new Proxy(Proxy.Type.valueOf(proxyTypeStr), new InetSocketAddress(proxyHost, proxyPort));
			
			
			logger.debug("APNSMediator","Proxy User : "+ proxyUser);

			
			// Credentials exist only when both user and password are set; with either one missing,
			// socksCredentials stays null and is passed as null to every ApplicationConnection.
			if(proxyUser != null && proxyPassword != null){
				socksCredentials = new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
				logger.debug("APNSMediator","Created Socks Credentials : Proxy User :"+socksCredentials.getUserName());
			}
		}
		// Falls back to 0 when the property is not set.
		connectionIdleTimeout= pushConfig.getInt("mfp.push.apns.connectionIdleTimeout", 0);
		// Only text equal to true, ignoring case, turns simulation on; any other value leaves it
		// false.
		if("true".equalsIgnoreCase((String) pushConfig.get("mfp.push.apns.simulation.enabled"))){
			isSimulated = true;
		}
	}

	public boolean isSimulated() {
		return isSimulated;
	}

	/**
	 * Stores applicationId, then closes and drops any connection already held for environmentId so
	 * that the new one replaces it. Being synchronized, like unregisterEnvironment, keeps the
	 * removal and the put together. credentials must be a SafariWebPushEnvironmentInfo, or the
	 * casts below throw ClassCastException.
	 */
	@Override
	public synchronized void registerEnvironment(String environmentId, PushEnvironmentInfo credentials, String applicationId) {
		this.applicationId = applicationId;
		unregisterEnvironment(environmentId);
		logger.debug("registerEnvironment()","Registering a new APS connection for environment " + environmentId);
		
		if (http2Enabled) {
			// A new NettyProxy is made for each registration and the field is overwritten, so each
			// HTTP/2 connection keeps the proxy object it was built with.
			nettyProxy = new NettyProxy();
			
			if (proxyEnabled) {
				String proxyHost		= pushConfig.getProperty("mfp.push.apns.proxy.host");
				int proxyPort			= pushConfig.getInt("mfp.push.apns.proxy.port");
				
				nettyProxy.setSocketAddress(new InetSocketAddress(proxyHost, proxyPort));
				nettyProxy.setApnsProxyUserName(pushConfig.getProperty("mfp.push.apns.proxy.user"));
				nettyProxy.setApnsProxyPassword(pushConfig.getProperty("mfp.push.apns.proxy.password"));
			}
			// The endpoint and port come from the mfp.push.apns.development.endpoint and port
			// properties.
			applications.put(environmentId, new NettyApplicationConnection(this, applicationId, (SafariWebPushEnvironmentInfo) credentials,
					pushConfig.getProperty("mfp.push.apns.development.endpoint"), pushConfig.getInt("mfp.push.apns.development.port"), nettyProxy));
		} else {
			notNoopApplications.put(environmentId, new ApplicationConnection(this, (SafariWebPushEnvironmentInfo) credentials, socksCredentials,applicationId));	
		}
	}

	public final PushConfig getConfig() {
		return pushConfig;
	}
	
	/**
	 * The connection is removed before it is disconnected, so a repeated call for the same id
	 * finds nothing and returns at once; an unknown id does nothing.
	 */
	@Override
	public synchronized void unregisterEnvironment(String environmentId) {
		if (http2Enabled) {
			SafariApplicationConnection connection = applications.remove(environmentId);
			if (connection == null) {
				return;
			}
			connection.disconnect();
		} else {	
			ApplicationConnection connection = notNoopApplications.remove(environmentId);
			if (connection == null) {
				return;
			}
			connection.disconnect();
		}
	}

	/**
	 * notification must be a SafariNotification. When no connection is registered for its
	 * environment id, the tag's error count is raised with reason appNotRegistered, a dispatch
	 * failure event fires for the notification id and batch, and nothing is sent. The sent count
	 * rises only after connection.sendNotification returns, so an exception from it leaves the
	 * count unchanged.
	 */
	@Override
	public void sendNotification(Notification notification) {
		SafariNotification safarinotification = (SafariNotification) notification;
		String environmentId = notification.getEnvironmentId();

		// This local shadows the field, so counts are charged to the notification's own
		// application.
		String applicationId = notification.getApplicationId();
		logger.debug("sendNotification()","Get the application connection for the environment Id " + environmentId);

		if (http2Enabled) {
		
			SafariApplicationConnection connection = applications.get(environmentId);
			logger.debug("sendNotification","connection is " + connection);
			
			if (connection == null) {
				logger.error("sendNotification", "logger.apnsNotRegistered", environmentId);
				// Update status for the current tag.
				incrementMessageErrorsCount(applicationId, notification.getTagId(),"appNotRegistered");
				fireMsgDispatchFailureEvent(notification.getNotificationId(), notification.getBatchNumber(),"appNotRegistered");
				return;
			}
			
			connection.sendNotification(safarinotification);
			logger.debug("APNSMediator","sendNotification() : "+ http2Enabled);
			
			incrementMessageSentCount(applicationId, notification.getTagId());
		} else {
			ApplicationConnection connection = notNoopApplications.get(environmentId);
			if (connection == null) {
				logger.error("sendNotification", "logger.apnsNotRegistered", environmentId);
				// Update status for the current tag.
				incrementMessageErrorsCount(applicationId, notification.getTagId(),"appNotRegistered");
				fireMsgDispatchFailureEvent(notification.getNotificationId(), notification.getBatchNumber(),"appNotRegistered");
				return;
			}
			connection.sendNotification(safarinotification);
			logger.debug("APNSMediator","sendNotification() : "+ http2Enabled);
			incrementMessageSentCount(applicationId, notification.getTagId());
		}
		
	}

	/**
	 * For each registered connection, fires one purge event carrying every token the connection
	 * reports inactive, then deletes only those tokens whose device is still stored and was not
	 * updated after the report. Example: with a report time of 10:00, a device updated at 09:30 or
	 * at exactly 10:00 is deleted, while one updated at 10:05 is kept because it changed since. A
	 * null parsed update time also leads to deletion.
	 */
	@Override
	public void maintain() {
		logger.debug("APNSMediator","maitain ()   : "+ http2Enabled);
		
		if (http2Enabled) {
			//Iterate over the Hash Map
	        for(Map.Entry<String, SafariApplicationConnection> application : applications.entrySet()){
	            // The cast holds because registerEnvironment puts only NettyApplicationConnection
	            // values into this map.
	            Map<String, Date> inactiveDevices = ((NettyApplicationConnection) application.getValue()).getInactiveDevices();
	            fireInactiveDevicePurgeEvent(application.getKey(), inactiveDevices.keySet());
	            
	            for (String token : inactiveDevices.keySet()) {
	            	Date feedbackEntryTime = inactiveDevices.get(token);
	            	
	            	// Tokens are lowercased for the lookup, matching the lowercasing applied in
	            	// deleteDeviceSubscriptionByToken.
	            	PushDevice pushDevice = getPushService().getDeviceByToken(application.getKey(), token.toLowerCase());
	            	if (pushDevice == null) {
	            		continue;
	            	}
	            	
	            	Date deviceLastUpdatedTime = Utils.parseTimeStamp(pushDevice.getLastUpdatedTime());
	            	
	                if (deviceLastUpdatedTime == null || !deviceLastUpdatedTime.after(feedbackEntryTime)) {
	                	logger.debug("maintain", "Deleting inactive device with token - " + token);
	                	deleteDeviceSubscriptionByToken(token);
	                }
	            }
	        }
		} else {
			//Iterate over the Hash Map
	        for(Map.Entry<String, ApplicationConnection> application : notNoopApplications.entrySet()){
	            Map<String, Date> inactiveDevices = application.getValue().getInactiveDevices();
	            fireInactiveDevicePurgeEvent(application.getKey(), inactiveDevices.keySet());
	            
	            for (String token : inactiveDevices.keySet()) {
	            	Date feedbackEntryTime = inactiveDevices.get(token);
	                PushDevice pushDevice = getPushService().getDeviceByToken(application.getKey(), token.toLowerCase());
	                
	                if (pushDevice == null) {
	            		continue;
	            	}
	                
	                Date deviceLastUpdatedTime = Utils.parseTimeStamp(pushDevice.getLastUpdatedTime());
	                if (deviceLastUpdatedTime == null || !deviceLastUpdatedTime.after(feedbackEntryTime)) {
	                	logger.debug("maintain", "Deleting inactive device with token - " + token);
	                	 deleteDeviceSubscriptionByToken(token);
	                }
	            }
	        }
		    
	        
		}
       
		
	}
	
	/**
	 * Lowercases every token before the base deletion, so neither maintain nor
	 * deleteDeviceSubscriptionByTokenWithContext passes upper-case letters on.
	 */
	@Override
	protected void deleteDeviceSubscriptionByToken(String token) {
		super.deleteDeviceSubscriptionByToken(token.toLowerCase());
	}

	/**
	 * Public route to the protected deletion, with the same lowercasing.
	 */
	public void deleteDeviceSubscriptionByTokenWithContext(String token) {
		deleteDeviceSubscriptionByToken(token);
	}

	@Override
	public Platform getPlatform() {
		return Platform.WEB_SAFARI;
	}

	/**
	 * Returns a read-only view of the selected map's keys; it reflects later registrations and
	 * removals instead of being a snapshot.
	 */
	@Override
	public Collection<String> getRegisteredEnvironments() {
		logger.debug("APNSMediator","maitain ()  : "+ http2Enabled);
		
		if (http2Enabled) {
		
			return Collections.unmodifiableCollection(applications.keySet());
		} else {
			return Collections.unmodifiableCollection(notNoopApplications.keySet());
		}
		
	}

	/**
	 * Reads mfp.push.apns.connections with a default of 3 and never returns less than 1: a value
	 * of 5 gives 5, while 0 or -2 gives 1.
	 */
	@Override
	public int getMaxConnections() {
		int maxConnections = pushConfig.getInt("mfp.push.apns.connections",3);
		if (maxConnections > 1) {
			return maxConnections;
		}
		else return 1;
	}

	@Override
	protected int getMaxThreads() {
		return 1;
	}
	
	/**
	 * Null unless the proxy was enabled while HTTP/2 was off.
	 */
	public Proxy getProxy(){
		return proxy;
	}
	
	public int getConnectionIdleTimeout() {
		return connectionIdleTimeout;
	}
	
	/**
	 * Returns false when no connection exists for environmentId. Returns true when the
	 * connection's or the new credentials' update time is null or fails to parse. Otherwise
	 * returns true only if both times denote the same instant. environmentInfo must be a
	 * SafariWebPushEnvironmentInfo.
	 */
	@Override
	public boolean isRegistered(String environmentId, PushEnvironmentInfo environmentInfo) {
		logger.debug("APNSMediator","isRegistered () : "+ http2Enabled);
		
		if (http2Enabled) {
		
			if(applications.containsKey(environmentId)){
				
					logger.debug("isRegistered()","Check if the cetificate is updated for environment " + environmentId);
					SafariWebPushEnvironmentInfo safariCredentials = (SafariWebPushEnvironmentInfo) environmentInfo;
					String currentConnectionDateAsString;
					try {
						currentConnectionDateAsString = applications.get(environmentId).getLastUpdateTime();
								
						if (currentConnectionDateAsString == null){
							return true;
						}
						
						String newConnectionDateAsString = safariCredentials.getLastUpdatedTime();
						
						if (newConnectionDateAsString == null){
							return true;
						}
						else
						{
							logger.debug("isRegistered()","The previous date is " + currentConnectionDateAsString + " and the new date is " + newConnectionDateAsString + " for the envID " + environmentId);
	        				// SimpleDateFormat is not thread-safe, so a local instance is made per
	        				// call. The pattern has a literal Z and is read as UTC, so times
	        				// compare at whole-second precision.
	        				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	        				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	        				Date currentConnectionDate = dateFormat.parse(currentConnectionDateAsString);
	        				Date newConnectionDate = dateFormat.parse(newConnectionDateAsString);
	        				
	        				if(currentConnectionDate.equals(newConnectionDate))
	        					return true;
	        				else
	        					return false;
						}
					} catch (ParseException e) {
						// An unparsable time counts as still registered, which keeps the existing
						// connection.
						e.printStackTrace();
						return true;
					}
					
			}
			return false; // No environment found for this application
		} else {
			if (notNoopApplications.containsKey(environmentId)){
				
				logger.debug("isRegistered() ","Check if the cetificate is updated for environment " + environmentId);
				SafariWebPushEnvironmentInfo safariCredentials = (SafariWebPushEnvironmentInfo) environmentInfo;
				String currentConnectionDateAsString;
				try {
					currentConnectionDateAsString = notNoopApplications.get(environmentId).getLastUpdateTime();
							
					if (currentConnectionDateAsString == null){
						return true;
					}
					
					String newConnectionDateAsString = safariCredentials.getLastUpdatedTime();
					
					if (newConnectionDateAsString == null){
						return true;
					}
					else
					{
						logger.debug("isRegistered()","The previous date is " + currentConnectionDateAsString + " and the new date is " + newConnectionDateAsString + " for the envID " + environmentId);
        				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        				Date currentConnectionDate = dateFormat.parse(currentConnectionDateAsString);
        				Date newConnectionDate = dateFormat.parse(newConnectionDateAsString);
        				
        				if(currentConnectionDate.equals(newConnectionDate))
        					return true;
        				else
        					return false;
					}
				} catch (ParseException e) {
					e.printStackTrace();
					return true;
				}
				
			}
			return false; // No environment found for this application
		}
	}

	/**
	 * Brings the connections in line with envMap. An environment id absent from envMap is
	 * unregistered. One whose WEB_SAFARI credentials carry a different update time from its
	 * connection is registered again with the stored applicationId. Null or unparsable times, and
	 * credentials of any other platform, leave the connection as it is.
	 */
	@Override
	public void retainEnvironments(Map<String, PushEnvironmentInfo> envMap) {
		Set<String> envIds = envMap.keySet();
		if (http2Enabled) {
			logger.debug("retainEnvironments()","Retain Environments " + envIds.size() + " app envs " + applications.size());
		
			Set<String> presentKeys = applications.keySet();

			for (String presentEnvId : presentKeys) {
				if (!envIds.contains(presentEnvId)) {
					// env is deleted. unregister env.
					logger.debug("retainEnvironments()","The certificate is deleted for envId " + presentEnvId);
					unregister(presentEnvId);
					continue;
				}
				PushEnvironmentInfo pushCredentials = envMap.get(presentEnvId);

				// Only Safari web push credentials are compared.
				if (pushCredentials.getPlatform() == Platform.WEB_SAFARI) {
					SafariWebPushEnvironmentInfo apnsCredentials = (SafariWebPushEnvironmentInfo) pushCredentials;
					String currentConnectionDateAsString;
					try {
						currentConnectionDateAsString = applications.get(presentEnvId).getLastUpdateTime();

						if (currentConnectionDateAsString == null){
							continue;
						}
						
						String newConnectionDateAsString = apnsCredentials.getLastUpdatedTime();
						
						if (newConnectionDateAsString == null){
							continue;
						}

						DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        				Date currentConnectionDate = dateFormat.parse(currentConnectionDateAsString);
        				Date newConnectionDate = dateFormat.parse(newConnectionDateAsString);

						if(!currentConnectionDate.equals(newConnectionDate))
						{	
							// Now certificate is updated. registering again.
							logger.debug("retainEnvironments()","Registering again with a new certificate for the envId " + presentEnvId);
							register(presentEnvId, apnsCredentials, applicationId);
						}
					} catch (ParseException e) {
						// A parse failure is only printed, and the loop moves on to the next
						// environment.
						e.printStackTrace();
					}	
				}
			}
		} else {
			Set<String> presentKeys = notNoopApplications.keySet();

			for (String presentEnvId : presentKeys) {
				if (!envIds.contains(presentEnvId)) {
					// env is deleted. unregister env.
					logger.debug("retainEnvironments()","The certificate is deleted for envId " + presentEnvId);
					unregister(presentEnvId);
					continue;
				}
				PushEnvironmentInfo pushCredentials = envMap.get(presentEnvId);

				// Only Safari web push credentials are compared.
				if (pushCredentials.getPlatform() == Platform.WEB_SAFARI) {
					SafariWebPushEnvironmentInfo apnsCredentials = (SafariWebPushEnvironmentInfo) pushCredentials;
					String currentConnectionDateAsString;
					try {
						currentConnectionDateAsString = notNoopApplications.get(presentEnvId).getLastUpdateTime();

						if (currentConnectionDateAsString == null){
							continue;
						}
						
						String newConnectionDateAsString = apnsCredentials.getLastUpdatedTime();
						
						if (newConnectionDateAsString == null){
							continue;
						}

						DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        				Date currentConnectionDate = dateFormat.parse(currentConnectionDateAsString);
        				Date newConnectionDate = dateFormat.parse(newConnectionDateAsString);

						if(!currentConnectionDate.equals(newConnectionDate))
						{
							// Now certificate is updated. registering again.
							logger.debug("retainEnvironments()","Registering again with a new certificate for the envId " + presentEnvId);
							register(presentEnvId, apnsCredentials, applicationId);
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}	
				}
			}
		}
	}
	
}
