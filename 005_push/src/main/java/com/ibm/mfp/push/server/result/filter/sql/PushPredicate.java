/*
 * Holds one piece of generated SQL condition text, built once in a constructor and returned by
 * toString. A leaf renders as path, operator and value; a compound joins its children's text with
 * OR or AND.
 */
package com.ibm.mfp.push.server.result.filter.sql;

import com.ibm.mfp.push.server.result.filter.Operator;

/**
 * Abstraction for predicate clause in SQL restriction clause generation.
 */
public abstract class PushPredicate {
	
	public enum CONDITIONS {
		OR_CONDITION,
		AND_CONDITION
	}
    private String predicateString = "";

    public PushPredicate(String key, Operator operator, String decodedExpression) {
        // getPath runs inside this superclass constructor, so subclass implementations may rely
        // only on static state. Example: name, EQUALS, foo on an application predicate gives
        // a.name = 'foo'.
        this.predicateString = getPath(key) +" "+new SQLOperatorMapper().get(operator)+" '"+decodedExpression+"'";
    }
    
    public PushPredicate(String key, Operator operator, Enum<?> decodedExpression) {
    	// Renders the constant unquoted, as its runtime class name, a dot and its name.
    	this.predicateString = getPath(key) +" "+new SQLOperatorMapper().get(operator)+" "+decodedExpression.getClass().getName()+"."+decodedExpression.name();
    }

    public abstract String getPath(String key );

    public PushPredicate(PushPredicate[] orPredicates, CONDITIONS condition) {
		if(orPredicates.length == 0)
			return;
		// Only OR lists of two or more items are parenthesised, as in (x OR y). AND lists and
		// single items get no parentheses, and the outer AND keeps each OR group intact.
		if ( condition == CONDITIONS.OR_CONDITION && orPredicates.length > 1) {
			this.predicateString += '(';
		}
		for (int ix=0; ix < orPredicates.length-1; ix++) {
			if(condition == CONDITIONS.OR_CONDITION)
				this.predicateString += orPredicates[ix]+" OR ";
			else
				this.predicateString += orPredicates[ix]+" AND " ;
		}
		this.predicateString += orPredicates[orPredicates.length - 1];
		if (condition == CONDITIONS.OR_CONDITION && orPredicates.length > 1) {
			this.predicateString += ')';
		}
	}

    @Override
    public String toString() {
        return this.predicateString;
    }
}
