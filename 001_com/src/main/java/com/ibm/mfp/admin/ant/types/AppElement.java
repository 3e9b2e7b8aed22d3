/*
 * Models an <app> element that groups license-configuration actions on one application of a
 * runtime. It holds the mandatory name and a child list, which Ant fills through three typed add
 * methods. syntaxCheck, validate and executeCommands loop over the children and hand down the app
 * name; executeCommands also passes the runtime as the tenant id.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.restclient.ConnectionParams;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.tools.ant.BuildException;

public class AppElement extends RuntimeElement implements MFPAdmChild {

  private String name;
  
  public String getTag() {
    return "<app>";
  }
  
  public String getName() {
    return name;
  }

  /**
   * The attribute ''name''. This attribute is mandatory. It identifies the
   * app to which action is targeted. 
   */
  public void setName(String name) {
    this.name = name;
  }


  @Override
  public void syntaxCheck(MFPAdmTask task) throws BuildException {
    super.syntaxCheck(task);
    
    // Both null and "" trigger this error.
    if (name == null || name.equals("")) {
      throw new BuildException(MessageFormat.format(
          "Element {0} inside {1} lacks an attribute ''{2}''.",
          getTag(), "<mfpadm>", "name"));
    }

    // Children are checked only after the name check passes.
    for (AppChild element : getChildren()) {
      element.syntaxCheck(name, task);
    }
  }


  private List<AppChild> children = new ArrayList<AppChild>();

  public List<AppChild> getChildren() {
    // A read-only view; children keep the order in which they were added.
    return Collections.unmodifiableList(children);
  }

  public void add(ShowLicenseConfigElement element) {
    children.add(element);
  }

  public void add(SetLicenseConfigElement element) {
    children.add(element);
  }

  public void add(DeleteLicenseConfigElement element) {
    children.add(element);
  }

  @Override
  public void validate(MFPAdmTask task) throws BuildException {
    for (AppChild element : getChildren()) {
      element.validate(name, task);
    }
  }

  @Override
  public void executeCommands(
        CloseableHttpClient client,
        ConnectionParams cp,
        MFPAdmTask task)
      throws BuildException {

    for (AppChild element : getChildren()) {
      // getRuntime() becomes the tenantId argument of each child.
      element.executeCommands(getRuntime(), getName(), client, cp, task);
    }
  }
}
