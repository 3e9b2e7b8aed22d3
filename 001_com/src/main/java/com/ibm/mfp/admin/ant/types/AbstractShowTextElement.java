package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;

import java.text.MessageFormat;

import org.apache.tools.ant.BuildException;

/**
 * Implementation class for <show-xxx> elements that produce a report on the
 * console, in a file or in a property.
 */
public abstract class AbstractShowTextElement {

  /**
   * Name of the report file; null means it was not set.
   */
  private String output;
  
  public String getOutput() {
    return output;
  }

  /**
   * The attribute ''output''. This attribute is optional and gives the name
   * of the report file. If it is not present, the report goes to stdout.
   */
  
  public void setOutput(String output) {
    this.output = output;
  }


  private String outputProperty;
  
  public String getOutputProperty() {
    return outputProperty;
  }

  /**
   * The attribute ''outputproperty''. This attribute is optional and gives the name
   * of a property that, if specified, receives the output. 
   */
  
  public void setOutputProperty(String outputProperty) {
    this.outputProperty = outputProperty;
  }


  public abstract String getTag();

  /**
   * output and outputproperty are mutually exclusive. Having neither is allowed and sends the
   * report to standard output. Empty strings count as set here.
   */
  protected void syntaxCheck(MFPAdmTask task) throws BuildException {
    if (getOutput() != null && getOutputProperty() != null) {
      throw new BuildException(MessageFormat.format(
          "Element {0} inside {1} cannot have both attributes ''{2}'' and ''{3}''.",
          getTag(), "<mfpadm>", "output", "outputproperty"));
    }
  }
}
