/*
 * Data-store error raised with the fixed message id logger.resourceNotExist.
 */
package com.ibm.mfp.push.server.exceptions;

public class PushWorksEntityNotFoundException extends PushWorksDataStoreException {

    private static final long serialVersionUID = 1L;

    /**
     * The parameter order is entity type, then entity id.
     */
    public PushWorksEntityNotFoundException(String entityType, String entityId) {
        super("logger.resourceNotExist", new Object[] {entityType, entityId});
    }

}
