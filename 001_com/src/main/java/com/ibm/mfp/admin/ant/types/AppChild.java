/*
 * Contract for elements nested in <app>. Each method receives the app name, and executeCommands
 * also receives the tenant id and the HTTP connection. AppElement passes its name and runtime into
 * these calls.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.restclient.ConnectionParams;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.tools.ant.BuildException;

public interface AppChild {

  String getTag();
  
  void syntaxCheck(String appName, MFPAdmTask task) throws BuildException;
  
  void validate(String appName, MFPAdmTask task) throws BuildException;

  void executeCommands(
      String tenantId, String appName, CloseableHttpClient client,
      ConnectionParams cp, MFPAdmTask task) throws BuildException;
}
