/*
 * Holds the package SID and client secret for Platform.W. Values come from setters, request
 * binding, or a JSON object given to the constructor. asJson stores both values under the same
 * keys that merge and the constructor read back. merge fills whichever value is empty from a
 * stored config. validate then requires both values. There is no binary certificate, and toString
 * masks the secret.
 */
package com.ibm.mfp.push.server.core.api;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.common.Utils;
import com.ibm.mfp.push.server.exceptions.PushWorksBadRequestException;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.IOException;

@ApiModel(value = "WNSSettings")
public class PushWnsEnvironmentInfo extends PushEnvironmentInfo {

	private String packageSID;
	private String clientSecret;

	public PushWnsEnvironmentInfo() {	}
	
    /**
     * A key that is absent leaves its field null, and validate will then reject it.
     */
    public PushWnsEnvironmentInfo (JSONObject wnsCredentialsJson) {

    	packageSID = (String) wnsCredentialsJson.get("packageSID");
    	clientSecret = (String) wnsCredentialsJson.get("clientSecret");

    }

	@ApiModelProperty(name = "packageSID", value = "The Package SID", example = "ms-app://S-1-15-2-2972962901-2322836549")
	public String getPackageSID() {
		return packageSID;
	}

	public void setPackageSID(String packageSID) {
		this.packageSID = packageSID;
	}

	@ApiModelProperty(name = "clientSecret", value = "The Client Secret ", example = "Vep4B6MLFNhy07bjeLnj")
	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	@Override
	@ApiModelProperty(hidden=true)
	public byte[] getCertificateBlob() {
		return null;
	}


	@Override
	public String asJson() {
		JSONObject config = new JSONObject();
		// The secret is written unmasked here; only toString masks it.
		config.put("packageSID", this.packageSID);
		config.put("clientSecret", this.clientSecret);
		return config.toString();
	}

	@Override
	public void validate() throws PushWorksBadRequestException {
		// The package SID is checked first, so when both values are missing the error names
		// packageSID.
		if (Utils.isStringEmpty(packageSID)) {
			throw new PushWorksBadRequestException("logger.invalidRequest", "packageSID");
		}
		if (Utils.isStringEmpty(clientSecret)) {
			throw new PushWorksBadRequestException("logger.invalidRequest", "clientSecret");
		}
	}

	@Override
	public void merge(String configStr, byte[] configCertificateBlob) {
		try {
			JSONObject config = (JSONObject) JSON.parse(configStr);
			String configPackageSID = (String) config.get("packageSID");
			if (Utils.isStringEmpty(this.packageSID)) {
				this.setPackageSID(configPackageSID);
			}
			String configClientSecret = (String) config.get("clientSecret");
			if (Utils.isStringEmpty(this.clientSecret)) {
				this.setClientSecret(configClientSecret);
			}
		} catch (IOException e) {
		}
	}

	@Override
	@ApiModelProperty(hidden=true)
	public Platform getPlatform() {
		return Platform.W;
	}

	@Override
	public String toString() {
		return String.format("WNSCredentials [packageSID=%s, clientSecret=%s ]", this.packageSID, mask(this.clientSecret));
	}
}
