/*
 * Binds this catalog to its resource bundle through the inherited initializeMessages call. The
 * nested logger class repeats init in its own static block, so initialization also runs when that
 * class is first loaded.
 */
package com.ralsalor.shared.common;

import com.ralsalor.common.i18n.MessageCatalog;
import com.ralsalor.common.i18n.MessageId;

public class Messages extends MessageCatalog {
    
    private static final String RESOURCE_BUNDLE_NAME = "com.ralsalor.shared.common.messages";
    
    static {
        init();
    }
    
    static int init() {
        return initializeMessages(RESOURCE_BUNDLE_NAME, Messages.class);
    }

    /**
     * Instances are never made; everything is reached statically.
     */
    private Messages() {
        
    }

    public static class logger {

        public static MessageId IPScanResults;
        public static MessageId noActiveIPv4Found;
        public static MessageId ipChanged;
        public static MessageId unhandledIpState;
        public static MessageId hostnameproblem;
        public static MessageId downloading_remote_url;
        public static MessageId removeTempDirError;

        static {
            init();
        }
    }
}
