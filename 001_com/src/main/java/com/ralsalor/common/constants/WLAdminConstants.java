package com.ralsalor.common.constants;

public class WLAdminConstants {
	// Should never be instantiated as only static public fields and methods
	// exist.
	private WLAdminConstants() {
	}

	public static final String ID_KEY = "id";
	public static final String MESSAGE_KEY = "message";
	public static final String ADDITIONAL_MESSAGE_KEY = "additionalMessage";

	/*
	 * Key of the "productVersion" field holding the version of the product.
	 */
	public static final String PRODUCT_VERSION_FIELD_KEY = "productVersion";
	/**
	 * Holds the same key string as WLRuntimeConstants.PLATFORM_VERSION.
	 */
	public static final String PLATFORM_VERSION = "platformVersion";

}
