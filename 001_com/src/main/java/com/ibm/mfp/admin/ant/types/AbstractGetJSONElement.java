/*
 * Runs a command that returns JSON and sends its result to one of three places, chosen by the
 * output attributes inherited from AbstractShowTextElement: a file, an Ant project property, or
 * standard output.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.GetJSONInterface;

import java.io.File;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public abstract class AbstractGetJSONElement extends AbstractShowTextElement {

  protected final void executeCommand(GetJSONInterface command, 
        CloseableHttpClient client, ConnectionParams cp, MFPAdmTask task)
      throws BuildException {

    command.setDeveloperMode(task.getDefaultedDeveloperMode());

    try {
      // The file target is tested first and the property second. With neither attribute set, the
      // JSON goes to the stdout appendable.
      if (getOutput() != null) {
        File file = new File(getOutput());
        command.execute(file, client, cp);
      } else if (getOutputProperty() != null) {
        String result = command.execute(client, cp);
        task.getProject().setProperty(getOutputProperty(), result);
      } else {
        Appendable appendable = GetJSONInterface.getSystemOutForJSON();
        command.execute(appendable, client, cp);
      }
    } catch (Exception e) {
      task.log(e, Project.MSG_ERR);
      throw new BuildException(e);
    }
  }
  
  
}
