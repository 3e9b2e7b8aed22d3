/*
 * Factory for the predicates of one entity. PredicateSQLBuilder calls equal or like for each
 * filter, then or once per group, then and once.
 */
package com.ibm.mfp.push.server.result.filter.sql;

public abstract class PushCriteriaBuilder {
	
    public abstract PushPredicate equal(String key, String decodedExpression);
    public abstract PushPredicate like(String key, String decodedExpression);
    public abstract PushPredicate or(PushPredicate[] predicates);
    public abstract PushPredicate and(PushPredicate[] predicates);
}
