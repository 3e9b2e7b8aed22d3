package com.ibm.ralsalor.config.ant.appserver.types;

/**
 * The {@code <adaptergenerator>} element: whether the adapter generator is installed with the administration services.
 */
public class AdapterGeneratorParameters {

   private boolean install = true;

   public boolean isInstall() {

      return install;
   }

   public void setInstall(boolean install) {

      this.install = install;
   }

}
