/*
 * Enumerates push delivery platforms, each fixed with a provider, a mediator name, an environment
 * label and a multicast size, all read through getters.
 */
package com.ibm.mfp.push.server.common;

public enum Platform {

	G("Google", "GCM", "android", 1000), 
	A("Apple", "APNS", "ios", 10000), 
	S("SMS", "SMS", "sms", 1), 
	M("Microsoft", "MPNS", "windowsphone8", 1), 
	W("Microsoft", "WNS", "windows", 1),
	WEB_CHROME("ChromeWebPush", "ChromeWeb", "chrome", 1000), 
	WEB_SAFARI("SafariWebPush", "SafariWeb", "safari", 10000), 
	WEB_FIREFOX("FirefoxWebPush", "FirefoxWeb", "firefox", 1000);

	private final String type, mediator, environment;
	/**
	 * Across the constants this ranges from 1 to 10000.
	 */
	private final int multicastSize;

	private Platform(String provider, String mediator, String environment, int multicastSize) {
		// The provider argument is kept as type, so getType() returns values such as Google or
		// Apple.
		this.type = provider;
		this.mediator = mediator;
		this.environment = environment;
		this.multicastSize = multicastSize;
	}

	public String getType() {
		return type;
	}

	public String getMediator() {
		return mediator;
	}

	public String getEnvironment() {
		return environment;
	}

	public int getMulticastSize() {
		return multicastSize;
	}
}
