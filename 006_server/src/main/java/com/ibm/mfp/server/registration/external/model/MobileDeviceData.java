/*
 * Holds a device's registration data and merges later reports into it through updateFrom, which
 * copies each non-null value that differs and reports whether anything changed. Once the model is
 * set it cannot change: a different non-null model in an update throws instead of being copied.
 * Equality and hashing both cover all five fields, so they agree in hash-based collections.
 */
package com.ibm.mfp.server.registration.external.model;

import com.ibm.mfp.java.token.validator.data.MFPDeviceStatus;

import java.util.Objects;

/**
* 
* class containing the application registration data coming directly or indirectly from the mobile device APIs
* other than  application ID and Version
*/

public class MobileDeviceData {
	private String id;
	private String model;
	private String os;
	private String deviceDisplayName; 
	private MFPDeviceStatus deviceStatus; 
	
	/**
	 * A new record starts ACTIVE, so its status is never null unless the setter clears it.
	 */
	public MobileDeviceData() {
		this.deviceStatus = MFPDeviceStatus.ACTIVE;
	}

	public MobileDeviceData(String id, String model, String os) {
		this.id = id;
		this.model = model;
		this.os = os;
		this.deviceStatus = MFPDeviceStatus.ACTIVE;
	}
	
    /**
     * Returns true if at least one field was replaced, and false for a null argument. Example:
     * this has os "a" and the update has os "b" and a null id, so os becomes "b", id stays, and
     * the result is true.
     */
    public boolean updateFrom(MobileDeviceData that) throws Exception {
    	boolean res = false;
		if (that != null) {
			if (that.id != null && !that.id.equals(id)) {
				res = true;
				this.id = that.id;
			}
			// If this model is null, as after the no-argument constructor, any non-null incoming
			// model still differs and throws, so only the three-argument constructor can set the
			// model.
			if (that.model != null && !that.model.equals(model))
				throw new Exception("attempt to change device model");
			if (that.os != null && !that.os.equals(os)) {
				res = true;
				this.os = that.os;
			}
			if(that.deviceStatus!= null && !that.deviceStatus.equals(this.deviceStatus)) {
				res = true;
				this.deviceStatus = that.deviceStatus;
			}				
			if(that.deviceDisplayName != null && !that.deviceDisplayName.equals(this.deviceDisplayName)) {
				res = true;
				this.deviceDisplayName = that.deviceDisplayName; 
			}
		}
    	return res;
	}
	
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof MobileDeviceData))
           return false;
        MobileDeviceData that = (MobileDeviceData)obj;
        
        // The display name may be null on both sides, and so may the other fields.
        if (this.deviceDisplayName != null) {
        	if (!this.deviceDisplayName.equals(that.deviceDisplayName)) {
        		return false;
        	}
        } else if (this.deviceDisplayName != that.deviceDisplayName) {
        	return false;        	
        }
        return Objects.equals(id, that.id) && Objects.equals(model, that.model) && Objects.equals(os, that.os) && Objects.equals(this.deviceStatus, that.deviceStatus);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, model, os, deviceDisplayName, deviceStatus);
    }
    
    // getters and setters
	public String getId() {
		return id;
	}

	public String getModel() {
		return model;
	}

	public String getOs() {
		return os;
	}
	
	public String getDeviceDisplayName() {
		return deviceDisplayName;
	}

	public void setDeviceDisplayName(String deviceDisplayName) {
		this.deviceDisplayName = deviceDisplayName;
	}
	
	public void setDeviceStatus(MFPDeviceStatus deviceStatus) {
		this.deviceStatus = deviceStatus;
	}

	public MFPDeviceStatus getDeviceStatus() {
		return deviceStatus;
	}

	
}
