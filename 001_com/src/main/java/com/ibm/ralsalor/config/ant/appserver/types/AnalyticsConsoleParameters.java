package com.ibm.ralsalor.config.ant.appserver.types;

/**
 * Defines the parameters that apply only to the Analytics console. It extends ConsoleParameter, and therefore also JNDI properties, which are common with the Application console.
 *
 */
public class AnalyticsConsoleParameters extends ConsoleParameter implements JNDIPropertiesContainer {

   /**
    * Shortcuts directory, to be created on the server where the analytics console is installed.
    */
   private String shortcutsDir;

   /**
    * @return the shortcuts directory to be created on the host.
    */
   public String getShortcutsDir() {

      // Null until setShortcutsDir is called; this class neither checks nor creates the directory.
      return shortcutsDir;
   }

   /**
    * @param shortcutsDir
    *           The shortcuts directory to be created on the host.
    */
   public void setShortcutsDir(String shortcutsDir) {

      this.shortcutsDir = shortcutsDir;
   }

}
