/*
 * Unchecked carrier for a side-output IOException; the constructor makes getWrappedException's
 * cast always succeed.
 */
package com.ibm.mfp.admin.restclient;

import java.io.IOException;

class TeeWriteException extends RuntimeException {
    public TeeWriteException(IOException e) {
        super(e);
    }
    public IOException getWrappedException() {
        return (IOException)getCause();
    }
}
