package com.ibm.ralsalor.config.util.nosql;

/**
 * A failed check of the analytics servers: the kind of failure and its message, if any.
 */
public class AnalyticsConnectionResult {

	private final EAnalyticsConnectionErrorType errorType;
	private final String message;

	public AnalyticsConnectionResult(EAnalyticsConnectionErrorType errorType, String message) {
		this.errorType = errorType;
		this.message = message;
	}

	public EAnalyticsConnectionErrorType getErrorType() {
		return errorType;
	}

	public String getMessage() {
		return message;
	}

}
