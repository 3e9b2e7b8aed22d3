/*
 * Builds SQL restriction text for application searches by plugging the application criteria
 * builder into the shared filter-to-predicate conversion of PredicateSQLBuilder.
 */
package com.ibm.mfp.push.server.result.filter.sql;

import com.ibm.mfp.push.server.result.filter.ANDSearchFilter;

public class ApplicationPredicateSQLBuilder extends PredicateSQLBuilder  {

    public ApplicationPredicateSQLBuilder(ANDSearchFilter andSearchFilter) {
        super(andSearchFilter);
    }

    @Override
    protected PushCriteriaBuilder createPushCriteriaBuilder() {
        return new PushApplicationCriteriaBuilder();
    }
}
