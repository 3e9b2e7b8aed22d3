/*
 * Data-store error in the PushWorksException family; the entity-exists and entity-not-found errors
 * extend it with fixed message ids.
 */
package com.ibm.mfp.push.server.exceptions;

public class PushWorksDataStoreException extends PushWorksException {

    private static final long serialVersionUID = 2170922137668987416L;

    public PushWorksDataStoreException(String messageId, Object[] messageParams) {
        super(messageId, messageParams);
    }

    public PushWorksDataStoreException(String message) {
        super(message);
    }

}
