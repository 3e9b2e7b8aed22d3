/*
 * Collects the WAS and Tomcat servers nested in one element into a single list, in the order they
 * are added, and gives callers a read-only view of it.
 */
package com.ibm.ralsalor.config.ant.appserver.types;

import com.ibm.worklight.config.ant.appserver.types.WASParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The {@code <applicationserver>} element: the application servers nested in it, in order.
 */
public class AllAppServerParameters {

   private final List<AppServerParameters> appServers = new ArrayList<AppServerParameters>();

   public List<AppServerParameters> getAppServers() {

      // The view rejects changes, but it still shows servers added after it was taken.
      return Collections.unmodifiableList(appServers);
   }

   public void addWAS(WASParameters was) {

      // WAS and Tomcat entries share one list, so their order of declaration is kept across both
      // kinds.
      appServers.add(was);
   }

   public void addTomcat(TomcatParameters tomcat) {

      appServers.add(tomcat);
   }

}
