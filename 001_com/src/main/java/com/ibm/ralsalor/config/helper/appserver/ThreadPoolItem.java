package com.ibm.ralsalor.config.helper.appserver;

/**
 * Whether the application server needs its thread pool (executor) configured.
 */
public class ThreadPoolItem implements Item {

	private boolean required = true;

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

}
