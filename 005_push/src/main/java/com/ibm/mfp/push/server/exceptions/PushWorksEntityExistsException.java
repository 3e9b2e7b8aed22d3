/*
 * Data-store error raised with the fixed message id logger.resourceExist.
 */
package com.ibm.mfp.push.server.exceptions;

public class PushWorksEntityExistsException extends PushWorksDataStoreException {

    private static final long serialVersionUID = 1L;

    /**
     * The parameter order is entity type, then entity id.
     */
    public PushWorksEntityExistsException(String entityType, String entityId) {
        super("logger.resourceExist", new Object[] {entityType, entityId});
    }

}
