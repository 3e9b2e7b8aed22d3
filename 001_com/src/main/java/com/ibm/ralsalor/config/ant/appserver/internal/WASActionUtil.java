/*
 * Runs a Jython script through the WebSphere wsadmin command line against a standalone server or a
 * Network Deployment deployment manager, starting the target first if it is down and stopping it
 * again afterwards, so its running state matches what it was before the call. The wsadmin call
 * reads its settings from was.properties in the given temporary directory; wsadminChangeTimeOut
 * can be called beforehand with the same directory to append a reference to a copy of
 * soap.client.props carrying a new SOAP request timeout. Process failures surface as Ant
 * BuildExceptions, and script arguments are backslash-escaped before being passed on.
 */
package com.ibm.ralsalor.config.ant.appserver.internal;

import com.ibm.ralsalor.config.util.appserver.WASUtil;
import com.ibm.ralsalor.config.util.exec.ExecException;
import com.ibm.ralsalor.config.util.exec.ExecResult;
import com.ibm.ralsalor.config.util.osenv.UnixUtil;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.tools.ant.BuildException;

public class WASActionUtil extends com.ibm.ralsalor.config.util.appserver.WASActionUtil {

   private WASActionUtil() {
      // prevent instantiation
   }

   /**
    * Returns the wsadmin process result only after the trace has been printed and any server
    * started here has been stopped; appserver.was_admin_name must be non-null, since an empty
    * string is what selects running without credentials.
    */
   public static ExecResult wsadmin(File script, List<String> scriptArguments, final AppServerParams appserver, final File tmpdir) {
      // In Network Deployment the deployment manager is the process that must be up for wsadmin;
      // otherwise it is the single server instance.
      String controlServer = appserver.was_nd_dmgr != null ? appserver.was_nd_dmgr : appserver.was_serverInstance;

      // The start, stop and wsadmin commands are all run from the bin directory under the install
      // directory.
      File dir = new File(appserver.was_installDir, "bin");
      try {
         // check if server is running now
         boolean was_running = isWASServerRunning(appserver, controlServer);
         if (!was_running) {
            if (appserver.was_nd_dmgr != null) {
               // try to start manager on ND env
               ArrayList<String> arguments = new ArrayList<String>();
               arguments.add("-profileName");
               arguments.add(appserver.was_profile);
               getWASCommandOutput(dir, "startManager", arguments);
            }
            else {
               // start server if not running
               ArrayList<String> arguments = new ArrayList<String>();

               arguments.add(appserver.was_serverInstance);
               arguments.add("-profileName");
               arguments.add(appserver.was_profile);
               getWASCommandOutput(dir, "startServer", arguments);
            }
         }

         String wsadminInterpreter = null;
         // Runs the no-op command ':' under bash as a probe; only on a '/'-separator system where
         // it exits with 0 is wsadmin launched through bash, and elsewhere the null interpreter is
         // passed on.
         if (File.separatorChar == '/' && UnixUtil.getCommandExitCode(new String[]{ "bash", "-c", ":" }) == 0) {
            // We are on an UNIX-like with bash
            wsadminInterpreter = "bash";
         }
         // configure
         ArrayList<String> arguments = new ArrayList<String>();
         arguments.add("-p");
         // Passes the temporary was.properties with -p, the same file that wsadminChangeTimeOut
         // appends the SOAP ConfigURL to.
         arguments.add(new File(tmpdir, "was.properties").getAbsolutePath());
         arguments.add("-lang");
         arguments.add("jython");
         arguments.add("-f");
         arguments.add(script.getAbsolutePath());
         arguments.add("-profileName");
         arguments.add(appserver.was_profile);
         // Credentials are added only for a non-empty admin name; the start commands above never
         // receive them, while the stop commands below do.
         if (!appserver.was_admin_name.equals("")) {
            arguments.add("-username");
            arguments.add(appserver.was_admin_name);
            arguments.add("-password");
            arguments.add(appserver.was_admin_password);
         }
         // Script arguments follow all wsadmin options and are escaped one at a time with
         // wsadminEscape.
         for (String argument : scriptArguments) {
            arguments.add(wsadminEscape(argument));
         }
         ExecResult wsadminResult = executeWASCommand(dir, wsadminInterpreter, "wsadmin", arguments);

         // show the full wsadmin trace
         System.out.println("wsadmin execution trace:");
         // wsadmin writes its trace under the profile's logs directory; it is echoed to standard
         // output only when it is a readable regular file, and an IOException while copying
         // becomes a BuildException that skips the stop step below.
         File traceFile = new File(appserver.was_profileDir, "logs/wsadmin.traceout");
         if (traceFile.exists() && !traceFile.isDirectory() && traceFile.canRead()) {
            try {
               FilesUtil.copyFileTo(traceFile, System.out);
            }
            catch (IOException e) {
               throw new BuildException(e);
            }
         }

         // Stops only a process that this call started, so a server that was already running is
         // left running.
         if (!was_running) {
            if (appserver.was_nd_dmgr != null) {
               ArrayList<String> arguments1 = new ArrayList<String>();
               arguments1.add("-profileName");
               arguments1.add(appserver.was_profile);
               if (!appserver.was_admin_name.equals("")) {
                  arguments1.add("-username");
                  arguments1.add(appserver.was_admin_name);
                  arguments1.add("-password");
                  arguments1.add(appserver.was_admin_password);
               }
               getWASCommandOutput(dir, "stopManager", arguments1);
            }
            else {
               ArrayList<String> arguments1 = new ArrayList<String>();
               arguments1.add(appserver.was_serverInstance);
               arguments1.add("-profileName");
               arguments1.add(appserver.was_profile);
               if (!appserver.was_admin_name.equals("")) {
                  arguments1.add("-username");
                  arguments1.add(appserver.was_admin_name);
                  arguments1.add("-password");
                  arguments1.add(appserver.was_admin_password);
               }
               getWASCommandOutput(dir, "stopServer", arguments1);
            }
         }

         // The recorded state is the one found before the call, which matches the state after it
         // because a server started here has just been stopped; nothing is recorded in Network
         // Deployment.
         if (appserver.was_nd_dmgr == null) {
            appserver.setWASRunning(was_running ? Boolean.TRUE : Boolean.FALSE);
         }

         return wsadminResult;
      }
      catch (ExecException e) {
         // An ExecException from any start, stop or wsadmin run is rewrapped, keeping its message.
         throw new BuildException(e.getMessage(), e);
      }
   }

