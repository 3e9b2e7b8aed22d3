/*
 * Holds APNS settings: a certificate given by name or as binary, its password, a sandbox flag and
 * expiry data. asJson writes certificate, password and isSandBox. merge reads those back, plus
 * validUntil, and fills only what this object lacks. It treats certificate, blob, sandbox flag and
 * expiry as one group, so a new certificate is never paired with a stored sandbox flag. validate
 * needs a certificate in either form and a password.
 */
package com.ibm.mfp.push.server.core.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.common.Utils;
import com.ibm.mfp.push.server.exceptions.PushWorksBadRequestException;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.IOException;

@ApiModel(value="APNSSettings")
public class PushApnsEnvironmentInfo extends PushEnvironmentInfo {

    private String password;
    private boolean isSandBox = false;
    private String certificate;
    /**
     * Kept out of Jackson output and out of asJson, so the binary arrives only through
     * setCertificateBlob or merge's second argument.
     */
    @JsonIgnore
    private byte[] certificateBlob;
    private String lastUpdatedTime;
    private String certificateExpiryDate;

    @ApiModelProperty(hidden=true)
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @ApiModelProperty(name="certificate", value="The APNS certificate", example="apns-certificate.p12")
    public String getCertificate() {
        return certificate;
    }
    
    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    @ApiModelProperty(name="isSandBox", value="Type of the APNS certificate", example="true")
    public boolean isIsSandBox() {
        return isSandBox;
    }

    public void setIsSandBox(boolean isSandBox) {
        this.isSandBox = isSandBox;
    }

    @JsonIgnore
    public void setCertificateBlob(byte[] certificateBlob) {
        this.certificateBlob = certificateBlob;
    }

    @Override
    @JsonIgnore
    public byte[] getCertificateBlob() {
        return certificateBlob;
    }

    /**
     * @return the APNS environment info object as a json string
     */
    public String asJson() {
        // The blob, expiry and times are not written; merge takes the blob as a separate argument.
        JSONObject config = new JSONObject();
        config.put("certificate", certificate);        
        config.put("password", password);
        config.put("isSandBox", isSandBox);
        return config.toString();
    }

    /*
     * validate the credentials attributes
     */
    public void validate() throws PushWorksBadRequestException {

        // Either form of certificate satisfies the check; it fails only when both the blob and the
        // name are empty.
        if (Utils.isByteArrayEmpty(getCertificateBlob()) && Utils.isStringEmpty(getCertificate())) {
            throw new PushWorksBadRequestException("logger.invalidRequest", "certificate");
        }
        if (Utils.isStringEmpty(getPassword())) {
            throw new PushWorksBadRequestException("logger.invalidRequest", "password");
        }
    }

    /**
     * Fills the empty certificate and password settings from a stored config.
     * 
     * @param configStr New config to merge
     * @param configCertificateBlob Binary for the new certificate
     */
    public void merge(String configStr, byte[] configCertificateBlob) {
        try {
            JSONObject config = (JSONObject) JSON.parse(configStr);
            String configCertificate = (String) config.get("certificate");            
            String configPassword = (String) config.get("password");
            boolean configIsSandBox = (Boolean) config.get("isSandBox");
            // asJson does not write validUntil, so it is present only when the stored text carries
            // it; null keeps the current expiry date.
            String configExpiry = (String) config.get("validUntil");

            // The stored certificate group is taken only when neither blob nor name is set, so a
            // request bringing its own certificate keeps its own sandbox flag and expiry.
            if (Utils.isByteArrayEmpty(certificateBlob) && Utils.isStringEmpty(certificate)) {
                setCertificateBlob(configCertificateBlob);
                setCertificate(configCertificate);
                setIsSandBox(configIsSandBox);
                if (configExpiry != null) {
                    setCertificateExpiryDate(configExpiry);
                }
            }
            // The password is filled separately, so a request with a new certificate but no
            // password reuses the stored one.
            if (Utils.isStringEmpty(password)) {
                setPassword(configPassword);
            }
        } catch (IOException e) {
        }
    }

    @Override
    @ApiModelProperty(hidden=true)
    public Platform getPlatform() {
        return Platform.A;
    }
    
    @Override
    public String toString() {
        // The certificate is left out, and the password shows as **** or null.
        return String.format("APNSCredentials [password=%s, isSandBox=%s]", mask(password), isSandBox);
    }

    public void setCertificateExpiryDate(String certificateExpiryDateAsString) {
        certificateExpiryDate = certificateExpiryDateAsString;

    }

    @ApiModelProperty(hidden=true)
    public String getCertificateExpiryDate() {
        return certificateExpiryDate;
    }
   
    @ApiModelProperty(name="validUntil", value="Expiry date of the APNS certificate", example="2016-09-06T05:51:11.000Z")
    public String getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public void setLastUpdatedTime(String lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }
}
