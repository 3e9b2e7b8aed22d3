/*
 * Keeps one Mediator per Platform, created lazily by getMediator and cached, and routes
 * environment registration, unregistration and maintenance to them. The constructor calls init,
 * which registers every environment the push service reports. A Notification is sent by passing
 * this dispatcher to its submit method. Whether a new mediator is a simulator, an HttpMediator or
 * a platform-specific one is decided when the platform is first looked up. Disabled environment
 * ids are kept lower-cased in a set, so enabling, disabling and checking ignore case.
 */
package com.ibm.mfp.push.server.notification;

import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.common.Utils;
import com.ibm.mfp.push.server.core.PushServiceImpl;
import com.ibm.mfp.push.server.core.api.PushConfig;
import com.ibm.mfp.push.server.core.api.PushEnvironmentInfo;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.notification.apns.APNSMediator;
import com.ibm.mfp.push.server.notification.apns.APNSSimulator;
import com.ibm.mfp.push.server.notification.gcm.GCMMediator;
import com.ibm.mfp.push.server.notification.gcm.GCMSimulator;
import com.ibm.mfp.push.server.notification.http.HttpMediator;
import com.ibm.mfp.push.server.notification.mpns.MPNSMediator;
import com.ibm.mfp.push.server.notification.mpns.MPNSSimulator;
import com.ibm.mfp.push.server.notification.sms.SMSMediator;
import com.ibm.mfp.push.server.notification.sms.SMSSimulator;
import com.ibm.mfp.push.server.notification.webpush.chrome.ChromeMediator;
import com.ibm.mfp.push.server.notification.webpush.firefox.FirefoxMediator;
import com.ibm.mfp.push.server.notification.webpush.safari.SafariMediator;
import com.ibm.mfp.push.server.notification.webpush.WebPushSimulator;
import com.ibm.mfp.push.server.notification.wns.WNSMediator;
import com.ibm.mfp.push.server.notification.wns.WNSSimulator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * This class represents the Dispatcher who sends notifications to various mediators (gcm, apns, mpns) based on
 * the platform.
 * </p>
 * 
 */
public class Dispatcher {

	private static final PushWorksLogger logger = new PushWorksLogger(Dispatcher.class, BaseLogger.MessagesBundles.CORE);

	/**
	 * Cache filled by getMediator; a platform with no mediator is stored with a null value, so
	 * later lookups return null without retrying.
	 */
	private final Map<Platform, Mediator> mediators = new HashMap<Platform, Mediator>();

	private PushServiceImpl pushService = null;
	
	/**
	 * Ids are stored lower-cased, and any id absent from the set counts as enabled.
	 */
	private final Set<String> disabledEnvironmentIds = new HashSet<String>();
	
	/**
	 * Read by getMediatorOfPlatform and set in init, so it stays null until init has run.
	 */
	protected PushConfig pushConfig = null;
	
	public Dispatcher(PushServiceImpl pushService){
		this.pushService = pushService;
		// init reads pushService, so the field must be assigned first.
		init();
		
	}
	
	
	public void init(){
		Map<String, PushEnvironmentInfo> environments = pushService.getAllEnvironments() ;
		pushConfig = pushService.getConfig();
		logger.debug("init", "The number of environments to register are " +  environments.size());
		for (Map.Entry<String, PushEnvironmentInfo> environment : environments.entrySet()){
			String environmentId = environment.getKey();
			PushEnvironmentInfo creds = environment.getValue();
			
			// Each environment is registered in its own try, so one failure is logged and the
			// remaining environments still register.
			try {
			  // Register the specific environments and credentials before sending the notifications.
			  register(environmentId, creds, null);
			}
			
			catch(Throwable e){
				logger.error(e, "init", "logger.mediatorRegistrationFailed", environmentId, creds.getPlatform().name());
			}
	   }
	}

	
	
	public void register(String environmentId,  PushEnvironmentInfo credentials, String applicationId){
		logger.debug("register", "Register the Environment "+environmentId+" for the platform " + credentials.getPlatform());
		
		Mediator mediator  = getMediator(credentials.getPlatform());
		
		// A platform with no mediator is skipped, and its enabled state is left unchanged.
		if (mediator != null){
			mediator.register(environmentId, credentials, applicationId);
			// The enabled state follows the credentials on every call, so registering again with
			// enabled credentials re-enables a disabled environment.
			if (!credentials.isEnabled()) {
				disableNotificationsFor(environmentId);
			} else {
				enableNotificationsFor(environmentId);
			}
		}
	}
	
	
	

	public void unregister(String environmentId, Platform platform){
		logger.debug("unregister", "Unregister the Environment "+environmentId+" for the platform " + platform);
		
		Mediator mediator = getMediator(platform);
		
		// getMediator returns null when the platform has no mediator class in the current mode.
		if (mediator == null){
			logger.warn("unregisterApplication", "logger.mediatorUnregistrationFailed", environmentId,platform.name());
		}
		else{
			mediator.unregister(environmentId);
			// Unregistered environments stay in the disabled set, so isNotificationsEnabledFor
			// reports false for them until they are registered again with enabled credentials.
			disableNotificationsFor(environmentId);
		}
	}

	
	
