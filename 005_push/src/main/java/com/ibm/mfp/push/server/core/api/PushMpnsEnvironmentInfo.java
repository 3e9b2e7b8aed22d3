/*
 * Holds keystore-based credentials for Platform.M: the keystore bytes and file name, keystore
 * type, the passwords, a key alias and a service name. The keystore bytes are kept out of asJson
 * and JSON binding and are exposed separately through getCertificateBlob. merge restores them,
 * together with the other fields, from a stored JSON string and blob. validate checks every field,
 * but only when the authenticated flag is true; otherwise any combination is accepted.
 */
package com.ibm.mfp.push.server.core.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.common.Utils;
import com.ibm.mfp.push.server.exceptions.PushWorksBadRequestException;

import java.io.IOException;

public class PushMpnsEnvironmentInfo extends PushEnvironmentInfo {

	private byte[] keystore;
	private String keystoreFileName;
	private String keystoreType;
	private String keystorePassword;
	private String keyAlias;
	private String keyAliasPassword;
	private String serviceName;
	/**
	 * Switches validation on. It is not written by asJson or read by merge, so it must be set
	 * again on each new object.
	 */
	private boolean authenticated;

	public String getKeystoreFileName() {
		return keystoreFileName;
	}

	public void setKeystoreFileName(String keystoreFileName) {
		this.keystoreFileName = keystoreFileName;
	}

	@JsonIgnore
	public byte[] getKeystore() {
		return keystore;
	}

	@JsonIgnore
	public void setKeystore(byte[] keystore) {
		this.keystore = keystore;
	}

	public String getKeystoreType() {
		return keystoreType;
	}

	public void setKeystoreType(String keystoreType) {
		this.keystoreType = keystoreType;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}

	public void setKeystorePassword(String keystorePassword) {
		this.keystorePassword = keystorePassword;
	}

	public String getKeyAlias() {
		return keyAlias;
	}

	public void setKeyAlias(String keyAlias) {
		this.keyAlias = keyAlias;
	}

	public String getKeyAliasPassword() {
		return keyAliasPassword;
	}

	public void setKeyAliasPassword(String keyAliasPassword) {
		this.keyAliasPassword = keyAliasPassword;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	@Override
	public byte[] getCertificateBlob() {
		// The keystore bytes serve as the certificate blob that is stored beside the JSON from
		// asJson.
		return this.keystore;
	}

	@Override
	public String asJson() {
		// Neither the keystore bytes nor the authenticated flag is written here. The passwords are
		// written as is, unlike in toString.
		JSONObject config = new JSONObject();
		config.put("keystoreFileName", keystoreFileName);
		config.put("keystoreType", keystoreType);
		config.put("keystorePassword", keystorePassword);
		config.put("keyAlias", keyAlias);
		config.put("keyAliasPassword", keyAliasPassword);
		config.put("serviceName", serviceName);
		return config.toString();
	}

	@Override
	public void validate() throws PushWorksBadRequestException {
		// The checks run in a fixed order, and the first one that fails throws with that field's
		// name. For example, a valid keystore with type "JKS" fails at keystoreType, because the
		// comparison is case-sensitive and accepts only "jks" or "pkcs12".
		if (authenticated) {
			// The bytes and the file name are checked together, so either one being empty is
			// reported as "keystore".
			if (Utils.isByteArrayEmpty(keystore) || Utils.isStringEmpty(keystoreFileName)) {
				throw new PushWorksBadRequestException("logger.invalidRequest", "keystore");
			}
			if (Utils.isStringEmpty(keystoreType) || (!keystoreType.equals("jks") && !keystoreType.equals("pkcs12"))) {
				throw new PushWorksBadRequestException("logger.invalidRequest", "keystoreType");
			}
			if (Utils.isStringEmpty(keystorePassword)) {
				throw new PushWorksBadRequestException("logger.invalidRequest", "keystorePassword");
			}
			if (Utils.isStringEmpty(keyAlias)) {
				throw new PushWorksBadRequestException("logger.invalidRequest", "keyAlias");
			}
			if (Utils.isStringEmpty(keyAliasPassword)) {
				throw new PushWorksBadRequestException("logger.invalidRequest", "keyAliasPassword");
			}
			if (Utils.isStringEmpty(serviceName)) {
				throw new PushWorksBadRequestException("logger.invalidRequest", "serviceName");
			}
		}
	}

	@Override
	public void merge(String configStr, byte[] configCertificateBlob) {
		try {
			JSONObject config = (JSONObject) JSON.parse(configStr);
			String configKeyStoreFileName = (String) config.get("keystoreFileName");
			String configKeyStoreType = (String) config.get("keystoreType");
			String configKeyStorePassword = (String) config.get("keystorePassword");
			String configKeyAlias = (String) config.get("keyAlias");
			String configKeyAliasPassword = (String) config.get("keyAliasPassword");
			String configServiceName = (String) config.get("serviceName");
			// The file name and the blob are replaced as a pair, keyed only on the keystore bytes
			// being empty. A file name sent without bytes is therefore overwritten by the stored
			// name.
			if (Utils.isByteArrayEmpty(this.keystore)) {
				this.setKeystoreFileName(configKeyStoreFileName);
				this.setKeystore(configCertificateBlob);
			}

			if (Utils.isStringEmpty(this.keystoreType)) {
				this.setKeystoreType(configKeyStoreType);
			}
			if (Utils.isStringEmpty(this.keystorePassword)) {
				this.setKeystorePassword(configKeyStorePassword);
			}
			if (Utils.isStringEmpty(this.keyAlias)) {
				this.setKeyAlias(configKeyAlias);
			}
			if (Utils.isStringEmpty(this.keyAliasPassword)) {
				this.setKeyAliasPassword(configKeyAliasPassword);
			}
			if (Utils.isStringEmpty(this.serviceName)) {
				this.setServiceName(configServiceName);
			}
		} catch (IOException e) {
		}
	}

	@Override
	public Platform getPlatform() {
		return Platform.M;
	}

	@Override
	public String toString() {
		// Both passwords pass through mask. The type, alias and service name are printed as is.
		return String.format("MPNSCredentials [keystoreType=%s, keystorePassword=%s, alias=%s, password=%s, serviceName=%s]",
				keystoreType, mask(keystorePassword), keyAlias,
				mask(keyAliasPassword), serviceName);
	}
}
