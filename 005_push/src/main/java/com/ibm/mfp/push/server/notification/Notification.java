package com.ibm.mfp.push.server.notification;

import com.ibm.mfp.push.server.beans.Message;
import com.ibm.mfp.push.server.beans.NotificationDevice;
import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.common.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * An abstract class handling push notifications.
 */
public abstract class Notification {

	/**
	 * Constant key string, typed as Object.
	 */
	public static final Object NID = "nid";
	private String applicationId;
	private String environmentId;
	private String url;
	private String alert;
	private Message.Typed.Type type = Message.Typed.Type.DEFAULT;
	private String tagId;
	private Platform platform;
	/**
	 * This default stays until the message constructor or setNotificationId supplies an ID.
	 */
	private String notificationId = "<Unknown Id>";
	private int batchNumber = 0;
	private String phoneNumber;
	/**
	 * Filled only through setDeviceIds; otherwise it stays empty.
	 */
	private List<Long> deviceIds = new ArrayList<Long>();
	
	/**
	 * Returns the SMS phone number if this is an SMS notification.
	 * @return the SMS phone number if this is an SMS notification.
	 */
	public String getPhoneNumber() {
		return phoneNumber;
	}
	
	/**
	 * Sets the phone number of this notification if it's an SMS notification.
	 * @param phoneNumber the phone number of this notification if it's an SMS notification.
	 */
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	/**
	 * Builds this {@link Notification} object from the specified {@link Message} for the specified device, and in the specified {@link Platform}.
	 * @param message the {@link Message} that contains the notification information. 
	 * @param notificationDevice The specific device in the specified {@link Message} to handle.
	 * @param platform the {@link Platform} on which to send the notification.
	 */
	protected Notification(Message message, NotificationDevice notificationDevice, Platform platform) {
		// message.getTarget() must be non-null, while the message text and settings may be absent.
		this.notificationId = message.getMessageId(); //set notification id from message
		this.applicationId = notificationDevice.getApplicationId();//set applicationId
		this.environmentId = Utils.getEnvironmentId(applicationId, platform); //creating environment id
		this.platform = platform;//set platform
		this.phoneNumber = notificationDevice.getPhoneNumber();
		
		Message.MessageText messageText = message.getMessage(); //getting message object
		if(messageText != null){
			this.url = messageText.getUrl(); //get url from message
			this.alert = messageText.getAlert(); //get alert from message
		}

		Message.Target target = message.getTarget();//get target from message
		List<String> tagNames = target.getTagNames(); //get tag name of target
		// Only the first tag name is kept; with no tags, tagId stays null.
		if(tagNames != null && !tagNames.isEmpty()) {
			this.tagId = tagNames.get(0);
		}
		Message.Settings settings = message.getSettings(); //get settings of message
		if(settings != null){
			// A null type leaves DEFAULT in place.
			this.setType(settings.getType()); //get type of message
		}
		
	}
	

	/**
	 * Builds this {@link Notification} object from an existing {@link Notification} and specified {@link Platform}.
	 * @param other the existing {@link Notification} to build from.
	 * @param platform the {@link Platform} on which to send the notification.
	 */
	protected Notification(Notification other, Platform platform) {
		// The environment ID is recomputed for the new platform. Notification ID, batch number,
		// type and device IDs are not copied and keep their defaults.
		this.platform = platform;
		this.applicationId = other.applicationId;
		this.environmentId = Utils.getEnvironmentId(applicationId, platform);
		this.phoneNumber = other.phoneNumber;
		this.url = other.url;
		this.alert = other.alert;
		this.tagId = other.tagId;
	}
	
	/**
	 * Returns the application ID.
	 * @return the application ID.
	 */
	public String getApplicationId(){
		return applicationId;
	}
	
	/**
	 * Returns this notification's environment ID.
	 * @return this notification's environment ID.
	 */
	public String getEnvironmentId(){
		return environmentId;
	}

	/**
	 * Returns this notification's URL.
	 * @return this notification's URL.
	 */
	public String getURL(){
		return url;
	}
	
	/**
	 * sets alert of this notification object.
	 * @param alert of notification object.
	 */
	public void setAlert(String alert) {
		// Null is ignored so the existing alert survives.
		if(alert != null){
			this.alert = alert;
		}
	}
	
	public void setType(Message.Typed.Type type) {
		if(type != null){
			this.type = type;
		}
	}

	/**
	 * Returns this notification's alert message.
	 * @return this notification's alert message.
	 */
	public String getAlert(){
		return alert;
	}
	
	public Message.Typed.Type getType() {
		return type;
	}

	/**
	 * Returns the tag id.
	 * @return the tag id.
	 */
	public String getTagId(){
		return tagId;
	}
	
	/**
	 * Submits this notification to the mediator in the specified {@link Dispatcher} for the platform specified for this notification.
	 * @param dispatcher the {@link Dispatcher} to submit the notification to.
	 * @return the time the caller needs to wait before submitting new notifications.
	 */
	public long submit(Dispatcher dispatcher) {
		// Returns the mediator's suggested pause before the next submit.
		Mediator mediator = dispatcher.getMediator(platform);
		return mediator.submitNotification(this);
	}
	
	/**
	 * Returns the number of devices this notification is for.
	 * @return the number of devices this notification is for.
	 */
	public int getNumDevices() {
		// Base count is one device.
		return 1;
	}

	/**
	 * Returns this notification's notification id.
	 * @return this notification's notification id.
	 */
	public String getNotificationId() {
		return this.notificationId;
	}
	
	/**
	 * Sets the notification id of this notification.
	 * @param notificationId
	 */
	public void setNotificationId(String notificationId) {
		this.notificationId = notificationId;
	}

	/**
	 * Returns the batch number used to send this notification.
	 * @return the batch number used to send this notification.
	 */
	public int getBatchNumber() {
		return this.batchNumber;
	}
	
	/**
	 * Sets the batch number of this notification.
	 * @param batchNumber the batch number of this notification.
	 */
	public void setBatchNumber(int batchNumber){
		this.batchNumber = batchNumber;
	}
	
	/**
	 * Returns this notification's {@link Platform}.
	 * @return this notification's {@link Platform}.
	 */
	public Platform getPlatform(){
		return platform;
	}

	/**
	 * Returns this notification's device IDs.
	 * @return this notification's device IDs.
	 */
	public List<Long> getDeviceIds(){
		return deviceIds;
	}
	
	/**
	 * Adds the IDs of the given devices to this notification's device IDs.
	 * @param notificationDevices the devices whose IDs are added.
	 */
	protected void setDeviceIds(List<NotificationDevice> notificationDevices){
		// Appends rather than replaces, so a second call adds the IDs again.
		for (NotificationDevice notificationDevice: notificationDevices){
			deviceIds.add(notificationDevice.getId());
		}
		
	}
	
}
