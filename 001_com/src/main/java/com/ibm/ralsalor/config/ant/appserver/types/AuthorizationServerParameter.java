package com.ibm.ralsalor.config.ant.appserver.types;

/**
 * One authorization server entry; PushParameters keeps a list of these.
 */
public class AuthorizationServerParameter {

   /**
    * Full host, port and path of the authorization server
    */
   private String authorizationURL;
   /**
    * Set independently of authorizationURL; this class does not derive one from the other.
    */
   private String pushURL;

   /**
    * URL of the authorization server associated with the push service.
    */
   public String getAuthorizationURL() {

      return authorizationURL;
   }

   public void setAuthorizationURL(String authorizationURL) {

      this.authorizationURL = authorizationURL;
   }
   
   public String getPushURL() {
      return pushURL;
   }
   
   public void setPushURL(String pushURL) {
      this.pushURL = pushURL;
   }   

   /**
    * True indicates tool will automate configuration, false indicates all information is provided and only needs to be written out.
    */
   private boolean auto = true;

   /**
    * Defaults to true until setAuto is called.
    */
   public boolean getAuto() {

      return auto;
   }

   public void setAuto(boolean auto) {

      this.auto = auto;
   }

   /**
    * The context root of the target runtime in the authorization server.
    */
   private String runtimeContextRoot;
   /**
    * The client IDs and secrets below are plain strings, null until set, and are neither checked
    * nor masked here.
    */
   private String pushClientID;
   private String pushClientSecret;
   private String adminClientID;
   private String adminClientSecret;

   public String getRuntimeContextRoot() {

      return runtimeContextRoot;
   }

   public void setRuntimeContextRoot(String runtimeContextRoot) {

      this.runtimeContextRoot = runtimeContextRoot;
   }

   public String getPushClientID() {

      return pushClientID;
   }

   public void setPushClientID(String pushClientID) {

      this.pushClientID = pushClientID;
   }

   public String getPushClientSecret() {

      return pushClientSecret;
   }

   public void setPushClientSecret(String pushClientSecret) {

      this.pushClientSecret = pushClientSecret;
   }

   public String getAdminClientID() {

      return adminClientID;
   }

   public void setAdminClientID(String adminClientID) {

      this.adminClientID = adminClientID;
   }

   public String getAdminClientSecret() {

      return adminClientSecret;
   }

   public void setAdminClientSecret(String adminClientSecret) {

      this.adminClientSecret = adminClientSecret;
   }
}
