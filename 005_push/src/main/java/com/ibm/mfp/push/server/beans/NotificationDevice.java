/*
 * Holds one push-notification target: id, application, token, platform, key, phone number and an
 * optional tag name. Each getter except getTagName returns the value from the nested Device when
 * one is attached, and otherwise falls back to this object's own field. The tag name is always
 * read from this object.
 */
package com.ibm.mfp.push.server.beans;

import com.ibm.mfp.push.server.common.Platform;

public class NotificationDevice {

	private String tagName;
	private Long id;
	private String applicationId;
	private String token;
	private Platform platform;
	private String key;
	private String phoneNumber;
	/**
	 * Stays null unless assigned; while non-null, it overrides the fields above for every getter
	 * except getTagName.
	 */
	private Device device = null;

	/**
	 * Chains to the six-argument constructor, then adds the tag name; the six-argument constructor
	 * leaves tagName null.
	 */
	public NotificationDevice(Long id, String applicationId, String token, Platform platform, String key, String tagName, String phoneNumber) {
    	this(id, applicationId, token, platform, key, phoneNumber);
    	this.tagName = tagName;
    }

	public NotificationDevice(Long id, String applicationId, String token, Platform platform, String key, String phoneNumber) {
    	this.id = id;
    	this.applicationId = applicationId;
    	this.token = token;
    	this.platform = platform;
    	this.key = key;
    	this.phoneNumber = phoneNumber;
    }

	/**
	 * Setters write only this object's fields, so while device is non-null, the values they store
	 * are not what the matching getters return.
	 */
	public void setId(Long id) {
		this.id = id;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setPlatform(Platform platform) {
		this.platform = platform;
  }

	public void setKey(String key) {
		this.key = key;
	}
	public void setTagName(String tagName){
		this.tagName = tagName;
	}
	public String getTagName(){
		return tagName;
	}

	public String getToken() {
		if (device != null){
			return device.getToken();
		}
		return token;
	}

	public Long getId() {
		if (device != null){
			return device.getId();
		}
		return id;
	}

	public Platform getPlatform() {
		if (device != null){
			return device.getPlatform();
		}
		return platform;
  	}

	public String getKey() {
		if (device != null){
			return device.getKey();
		}
		return key;
	}



	public String getPhoneNumber() {
		if (device != null){
			return device.getPhoneNumber();
		}
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getApplicationId() {
		if (device != null){
			return device.getApplicationId();
		}
		return applicationId;
	}


	/**
	 * Plain value holder whose getters are private; the enclosing class can still call them,
	 * because Java lets an outer class reach a nested class's private members.
	 */
	public static class Device {

		private Long id;
		private String applicationId;
		private String token;
		private Platform platform;
		private String key;
		private String phoneNumber;

		public String getPhoneNumber() {
			return phoneNumber;
		}

		public void setPhoneNumber(String phoneNumber) {
			this.phoneNumber = phoneNumber;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public void setApplicationId(String applicationId) {
			this.applicationId = applicationId;
		}

		public void setToken(String token) {
			this.token = token;
		}

		public void setPlatform(Platform platform) {
			this.platform = platform;
		}

		public void setKey(String key) {
			this.key = key;
		}

		private Long getId() {
			return id;
		}

		private Platform getPlatform() {
			return platform;
		}

		private String getKey() {
			return key;
		}

		private String getApplicationId() {
			return applicationId;
		}

		private String getToken() {
			return token;
		}




	}

}
