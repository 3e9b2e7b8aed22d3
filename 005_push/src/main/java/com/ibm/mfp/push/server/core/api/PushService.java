package com.ibm.mfp.push.server.core.api;

import com.ibm.mfp.push.server.beans.Message;
import com.ibm.mfp.push.server.beans.PushTagDecorator;
import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.core.PushServiceConfiguration;
import com.ibm.mfp.push.server.entities.PushApplication;
import com.ibm.mfp.push.server.entities.PushDevice;
import com.ibm.mfp.push.server.entities.PushMessage;
import com.ibm.mfp.push.server.entities.PushSubscription;
import com.ibm.mfp.push.server.entities.PushTag;
import com.ibm.mfp.push.server.entities.PushWebhook;
import com.ibm.mfp.push.server.exceptions.PushWorksException;
import com.ibm.mfp.push.server.notification.Dispatcher;
import com.ibm.mfp.push.server.notification.NotificationsSimulationManager;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.persistence.EntityManagerFactory;
import javax.servlet.http.HttpServletRequest;

/**
 * The push service contract covers applications, per-platform credentials, tags, webhooks,
 * devices, subscriptions and messages. Almost every call is scoped by an application id.
 * Credentials arrive as PushEnvironmentInfo subclasses, each supplying its own validate, merge and
 * asJson.
 */
public interface PushService {

	/**
	 * Interface fields are implicitly public static final. A String constant like this is inlined
	 * into code compiled against it, so changing the value requires rebuilding every user.
	 */
	public static final String BEAN_ID = "PushService";

	/**
	 * Sets the application database connected to this instance of the Push
	 * Service.
	 * 
	 * @param entityManagerFactory
	 *            an entity manager factory for the underlying database.
	 */
	void setEntityManagerFactory(EntityManagerFactory entityManagerFactory);

	/**
	 * Sets the Notifications Simulation Manager.
	 * 
	 * @param notificationsSimulationManager
	 *            an NotificationsSimulationManager.
	 */
	void setNotificationsSimulationManager(NotificationsSimulationManager notificationsSimulationManager);

	/**
	 * Initialization actions - called when the service is being started.
	 */
	void init();

	/**
	 * deinit actions - called when the service is being stopped.
	 */
	void destroy();

	/**
	 * Maintenance actions.
	 */
	void maintain();

	/**
	 * Validates that an Application dose not exists, and creates the Application using the provided data.
	 * 
	 * @param application The details of the created Application including applicationId, name description.
	 * 
	 * 
	 * @throws PushWorksBadRequestException, is thrown if
	 * 		   - The Application object does not includes applicationId or name.
	 *         - Application with the provided applicationId already exists.
	 * 
	 */
	boolean createApplication(PushApplication application);

	/**
	 * Creates a device Application to use with the Push Service.<br>
	 * if the application id is already exist the application update operation will be performed.
	 * 
	 * @param applicationId
	 *            the id of the application to create.
	 * @return return true if a device application was created or false if an exist application was modified successfully.
	 * @throws PushWorksException
	 *             is thrown if for example null parameter values were provided
	 */
	boolean createApplication(String applicationId) throws PushWorksException;
	
	/**
	 * Updates the Application uniquely specified by the provided applicationId, using the data in the provided PushApplication.
	 * 
	 * @param application The details of the Application to be updated including applicationId.
	 * 
	 * @throws PushWorksBadRequestException, is thrown if
	 * 		   - The Application object does not includes applicationId.
	 *         - Application with the provided applicationId does not exists.
	 * 
	 */	
	public PushApplication updateApplication(PushApplication application);

	/**
	 * Deletes a device Application.
	 * 
	 * @param applicationId
	 *            the id of the application to delete.
	 * @throws PushWorksException
	 *             is thrown if for example the application does not exist
	 */
	void deleteApplication(String applicationId) throws PushWorksException;

	/**
	 * Checks if a device application exists.
	 * 
	 * @param applicationId
	 *            the id of the application.
	 * @return is true if the application exists, otherwise it returns false.
	 * @throws PushWorksException
	 *             is thrown if for example a null parameter value was passed
	 */
	boolean applicationExists(String applicationId) throws PushWorksException;

