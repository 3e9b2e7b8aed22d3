/*
 * Changes one property in an adapter's user config by reading the config, editing it as JSON and
 * writing it back, all under a single server lock. The locked action reads the config with
 * ShowAdapterUserConfig, parses the text into a JsonObject, and calls addPropertyValue from
 * SetSomeJSONProperty. Only when that returns true is the config serialized and written through
 * SetAdapterUserConfigLocked.
 */
package com.ibm.mfp.admin.commands;

import com.google.gson.JsonObject;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.RESTException;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Command to set a property within an adapter's user config.
 *
 */
public class SetAdapterUserConfigProperty extends LockedActionInterface {
	private static class SetAdapterUserConfigPropertyLocked extends SetSomeJSONProperty {
		private final String runtime;
		private final String name;
		private final String property;
		private final String value;
	
		public SetAdapterUserConfigPropertyLocked(String runtime, String name, String property, String value) {
			this.runtime = runtime;
			this.name = name;
			this.property = property;
			this.value = value;
		}
	
		@Override
		public void execute(String xmlValidation, CloseableHttpClient client, ConnectionParams cp) throws RESTException {
			ShowAdapterUserConfig readCommand = new ShowAdapterUserConfig(runtime, name);
			// The read and the write run under the same lock, so no other locked operation can
			// change the config between them.
			String configString = readCommand.execute(false, xmlValidation, client, cp);
			JsonObject config = convertStringToJSON(configString).getAsJsonObject();
			if (addPropertyValue(config, property, value)) {
				configString = convertJSONToString(config);
				// The write runs the inner action of SetAdapterUserConfig, under the lock that this
				// command already holds.
				SetAdapterUserConfig.SetAdapterUserConfigLocked writeCommand = new SetAdapterUserConfig.SetAdapterUserConfigLocked(runtime, name, configString);
				writeCommand.execute(xmlValidation, client, cp);
			}
		}
	}

	public SetAdapterUserConfigProperty(String runtime, String name, String property, String value) {
		super(new SetAdapterUserConfigPropertyLocked(runtime, name, property, value));
	}
}
