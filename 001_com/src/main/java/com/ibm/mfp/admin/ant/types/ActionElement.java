/*
 * Action element that builds its command through the createCommand hook and runs it with the
 * shared executeCommand, so a subclass only says which command to create.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.restclient.ActionInterface;
import com.ibm.mfp.admin.restclient.ConnectionParams;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.tools.ant.BuildException;

public abstract class ActionElement extends AbstractActionElement {


  /**
   * A new command is created on each executeCommands call.
   */
  protected abstract ActionInterface createCommand();

  public void executeCommands(
      CloseableHttpClient client, ConnectionParams cp, MFPAdmTask task)
      throws BuildException {
    ActionInterface command = createCommand();
    executeCommand(command, client, cp, task);
  }
}
