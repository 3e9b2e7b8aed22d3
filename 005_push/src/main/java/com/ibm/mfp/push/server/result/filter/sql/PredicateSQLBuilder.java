/*
 * Converts an ANDSearchFilter into SQL condition text. Each OR group becomes a disjunction, and
 * the groups are ANDed together. Subclasses pick the entity by supplying a PushCriteriaBuilder,
 * whose predicate types fix the table alias and the allowed keys. build appends the result to a
 * query prefix supplied by the caller.
 */
package com.ibm.mfp.push.server.result.filter.sql;

import com.ibm.mfp.push.server.result.filter.ANDSearchFilter;
import com.ibm.mfp.push.server.result.filter.ORSearchFilter;
import com.ibm.mfp.push.server.result.filter.PredicateBuilder;
import com.ibm.mfp.push.server.result.filter.PushWorksFilterException;
import com.ibm.mfp.push.server.result.filter.SearchFilter;

import java.util.ArrayList;
import java.util.List;

public abstract class PredicateSQLBuilder extends PredicateBuilder implements IPredicateSQLBuilder {

	public PredicateSQLBuilder(ANDSearchFilter andSearchFilter){
		super(andSearchFilter);
	}
	/**
     * 
     * @param qb
     * @return PushPredicate generated PushPredicate based on input filters and operators
     * @throws PushWorksFilterException
     */
    protected PushPredicate createAndPredicate(PushCriteriaBuilder qb) throws PushWorksFilterException {
    	
        // andSearchFilter is inherited from PredicateBuilder. One OR-predicate is produced per
        // entry, even when that entry yields no terms.
        List<ORSearchFilter> filters = andSearchFilter.getORSearchFilters();
        List<PushPredicate> andPushPredicateList = new ArrayList<PushPredicate>();
        
        for ( ORSearchFilter f : filters){	
        	List<SearchFilter> searchFilters = f.getSearchFilter();
            List<PushPredicate> orPushPredicateList = new ArrayList<PushPredicate>();
            
            for (SearchFilter searchFilter: searchFilters) {
                // Only EQUALS and LIKE produce terms; any other operator is skipped, so a group
                // made only of such filters becomes an empty predicate.
                switch (searchFilter.getOperator()) {
                    case EQUALS:
                        // The value is decoded, then run through escapeSlash, escapeComma and
                        // escapeQuote before PushPredicate quotes it.
                        orPushPredicateList.add(qb.equal(searchFilter.getName(),escapeQuote(escapeComma(escapeSlash(getDecodedExpression(searchFilter.getName() , searchFilter.getExpression()))))));
                        break;
                    case LIKE:
                        // LIKE skips escapeSlash and wraps the value in %, so "abc" becomes
                        // '%abc%' and matches anywhere in the column.
                        orPushPredicateList.add(qb.like(searchFilter.getName(),"%"+escapeQuote(escapeComma(getDecodedExpression(searchFilter.getName() , searchFilter.getExpression())))+"%"));
                        break;
                    default:
                        break;
                }
            }
            andPushPredicateList.add(qb.or(orPushPredicateList.toArray(new PushPredicate[0])));
        }
        return qb.and(andPushPredicateList.toArray(new PushPredicate[0]));
    }
    
    /**
     * 
     * @return PushCriteriaBuilder instance
     */
    protected abstract PushCriteriaBuilder createPushCriteriaBuilder();
    
    /**
     * 
     * @param queryMapper   
     * @return String generated criteria query for SQL
     * @throws PushWorksFilterException
     */
    public String build(String queryMapper) throws PushWorksFilterException {
        // No separator is inserted, so queryMapper must already end with whatever should precede
        // the conditions, such as a trailing space.
        return queryMapper + createAndPredicate(createPushCriteriaBuilder()).toString();
    }
}
