/*
 * Contract for elements nested in <app-version>. Each method receives the app name, environment
 * and version that identify the target. executeCommands also receives the tenant id and the HTTP
 * connection, which AppVersionElement fills from its runtime and its own attributes.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.restclient.ConnectionParams;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.tools.ant.BuildException;

public interface AppVersionChild {

  String getTag();
  
  void syntaxCheck(
      String appName, String environment, String version, MFPAdmTask task)
      throws BuildException;
  
  void validate(
      String appName, String environment, String version, MFPAdmTask task)
      throws BuildException;

  void executeCommands(
      String tenantId, String appName, String env, String appVersion,
      CloseableHttpClient client,
      ConnectionParams cp, MFPAdmTask task) throws BuildException;
}
