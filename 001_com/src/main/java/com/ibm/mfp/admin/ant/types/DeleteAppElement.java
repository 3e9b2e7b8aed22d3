/*
 * Ant element <delete-app> that deletes one application, chosen by name, from the runtime
 * inherited from its parent class. syntaxCheck runs the parent checks and then requires a
 * non-empty name. createCommand builds a DeleteApp command from the runtime and the name.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.commands.DeleteApp;
import com.ibm.mfp.admin.restclient.ActionInterface;

import java.text.MessageFormat;

import org.apache.tools.ant.BuildException;

public class DeleteAppElement extends RuntimeActionElement implements MFPAdmChild {
  
  private String name;

  public String getTag() {
    return "<delete-app>";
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



  @Override
  public void syntaxCheck(MFPAdmTask task) throws BuildException {
    // The parent checks come first, so their errors appear before a missing-name error.
    super.syntaxCheck(task);
    
    if (name == null || name.equals("")) {
      throw new BuildException(MessageFormat.format(
          "Element {0} inside {1} lacks an attribute ''{2}''.",
          getTag(), "<mfpadm>", "name"));
    }
  }


  /**
   * Empty on purpose: there is nothing to validate beyond the syntax check.
   */
  @Override
  public void validate(MFPAdmTask task) throws BuildException {
  }

  @Override
  protected ActionInterface createCommand() {
    // The return type is declared as the generic ActionInterface rather than DeleteApp.
    return new DeleteApp(getRuntime(), getName());
  }
}
