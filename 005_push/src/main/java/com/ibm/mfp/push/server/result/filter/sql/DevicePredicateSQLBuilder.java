/*
 * Builds SQL restriction text for device searches with the device criteria builder, and passes
 * filter values through without the inherited decoding step.
 */
package com.ibm.mfp.push.server.result.filter.sql;

import com.ibm.mfp.push.server.result.filter.ANDSearchFilter;
import com.ibm.mfp.push.server.result.filter.PushWorksFilterException;

public class DevicePredicateSQLBuilder extends PredicateSQLBuilder {
    public DevicePredicateSQLBuilder(ANDSearchFilter andSearchFilter) {
        super(andSearchFilter);
    }

    @Override
    protected PushCriteriaBuilder createPushCriteriaBuilder() {
        return new PushDeviceCriteriaBuilder();
    }
    
    @Override
    protected String getDecodedExpression(String name, String expression) throws PushWorksFilterException{
        return expression;
    }
}
