/*
 * Models an <adapter> element that groups actions on one adapter of a runtime. It holds the
 * mandatory name and a list of nested children, which Ant fills through the typed add methods.
 * syntaxCheck, validate and executeCommands each loop over those children and hand down the
 * adapter name; executeCommands also hands down the runtime from RuntimeElement as the tenant id.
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

public class AdapterElement extends RuntimeElement implements MFPAdmChild {

  private String name;
  
  public String getTag() {
    return "<adapter>";
  }

  public String getName() {
    return name;
  }

  /**
   * The attribute ''name''. This attribute is mandatory. It identifies the
   * adapter to which action is targeted. 
   */
  public void setName(String name) {
    this.name = name;
  }



  @Override
  public void syntaxCheck(MFPAdmTask task) throws BuildException {
    super.syntaxCheck(task);
    
    // An empty string counts as missing, the same as an absent attribute.
    if (name == null || name.equals("")) {
      throw new BuildException(MessageFormat.format(
          "Element {0} inside {1} lacks an attribute ''{2}''.",
          getTag(), "<mfpadm>", "name"));
    }

    // Children are checked only after the name check passes, so none of them receives a null or
    // empty adapter name here.
    for (AdapterChild element : getChildren()) {
      element.syntaxCheck(name, task);
    }
  }


  /**
   * Children run in the order they were added. Only the four add overloads accept a child type.
   */
  private List<AdapterChild> children = new ArrayList<AdapterChild>();

  public List<AdapterChild> getChildren() {
    // Callers get a read-only view, so only the add methods change the list.
    return Collections.unmodifiableList(children);
  }

  public void add(GetBinaryElement element) {
    children.add(element);
  }

  public void add(GetContentElement element) {
    children.add(element);
  }

  public void add(ShowUserConfigElement element) {
    children.add(element);
  }

  public void add(SetUserConfigElement element) {
    children.add(element);
  }

  @Override
  public void validate(MFPAdmTask task) throws BuildException {
    for (AdapterChild element : getChildren()) {
      element.validate(name, task);
    }
  }

  @Override
  public void executeCommands(
        CloseableHttpClient client,
        ConnectionParams cp,
        MFPAdmTask task)
      throws BuildException {

    for (AdapterChild element : getChildren()) {
      // getRuntime() fills the tenantId parameter of AdapterChild.
      element.executeCommands(getRuntime(), getName(), client, cp, task);
    }
  }
}