   /**
    *
    * @param appserver
    *           AppServerParams used to identify the profile directory.
    * @param server
    *           the server name to be checked
    * @return true if the server is running, false otherwise
    */
   public static boolean isWASServerRunning(AppServerParams appserver, String server) {
      // An empty admin name is turned into null before delegating, so the check then runs without
      // credentials.
      try {
         return isWASServerRunning(appserver.was_installDir, appserver.was_profile, server, appserver.was_admin_name.equals("") ? null : appserver.was_admin_name, appserver.was_admin_password);
      }
      catch (ExecException e) {
         throw new BuildException(e.getMessage(), e);
      }
   }

   /**
    * <p>
    * Writes a copy of the profile's soap.client.props with the given SOAP request timeout into tmpDir, and makes
    * was.properties point to that copy.
    * </p>
    *
    * @param timeout
    * @param appserver
    * @param tmpDir
    * @throws IOException
    * @throws IllegalArgumentException
    */
   public static void wsadminChangeTimeOut(int timeout, AppServerParams appserver, File tmpDir) throws IOException, IllegalArgumentException, UnsupportedOperationException {
      // Only negative values are rejected; zero is accepted and written as is.
      if (timeout < 0) {
         throw new UnsupportedOperationException();
      }

      final String timeoutProperty = "com.ibm.SOAP.requestTimeout";
      // The profile directory comes from the installation's profile registry, not from
      // was_profileDir.
      String profileDir = WASUtil.getProfileRegistry(appserver.was_installDir).get(appserver.was_profile);
      File soapClientProps = new File(profileDir, "properties/soap.client.props");
      // When the profile has no readable soap.client.props the method returns without writing
      // anything.
      if ((!soapClientProps.exists()) || (!soapClientProps.canRead())) {
         return;
      }

      Properties p = new Properties();
      FileReader in = new FileReader(soapClientProps);
      try {
         p.load(in);
      }
      finally {
         in.close();
      }
      if (p.containsKey(timeoutProperty)) {
         p.remove(timeoutProperty);
      }
      // For example, a timeout of 600 keeps the other loaded settings and sets
      // com.ibm.SOAP.requestTimeout=600.
      p.setProperty(timeoutProperty, String.valueOf(timeout));

      // The altered copy goes into tmpDir as soap.client.props, replacing any earlier copy; the
      // profile's own file is only read.
      File alteredSoapClientProps = new File(tmpDir, "soap.client.props");
      FileWriter out = new FileWriter(alteredSoapClientProps);
      try {
         // Properties.store writes the entries under a new header and timestamp, so comments and
         // ordering from the profile's file are not kept.
         p.store(out, "Modified soap.client.props file to avoid wsadmin timeout");
      }
      finally {
         out.close();
      }

      // was.properties must already exist and be writable in tmpDir; otherwise the copy is written
      // but nothing refers to it.
      File wasProperties = new File(tmpDir, "was.properties");
      if ((!wasProperties.exists()) || (!wasProperties.canWrite())) {
         return;
      }
      // Opened in append mode so existing wsadmin properties stay; each call adds another
      // ConfigURL line.
      FileWriter writer = new FileWriter(wasProperties, true);
      try {
         writer.append("\n# Avoid message WASX7120E: Diagnostic information from exception with text \"com.ibm.websphere.management.exception.ConnectorException\"");
         writer.append("\n# org.apache.soap.SOAPException: [SOAPException: faultCode=SOAP-ENV:Client; msg=Read timed out; targetException=java.net.SocketTimeoutException: Read timed out]");
         // The copy is referenced by its absolute file URI.
         writer.append("\ncom.ibm.SOAP.ConfigURL=" + alteredSoapClientProps.getAbsoluteFile().toURI());
         writer.flush();
      }
      finally {
         writer.close();
      }
   }

   /**
    * Prefixes each backslash and single quote with a backslash, so C:\dir\it's becomes
    * C:\\dir\\it\'s; a string with neither is returned unchanged.
    */
   private static String wsadminEscape(String value) {
      if (value.indexOf('\\') < 0 && value.indexOf('\'') < 0) {
         return value;
      }
      StringBuilder buf = new StringBuilder();
      for (int i = 0, n = value.length(); i < n; i++) {
         char c = value.charAt(i);
         if (c == '\\' || c == '\'') {
            buf.append('\\');
         }
         buf.append(c);
      }
      return buf.toString();
   }
}