	/**
	 * Gets all the existing push applications.
	 * 
	 * @return a list of applications.
	 */
	List<PushApplication> getAllApplications(int offset, int limit, List<String> orderByList) throws PushWorksException;

	/**
	 * Updates the credentials for an application.
	 * 
	 * @param applicationId
	 *            The id of the application for which the credentials are
	 *            needed.
	 * @param environmentInfo
	 *            The credentials to use.
	 */
	void updateCredentials(String applicationId, PushEnvironmentInfo environmentInfo) throws PushWorksException;

	/**
	 * Checks if credentials for Push Service exist for a particular platform
	 * for an application.
	 * 
	 * @param applicationId
	 *            The id of the application for which the credentials exist.
	 * @param platform
	 *            the platform to use.
	 * @return true if credentials exist in the database
	 */
	boolean environmentExists(String applicationId, Platform platform) throws PushWorksException;

	/**
	 * Gets all platforms that are currently registered within an application.
	 * 
	 * @param applicationId
	 *            The id of the application
	 * @return a set of platforms
	 */
	Set<Platform> getPlatforms(String applicationId) throws PushWorksException;

	/**
	 * Gets all registered environments.
	 * 
	 * @return a map of environment object for every applicationId.
	 */
	Map<String, PushEnvironmentInfo> getAllEnvironments()  throws PushWorksException;

	/**
	 * Gets an environment registered for the given pushApplicationId and for the given platform type.
	 * 
	 * @param applicationId the application id.
	 * @param platform the platform type.
	 * @return a push environment object representing the given pushapplicationId and platform type.
	 * @throws PushWorksException 
	 */
	PushEnvironmentInfo getEnvironment(String applicationId, Platform platform) throws PushWorksException;

	/**
	 * Creates a tag within a push application.
	 * 
	 * @param pushApplicationId
	 *           the application id
	 * @param tagName
	 * 		    the tag name
	 *            
	 * @return is true if the tag was created successfully
	 * @throws PushWorksBadRequestException
	 *             is thrown if for example tag null parameter values were passed or a tag with this name exists
	 */
	boolean createTag(String pushApplicationId, String tagName) throws PushWorksException;
	
	/**
	 * Creates a tag within a push application.
	 *            
	 * @param pushApplicationId
	 *           the application id
	 * @param tag
	 *           a PushTag object with all the data to be saved.
	 *            
	 * @return is true if tag was created successfully.
	 * @throws PushWorksBadRequestException
	 *             is thrown if for example tag null parameter values were passed or a tag with this name exists
	 */
	boolean createTag(String pushApplicationId, PushTag tag) throws PushWorksException;
	
	/**
	 * Updates a specific tag.
	 *  
	 * @param pushApplicationId
	 *            the application id.
	 * @param tag
	 *           a PushTag object with the data to be modified.
	 *          	
	 * @return  a PushTag object with all the new data.    
	 * @throws PushWorksException
	 * 			   if for example the update failed.
	 */

	PushTag updateTag(String pushApplicationId, PushTag tag) throws PushWorksException;

	/**
	 * Gets an existing tag.
	 *  
	 * @param pushApplicationId
	 *            the application id.
	 * @param tagName
	 *            the tag name.
	 *            
	 * @return  a PushTag object (with RegistrationsCount field) 
	 *  
	 * @throws PushWorksException
	 *             is thrown if for example id does not exists.
	 */

	PushTag getTag(String pushApplicationId, String tagName) throws PushWorksException;
	
	/**
	 * Deletes a tag from a push application.
	 * 
	 * @param pushApplicationId
	 *            the application id.
	 * @param tagName
	 *            the tag name.
	 * @throws PushWorksException
	 *             is thrown if for example id does not exists
	 */
	void deleteTag(String pushApplicationId, String tagName) throws PushWorksException;

	/**
	 * Checks if a tag exists within an application.
	 * 
	 * @param pushApplicationId
	 *            the id of the application.
	 * @param tagName
	 *            the tag name to check if exists.
	 * @return is true if the tag exists within the application, otherwise false.
	 * @throws PushWorksException
	 *             is thrown if for example null values were passed
	 */
	boolean tagExists(String pushApplicationId, String tagName) throws PushWorksException;

