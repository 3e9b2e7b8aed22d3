package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.DeleteAppVersion;

import java.text.MessageFormat;

import org.apache.tools.ant.BuildException;

/**
 * Top-level action that deletes one app version, identified by name, environment and version, in
 * this element's runtime.
 */
public class DeleteAppVersionElement extends RuntimeActionElement implements MFPAdmChild {
  
  private String name;
  private String environment;
  private String version;
  
  public String getTag() {
    return "<delete-app-version>";
  }

  public String getName() {
    return name;
  }

  /**
   * The attribute ''name''. This attribute is mandatory. It identifies the
   * application to delete. 
   */
  public void setName(String name) {
    this.name = name;
  }

  public String getEnvironment() {
    return environment;
  }

  /**
   * The attribute ''environment''. This attribute is mandatory. It identifies the
   * environment to which action is targeted.
   */
  public void setEnvironment(String environment) {
    this.environment = environment;
  }

  public String getVersion() {
    return version;
  }

  /**
   * The attribute ''version''. This attribute is mandatory. It identifies the
   * app version to delete.
   */
  public void setVersion(String version) {
    this.version = version;
  }
  

  @Override
  public void syntaxCheck(MFPAdmTask task) throws BuildException {
    super.syntaxCheck(task);
    
    // All three identifiers are mandatory, and empty counts as missing. Checks run in the order
    // name, environment, version, so only the first one missing is reported.
    if (name == null || name.equals("")) {
      throw new BuildException(MessageFormat.format(
          "Element {0} inside {1} lacks an attribute ''{2}''.",
          getTag(), "<mfpadm>", "name"));
    }

    if (environment == null || environment.equals("")) {
      throw new BuildException(MessageFormat.format(
          "Element {0} inside {1} lacks an attribute ''{2}''.",
          getTag(), "<mfpadm>", "environment"));
    }

    if (version == null || version.equals("")) {
      throw new BuildException(MessageFormat.format(
          "Element {0} inside {1} lacks an attribute ''{2}''.",
          getTag(), "<mfpadm>", "version"));
    }
  }


  /**
   * There is nothing to validate beyond syntaxCheck.
   */
  @Override
  public void validate(MFPAdmTask task) throws BuildException {
  }

  @Override
  protected DeleteAppVersion createCommand() {
    // The argument order is runtime, name, environment, version, which matches the app-version
    // path used by the other elements.
    return new DeleteAppVersion(getRuntime(), getName(), getEnvironment(), getVersion());
  }
}