	public long sendNotification(Notification notification) {
		// The notification drives the send and calls back into this dispatcher; the returned value
		// is whatever submit returns.
		return notification.submit(this);
	}	
	
	
	public void maintain(){
		
		for (Mediator m : mediators.values()) {
			m.maintain();
		}
	}
	
	
	/**
	 * Returns the live cache rather than a copy, so callers see later additions and can change it.
	 */
	public Map<Platform, Mediator> getMediators(){
		return mediators;
	}
	
	
	public Mediator getMediator(Platform platform){
		
		Mediator mediator =null;
		
		// containsKey is used instead of a null check on get, so a cached null is returned rather
		// than triggering another creation attempt.
		if (mediators.containsKey(platform)){
			return mediators.get(platform);
		}
		
		NotificationsSimulationManager simulationMgr = pushService.getNotificationsSimulationManager();
		boolean isSimulation = false;
		
		// Without a simulation manager, real mediators are built.
		if (simulationMgr != null){
			isSimulation = simulationMgr.isSimulationMode();
		}
		
		if (isSimulation){
			
			mediator = getSimulatorOfPlatform(platform);
			
		}else{
			
			mediator = getMediatorOfPlatform(platform);
			
		}
		
		// Cached even when null. The mode seen at first lookup sticks for this dispatcher, so
		// changing simulation mode later does not replace mediators already cached.
		mediators.put(platform, mediator);
		
		return mediator;
	}
	
	
	public void disableNotificationsFor(final String environmentId) {

		// add returns false if the id was already disabled; that result is only logged.
		boolean res = disabledEnvironmentIds.add(environmentId.toLowerCase());
		logger.debug("disableNotificationsFor",
				"Disable the Push Notifications for environment Id " + environmentId + " The result of this operation is " + res);
	}
	
	
	public void enableNotificationsFor(final String environmentId) {
		
		boolean res = disabledEnvironmentIds.remove(environmentId.toLowerCase());
		logger.debug("enableNotificationsFor",
				"Enable the Push Notifications for environment Id " + environmentId + " The result of this operation is " + res);
	}  
	
	
	public boolean isNotificationsEnabledFor(final String environmentId) {
		
		// Example: after disableNotificationsFor("Env1"), asking for "env1" returns false.
		boolean isEnabled = !disabledEnvironmentIds.contains(environmentId.toLowerCase());
		
		logger.debug("isNotificationsEnabledFor","The Push Notifications for environment Id " + environmentId + " is " + isEnabled);
		
		return isEnabled;
	}
	
	
	private Mediator getMediatorOfPlatform(Platform platform){
		
		// A non-empty mfp.push.dp.endpoint sends every platform through HttpMediator, including
		// platforms the switch below would map to null.
		final String DataPower  = pushConfig.getProperty("mfp.push.dp.endpoint");
		logger.debug("Dispatcher", "DPHost is " + DataPower);
	
		if (!Utils.isStringEmpty(DataPower) ){
			logger.debug("Dispatcher", "Calling HttpMediator for platform  " + platform);
			return new HttpMediator(pushService, platform);
		}
		
		// Each listed constant gets its own mediator class, and any other constant yields null,
		// which getMediator then caches.
		switch(platform){
		
		case G:
			return new GCMMediator(pushService);
			
		case A: 
			return new APNSMediator(pushService);
			
		case M:
			return new MPNSMediator(pushService);	
			
		case W:
			return new WNSMediator(pushService);	
			
		case S:
			return new SMSMediator(pushService);	
			
		case WEB_SAFARI:
			return new SafariMediator(pushService);	
			
		case WEB_CHROME:
			return new ChromeMediator(pushService);	
			
		case WEB_FIREFOX:
			return new FirefoxMediator(pushService);	
			
		default:
			return null;

		}
	}
	
	
	/**
	 * Used instead of getMediatorOfPlatform in simulation mode, where the endpoint property is not
	 * consulted.
	 */
	private Mediator getSimulatorOfPlatform(Platform platform){
		
		// The browser platforms share one simulator class.
		switch(platform){
			
		case G:
			return new GCMSimulator(pushService);
			
		case A: 
			return new APNSSimulator(pushService);
			
		case M:
			return new MPNSSimulator(pushService);	
			
		case W:
			return new WNSSimulator(pushService);	
			
		case S:
			return new SMSSimulator(pushService);
			
		case WEB_CHROME:
		case WEB_FIREFOX:
		case WEB_SAFARI:
			// The one simulator class serves all three browser platforms, so it receives the
			// platform, unlike the others.
			return new WebPushSimulator(pushService, platform);
		default:
			return null;
		}
	}
	
		
	public boolean isRegistered(String environmentId, Platform platform, PushEnvironmentInfo ps){
		// Goes through getMediator, so it can create and cache the platform's mediator as a side
		// effect.
		return getMediator(platform).isRegistered(environmentId, ps);
	}

	
	public void retainEnvironments(Map<String, PushEnvironmentInfo> allEnvs) {
		// Only mediators already in the cache are asked to keep the environments in allEnvs.
		for (Mediator mediator : mediators.values()) {
			mediator.retainEnvironments(allEnvs);
		}
	}
	
	
}
