/*
 * Holds the attributes of the analytics element as bean properties that Ant fills through the
 * setters. Each getter returns the value last set, or null when the attribute was not given,
 * except install, which starts true.
 */
package com.ibm.worklight.config.ant.appserver.types;

/**
 * The {@code <analytics>} element: the analytics server the runtime or push service reports to, and how to check it.
 */
public class AnalyticsParameters {

   /**
    * Starts true, so an element without this attribute reads as install=true.
    */
   private boolean install = true;

   public boolean isInstall() {

      return install;
   }

   public void setInstall(boolean install) {

      this.install = install;
   }

   private String analyticsURL;

   public String getAnalyticsURL() {

      return analyticsURL;
   }

   public void setAnalyticsURL(String analyticsURL) {

      this.analyticsURL = analyticsURL;
   }

   private String consoleURL;

   public String getConsoleURL() {

      return consoleURL;
   }

   public void setConsoleURL(String consoleURL) {

      this.consoleURL = consoleURL;
   }

   private String username;

   public String getUsername() {

      return username;
   }

   public void setUsername(String username) {

      this.username = username;
   }

   private String password;

   public String getPassword() {

      return password;
   }

   public void setPassword(String password) {

      this.password = password;
   }

   private String tenant;

   public String getTenant() {

      return tenant;
   }

   public void setTenant(String tenant) {

      this.tenant = tenant;
   }

   /**
    * Kept as the raw attribute text; nothing here parses it to a boolean.
    */
   private String validate;

   public String getValidate() {

      return validate;
   }

   public void setValidate(String validate) {

      this.validate = validate;
   }

}
