/*
 * Maps the set-appstatus Ant element, a DeviceChild, to a SetDeviceAppStatus action built from the
 * runtime, a device id, the app and the status. The element holds the app and status attributes,
 * while the runtime and device id are supplied as arguments to executeCommands by the caller.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.SetDeviceAppStatus;
import com.ibm.mfp.admin.restclient.ConnectionParams;

import java.text.MessageFormat;
import java.util.Locale;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.tools.ant.BuildException;

/**
 * Class for handling the set-appstatus element.
 */
public class SetDeviceAppStatusElement extends AbstractActionElement implements DeviceChild {

	private String app;
	/**
	 * Accepted in any letter case, because syntaxCheck compares an upper-cased copy.
	 */
	private String status;

	public String getTag() {
        return "<set-appstatus>";
    }

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

    /**
     * The runtime argument is not checked here; the messages name the nesting inside <device> and
     * <mfpadm>.
     */
    public void syntaxCheck(String runtime, MFPAdmTask task) throws BuildException {
        super.syntaxCheck(task);
        if (app == null  ||  app.equals(""))
            throw new BuildException(MessageFormat.format("Element {0} inside {1} inside {2} lacks an attribute ''{3}''.", new Object[]{getTag(), "<device>", "<mfpadm>", "app"}));
        if (status == null  ||  status.equals(""))
            throw new BuildException(MessageFormat.format("Element {0} inside {1} inside {2} lacks an attribute ''{3}''.", new Object[]{getTag(), "<device>", "<mfpadm>", "status"}));
        // Locale.US keeps the upper-casing independent of the default locale, so for example
        // "enabled" becomes "ENABLED".
        String statusU = getStatus().toUpperCase(Locale.US);
        if (!statusU.equals("ENABLED")  &&  !statusU.equals("DISABLED"))
            throw new BuildException(MessageFormat.format("Element {0} inside {1} inside {2}, attribute ''{3}'' should be one of {4}, {5}: {6}", new Object[]{getTag(), "<device>", "<mfpadm>", "status", "ENABLED", "DISABLED", status}));
    }

	public void validate(String runtime, MFPAdmTask task) throws BuildException {
	}


	public void executeCommands(String runtime, String id, CloseableHttpClient client, ConnectionParams conParms, MFPAdmTask task) throws BuildException {
		SetDeviceAppStatus command;
	    // The status is passed as written, not upper-cased, so "disabled" reaches the command in
	    // lower case.
	    command = new SetDeviceAppStatus(runtime, id, app, getStatus());
	    executeCommand(command, client, conParms, task);
    }

}
