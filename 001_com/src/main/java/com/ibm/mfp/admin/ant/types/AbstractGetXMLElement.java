/*
 * Base class for report elements whose command returns XML; it adds the optional xmlvalidation
 * attribute to the output handling of AbstractShowTextElement. syntaxCheck first applies the
 * parent's rule that output and outputproperty are exclusive, then limits xmlvalidation to strict,
 * loose or none. executeCommand sets the developer mode and sends the XML to a file, a project
 * property or standard output, preferring them in that order.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.GetXMLInterface;

import java.io.File;
import java.text.MessageFormat;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public abstract class AbstractGetXMLElement extends AbstractShowTextElement {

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
  
  @Override
  protected void syntaxCheck(MFPAdmTask task) throws BuildException {
    // The parent check runs first, so conflicting output attributes are reported before a bad
    // validation value.
    super.syntaxCheck(task);
    
    // A null value is allowed and reaches the command unchanged as its validation argument.
    if (xmlValidation != null && !xmlValidation.equals("strict") &&
        !xmlValidation.equals("loose")  && !xmlValidation.equals("none")) {
      throw new BuildException(MessageFormat.format(
          "Element {0} inside {1}, attribute ''{2}'' should be one of {3}, {4}, {5}: {6}",
          getTag(), "<mfpadm>", "xmlvalidation", "strict", "loose", "none", xmlValidation));
    }
  }

  protected final void executeCommand(GetXMLInterface command,
      CloseableHttpClient client, ConnectionParams cp, MFPAdmTask task)
      throws BuildException {
    
    command.setDeveloperMode(task.getDefaultedDeveloperMode());
    String xmlValidation = getXMLValidation();

    try {
      // The file path is used as given, with no existence check here.
      if (getOutput() != null) {
        File file = new File(getOutput());
        command.execute(file, xmlValidation, client, cp);
      } else if (getOutputProperty() != null) {
        String result = command.execute(xmlValidation, client, cp);
        task.getProject().setProperty(getOutputProperty(), result);
      } else {
        Appendable appendable = GetXMLInterface.getSystemOutForXML();
        command.execute(appendable, xmlValidation, client, cp);
      }
    } catch (Exception e) {
      // Any failure is logged at error level and rethrown wrapped in BuildException.
      task.log(e, Project.MSG_ERR);
      throw new BuildException(e);
    }
  }
}