	/**
	 * Creates a new webhook.
	 * 
	 * @param pushApplicationId
	 *            the application id
	 * @param pushTrigger
	 *            a webhook object.
	 *            
	 * @return a boolean value if webhook was created or not.
	 * 
	 * @throws PushWorksException
	 * 			   if for example the insert failed.
	 */
	boolean createWebhookFeed(String pushApplicationId, PushWebhook pushTrigger) throws PushWorksException;
	
	/**
	 * Gets all triggers (webhook).
	 * 
	 * @param pushApplicationId
	 *            the application id
	 *            
	 * @return  a list of webhook objects.   
	 *   
	 * @throws PushWorksException
	 * 			   if for example the getAllFeeds failed.
	 */

	List<PushWebhook> getAllTriggers(String pushApplicationId) throws PushWorksException;

	/**
	 * Gets a specific webhook trigger . 
	 * @param applicationId the application id.
	 * 
	 * @param triggerId
	 *            the PushWebhook id.
	 *            
	 * @return  a PushWebhook object.
	 */
	PushWebhook getFeedTrigger(String applicationId, String triggerId);
	
	
	/**
	 * Updates a specific webhook.
	 * 
	 * @param applicationId
	 *            the application id.
	 * @param webhook
	 *            a PushWebhook object.
	 *          	
	 * @return  a PushWebhook object.
	 *     
	 * @throws PushWorksException
	 * 			   if for example the update operation failed.
	 */
	PushWebhook updateTrigger(String applicationId, PushWebhook webhook) throws PushWorksException;
	
	
	/**
	 * Delete a trigger by ID
	 * 
	 * @param pushApplicationId
	 *            the application id
	 * @param triggerId
	 *            the feed trigger ID.
	 *          	
	 * @throws PushWorksException
	 * 			   if for example the delete operation failed.
	 */
	void deleteTrigger(String pushApplicationId, String triggerId) throws PushWorksException;
	

	
	/**
	 * Get tags
	 * 
	 * @param pushApplicationId
	 *            the application id
	 *          	
	 * @throws PushWorksException
	 * 			   if for example the getTags operation failed.
	 */
	List<PushTagDecorator> getAllTags(String pushApplicationId, int offset, int limit, boolean desc, List<String> orderBy) throws PushWorksException;


	/**
	 * Registers a device.
	 * 
	 * @param applicationId
	 *            the application id.
	 * @param inputDevice
	 *            the push device to register.
	 * @param create
	 *            if true creates a new device, if false updates an existing
	 *            device.
	 * @param tolerance
	 *            If true then no exception is raised when the device already
	 *            exists.
	 */
	boolean registerDevice(String applicationId, PushDevice inputDevice, boolean create, boolean tolerance, boolean updateExisting) throws PushWorksException;

	/**
	 * Updates a device record.
	 * 
	 * @param applicationId
	 *            the id of the application to which the device belongs.
	 * @param updatedDevice
	 *            the device parameter that will be set.
	 * @param tolerance
	 *            whether the device will be updated if it does not exist.
	 * @throws PushWorksException
	 */
	PushDevice updateDevice(String applicationId, PushDevice updatedDevice, boolean tolerance) throws PushWorksException;

	/**
	 * Updates the status of the device with the matching applicationId and deviceId.
	 * 
	 * @param applicationId
	 * @param deviceId
	 * @param status
	 */
	void updateDeviceStatus(String applicationId, String deviceId, int status) throws PushWorksException;

	/**
	 * Unregisters a device.
	 * 
	 * @param applicationId
	 *            the application id.
	 * @param deviceToken
	 *            the device to delete.
	 */
	void unregisterDevice(String applicationId, String deviceToken) throws PushWorksException;

	/**
	 * Deletes a device from all applications in the service
	 * 
	 * @param deviceToken
	 *            the device to delete.
	 */
	void deleteDevice(String deviceToken) throws PushWorksException;
	
	/**
	 * Takes only a device token and no application id, so a call cannot be narrowed to one
	 * application. Compare unregisterDevice, which takes both.
	 */
	void deleteDeviceByToken(String deviceToken) throws PushWorksException;

	/**
	 * Gets a device with a given id.
	 * 
	 * @param applicationId
	 *            the application id.
	 * @param deviceId
	 *            the device id to get.
	 */
	PushDevice getDevice(String applicationId, String deviceId) throws PushWorksException;

