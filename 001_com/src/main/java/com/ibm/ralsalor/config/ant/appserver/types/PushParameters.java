package com.ibm.ralsalor.config.ant.appserver.types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Push service settings. Configuration is off by default, and authorization entries are kept in
 * the order they were added.
 */
public class PushParameters {

   /**
    * Specifies whether to automatically configure push service. Boolean value (true/false)
    */
   private boolean configure = false;

   /**
    * @return true if the push service will be configured, false if not.
    */
   public boolean isConfigure() {

      return configure;
   }

   /**
    * @param configure
    *           whether the Push Service is auto configured (true/false)
    */
   public void setConfigure(boolean configure) {

      this.configure = configure;
   }

   private List<AuthorizationServerParameter> authorizations = new ArrayList<AuthorizationServerParameter>();

   public List<AuthorizationServerParameter> getAuthorizations() {

      // Read-only view; add entries through addAuthorization.
      return Collections.unmodifiableList(authorizations);
   }

   public void addAuthorization(AuthorizationServerParameter authorization) {

      authorizations.add(authorization);
   }
}
