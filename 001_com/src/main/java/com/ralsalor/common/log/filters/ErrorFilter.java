package com.ralsalor.common.log.filters;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

/**
 * Lets through only the error records, which RalsalorServerLogger marks with the name of this
 * class as their parameter.
 */
public class ErrorFilter implements Filter {

	@Override
	public boolean isLoggable(LogRecord record) {
		Object[] parameters = record.getParameters();
		return parameters != null && parameters.length > 0 && ErrorFilter.class.getName().equals(parameters[0]);
	}

}
