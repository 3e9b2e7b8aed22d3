/*
 * Base for Ant child elements whose work is one GET request returning XML: a subclass supplies the
 * command object, and executeCommands hands it, with the client and connection parameters, to the
 * inherited executeCommand.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.GetXMLInterface;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.tools.ant.BuildException;

/**
 * Class for handling elements that perform a GET request that return XML.
 */
public abstract class GetXMLElement extends AbstractGetXMLElement {

	protected abstract GetXMLInterface createCommand();
	
    public void executeCommands(CloseableHttpClient client, ConnectionParams conParms, MFPAdmTask task) throws BuildException {
    	// A new command is built on each call, so it reflects the attribute values set at that
    	// moment.
    	GetXMLInterface command = createCommand();
        executeCommand(command, client, conParms, task);
    }
}
