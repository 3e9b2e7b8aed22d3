/*
 * Describes a mobile device by id, model, OS, display name and status. updateFrom merges another
 * instance's non-null values into this one, reports whether anything changed, and throws if the
 * other instance names a different model. equals and hashCode cover all five fields, so changing
 * an instance through updateFrom or the setters also changes its hash.
 */
package com.ibm.mfp.java.token.validator.data;

import java.util.Objects;

public class MobileDeviceData {
    private String id;
    private String model;
    private String os;
    private String deviceDisplayName;
    private MFPDeviceStatus deviceStatus;

    /**
     * Status starts as ACTIVE here and in the three-argument constructor, so a new device has no
     * null status unless setDeviceStatus(null) is called.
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
     * Update the fields in current device from a given 'that' device.
     *
     * @param that new version of the same device.
     * @return whether the update changed the value.
     * @throws Exception if the update would change the device model
     */
    public boolean updateFrom(MobileDeviceData that) throws Exception {
        // A null field in that means no change, and res becomes true only when a non-null value
        // differs from the current one.
        boolean res = false;
        if (that != null) { // nothing to be done if no data
            if (that.id != null && ! that . id.equals(id)) {
            	res = true;
                this.id = that.id;
            }
            
            // A model that differs from the stored one throws, including any non-null model when
            // the stored one is null; by then the id may already have been replaced.
            if (that.model != null && !that.model.equals(model)){
            	
            	throw new Exception ("attempt to change device model");
            	
            }
            
            if (that.os != null && ! that.os.equals(os)) { 	
                res = true;
                this.os = that.os;
            }
            if (that.deviceStatus != null && ! that.deviceStatus.equals(deviceStatus)) {
            	res = true;
            	this.deviceStatus = that.deviceStatus;
            }
            if (that.deviceDisplayName != null && !that.deviceDisplayName.equals(deviceDisplayName)) {
            	res = true;
            	this.deviceDisplayName = that.deviceDisplayName;
            }
        }
        return res;
    }

    @Override
    public boolean equals(Object obj) {
        // The display name is compared null-safely. Id, model, os and status are compared
        // null-safely as well.
        if (obj != null && obj instanceof MobileDeviceData) {
            final MobileDeviceData that = (MobileDeviceData) obj;
            
            // When this display name is null, the reference check passes only if that display name
            // is also null.
            if (deviceDisplayName != null) {
            	if (!this.deviceDisplayName.equals(that.deviceDisplayName)) {
            		return false;
            	}
            } else {
            	if (deviceDisplayName != that.deviceDisplayName) {
            		return false;
            	}
            }
            return Objects.equals(this.id, that.id) &&
            	   Objects.equals(this.model, that.model) &&
                   Objects.equals(this.os, that.os) &&
                   Objects.equals(this.deviceStatus, that.deviceStatus); 
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal instances get equal hashes.
        return Objects.hash(id, model, os, deviceDisplayName, deviceStatus);
    }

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
    	return this.deviceStatus;
    }
}
