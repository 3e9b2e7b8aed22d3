package com.ibm.mfp.java.token.validator.data;

/**
 * The status of a registered mobile device, as the admin commands set it.
 */
public enum MFPDeviceStatus {
    ACTIVE, LOST, STOLEN, EXPIRED, DISABLED
}
