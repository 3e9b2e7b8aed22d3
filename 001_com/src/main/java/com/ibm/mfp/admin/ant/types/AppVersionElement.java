/*
 * Models an <app-version> element that targets one version of one app in one environment of a
 * runtime. It holds three mandatory attributes and a list of nested children, which Ant fills
 * through the typed add methods. The children cover content, descriptor, web resources,
 * authenticity data and settings, and user configuration. syntaxCheck first runs the parent check,
 * then requires name, environment and version, then checks each child with those values. validate
 * and executeCommands loop over the same children, and executeCommands also passes the runtime as
 * the tenant id.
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

public class AppVersionElement extends RuntimeElement implements MFPAdmChild {

  /**
   * The three fields together identify the target. Each is null until Ant sets the matching
   * attribute.
   */
  private String name;
  private String environment;
  private String version;
  
  public String getTag() {
    return "<app-version>";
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
   * app version to which action is targeted.
   */
  public void setVersion(String version) {
    this.version = version;
  }
  

  @Override
  public void syntaxCheck(MFPAdmTask task) throws BuildException {
    super.syntaxCheck(task);

    // The attributes are checked in the order name, environment, version, so only the first
    // missing one is reported. For example, if name is set but environment and version are absent,
    // the error names "environment".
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
    
    // Children are checked only after all three attributes pass, so none of them receives a null
    // or empty identifier from here.
    for (AppVersionChild element : getChildren()) {
      element.syntaxCheck(name, environment, version, task);
    }
  }


  /**
   * The list keeps the order in which Ant added the nested elements, and executeCommands runs them
   * in that order.
   */
  private List<AppVersionChild> children = new ArrayList<AppVersionChild>();

  public List<AppVersionChild> getChildren() {
    // A read-only view, so only the add methods can change the list.
    return Collections.unmodifiableList(children);
  }

  /**
   * Each add overload accepts one nested element type, so a nested tag is only accepted if an
   * overload exists for its type.
   */
  public void add(GetContentElement element) {
    children.add(element);
  }

  public void add(GetDescriptorElement element) {
    children.add(element);
  }

  public void add(GetWebResourcesElement element) {
    children.add(element);
  }

  public void add(SetWebResourcesElement element) {
    children.add(element);
  }

  /**
   * The seven authenticity overloads cover reading, setting, deleting, enabling, disabling,
   * choosing static or dynamic validation, and resetting.
   */
  public void add(GetAuthenticityDataElement element) {
    children.add(element);
  }

  public void add(SetAuthenticityDataElement element) {
    children.add(element);
  }

  public void add(DeleteAuthenticityDataElement element) {
    children.add(element);
  }

  public void add(EnableAuthenticityElement element) {
    children.add(element);
  }

  public void add(DisableAuthenticityElement element) {
    children.add(element);
  }

  public void add(SetAuthenticityValidationDynamicElement element) {
    children.add(element);
  }

  public void add(SetAuthenticityValidationStaticElement element) {
    children.add(element);
  }

  public void add(ResetAuthenticityElement element) {
    children.add(element);
  }

  /**
   * These two types can also be nested inside <adapter>.
   */
  public void add(ShowUserConfigElement element) {
    children.add(element);
  }

  public void add(SetUserConfigElement element) {
    children.add(element);
  }

  @Override
  public void validate(MFPAdmTask task) throws BuildException {

    // Validation is delegated completely to the children, each of which gets the same three
    // identifiers.
    for (AppVersionChild element : getChildren()) {
      element.validate(name, environment, version, task);
    }
  }

  @Override
  public void executeCommands(
        CloseableHttpClient client,
        ConnectionParams cp,
        MFPAdmTask task)
      throws BuildException {
    
    for (AppVersionChild element : getChildren()) {
      // The runtime fills the tenantId parameter, followed by the name, environment and version,
      // in the order AppVersionChild declares them.
      element.executeCommands(
          getRuntime(), getName(), getEnvironment(), getVersion(),
          client, cp, task);
    }
  }
}
