/*
 * Changes or removes one property of a runtime's user configuration by read-modify-write.
 * ShowUserConfig fetches the unflattened JSON, addPropertyValue edits it, and SetUserConfigLocked
 * puts the whole document back. Both requests run inside the one locked command and reuse the same
 * client and connection parameters.
 */
package com.ibm.mfp.admin.commands;

import com.google.gson.JsonObject;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.RESTException;

import org.apache.http.impl.client.CloseableHttpClient;

public class SetUserConfigProperty extends LockedActionInterface {
	
	private static class SetUserConfigPropertyLocked extends SetSomeJSONProperty {
		private final String runtime;
		private final String property;
		private final String value;
		
		public SetUserConfigPropertyLocked(String runtime, String property, String value) {
			super();
			this.runtime = runtime;
			this.property = property;
			this.value = value;
		}
		
		@Override
		public void execute(String xmlValidation, CloseableHttpClient client, ConnectionParams cp) throws RESTException {
			ShowUserConfig readCommand = new ShowUserConfig(runtime);
			
			String configString = readCommand.execute(false, xmlValidation, client, cp);
			// getAsJsonObject throws if the server answers with anything other than a JSON object.
			JsonObject config = convertStringToJSON(configString).getAsJsonObject();
			
			// The write is skipped when nothing changed, for example when deleting a property that
			// was not there.
			if(addPropertyValue(config, property, value)) {
				configString = convertJSONToString(config);
				SetUserConfig.SetUserConfigLocked writeCommand = new SetUserConfig.SetUserConfigLocked(runtime, configString);
				writeCommand.execute(xmlValidation, client, cp);
			}
		}
	}
	
	public SetUserConfigProperty(String runtime, String property, String value) {
		super(new SetUserConfigPropertyLocked(runtime, property, value));
	}
}
