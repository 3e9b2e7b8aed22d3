/*
 * Turns a query prefix into SQL text with filter conditions appended.
 */
package com.ibm.mfp.push.server.result.filter.sql;

public interface IPredicateSQLBuilder {
    public String build(String namedQuery) ;
}
