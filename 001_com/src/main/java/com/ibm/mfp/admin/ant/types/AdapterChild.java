/*
 * Contract for elements nested in <adapter>. Each method receives the adapter name, and
 * executeCommands also receives the tenant id and the HTTP connection. AdapterElement passes its
 * name and runtime into these calls.
 */
package com.ibm.mfp.admin.ant.types;

import com.ibm.mfp.admin.ant.MFPAdmTask;
import com.ibm.mfp.admin.restclient.ConnectionParams;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.tools.ant.BuildException;

public interface AdapterChild {

  String getTag();
  
  void syntaxCheck(String adapterName, MFPAdmTask task) throws BuildException;
  
  void validate(String adapterName, MFPAdmTask task) throws BuildException;

  void executeCommands(
      String tenantId, String adapterName, CloseableHttpClient client,
      ConnectionParams cp, MFPAdmTask task) throws BuildException;
}
