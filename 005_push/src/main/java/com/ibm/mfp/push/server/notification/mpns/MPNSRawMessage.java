/*
 * Raw message that carries an opaque byte payload; it is built through its Builder and sent as
 * those bytes unchanged.
 */
package com.ibm.mfp.push.server.notification.mpns;

import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.notification.windows.WindowsMessage;

import java.io.Serializable;
import java.util.Base64;

public final class MPNSRawMessage extends MPNSMessage implements Serializable {
   
	private static final long serialVersionUID = 7296634609674303508L;

	private static final String PARAM_PAYLOAD = "payload";
    private final byte[]    payload;

    public static final class Builder extends WindowsMessage.Builder {

        private byte[] payload;

        public Builder() {
        }
        
        /**
         * Passing null leaves the message without a payload, and toString and toJson then both
         * skip it.
         */
        public Builder payload(byte[] payload) {
            this.payload = payload;
            return this;
        }
       
        public MPNSRawMessage build() {
            return new MPNSRawMessage(this);
        }
    }
    
    private MPNSRawMessage(Builder builder) {
        super(builder);
        // The builder's array is stored as is, without a copy, so later changes to that array show
        // through.
        this.payload = builder.payload;
    }
    
    public byte[] payload() {
        return this.payload;
    }
    
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        
        buffer.append("RawMessage(");
        
        if (this.payload != null) {
            buffer.append(PARAM_PAYLOAD).append("=").append(this.payload);
        }
        
        buffer.append(")");
        return buffer.toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject payload = new JSONObject();
        
        if (this.payload != null) {
            // Base64-encodes the bytes for JSON, so the two bytes of "hi" become "aGk="; with no
            // payload the object stays empty.
            payload.put(PARAM_PAYLOAD, Base64.getEncoder().encodeToString(this.payload));
        }
        return payload;
    }
    
    /**
     * @return the payload
     */
    @Override
    public byte[] toMessage() {
        // The sent body is the raw bytes exactly as given, with no JSON wrapping.
        return payload;
    }
}
