/*
 * Event type names sent to the analytics service; each constant's value is the same text as its
 * name.
 */
package com.ibm.mfp.push.server.extensions.spi;

public interface PushEventTypes {

	/*
	 * Event types to be sent to the analytics service
	 */

	public static final  String APP_CREATED		       =  "APP_CREATED";
	public static final  String APP_DELETED		       =  "APP_DELETED";

	/**
	 * The value keeps this exact spelling, so any change alters the event type string that is
	 * emitted.
	 */
	public static final  String DEVICE_REGISTRED       =  "DEVICE_REGISTRED";
	public static final  String DEVICE_UNREGISTERED    =  "DEVICE_UNREGISTERED";

	public static final  String TAG_CREATED	       	   =  "TAG_CREATED";
	public static final  String TAG_DELETED		   	   =  "TAG_DELETED";
	public static final  String TAG_SUBSCRIBED	       =  "TAG_SUBSCRIBED";
	public static final  String TAG_UNSUBSCRIBED	   =  "TAG_UNSUBSCRIBED";

	public static final  String MSGREQ_ACCEPTED	       =  "MSGREQ_ACCEPTED";
	public static final  String MSG_DISPATCH_FAILED	   =  "MSG_DISPATCH_FAILED";

	/**
	 * These three describe one notification: it is about to be handed to a mediator, then
	 * confirmed as sent or as failed.
	 */
	public static final  String NOTIFICATION_DISPATCH  	 =  "NOTIFICATION_DISPATCH";
	public static final  String NOTIFICATION_SEND_SUCCESS=  "NOTIFICATION_SEND_SUCCESS";
	public static final  String NOTIFICATION_SEND_FAILURE=  "NOTIFICATION_SEND_FAILURE";
	public static final  String INACTIVE_DEVICE_PURGE  =  "INACTIVE_DEVICE_PURGE";

}
