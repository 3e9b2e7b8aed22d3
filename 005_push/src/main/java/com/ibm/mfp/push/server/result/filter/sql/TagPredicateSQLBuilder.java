/*
 * Builds SQL restriction text for tag searches by supplying the tag criteria builder to the shared
 * conversion in PredicateSQLBuilder.
 */
package com.ibm.mfp.push.server.result.filter.sql;

import com.ibm.mfp.push.server.result.filter.ANDSearchFilter;

public class TagPredicateSQLBuilder extends PredicateSQLBuilder {
    public TagPredicateSQLBuilder(ANDSearchFilter andSearchFilter) {
        super(andSearchFilter);
    }
    
    @Override
    protected PushCriteriaBuilder createPushCriteriaBuilder() {
        return new PushTagCriteriaBuilder();
    }
}
