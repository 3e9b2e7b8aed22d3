/*
 * Criteria factory for subscription queries. It returns SubscriptionPushPredicate for every leaf
 * and combination, so keys are validated against the subscription whitelist and prefixed with s.
 */
package com.ibm.mfp.push.server.result.filter.sql;

import com.ibm.mfp.push.server.result.filter.Operator;

public class PushSubscriptionCriteriaBuilder extends PushCriteriaBuilder {
    @Override
    public PushPredicate equal(String key, String decodedExpression) {
        return new SubscriptionPushPredicate(key, Operator.EQUALS, decodedExpression);
    }

    @Override
    public PushPredicate like(String key, String decodedExpression) {
        return new SubscriptionPushPredicate(key, Operator.LIKE, decodedExpression);
    }

    @Override
    public PushPredicate or(PushPredicate[] predicates) {
        return new SubscriptionPushPredicate(predicates, PushPredicate.CONDITIONS.OR_CONDITION);
    }


    @Override
    public PushPredicate and(PushPredicate[] predicates) {
        return new SubscriptionPushPredicate(predicates, PushPredicate.CONDITIONS.AND_CONDITION);
    }
}
