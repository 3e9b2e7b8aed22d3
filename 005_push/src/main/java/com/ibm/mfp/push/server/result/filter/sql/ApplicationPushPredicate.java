/*
 * Leaf and compound predicate for application queries. Keys are checked against a one-entry
 * whitelist and prefixed with the alias a, so only the name column can be filtered.
 */
package com.ibm.mfp.push.server.result.filter.sql;

import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.result.filter.Operator;
import com.ibm.mfp.push.server.result.filter.PushWorksFilterException;

import java.util.Arrays;

/**
 * Abstraction for predicate clause in SQL restriction clause generation for Applications.
 */
public class ApplicationPushPredicate extends PushPredicate{
	private static final PushWorksLogger logger = new PushWorksLogger(ApplicationPushPredicate.class, BaseLogger.MessagesBundles.CORE);
	
    /**
     * Accepted filter keys. getPath rejects anything else, and List.contains makes the match
     * case-sensitive.
     */
    public final static String[] fieldNames = new String[] {"name"};

    public ApplicationPushPredicate(PushPredicate[] orPredicates, CONDITIONS condition) {
        super(orPredicates, condition);
    }

    public ApplicationPushPredicate(String key, Operator operator, String expression) {
        super(key, operator, expression);
    }

    @Override
    public String getPath(String key) {
        final String sourceMethod = "getPath";
        // Example: getPath("name") gives "a.name", while getPath("Name") logs and throws
        // PushWorksFilterException, which aborts building the whole predicate.
        if(!Arrays.asList(fieldNames).contains(key) ) {	
        	logger.error(sourceMethod, "logger.filterParseError", "Unknown parameter " + key);
        	throw new PushWorksFilterException("logger.filterParseError", "Unknown parameter " + key);
        }
        return "a." + key;
    }
}
