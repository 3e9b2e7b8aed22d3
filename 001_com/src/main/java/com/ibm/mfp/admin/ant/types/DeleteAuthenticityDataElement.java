/*
 * Ant element <delete-authenticity-data> that, nested in <app-version>, deletes the authenticity
 * data of that app version. It builds the command from the tenant id and the app, environment and
 * version that the parent passes in. It then runs the command through the shared executeCommand of
 * AbstractActionElement.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.DeleteAppVersionAuthenticityData;
import com.ibm.mfp.admin.restclient.ActionClient;
import com.ibm.mfp.admin.restclient.ConnectionParams;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.tools.ant.BuildException;

/**
 * The class extends AbstractActionElement directly, so the command is built in executeCommands
 * rather than through createCommand.
 */
public class DeleteAuthenticityDataElement extends AbstractActionElement implements AppVersionChild {

  public String getTag() {
    return "<delete-authenticity-data>";
  }

  @Override
  public void syntaxCheck(
        String appName, String environment, String appVersion, MFPAdmTask task)
      throws BuildException {
    // Only the inherited xmlvalidation check applies; the app identifiers are ignored because the
    // parent has already checked them.
    super.syntaxCheck(task);
  }



  /**
   * Empty on purpose: there is nothing to validate beyond the syntax check.
   */
  @Override
  public void validate(String appName, String environment, String version, MFPAdmTask task)
      throws BuildException {
  }

  @Override
  public void executeCommands(
        String tenantId, String appName, String env, String appVersion,
        CloseableHttpClient client,
        ConnectionParams cp, MFPAdmTask task) throws BuildException {

    // A new command is built on each call from the four identifiers that the parent passes down.
    ActionClient command = new DeleteAppVersionAuthenticityData(
        tenantId, appName, env, appVersion);
    executeCommand(command, client, cp, task);
  }
  
}
