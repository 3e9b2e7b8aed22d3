/*
 * Maps filter operators to SQL keywords. Only EQUALS and LIKE have entries, and PushPredicate
 * builds a new map for each leaf predicate.
 */
package com.ibm.mfp.push.server.result.filter.sql;

import com.ibm.mfp.push.server.result.filter.Operator;

import java.util.HashMap;

public class SQLOperatorMapper extends HashMap<Operator, String> {
	private static final long serialVersionUID = 1L;
	public SQLOperatorMapper() {
		put(Operator.EQUALS, "=");
		put(Operator.LIKE, "LIKE");
	}
}
