package com.ibm.ralsalor.config.helper.appserver;

/**
 * Something that an application server task installs or uninstalls.
 */
public interface Item {

	/**
	 * Turns off the part of the configuration this item stands for. By default an item has
	 * nothing to turn off.
	 */
	default void disable() {
	}

}
