/*
 * Base class for Ant elements inside <mfpadm> that run one action command. It holds the optional
 * xmlvalidation attribute and rejects any value other than strict, loose or none in syntaxCheck.
 * executeCommand applies the task's developer mode and then runs the command with that validation
 * setting. Subclasses supply the tag that appears in error messages.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.restclient.ActionInterface;
import com.ibm.mfp.admin.restclient.ConnectionParams;

import java.text.MessageFormat;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public abstract class AbstractActionElement {

  private String xmlValidation;
  
  public String getXMLValidation() {
    return xmlValidation;
  }
  
  /**
   * The attribute ''xmlvalidation''. This attribute is optional.
   * Its value can be strict, loose or none.
   */
  public void setXMLValidation(String xmlValidation) {
    this.xmlValidation = xmlValidation;
  }
  
  public abstract String getTag();

  protected void syntaxCheck(MFPAdmTask task) throws BuildException {
    // A null value passes, so the attribute can be left out. The comparison is case-sensitive, so
    // "Strict" is rejected.
    if (xmlValidation != null && !xmlValidation.equals("strict") &&
        !xmlValidation.equals("loose")  && !xmlValidation.equals("none")) {
      throw new BuildException(MessageFormat.format(
          "Element {0} inside {1}, attribute ''{2}'' should be one of {3}, {4}, {5}: {6}",
          getTag(), "<mfpadm>", "xmlvalidation", "strict", "loose", "none", xmlValidation));
    }
  }
  
  protected final void executeCommand(ActionInterface command, 
        CloseableHttpClient client, ConnectionParams cp, MFPAdmTask task)
      throws BuildException {

    // The mode is set before execute, so the command runs with the task's defaulted developer
    // mode.
    command.setDeveloperMode(task.getDefaultedDeveloperMode());
    String xmlValidation = getXMLValidation();

    try {
      command.execute(xmlValidation, client, cp);
    } catch (Exception e) {
      task.log(e, Project.MSG_ERR);
      throw new BuildException(e);
    }
  }
}
