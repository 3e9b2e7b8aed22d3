/*
 * Holds SMS gateway settings for Platform.S: host, port, name, program path and a JSON array of
 * extra parameters. The @JsonProperty names on the getters are the same keys that asJson writes
 * and merge reads, so the request body and the stored config share one layout. merge fills empty
 * string fields from a stored config, but it takes the stored parameter array whenever that array
 * is non-empty. validate performs no checks. A certificate blob can be held, but it is not written
 * by asJson or read by merge.
 */
package com.ibm.mfp.push.server.core.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.common.Utils;
import com.ibm.mfp.push.server.exceptions.PushWorksBadRequestException;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.IOException;

@ApiModel(value = "SMSSettings")
public class PushSmsEnvironmentInfo extends PushEnvironmentInfo {

	private String gatewayHost;
	/**
	 * The port is kept as a String, for example "80", and is never parsed or range-checked here.
	 */
	private String gatewayPort;
	private String gatewayName;
	private String gatewayProgramName;
	private JSONArray gatewayParameters;
	
	
	/**
	 * Excluded from JSON binding, so this value can be set only through setCertificateBlob.
	 */
	@JsonIgnore
	private byte[] certificateBlob;


	@Override
	@ApiModelProperty(hidden=true)
	public byte[] getCertificateBlob() {
		return certificateBlob;
	}
	
	public void setCertificateBlob(byte[] certificateBlob) {
		this.certificateBlob = certificateBlob;
	}

	@Override
	public String asJson() {
		JSONObject config = new JSONObject();
		config.put("host", gatewayHost);
		config.put("port", gatewayPort);
		config.put("name", gatewayName);
		config.put("programName", gatewayProgramName);
		config.put("parameters", gatewayParameters);
		return config.toString();
	}

	@Override
	public void validate() throws PushWorksBadRequestException {
	}

	@Override
	public void merge(String configStr, byte[] configCertificateBlob) {
		try {
			JSONObject config = (JSONObject) JSON.parse(configStr);
			String configGatewayHost = (String) config.get("host");
			String configGatewayPort = (String) config.get("port");

			String configGatewayName = (String) config.get("name");
			String configGatewayProgramName = (String) config.get("programName");
			JSONArray configGatewayParameters = (JSONArray) config.get("parameters");

			
			if (Utils.isStringEmpty(this.gatewayHost)) {
				this.setGatewayHost(configGatewayHost);
			}
			if (Utils.isStringEmpty(this.gatewayPort)) {
				this.setGatewayPort(configGatewayPort);
			}

			if (Utils.isStringEmpty(this.gatewayName)) {
				this.setGatewayName(configGatewayName);
			}
			if (Utils.isStringEmpty(this.gatewayProgramName)) {
				this.setGatewayProgramName(configGatewayProgramName);
			}
			// Unlike the string fields, the parameters are replaced whenever the stored array has
			// at least one element, even if this object already holds its own. For example,
			// current [a] plus stored [b, c] gives [b, c], while a stored [] keeps [a].
			if (configGatewayParameters!=null && configGatewayParameters.size() > 0) {
				this.setGatewayParameters(configGatewayParameters);
			}

		} catch (IOException e) {
		}

	}

	@Override
	@ApiModelProperty(hidden=true)
	public Platform getPlatform() {
		return Platform.S;
	}

	@Override
	public String toString() {
		// Only the host is shown.
		return String.format("SMSCredentials [gateway=%s]", this.gatewayHost);
	}

	@ApiModelProperty(name = "host", value = "The host name of the SMS Gateway", required=true, example = "xyz.com")
	@JsonProperty("host")
	public String getGatewayHost() {
		return gatewayHost;
	}

	public void setGatewayHost(String host) {
		this.gatewayHost = host;
	}


	@ApiModelProperty(name = "port", value = "The port number of the SMS Gateway", required=true, example = "80")
	@JsonProperty("port")
	public String getGatewayPort() {
		return gatewayPort;
	}

	public void setGatewayPort(String port) {
		this.gatewayPort = port;
	}


	@ApiModelProperty(name = "name", value = "The name of the SMS Gateway", required=true, example = "TestGateway")
	@JsonProperty("name")
	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	
	@ApiModelProperty(name = "programName", value = "The path of the SMS Gateway", required=true, example = "/sendsms")
	@JsonProperty("programName")
	public String getGatewayProgramName() {
		return gatewayProgramName;
	}
	
	public void setGatewayProgramName(String programName) {
		this.gatewayProgramName = programName;
	}


	@ApiModelProperty(name = "parameters", value = "The parameters for the SMS Gateway")
	@JsonProperty("parameters")
	public JSONArray getGatewayParameters() {
		return gatewayParameters;
	}

	public void setGatewayParameters(JSONArray gatewayParameters) {
		this.gatewayParameters = gatewayParameters;
	}

}
