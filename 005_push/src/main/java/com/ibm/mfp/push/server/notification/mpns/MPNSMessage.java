/*
 * Base for the raw, tile and toast message kinds; it adds a mutable device connection status to
 * the Windows message fields, and each subclass supplies its own text and JSON forms.
 */
package com.ibm.mfp.push.server.notification.mpns;

import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.notification.windows.WindowsMessage;

import java.io.Serializable;

public abstract class MPNSMessage extends WindowsMessage implements Serializable {
    
	private static final long serialVersionUID = -2651453596068030024L;
	
	/**
	 * The constructor does not set this, so it stays null until setDeviceConnectionStatus is
	 * called.
	 */
	private String deviceConnectionStatus;
	
    protected MPNSMessage(WindowsMessage.Builder builder) {
        super(builder);
    }
    
    @Override
    public abstract String toString();
    
    public abstract JSONObject toJson();
    
    public void setDeviceConnectionStatus(String deviceConnectionStatus) {
        this.deviceConnectionStatus = deviceConnectionStatus;
    }
    
    public String getDeviceConnectionStatus() {
        return this.deviceConnectionStatus;
    }


}
