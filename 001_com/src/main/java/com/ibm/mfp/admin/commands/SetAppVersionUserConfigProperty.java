/*
 * Changes one property of an application version's user configuration by reading the current
 * configuration, editing it as JSON and writing it back. The nested class does the read with
 * ShowAppVersionUserConfig and the write with SetAppVersionUserConfig's nested class. Both calls
 * use the same validation setting, client and connection parameters. The outer class only passes
 * the nested class to the LockedActionInterface constructor.
 */
package com.ibm.mfp.admin.commands;

import com.google.gson.JsonObject;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.RESTException;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Read application version user config, then modify and save a specific property of the configuration.
 */
public class SetAppVersionUserConfigProperty extends LockedActionInterface {
	private static class SetAppVersionUserConfigPropertyLocked extends SetSomeJSONProperty {
		private final String runtime;
		private final String name;
		private final String environment;
		private final String version;
		private final String property;
		private final String value;
		
		public SetAppVersionUserConfigPropertyLocked(String runtime, String name, String environment, String version, String property, String value) {
			this.runtime = runtime;
			this.name = name;
			this.environment = environment;
			this.version = version;
			this.property = property;
			this.value = value;
		}
	
		@Override
		public void execute(String xmlValidation, CloseableHttpClient client,
				ConnectionParams cp) throws RESTException {
			ShowAppVersionUserConfig readCommand = new ShowAppVersionUserConfig(runtime, name, environment, version);
			String configString = readCommand.execute(false, xmlValidation, client, cp);
			// The text that was read must parse to a JSON object, because getAsJsonObject fails on
			// any other kind of JSON value.
			JsonObject config = convertStringToJSON(configString).getAsJsonObject();
			// The write happens only when addPropertyValue returns true. When it returns false, no
			// PUT is sent and the server configuration is left as it was read.
			if (addPropertyValue(config, property, value)) {
				configString = convertJSONToString(config);
				SetAppVersionUserConfig.SetAppVersionUserConfigLocked writeCommand = new SetAppVersionUserConfig.SetAppVersionUserConfigLocked(runtime, name, environment, version, configString);
				writeCommand.execute(xmlValidation, client, cp);
			}
		}
	}
	
	public SetAppVersionUserConfigProperty(String runtime, String name, String environment, String version, String property, String value) {
		super(new SetAppVersionUserConfigPropertyLocked(runtime, name, environment, version, property, value));
	}
}
