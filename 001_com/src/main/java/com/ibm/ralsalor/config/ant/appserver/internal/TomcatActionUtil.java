/*
 * Deploys and undeploys a web application through Ant tasks whose class is passed in at run time,
 * so this code never refers to that class by type. Each of the two operations looks up String
 * setters by name, creates the task with its no-argument constructor, sets the manager URL,
 * credentials, context path and, for deploy, the WAR path, and then runs it. getTomcatManagerURL
 * derives a manager URL from an endpoint. Every reflection failure is rethrown as an Ant
 * BuildException.
 */
package com.ibm.ralsalor.config.ant.appserver.internal;

import com.ibm.ralsalor.config.util.appserver.Endpoint;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class TomcatActionUtil {

   private TomcatActionUtil() {
      // prevent instantiation
   }

   public static String getTomcatManagerURL(Endpoint endpoint) {
      return endpoint.getURL() + "/manager/text";
   }

   /**
    * Deploy web application to Tomcat instance - do not use typed Class objects in order to avoid direct dependencies on the Tomcat classes
    */
   @SuppressWarnings("unchecked")
   public static void deploy(Class DeployTaskClass, String tomcatManagerURL, String user, String password, String context, File webapp) throws BuildException {
      // Declared outside the try so that execute() runs after the reflection block; a failure
      // inside execute() is not caught by the handlers below and propagates as the task threw it.
      Task deployTask;
      try {
         // All setters are resolved before any instance is created, so a class missing one of them
         // fails with NoSuchMethodException without a task being constructed.
         Method setUrlMethod = DeployTaskClass.getMethod("setUrl", new Class[]{String.class});
         Method setUsernameMethod = DeployTaskClass.getMethod("setUsername", new Class[]{String.class});
         Method setPasswordMethod = DeployTaskClass.getMethod("setPassword", new Class[]{String.class});
         Method setPathMethod = DeployTaskClass.getMethod("setPath", new Class[]{String.class});
         Method setWarMethod = DeployTaskClass.getMethod("setWar", new Class[]{String.class});

         // Needs a public no-argument constructor; a class that is not an Ant Task fails here with
         // ClassCastException.
         deployTask = (Task) DeployTaskClass.newInstance();
         setUrlMethod.invoke(deployTask, new Object[]{tomcatManagerURL});
         setUsernameMethod.invoke(deployTask, new Object[]{user});
         setPasswordMethod.invoke(deployTask, new Object[]{password});
         setPathMethod.invoke(deployTask, new Object[]{context});
         // The WAR is handed to the task as a path string, not as a File.
         setWarMethod.invoke(deployTask, new Object[]{webapp.getPath()});
      }
      catch (NoSuchMethodException e) {
         throw new BuildException(e);
      }
      catch (SecurityException e) {
         throw new BuildException(e);
      }
      catch (IllegalAccessException e) {
         throw new BuildException(e);
      }
      catch (InstantiationException e) {
         throw new BuildException(e);
      }
      catch (ExceptionInInitializerError e) {
         // Rethrows the exception raised in the class's static initializer rather than the
         // wrapping error.
         throw new BuildException(e.getException());
      }
      catch (ClassCastException e) {
         throw new BuildException(e);
      }
      catch (InvocationTargetException e) {
         // Unwraps the exception thrown inside a setter so the BuildException carries the real
         // cause.
         throw new BuildException(e.getTargetException());
      }
      deployTask.execute();
   }

   /**
    * Undeploy web application from Tomcat instance - do not use typed Class objects in order to avoid direct dependencies on the Tomcat classes
    */
   @SuppressWarnings("unchecked")
   public static void undeploy(Class UndeployTaskClass, String tomcatManagerURL, String user, String password, String context) throws BuildException {
      Task undeployTask;
      try {
         Method setUrlMethod = UndeployTaskClass.getMethod("setUrl", new Class[]{String.class});
         Method setUsernameMethod = UndeployTaskClass.getMethod("setUsername", new Class[]{String.class});
         Method setPasswordMethod = UndeployTaskClass.getMethod("setPassword", new Class[]{String.class});
         Method setPathMethod = UndeployTaskClass.getMethod("setPath", new Class[]{String.class});

         // Same sequence as deploy without the WAR setter; the task class must still expose the
         // four String setters.
         undeployTask = (Task) UndeployTaskClass.newInstance();
         setUrlMethod.invoke(undeployTask, new Object[]{tomcatManagerURL});
         setUsernameMethod.invoke(undeployTask, new Object[]{user});
         setPasswordMethod.invoke(undeployTask, new Object[]{password});
         setPathMethod.invoke(undeployTask, new Object[]{context});
      }
      catch (NoSuchMethodException e) {
         throw new BuildException(e);
      }
      catch (SecurityException e) {
         throw new BuildException(e);
      }
      catch (IllegalAccessException e) {
         throw new BuildException(e);
      }
      catch (InstantiationException e) {
         throw new BuildException(e);
      }
      catch (ExceptionInInitializerError e) {
         throw new BuildException(e.getException());
      }
      catch (ClassCastException e) {
         throw new BuildException(e);
      }
      catch (InvocationTargetException e) {
         throw new BuildException(e.getTargetException());
      }
      undeployTask.execute();
   }
}