	/**
	 * Gets a list of devices belonging to a certain user.
	 * 
	 * @param applicationId
	 *            the application id.
	 * @param userId
	 *            the user id.
	 * @return a list of devices belonging to a certain user.
	 */
	List<PushDevice> getDevicesOfUser(String applicationId, String userId, int offset, int limit, List<String> orderBy) throws PushWorksException;

	/**
	 * Gets registered devices.
	 * 
	 * @param applicationId
	 *            the application id.
	 * @return a list of the user registered devices.
	 */
	List<PushDevice> getDevices(String applicationId, int offset, int limit, List<String> orderBy);
	
	/**
	 * Gets all devices according to the token.
	 * 
	 * @param deviceToken
	 *            the device token.
	 * @return a list of devices by deviceToken.
	 */
	List<PushDevice> getDevicesByToken(String deviceToken) throws PushWorksException;
	

	/**
	 * get a device from an application according to the token.
	 * 
	 * @param applicationId
	 *            the application id.
	 * @param deviceToken
	 *            the device token.
	 * @return a device.
	 */
	PushDevice getDeviceByToken(String applicationId, String deviceToken) throws PushWorksException;

	/**
	 * Get devices count.
	 * 
	 * @param applicationId
	 *            the application id.
	 * @return the count of devices.
	 */
	Long getDeviceCount(String applicationId) throws PushWorksException;
	
	/**
	 * Subscribe a device - Creates a subscription that associates the device
	 * with a tag.
	 * 
	 * @param subscription
	 *            the subscription to create.
	 */
	PushSubscription subscribe(PushSubscription subscription, HttpServletRequest request) throws PushWorksException;
	
	/**
	 * Subscribe to a list of subscriptions.<br>
	 * If a subscription exists an update will be attempted instead.
	 * 
	 * @param subscription
	 *  	using the sub.with type:{@link PushSubscription#FAILED_SUBSCRIPTION} as follows:
	 *          {@link PushSubscription#setApplicationId(String)} and 
	 * 			{@link PushSubscription#setTag(String)} and
	 * 			{@link PushSubscription#setErrorMessage(String)}
	 * @return a list of categorised subscriptions:
	 * 		   [0]  created<br>
	 * 		   [1]  updated<br>
	 * 		   [2]  failed<br>
	 * @throws PushWorksException 
	 */
	List<PushSubscription>[] subscribe(List<PushSubscription> subscription, HttpServletRequest request) throws PushWorksException;

	/**
	 * Removes the given subscription.
	 * 
	 * @param subscription
	 *            the subscription to remove.
	 */
	void unsubscribe(PushSubscription subscription, HttpServletRequest request);

	/**
	 * Unsubscribe a device from several tags - Deletes a subscription that associates the device with a tag list.
	 *
	 *
	 * @return list of failed numbers
	 * @param deviceId
	 *            the id of the device to unsubscribe.
	 * @param tags the list of tags to unsubscribe to.
	 */
	List<String> unsubscribe(String applicationId, String deviceId, List<String> tags, HttpServletRequest request);


	/**
	 * Updated a subscription.
	 * @param subscription
	 */
	PushSubscription update(PushSubscription subscription);

	/**
	 * Updates all devices with oldUserId with the newUserId.
	 * @param applicationId
	 * @param oldUserId
	 * @param newUserId
	 */
	List<PushSubscription> updateSubscriptionUser(String applicationId, String oldUserId, String newUserId);

	/**
	 * Gets all the subscriptions 
	 * 
	 * @param applicationId application id
	 * @param offset
	 * @param limit
	 * @param orderBy
	 * @return a list of subscriptions
	 */
	List<PushSubscription> getSubscriptions(String applicationId, int offset, int limit, List<String> orderBy);
	
	/**
	 * Gets the number of subscriptions that are associated with a specific
	 * device id. meaning how to tags a device is registered to (Includes
	 * anonymous)
	 * 
	 * @param deviceId
	 *            the device id.
	 * @return the size of the subscription list for the given device id.
	 */
	Long getUserSubscriptionCount(String deviceId) throws PushWorksException;

	/**
	 * Gets the total number of subscriptions to a tag. meaning how many devices
	 * are registered to a certain tag.
	 * 
	 * @param applicationId
	 *            the application id.
	 * @param tag
	 *            the tag id.
	 * @return the size of the subscription list for the given tag or -1 if
	 *         tagName was not found.
	 */
	Long getSubscriptionCount(String applicationId, String tag) throws PushWorksException;
	
