package com.ralsalor.common.log;

import java.util.logging.Level;

/**
 * The log level of success messages, between INFO and WARNING.
 */
public class SuccessLevel extends Level {

	private static final long serialVersionUID = 1L;

	public static final Level SUCCESS = new SuccessLevel("SUCCESS", Level.INFO.intValue() + 50);

	protected SuccessLevel(String name, int value) {
		super(name, value);
	}

}
