package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.restclient.ConnectionParams;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.tools.ant.BuildException;

/**
 * This class defines the interface that the child elements of the
 * mfpadm ant task implement.
 */
public interface MFPAdmChild {
	/**
	 * Returns the XML element for the corresponding child element.
	 * @return  The XML element.
	 */
    public abstract String getTag();

    /**
	 * This method syntax checks a child element.
	 * @throws BuildException  If the check fails.
	 */
	public abstract void syntaxCheck(MFPAdmTask task) throws BuildException;
    
	/**
	 * This method validates a child element.
	 * @throws BuildException  If the validation fails.
	 */
	public abstract void validate(MFPAdmTask task) throws BuildException;

    /**
	 * This method executes the commands of the child element.
	 * @throws BuildException  If the execution fails.
	 */
    public abstract void executeCommands(CloseableHttpClient client, ConnectionParams conParms, MFPAdmTask task) throws BuildException;

}