	/**
	 * Gets the total number of subscriptions to all tags.
	 * 
	 * @param applicationId
	 *            the application id.
	 * 
	 * @return the size of the subscription list for the given tag.
	 */
	Long getSubscriptionCount(String applicationId) throws PushWorksException;

	/**
	 * Gets subscriptions by user, tag, deviceId or all fields.
	 * 
	 * @param applicationId
	 * 			   the application Id.
	 * @param deviceId
	 * 
	 * @param userId
	 *  
	 * @param tag
	 * 
	 * @param offset
	 *            the page to show
	 * @param limit
	 *            the size of the page
	 * @param orderBy
	 *            the order of the page
	 * 
	 * @return a list of PushSubscription objects.
	 */
	List<PushSubscription> getSubscriptions(String applicationId, String deviceId, String userId, String tag, int offset, int limit, List<String> orderBy) throws PushWorksException;

	/**
	 * Gets a subscription by applicationId deviceId and userId.
	 * 
	 * @param applicationId
	 *            the application id
	 * @param deviceId
	 *            the device id
	 * @param userId
	 *            the user id
	 * @param tag
	 *            the subscribed tag
	 * 
	 * @return a subscription
	 */
	PushSubscription getSubscription(String applicationId, String deviceId, String userId, String tag) throws PushWorksException;

	/**
	 * Gets devices which are subscribed to a given tag.
	 * 
	 * @param applicationId
	 *            the application id.
	 * @param tag
	 *            the tag.
	 * @param offset
	 *            the page to show
	 * @param limit
	 *            the size of the page
	 * @param orderBy
	 *            the order of the page
	 * @return a list of devices subscribed to a certain tag
	 */
	List<PushSubscription> getSubscriptionsOfTag(String applicationId, String tag, int offset,
			int limit, List<String> orderBy);

	/**
	 * Gets subscriptions for a device.
	 * 
	 * @param applicationId
	 *            the application id
	 * @param deviceId
	 *            the device id
	 * @param offset
	 *            the page to show
	 * @param limit
	 *            the size of the page
	 * @param orderBy
	 *            the order of the page
	 * @return the subscriptions
	 */
	List<PushSubscription> getSubscriptionsOfDevice(String applicationId, String deviceId, int offset,
			int limit, List<String> orderBy);
	
	/**
	 * Gets subscriptions of a specific userID.
	 * 
	 * @param applicationId
	 *            the application id
	 * @param userId
	 *            the user id
	 * @param offset
	 *            the page to show
	 * @param limit
	 *            the size of the page
	 * @param orderBy
	 *            the order of the page
	 * @return the subscriptions
	 */
	List<PushSubscription> getSubscriptionsOfUser(String applicationId, String userId, int offset,
			int limit, List<String> orderBy);

	/**
	 * Gets the subscription for a device and a tag
	 * 
	 * @param applicationId
	 *            the application id
	 * @param tag
	 *            the tag
	 * @param deviceId
	 *            the device id
	 * @return the subscription.
	 */
	PushSubscription getSubscriptionOfTagAndDevice(String applicationId, String tag, String deviceId) throws PushWorksException;
	
	/**
	 * Gets the subscription of a tag and a user id.
	 * 
	 * @param applicationId
	 *            the application id
	 * @param tag
	 *            the tag
	 * @param userId
	 *            the user id
	 * @return the subscription
	 */
	List<PushSubscription> getSubscriptionsOfTagAndUser(String applicationId, String tag, String userId) throws PushWorksException;

	/**
	 * Gets all subscriptions for a given device id and user id.
	 * 
	 * @param applicationId
	 *            the application id
	 * @param deviceId
	 *            the device id
	 * @param userId
	 *            the user id
	 * @return the subscriptions
	 */
	List<PushSubscription> getSubscriptionsOfDeviceAndUser(String applicationId, String deviceId, String userId) throws PushWorksException;
	
	/**
	 * Gets the count of subscribed users for a specific applicationID.
	 * 
	 * @param applicationId the application id.
	 */
	Long getSubscribedUserCount(String applicationId) throws PushWorksException;
	
