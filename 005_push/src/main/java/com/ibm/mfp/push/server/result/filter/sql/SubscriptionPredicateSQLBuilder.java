/*
 * Builds SQL restriction text for subscription searches by supplying the subscription criteria
 * builder to the shared conversion in PredicateSQLBuilder.
 */
package com.ibm.mfp.push.server.result.filter.sql;

import com.ibm.mfp.push.server.result.filter.ANDSearchFilter;

public class SubscriptionPredicateSQLBuilder extends PredicateSQLBuilder {
	
    public SubscriptionPredicateSQLBuilder(ANDSearchFilter andSearchFilter) {
    	super(andSearchFilter);
	}
   
    @Override
    protected PushCriteriaBuilder createPushCriteriaBuilder() {
        return new PushSubscriptionCriteriaBuilder();
    }
}
