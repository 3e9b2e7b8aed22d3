package com.ibm.mfp.admin.textui;
import com.ibm.mfp.admin.commands.ListRuntimes;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.GetXMLInterface;
import com.ibm.ralsalor.config.util.PasswordUtil;
import com.ibm.ralsalor.config.util.Util;
import com.ibm.ralsalor.config.util.osenv.FileProtector;
import com.ibm.ralsalor.config.util.osenv.OSEnvUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.impl.client.CloseableHttpClient;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MFPAdm {
   // Global options

   /** The --interactive option */
   private boolean interactive;

   /** The --configfile option */
   private String configFile;

   /** The --url option */
   private String url;

   /** The option for the --url option */
   private String urlOption;

   /** The --secure option */
   private String secure;

   /** The option for the --secure option */
   private String secureOption;

   /** The --user option */
   private String user;

   /** The option for the --user option */
   private String userOption;

   /** The --password-file option */
   private String passwordFile;

   /** The option for the --password-file option */
   private String passwordFileOption;

   /** The --timeout option */
   private String timeout;

   /** The option for the --timeout option */
   private String timeoutOption;

   /** The --connect-timeout option */
   private String connectTimeout;

   /** The option for the --connect-timeout option */
   private String connectTimeoutOption;

   /** The --socket-timeout option */
   private String socketTimeout;

   /** The option for the --socket-timeout option */
   private String socketTimeoutOption;

   /** The --connection-request-timeout option */
   private String connectionRequestTimeout;

   /** The option for the --connection-request-timeout option */
   private String connectionRequestTimeoutOption;

   /** The --lock-timeout option */
   private String lockTimeout;

   /** The option for the --lock-timeout option */
   private String lockTimeoutOption;

   static class Configuration {
      String url;
      String secure;
      // Indicates whether the value of "secure" came from the defaulted statement
      boolean defaultedSecure;
      String user;
      String password;
      String passwordPropertyFile;
      String timeout;
      String connectTimeout;
      String socketTimeout;
      String connectionRequestTimeout;
      String lockTimeout;
      String defaultRuntime;
   }

   private Configuration config;

   private boolean parseAndExecuteConfigCommand(String[] args) throws CommandException, IOException {
      if (args.length >= 1 && args[0].equals("config")) {
         if (args.length == 1) {
            // config
            showConfig();
         } else {
            String property = args[1];
            if (property.equals("url")) {
               if (args.length == 3 && !args[2].startsWith("-")) {
                  // config url URL
                  String value = args[2];
                  setConfigUrl(value);

                  if (interactive) {
                     config = createConfiguration(configFile);

                     // Check that the new value corresponds to the option.
                     if (!value.equals(config.url)) {
                        System.out.println(MessageFormat.format(
                              "Warning: The ''{0}'' value from the option {1}={2} is still in effect in this interactive session.",
                              "url", urlOption, url));
                     }
                  }
               } else {
                  throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} URL",
                        "config", "url"));
               }
            } else if (property.equals("secure")) {
               if (args.length == 3 && !args[2].startsWith("-")) {
                  // config secure BOOLEAN
                  String value = args[2];
                  setConfigSecure(value);

                  if (interactive) {
                     config = createConfiguration(configFile);

                     // Check that the new value corresponds to the option.
                     if (!value.equals(config.secure)) {
                        System.out.println(MessageFormat.format(
                              "Warning: The ''{0}'' value from the option {1}={2} is still in effect in this interactive session.",
                              "secure", secureOption, secure));
                     }
                  }
               } else {
                  throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} BOOLEAN",
                        "config", "secure"));
               }
            } else if (property.equals("user")) {
               if (args.length == 3 && !args[2].startsWith("-")) {
                  // config user NAME
                  String value = args[2];
                  setConfigUser(value);

                  if (interactive) {
                     config = createConfiguration(configFile);

                     // Check that the new value corresponds to the option.
                     if (!value.equals(config.user)) {
                        System.out.println(MessageFormat.format(
                              "Warning: The ''{0}'' value from the option {1}={2} is still in effect in this interactive session.",
                              "user", userOption, user));
                     }
                  }
               } else {
                  throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} NAME",
                        "config", "user"));
               }
            } else if (property.equals("password")) {
               if (args.length == 2) {
                  // config password
                  String value = setConfigPassword();

                  if (interactive) {
                     config = createConfiguration(configFile);

                     // Check that the new value corresponds to the option.
                     if (!value.equals(config.password)) {
                        System.out.println(MessageFormat.format(
                              "Warning: The ''{0}'' value from the option {1}={2} is still in effect in this interactive session.",
                              "password", passwordFileOption, passwordFile));
                     }
                  }
               } else {
                  throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1}",
                        "config", "password"));
               }
            } else if (property.equals("timeout")) {
               if (args.length == 3 && !args[2].startsWith("-")) {
                  // config timeout SECONDS
                  String value = args[2];
                  setConfigTimeout(value);

                  if (interactive) {
                     config = createConfiguration(configFile);

                     // Check that the new value corresponds to the option.
                     if (!value.equals(config.timeout)) {
                        System.out.println(MessageFormat.format(
                              "Warning: The ''{0}'' value from the option {1}={2} is still in effect in this interactive session.",
                              "timeout", timeoutOption, timeout));
                     }
                  }
               } else {
                  throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} SECONDS",
                        "config", "timeout"));
               }
            } else if (property.equals("connect-timeout")) {
               if (args.length == 3 && !args[2].startsWith("-")) {
                  // config connect-timeout SECONDS
                  String value = args[2];
                  setConfigConnectTimeout(value);

                  if (interactive) {
                     config = createConfiguration(configFile);

                     // Check that the new value corresponds to the option.
                     if (!value.equals(config.connectTimeout)) {
                        System.out.println(MessageFormat.format(
                              "Warning: The ''{0}'' value from the option {1}={2} is still in effect in this interactive session.",
                              "connect-timeout", connectTimeoutOption, connectTimeout));
                     }
                  }
               } else {
                  throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} SECONDS",
                        "config", "connect-timeout"));
               }
            } else if (property.equals("socket-timeout")) {
               if (args.length == 3 && !args[2].startsWith("-")) {
                  // config socket-timeout SECONDS
                  String value = args[2];
                  setConfigSocketTimeout(value);

                  if (interactive) {
                     config = createConfiguration(configFile);

                     // Check that the new value corresponds to the option.
                     if (!value.equals(config.socketTimeout)) {
                        System.out.println(MessageFormat.format(
                              "Warning: The ''{0}'' value from the option {1}={2} is still in effect in this interactive session.",
                              "socket-timeout", socketTimeoutOption, socketTimeout));
                     }
                  }
               } else {
                  throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} SECONDS",
                        "config", "socket-timeout"));
               }
            } else if (property.equals("connection-request-timeout")) {
               if (args.length == 3 && !args[2].startsWith("-")) {
                  // config connection-request-timeout SECONDS
                  String value = args[2];
                  setConfigConnectionRequestTimeout(value);

                  if (interactive) {
                     config = createConfiguration(configFile);

                     // Check that the new value corresponds to the option.
                     if (!value.equals(config.connectionRequestTimeout)) {
                        System.out.println(MessageFormat.format(
                              "Warning: The ''{0}'' value from the option {1}={2} is still in effect in this interactive session.",
                              "connection-request-timeout", connectionRequestTimeoutOption, connectionRequestTimeout));
                     }
                  }
               } else {
                  throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} SECONDS",
                        "config", "connection-request-timeout"));
               }
            } else if (property.equals("lock-timeout")) {
               if (args.length == 3 && !args[2].startsWith("-")) {
                  // config lock-timeout SECONDS
                  String value = args[2];
                  setConfigLockTimeout(value);

                  if (interactive) {
                     config = createConfiguration(configFile);

                     // Check that the new value corresponds to the option.
                     if (!value.equals(config.lockTimeout)) {
                        System.out.println(MessageFormat.format(
                              "Warning: The ''{0}'' value from the option {1}={2} is still in effect in this interactive session.",
                              "lock-timeout", lockTimeoutOption, lockTimeout));
                     }
                  }
               } else {
                  throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} SECONDS",
                        "config", "lock-timeout"));
               }
            } else if (property.equals("runtime")) {
               if (args.length == 3 && !args[2].startsWith("-")) {
                  // config runtime RUNTIME-NAME
                  setConfigRuntime(args[2]);

                  if (interactive) {
                     // Reload the configuration, so that the new value is used for
                     // future commands within this interactive session.
                     config = createConfiguration(configFile);
                  }
               } else {
                  throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} RUNTIME-NAME",
                        "config", "runtime"));
               }
            } else {
               throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} ...",
                     "config", "{url|secure|user|password|timeout|connect-timeout|socket-timeout|connection-request-timeout|lock-timeout|runtime}"));
            }
         }
         return true;
      } else {
         return false;
      }
   }

   private void showConfig() throws CommandException, IOException {
      setConfigFileToDefault(false);
      if (configFile != null) {
         Properties p = loadConfigFile(configFile);
         for (String property : new String[] { "url", "secure", "user", "password", "timeout", "connect-timeout", "socket-timeout", "connection-request-timeout", "lock-timeout", "runtime" }) {
            String value = p.getProperty(property);
            if (value != null) {
               if (property.equals("password")) {
                  System.out.println(property + "=(hidden)");
               } else {
                  System.out.println(property + "=" + value);
               }
            }
         }
      }
   }

   private static final String[] RESOURCES_FOR_WINDOWS = {
      "com/ibm/ralsalor/install/helper/bin.windows-x86/change-acl.exe", //$NON-NLS-1$
      "com/ibm/ralsalor/install/helper/bin.windows-x86/user.exe", //$NON-NLS-1$
   };

   private static File unpackResource(String resource, File dir) throws IOException {
      String filename = resource.substring(resource.lastIndexOf('/') + 1);
      File file = new File(dir, filename);

      InputStream istream = MFPAdm.class.getClassLoader()
            .getResourceAsStream(resource);
      if (istream == null) {
         throw new RuntimeException("Packaging problem: resource " + resource
               + " not found, expected to be found in "
               + OSEnvUtil.getClassPathEntry(MFPAdm.class));
      }
      try {
         istream = new BufferedInputStream(istream);
         OutputStream ostream = new BufferedOutputStream(new FileOutputStream(
               file));
         try {
            int bufsize = 1024;
            byte[] buf = new byte[bufsize];
            while (true) {
               int n = istream.read(buf, 0, bufsize);
               if (n < 0) {
                  break;
               }
               ostream.write(buf, 0, n);
            }
         } finally {
            ostream.close();
         }
      } finally {
         try {
            istream.close();
         } catch (IOException e) {
         }
      }

      return file;
   }

   private static String escapeForPropertiesValue(String s, Charset cs) {
      StringBuilder buf = new StringBuilder();

      int len = s.length();
      for (int i = 0; i < len; i++) {
         char c = s.charAt(i);
         if (c == '\\') {
            buf.append('\\');
            buf.append(c);
         } else if (c == '\n') {
            buf.append('\\');
            buf.append('n');
         } else if (c == '\r') {
            buf.append('\\');
            buf.append('r');
         } else if (c == '\t') {
            buf.append('\\');
            buf.append('t');
         } else if (c == '\f') {
            buf.append('\\');
            buf.append('f');
         } else if ((c == ' ' || c == '=' || c == ':') && buf.length() == 0) {
            buf.append('\\');
            buf.append(c);
         } else if (c < ' ' || !Util.fitsInCharset(new String(new char[] {c}), cs)) {
            buf.append('\\');
            buf.append('u');
            String hexdigits = "0123456789abcdef"; //$NON-NLS-1$
            buf.append(hexdigits.charAt((c >> 12) & 0xF));
            buf.append(hexdigits.charAt((c >> 8) & 0xF));
            buf.append(hexdigits.charAt((c >> 4) & 0xF));
            buf.append(hexdigits.charAt(c & 0xF));
         } else {
            buf.append(c);
         }
      }

      return buf.toString();
   }

   private void setConfigFileProperty(String property, String value) throws CommandException, IOException {
      boolean freshlyCreated = setConfigFileToDefault(true);
      File file = new File(configFile);

      if (property.equals("password")) { //$NON-NLS-1$
         // Make sure the password cannot be read by unintended parties.
         System.out.println("Restricting the read permissions of file " + configFile);
         File tmpdir = OSEnvUtil.createTempDir("wla"); //$NON-NLS-1$
         try {
            if (File.separatorChar == '\\') {
               // Windows machine.
               for (String resource : RESOURCES_FOR_WINDOWS) {
                  unpackResource(resource, tmpdir);
               }
            }
            FileProtector protector = new FileProtector(tmpdir);
            protector.protectConfidentialFile(file, tmpdir);
         } finally {
            OSEnvUtil.deleteTempDir(tmpdir);
         }
      }

      // Modify or add the setting.
      if (!freshlyCreated) {
         System.out.println("Modifying file " + file);
      }
      ArrayList<String> lines = new ArrayList<String>();
      {
         BufferedInputStream instream = new BufferedInputStream(new FileInputStream(
               file));
         BufferedReader in = new BufferedReader(new InputStreamReader(
               instream, Charset.defaultCharset()));
         try {
            // Read in all of the lines of the file. We expect the number of lines to
            // be low, so this should be OK with respect to memory consumption.
            while (true) {
               String line = in.readLine();
               if (line == null) {
                  break;
               }
               lines.add(line);
            }
         } finally {
            in.close();
            instream.close();
         }
      }

      Pattern test = Pattern.compile(Pattern.quote(property) + " *=.*"); //$NON-NLS-1$
      String replacement = property + "=" + escapeForPropertiesValue(value, Charset.defaultCharset()); //$NON-NLS-1$
      boolean didIt = false;

      for (int l = 0; l < lines.size(); l++) {
         if (test.matcher(lines.get(l)).matches()) {
            // Let's replace this line. But also take care of multiline property
            // definitions still.
            // For comments, we don't have to worry about ending with '\', since multiline
            // comments are not possible.
            boolean endsInBackslash = lines.get(l).endsWith("\\"); //$NON-NLS-1$
            lines.set(l, replacement);
            int k = l;
            while (endsInBackslash) {
               k++;
               if (k >= lines.size()) {
                  break;
               }
               endsInBackslash = lines.get(k).endsWith("\\"); //$NON-NLS-1$
               lines.set(k, ""); // This effectively removes the remaining parts of this
               // property.
            }
            didIt = true;
         }
      }

      if (!didIt) {
         // If we did not find an already-present property line, insert at the end of
         // the file.
         // Add an empty line (look good).
         if (!lines.isEmpty()) {
            lines.add(""); //$NON-NLS-1$
         }
         lines.add(replacement);
      }

      {
         BufferedOutputStream outstream = new BufferedOutputStream(new FileOutputStream(file));
         Writer out = new OutputStreamWriter(outstream, Charset.defaultCharset());
         try {
            for (String line : lines) {
               out.write(line);
               out.append('\n');
            }
         } finally {
            out.close();
            outstream.close();
         }
      }
   }

   private void setConfigUrl(String value) throws CommandException, IOException {
      setConfigFileProperty("url", value); //$NON-NLS-1$
   }

   private void setConfigSecure(String value) throws CommandException, IOException {
      if (!value.equals("false") && !value.equals("true")) {
         throw new CommandException(MessageFormat.format(
               "The value for property ''{0}'' should be one of {1}, {2}: {3}",
               "secure", "false", "true", value));
      }

      setConfigFileProperty("secure", value);
   }

   private void setConfigUser(String value) throws CommandException, IOException {
      setConfigFileProperty("user", value); //$NON-NLS-1$
   }

   private String setConfigPassword() throws CommandException, IOException {
      // Obtain the password from the user.
      String prompt = "Enter the password of the MobileFirst administration user: ";
      char[] passwordChars;
      if (System.console() != null) {
         passwordChars = PasswordUtil.getPasswordViaTerminal(prompt);
      } else {
         passwordChars = PasswordUtil.getPasswordViaSwing(prompt);
      }
      if (passwordChars == null) {
         // No password entered (e.g., due to EOF on the prompt).
         throw new IOException("Could not obtain password.");
      }
      String password = new String(passwordChars);

      // Define a key for the password obfuscation. Note that this provides "security by
      // obscurity" only.

      // Generate the key bytes, based on some non-secret strings (meaning that this
      // is a very weak scheme).
      byte[] key = new byte[16];
      String[] parts = new String[] { "mfpadm", "IBM Ralsalor Server", "--help",
            "--version" }; //$NON-NLS-1$ //$NON-NLS-2$
      for (int p = 0; p < 4; p++) {
         int h = parts[p].hashCode();
         key[4 * p + 0] = (byte) h;
         key[4 * p + 1] = (byte) (h >> 8);
         key[4 * p + 2] = (byte) (h >> 16);
         key[4 * p + 3] = (byte) (h >> 24);
      }

      String value;
      try {
         SecretKey skey = new SecretKeySpec(key, "AES"); //$NON-NLS-1$

         Cipher cipher = Cipher.getInstance("AES"); //$NON-NLS-1$
         cipher.init(Cipher.ENCRYPT_MODE, skey);
         byte[] passwordBytesDecoded = password.getBytes("UTF-8"); //$NON-NLS-1$
         byte[] passwordBytesEncoded = cipher.doFinal(passwordBytesDecoded);

         value = "{xyzzy}"
               + Base64.encodeBase64String(passwordBytesEncoded);
      } catch (Exception e) {
         e.printStackTrace();
         throw new RuntimeException("Could not obfuscate the password."); //$NON-NLS-1$
      }

      setConfigFileProperty("password", value);

      return password;
   }

   private void setConfigTimeout(String value) throws CommandException, IOException {
      try {
         Double.parseDouble(value);
      } catch (Exception e) {
         throw new CommandException(MessageFormat.format(
               "The value for property ''{0}'' is invalid: {1}",
               "timeout", value));
      }

      setConfigFileProperty("timeout", value);
   }

   private void setConfigConnectTimeout(String value) throws CommandException, IOException {
      try {
         Double.parseDouble(value);
      } catch (Exception e) {
         throw new CommandException(MessageFormat.format(
               "The value for property ''{0}'' is invalid: {1}",
               "connect-timeout", value));
      }

      setConfigFileProperty("connect-timeout", value);
   }

   private void setConfigSocketTimeout(String value) throws CommandException, IOException {
      try {
         Double.parseDouble(value);
      } catch (Exception e) {
         throw new CommandException(MessageFormat.format(
               "The value for property ''{0}'' is invalid: {1}",
               "socket-timeout", value));
      }

      setConfigFileProperty("socket-timeout", value);
   }

   private void setConfigConnectionRequestTimeout(String value) throws CommandException, IOException {
      try {
         Double.parseDouble(value);
      } catch (Exception e) {
         throw new CommandException(MessageFormat.format(
               "The value for property ''{0}'' is invalid: {1}",
               "connection-request-timeout", value));
      }

      setConfigFileProperty("connection-request-timeout", value);
   }

   private void setConfigLockTimeout(String value) throws CommandException, IOException {
      try {
         Double.parseDouble(value);
      } catch (Exception e) {
         throw new CommandException(MessageFormat.format(
               "The value for property ''{0}'' is invalid: {1}",
               "lock-timeout", value));
      }

      setConfigFileProperty("lock-timeout", value);
   }

   private void setConfigRuntime(String value) throws CommandException, IOException {
      setConfigFileProperty("runtime", value);
   }

   private String[] getPossibleRuntimeNames(CloseableHttpClient client, ConnectionParams cp) {
      try {
         GetXMLInterface command = new ListRuntimes(/* supportIterate */false);

         ArrayList<String> names = new ArrayList<String>();
         Element projectconfigurationElement = command.executeToDOMRootElement(
               "loose", client, cp); //$NON-NLS-1$
         NodeList projectconfigurationChildren = projectconfigurationElement.getChildNodes();
         int projectconfigurationChildrenCount = projectconfigurationChildren.getLength();
         for (int i = 0; i < projectconfigurationChildrenCount; i++) {
            Node projectconfigurationChild = projectconfigurationChildren.item(i);
            if (projectconfigurationChild instanceof Element
                  && "projects".equals(projectconfigurationChild.getNodeName())) { //$NON-NLS-1$
               Element projectsElement = (Element) projectconfigurationChild;
               NodeList projectsChildren = projectsElement.getChildNodes();
               int projectsChildrenCount = projectsChildren.getLength();
               for (int j = 0; j < projectsChildrenCount; j++) {
                  Node projectsChild = projectsChildren.item(j);
                  if (projectsChild instanceof Element
                        && "project".equals(projectsChild.getNodeName())) { //$NON-NLS-1$
                     Element projectElement = (Element) projectsChild;

                     String name = projectElement.getAttribute("name"); //$NON-NLS-1$
                     names.add(name);
                  }
               }
            }
         }

         return names.toArray(new String[names.size()]);
      } catch (Exception e) {
         return null;
      }
   }

   private String getRuntime(Configuration cfg) throws CommandException {
      if (cfg.defaultRuntime != null) {
         return cfg.defaultRuntime;
      }

      if (interactive && System.console() != null) {
         return null; // Prompt the user for the runtime.
      }

      // We don't have a candidate runtime name and cannot prompt for one.
      if (configFile != null) {
         throw new CommandException(MessageFormat.format(
               "A runtime name is needed, and it was not specified directly nor in the configuration file {0}.",
               configFile));
      } else {
         throw new CommandException(MessageFormat.format(
               "A runtime name is needed, and it was not specified directly, and no ''{0}'' option was given.",
               "--configfile"));
      }
   }

   private String promptForRuntime(String runtime, Configuration cfg, CloseableHttpClient client, ConnectionParams cp) throws CommandException {
      if (runtime != null) {
         return runtime;
      }

      Console console = System.console();
      console.writer()
            .println(
                  "A runtime name is needed, and it was not specified directly nor in the configuration file. Please enter it.");
      String[] possibleNames = getPossibleRuntimeNames(client, cp);
      if (possibleNames != null) {
         console.writer()
               .println(MessageFormat.format(
                     "The existing runtimes are: {0}",
                     Arrays.asList(possibleNames)));
      }
      console.writer()
            .print("Runtime name: ");
      console.flush();
      String line = console.readLine();
      if (line == null) {
         // A null return indicates EOF.
         throw new CommandException("End of interactive input.");
      } else {
         cfg.defaultRuntime = line.trim();
         return cfg.defaultRuntime;
      }
   }

   private void promptWarning(String warningText) throws CommandException {
      Console console = System.console();
      console.writer()
            .println(warningText);
      console.flush();
      String line = console.readLine();
      if (line == null || !line.equalsIgnoreCase("y")) {
         // A null return indicates EOF; any answer other than "y" also stops here.
         throw new CommandException("End of interactive input.");
      }
   }

}