	/**
	 * Get count of devices which are subscribed to a given platform.
	 * 
	 * @param platform
	 * 			type of platform
	 * @return the count of devices subscribed to a certain platform
	 */
	Long getDeviceSubscriptionCount(String applicationId, Platform platform) throws PushWorksException;
	
	/**
	 * Get count of subscribers of subscriptions to a given platform.
	 * 
	 * @param platform
	 * 			type of platform
	 * @return the count of subscribers to a certain platform
	 */
	Long getUserSubscriptionCount(String applicationId, Platform platform) throws PushWorksException;
	
	
	/**
	 * Count or list of devices which are subscribed to a given tag.
	 * 
	 * @param applicationId
	 * 			the application ID
	 * @param tag
	 * 			the topic name
	 * @param orderBy
	 * @return a list of subscribed devices and their subscription time
	 */
	
	List<PushSubscription> getDeviceSubscription(String applicationId, String tag, String orderBy) throws PushWorksException;
	
	/**
	 * Count or list of devices which are subscribed to a given subscription.
	 * 
	 * @param applicationId
	 * 			the application ID
	 * @param userId
	 * 			the subscription name
	 * @return a list of devices subscribed to a certain subscription, and their subscription time
	 * 
	 */
	
	List<PushSubscription> getUserSubscriptions(String applicationId, String userId);
	
	/**
	 * Get count of subscriptions to a device
	 * 
	 * @param deviceId
	 * @throws PushWorksException
	 * 
	 */
	
	Long getDeviceSubscriptionCount(String deviceId) throws PushWorksException;
	
	
	/**
	 * Validate that the push service is up and running.
	 * @param checkDB
	 */
	boolean chechPushHealth(boolean checkDB);

	/**
	 * Unsubscribes a device
	 *
	 *
	 * @param applicationId
	 * @param deviceId
	 *            the id of the device to unsubscribe.
	 * @param userId
	 */
	void unsubscribe(String applicationId, String deviceId, String userId, HttpServletRequest request) throws PushWorksException;
	
	/**
	 * New Delete message, delete message by ID.
	 * 
	 * @param applicationId
	 *            the application id.
	 * @param id the message id.
	 */
	void deleteMessageById(String applicationId, String id);
	
	/**
	 * Get message by ID.
	 * 
	 * @param applicationId
	 *            the application id.
	 * @param id the message id.
	 */
	PushMessage getMessageById(String applicationId, String id);

	/**
	 * Unlike applicationExists, this declares no PushWorksException. To test for existence, use
	 * applicationExists rather than depending on how this reports an unknown id.
	 */
	PushApplication getApplication(String applicationId);

	/**
	 * Takes the Message bean, not the PushMessage entity that getMessageById returns and
	 * deleteMessageById removes by its String id.
	 */
	long sendMessage(String applicationId, Message message) throws PushWorksException;
	
	/**
	 * A filtered count, separate from getDeviceCount(applicationId), which takes no filter. Pass
	 * the same filter as the matching listing so the total agrees with what is paged.
	 */
	Long getDevicesCount(String applicationId, List<String> filter) throws PushWorksException;
	
	/**
	 * Per-user filtered count, the counterpart of getDevicesOfUser for the same applicationId and
	 * userId.
	 */
	Long getDevicesCountOfUser(String applicationId, String userId, List<String> filter);
	
	/**
	 * Filtered tag count for one application, for paging alongside getAllTags.
	 */
	Long getTagsCount(String applicationId, List<String> filter);
	
	/**
	 * Counts across all applications, so it takes no application id. It is the paging total for
	 * getAllApplications.
	 */
	Long getApplicationsCount(List<String> filter);

	public void setCacheManagementObjects(boolean cache);
	
	public Dispatcher getDispatcher();

	/**
	 * Deletes user credentials specified by platform.
	 * @param applicationId the ID of the application.
	 * @param platform the platform for which to delete the credentials.
	 */
	void deleteCredentials(String applicationId, Platform platform);

	/**
	 * Like setEntityManagerFactory and setConfigProperties, this is a setter on the interface
	 * itself. Every implementation must therefore accept this configuration after construction.
	 */
	void setPushServiceConfiguration(PushServiceConfiguration pushServiceconfiguration);
	
	void setConfigProperties(Properties configProperties);

}
