/*
 * Predicate for device queries that prefixes whitelisted keys with the alias d. Besides quoted
 * string values it can carry a Platform enum constant, which PushPredicate renders unquoted.
 */
package com.ibm.mfp.push.server.result.filter.sql;

import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.result.filter.Operator;
import com.ibm.mfp.push.server.result.filter.PushWorksFilterException;

import java.util.Arrays;

public class DevicePushPredicate extends PushPredicate {
    private static final PushWorksLogger logger = new PushWorksLogger(DevicePushPredicate.class, BaseLogger.MessagesBundles.CORE);
	/**
	 * Keys accepted by getPath, compared case-sensitively; any other key raises
	 * PushWorksFilterException.
	 */
	public static final String fieldNames[] = new String[] { "deviceId", "applicationId", "platform", "userId", "token", "locale", "latitude", "longitude", "userAgent",
            "status", "key" };
    /**
     * Key that PushDeviceCriteriaBuilder treats specially, turning its value into a Platform
     * constant.
     */
    public static final String FIELD_NAME_PLATFORM = "platform";

    public DevicePushPredicate(PushPredicate[] orPredicates, CONDITIONS condition) {
        super(orPredicates, condition);
    }

    public DevicePushPredicate(String key, Operator operator, String expression) {
        super(key, operator, expression);
    }
    /**
     * Used only for the platform key, so the SQL compares against the enum constant instead of a
     * string literal.
     */
    public DevicePushPredicate(String key, Operator operator, Platform expression) {
        super(key, operator, expression);
    }

    @Override
    public String getPath(String key) {
        final String sourceMethod = "getPath";
        if (!Arrays.asList(fieldNames).contains(key)) {
        	logger.error(sourceMethod, "logger.filterParseError", "Unknown parameter " + key);
            throw new PushWorksFilterException("logger.filterParseError", "Unknown parameter " + key);
        }
        // Example: getPath("token") gives "d.token".
        return "d."+ key;
    }
}
