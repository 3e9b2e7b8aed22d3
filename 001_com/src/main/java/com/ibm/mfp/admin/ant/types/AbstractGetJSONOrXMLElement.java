/*
 * Adds a mandatory format attribute to the XML-validation and output handling of
 * AbstractGetXMLElement, for commands that can answer in either JSON or XML. syntaxCheck rejects a
 * missing, empty or unknown format before the inherited checks run. executeCommand turns the
 * format into a boolean and passes it, with the validation mode, to the file, property or stdout
 * form of the command, whichever matches the output attributes.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.GetJSONOrXMLInterface;

import java.io.File;
import java.text.MessageFormat;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public abstract class AbstractGetJSONOrXMLElement extends AbstractGetXMLElement {

  private String format;
  
  public String getFormat() {
    return format;
  }
  
  /**
   * The attribute ''format''. This attribute is mandatory and must be either "json"
   * or "xml". It indicates the format of the generated output.
   */
  public void setFormat(String format) {
    this.format = format;
  }

  @Override
  protected void syntaxCheck(MFPAdmTask task) throws BuildException {

    // The format is checked before super.syntaxCheck, so an element with both a bad format and a
    // bad xmlvalidation reports only the format error.
    if (format == null || format.equals("")) {
      throw new BuildException(MessageFormat.format(
          "Element {0} inside {1} lacks an attribute ''{2}''.",
          getTag(), "<mfpadm>", "format"));
    } else if (!format.equals("json") && !format.equals("xml")) {
      throw new BuildException(MessageFormat.format(
          "Element {0} inside {1}, attribute ''{2}'' should be one of {3}, {4}: {5}",
          getTag(), "<mfpadm>", "format", "json", "xml", format));
    }

    // Applies the inherited rules: output and outputproperty are exclusive, and xmlvalidation must
    // be strict, loose, none or absent.
    super.syntaxCheck(task);
  }

  protected final void executeCommand(GetJSONOrXMLInterface command, 
      CloseableHttpClient client, ConnectionParams cp, MFPAdmTask task)
	  throws BuildException {

    command.setDeveloperMode(task.getDefaultedDeveloperMode());
    // Relies on syntaxCheck having run first, because a null format would throw
    // NullPointerException here. Once checked, "json" gives false and "xml" gives true.
    boolean xml = getFormat().equals("xml"); 
    String xmlValidation = getXMLValidation();

    try {
      if (getOutput() != null) {
        File file = new File(getOutput());
        command.execute(file, xml, xmlValidation, client, cp);
      } else if (getOutputProperty() != null) {
        String result = command.execute(xml, xmlValidation, client, cp);
        task.getProject().setProperty(getOutputProperty(), result);
      } else {
        // The stdout appendable is chosen according to the format flag.
        Appendable appendable = GetJSONOrXMLInterface.getSystemOutAppendable(xml);
        command.execute(appendable, xml, xmlValidation, client, cp);
      }
    } catch (Exception e) {
      task.log(e, Project.MSG_ERR);
      throw new BuildException(e);
    }
  }
}
