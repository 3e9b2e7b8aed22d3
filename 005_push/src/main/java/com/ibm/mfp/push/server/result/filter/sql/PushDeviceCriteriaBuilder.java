/*
 * Criteria factory for device queries that adds a rule for the platform key. An equality value
 * must exactly match the name of one of five Platform constants and is stored as that constant,
 * while any LIKE on platform is refused. Other keys go straight to DevicePushPredicate, which
 * validates them.
 */
package com.ibm.mfp.push.server.result.filter.sql;

import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.result.filter.Operator;
import com.ibm.mfp.push.server.result.filter.PushWorksFilterException;

public class PushDeviceCriteriaBuilder extends PushCriteriaBuilder {
    private static final PushWorksLogger logger = new PushWorksLogger(PushDeviceCriteriaBuilder.class, BaseLogger.MessagesBundles.CORE);
  
    
    @Override
    public PushPredicate equal(String key, String decodedExpression) {
        final String sourceMethod = "equal";
        // key must not be null, since equals is called on it; the platform comparisons below
        // likewise need a non-null value.
        if(key.equals(DevicePushPredicate.FIELD_NAME_PLATFORM)){
            // Comparisons are exact and case-sensitive: "G" yields the G constant, while "g" falls
            // through to the error below.
            if (decodedExpression.equals(Platform.G.name()))
                return new DevicePushPredicate(key, Operator.EQUALS, Platform.G);
            
            if (decodedExpression.equals(Platform.A.name()))
                return new DevicePushPredicate(key, Operator.EQUALS, Platform.A);
            
            if (decodedExpression.equals(Platform.M.name()))
                return new DevicePushPredicate(key, Operator.EQUALS, Platform.M);
            
            if (decodedExpression.equals(Platform.S.name()))
                return new DevicePushPredicate(key, Operator.EQUALS, Platform.S);
            
            if(decodedExpression.equals(Platform.W.name()))
                return new DevicePushPredicate(key, Operator.EQUALS, Platform.W);
           
            
            // Reached when no constant name matched; the error is logged and the whole build
            // aborts.
            logger.error(sourceMethod,"logger.filterParseError","Invalid Platform "+decodedExpression);
            throw new PushWorksFilterException("logger.filterParseError","Invalid Platform "+decodedExpression);
        
        }else
        return new DevicePushPredicate(key, Operator.EQUALS, decodedExpression);
    }
    
    @Override
    public PushPredicate like(String key, String decodedExpression) {
        final String sourceMethod = "like";
        // Platform cannot be pattern-matched, so any LIKE on it fails, whatever the value.
        if(key.equals(DevicePushPredicate.FIELD_NAME_PLATFORM)){
            logger.error(sourceMethod,"logger.filterParseError","Invalid Platform "+decodedExpression);
            throw new PushWorksFilterException("logger.filterParseError","Invalid Platform "+decodedExpression);
            
        }else
        return new DevicePushPredicate(key, Operator.LIKE, decodedExpression);
    }
    
    @Override
    public PushPredicate or(PushPredicate[] predicates) {
        // Combining needs no checks, because each part was validated when it was created.
        return new DevicePushPredicate(predicates, PushPredicate.CONDITIONS.OR_CONDITION);
    }
    @Override
    public PushPredicate and(PushPredicate[] predicates) {
        return new DevicePushPredicate(predicates, PushPredicate.CONDITIONS.AND_CONDITION);
    }
    
    
}
