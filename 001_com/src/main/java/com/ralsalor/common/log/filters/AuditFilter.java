package com.ralsalor.common.log.filters;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

/**
 * Lets through only the audit records, which RalsalorServerLogger marks with the name of this
 * class as their parameter.
 */
public class AuditFilter implements Filter {

	@Override
	public boolean isLoggable(LogRecord record) {
		Object[] parameters = record.getParameters();
		return parameters != null && parameters.length > 0 && AuditFilter.class.getName().equals(parameters[0]);
	}

}
