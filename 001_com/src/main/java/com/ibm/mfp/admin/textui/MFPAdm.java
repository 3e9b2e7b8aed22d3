package com.ibm.mfp.admin.textui;

import com.ibm.mfp.admin.commands.DeleteAdapter;
import com.ibm.mfp.admin.commands.DeleteApp;
import com.ibm.mfp.admin.commands.DeleteAppLicenseConfig;
import com.ibm.mfp.admin.commands.DeleteAppVersion;
import com.ibm.mfp.admin.commands.DeleteAppVersionAuthenticityData;
import com.ibm.mfp.admin.commands.DeleteKeystore;
import com.ibm.mfp.admin.commands.DeleteRuntime;
import com.ibm.mfp.admin.commands.DeployAdapter;
import com.ibm.mfp.admin.commands.DeployApp;
import com.ibm.mfp.admin.commands.DeployKeystore;
import com.ibm.mfp.admin.commands.EnableDisableAppVersionAuthenticity;
import com.ibm.mfp.admin.commands.GetAdapterBinary;
import com.ibm.mfp.admin.commands.GetAdapterContent;
import com.ibm.mfp.admin.commands.GetAppVersionAuthenticityData;
import com.ibm.mfp.admin.commands.GetAppVersionContent;
import com.ibm.mfp.admin.commands.GetAppVersionDescriptor;
import com.ibm.mfp.admin.commands.GetAppVersionWebResources;
import com.ibm.mfp.admin.commands.ListAdapters;
import com.ibm.mfp.admin.commands.ListApps;
import com.ibm.mfp.admin.commands.ListDevices;
import com.ibm.mfp.admin.commands.ListFarmMembers;
import com.ibm.mfp.admin.commands.ListRuntimes;
import com.ibm.mfp.admin.commands.RemoveDevice;
import com.ibm.mfp.admin.commands.RemoveFarmMember;
import com.ibm.mfp.admin.commands.ResetAppVersionAuthenticity;
import com.ibm.mfp.admin.commands.SetAdapterUserConfig;
import com.ibm.mfp.admin.commands.SetAdapterUserConfigProperty;
import com.ibm.mfp.admin.commands.SetAppLicenseConfig;
import com.ibm.mfp.admin.commands.SetAppVersionAuthenticityData;
import com.ibm.mfp.admin.commands.SetAppVersionAuthenticityValidationType;
import com.ibm.mfp.admin.commands.SetAppVersionUserConfig;
import com.ibm.mfp.admin.commands.SetAppVersionUserConfigProperty;
import com.ibm.mfp.admin.commands.SetAppVersionWebResources;
import com.ibm.mfp.admin.commands.SetConfidentialClients;
import com.ibm.mfp.admin.commands.SetConfidentialClientsRule;
import com.ibm.mfp.admin.commands.SetDeviceAppStatus;
import com.ibm.mfp.admin.commands.SetDeviceStatus;
import com.ibm.mfp.admin.commands.SetUserConfig;
import com.ibm.mfp.admin.commands.SetUserConfigProperty;
import com.ibm.mfp.admin.commands.ShowAdapter;
import com.ibm.mfp.admin.commands.ShowAdapterUserConfig;
import com.ibm.mfp.admin.commands.ShowApp;
import com.ibm.mfp.admin.commands.ShowAppLicenseConfig;
import com.ibm.mfp.admin.commands.ShowAppVersion;
import com.ibm.mfp.admin.commands.ShowAppVersionUserConfig;
import com.ibm.mfp.admin.commands.ShowConfidentialClients;
import com.ibm.mfp.admin.commands.ShowDiagnostics;
import com.ibm.mfp.admin.commands.ShowGlobalConfig;
import com.ibm.mfp.admin.commands.ShowInfo;
import com.ibm.mfp.admin.commands.ShowKeystore;
import com.ibm.mfp.admin.commands.ShowRuntime;
import com.ibm.mfp.admin.commands.ShowUserConfig;
import com.ibm.mfp.admin.commands.ShowVersions;
import com.ibm.mfp.admin.commands.Unlock;
import com.ibm.mfp.admin.restclient.ActionClient;
import com.ibm.mfp.admin.restclient.ActionInterface;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.GetBinaryClient;
import com.ibm.mfp.admin.restclient.GetJSONInterface;
import com.ibm.mfp.admin.restclient.GetJSONOrXMLInterface;
import com.ibm.mfp.admin.restclient.GetXMLInterface;
import com.ibm.mfp.admin.restclient.RESTClient;
import com.ibm.mfp.admin.restclient.RESTException;
import com.ibm.ralsalor.config.util.PasswordUtil;
import com.ibm.ralsalor.config.util.Util;
import com.ibm.ralsalor.config.util.osenv.FileProtector;
import com.ibm.ralsalor.config.util.osenv.OSEnvUtil;
import com.ibm.ralsalor.config.util.osenv.WindowsUtil;
import com.ralsalor.common.constants.WlPlatformVersion;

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
import java.io.PrintStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.table.DefaultTableColumnModel;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.impl.client.CloseableHttpClient;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;


/**
 * Text-based administration tool for MobileFirst.
 */
public class MFPAdm {
  private static final String PROGRAM_NAME = "mfpadm";
  private static final String PRODUCT_NAME_BEFORE_63 = "IBM Ralsalor Server";

  /* Informative output */
  private static final String HELP_OPTION = "--help";
  private static final String VERSION_OPTION = "--version";

  private boolean verbose;
  private String helpOption;
  private String versionOption;
  /** In interactive mode, commands that download binary data must redirect
   *  their output to a file (ex: adapter MyAdapter get content > TO-FILE).
   */
  private boolean interactive;
  private boolean assumeTerminal;
  private String configFile;
  private String configFileOption;
  private String url;
  private String urlOption;
  private String secure;
  private String secureOption;
  private String user;
  private String userOption;
  private String passwordFile;
  private String passwordFileOption;
  private String timeout;
  private String timeoutOption;
  private String connectTimeout;
  private String connectTimeoutOption;
  private String socketTimeout;
  private String socketTimeoutOption;
  private String connectionRequestTimeout;
  private String connectionRequestTimeoutOption;
  private String lockTimeout;
  private String lockTimeoutOption;
  private Configuration config;

  // ==========================================================================================
  // mfpadm administrative operations performed on an MFP Server
  // ==========================================================================================

  private void handleOptionConfigFile(String option, String arg) {
    configFile = arg;
    configFileOption = option;
  }

  private void handleOptionUrl(String option, String arg) {
    url = arg;
    urlOption = option;
  }

  private void handleOptionSecure(String option, String arg) {
    secure = arg;
    secureOption = option;
  }

  private void handleOptionUser(String option, String arg) {
    user = arg;
    userOption = option;
  }

  private void handleOptionPasswordFile(String option, String arg) {
    passwordFile = arg;
    passwordFileOption = option;
  }

  private void handleOptionTimeout(String option, String arg) {
    timeout = arg;
    timeoutOption = option;
  }

  private void handleOptionConnectTimeout(String option, String arg) {
    connectTimeout = arg;
    connectTimeoutOption = option;
  }

  private void handleOptionSocketTimeout(String option, String arg) {
    socketTimeout = arg;
    socketTimeoutOption = option;
  }

  private void handleOptionConnectionRequestTimeout(String option, String arg) {
    connectionRequestTimeout = arg;
    connectionRequestTimeoutOption = option;
  }

  private void handleOptionLockTimeout(String option, String arg) {
    lockTimeout = arg;
    lockTimeoutOption = option;
  }

  private int parseGlobalOption(String arg, String nextArg) throws CommandException {
    if (arg.equals(HELP_OPTION.substring(1)) || arg.equals(HELP_OPTION))
      helpOption = arg;
    else if (arg.equals(VERSION_OPTION.substring(1)) || arg.equals(VERSION_OPTION))
      versionOption = arg;
    else if (arg.equals("-verbose") || arg.equals("--verbose"))
      verbose = true;
    else if (arg.equals("-ansi") || arg.equals("--ansi"))
      assumeTerminal = true;
    else if (arg.equals("-no-readline") || arg.equals("--no-readline"))
      ; // accepted, nothing to do
    else if (arg.equals("-configfile") || arg.equals("--configfile") || arg.equals("-url") || arg.equals("--url") || arg.equals("-secure")
        || arg.equals("--secure") || arg.equals("-user") || arg.equals("--user") || arg.equals("-passwordfile")
        || arg.equals("--passwordfile") || arg.equals("-timeout") || arg.equals("--timeout") || arg.equals("-connect-timeout")
        || arg.equals("--connect-timeout") || arg.equals("-socket-timeout") || arg.equals("--socket-timeout")
        || arg.equals("-connection-request-timeout") || arg.equals("--connection-request-timeout")
        || arg.equals("-lock-timeout") || arg.equals("--lock-timeout")) {
      if (nextArg == null)
        throw new CommandException(MessageFormat.format("Missing option value for option ''{0}''.", arg));
      if (arg.equals("-configfile") || arg.equals("--configfile"))
        handleOptionConfigFile(arg, nextArg);
      else if (arg.equals("-url") || arg.equals("--url"))
        handleOptionUrl(arg, nextArg);
      else if (arg.equals("-secure") || arg.equals("--secure"))
        handleOptionSecure(arg, nextArg);
      else if (arg.equals("-user") || arg.equals("--user"))
        handleOptionUser(arg, nextArg);
      else if (arg.equals("-passwordfile") || arg.equals("--passwordfile"))
        handleOptionPasswordFile(arg, nextArg);
      else if(arg.equals("-timeout") || arg.equals("--timeout"))
        handleOptionTimeout(arg, nextArg);
      else if(arg.equals("-connect-timeout") || arg.equals("--connect-timeout"))
        handleOptionConnectTimeout(arg, nextArg);  
      else if(arg.equals("-socket-timeout") || arg.equals("--socket-timeout"))
        handleOptionSocketTimeout(arg, nextArg);
      else if(arg.equals("-connection-request-timeout") || arg.equals("--connection-request-timeout"))
        handleOptionConnectionRequestTimeout(arg, nextArg);
      else if(arg.equals("-lock-timeout") || arg.equals("--lock-timeout"))
        handleOptionLockTimeout(arg, nextArg);      
      else
        throw new IllegalStateException();
      return 2;
    } else if (arg.startsWith("-configfile=") || arg.startsWith("--configfile=")) {
      handleOptionConfigFile(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=')+1));
    } else if (arg.startsWith("-url=") || arg.startsWith("--url=")) {
      handleOptionUrl(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=')+1));
    } else if (arg.startsWith("-secure=") || arg.startsWith("--secure=")) {
      handleOptionSecure(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=')+1));
    } else if (arg.startsWith("-user=") || arg.startsWith("--user=")) {
      handleOptionUser(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=')+1));
    } else if (arg.startsWith("-passwordfile=") || arg.startsWith("--passwordfile=")) {
      handleOptionPasswordFile(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=')+1));
    } else if (arg.startsWith("-timeout=") || arg.startsWith("--timeout=")) {
      handleOptionTimeout(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=')+1));
    } else if (arg.startsWith("-connect-timeout=") || arg.startsWith("--connect-timeout=")) {
      handleOptionConnectTimeout(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=')+1));
    } else if (arg.startsWith("-socket-timeout=") || arg.startsWith("--socket-timeout=")) {
      handleOptionSocketTimeout(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=')+1));
    } else if (arg.startsWith("-connection-request-timeout=") || arg.startsWith("--connection-request-timeout=")) {
      handleOptionConnectionRequestTimeout(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=')+1));
    } else if (arg.startsWith("-lock-timeout=") || arg.startsWith("--lock-timeout=")) {
      handleOptionLockTimeout(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=')+1));
    } else if (arg.equals("-insecure") || arg.equals("--insecure")) {
      secure = "false";
    } else {
      throw new CommandException(MessageFormat.format("Invalid option ''{0}''.", arg));
    }
    return 1;
  }

  private void showHelp() {
    assumeTerminal = false;
    System.out.println("Usage:             " + PROGRAM_NAME + " [OPTIONS] COMMAND\nInteractive usage: " + PROGRAM_NAME + " [OPTIONS]\n\n"
        + "Performs IBM MobileFirst Platform Server administrative operations.\n" + "\nOptions:\n"
        + "  --configfile=FILE                      Configuration file\n                                           "
        + "(may define url, secure, user, password,\n                                            timeout, connect-timeout, socket-timeout,\n                                            connection-request-timeout, lock-timeout,\n                                            runtime)\n"
        + "  --url=URL                              Base URL of MobileFirst Administration Services web application\n"
        + "  --secure=BOOLEAN                       Whether to avoid operations with security risks\n"
        + "  --user=NAME                            User name for accessing the MobileFirst Administration Services\n"
        + "  --passwordfile=FILE                    File containing the password for the user\n"
        + "  --timeout=SECONDS                      Timeout for the entire REST service access\n"
        + "  --connect-timeout=SECONDS              Timeout for establishing a network connection\n"
        + "  --socket-timeout=SECONDS               Timeout for detecting the loss of a network connection\n"
        + "  --connection-request-timeout=SECONDS   Timeout for obtaining an entry from a connection request pool\n"
        + "  --lock-timeout=SECONDS                 Timeout for acquiring a lock\n"
        + "  --verbose                              Detailed output\n" + "");
    parseAndExecuteHelpCommand(new String[] { "help" });
    System.out.println("Informative output:\n" + "  --help                "+"Show usage help"+"\n"+"  --version             "+"Show the version"+"\n");
  }  

  private void showVersion() throws CommandException {
    String version = WlPlatformVersion.getInstance().getVersion().toString();
    System.out.println(PROGRAM_NAME + " (" + "IBM MobileFirst Platform Server" + ") " + version);
  }

  private boolean setConfigFileToDefault(boolean create) throws CommandException, IOException {
    if (configFile == null) {
      File defaultConfigFile;
      if (File.separatorChar == '\\') {
        String dataDir = WindowsUtil.getSpecialFolder("PERSONAL");
        defaultConfigFile = new File(dataDir, "IBM MobileFirst Platform Server Data/mfpadm.config");
      } else {
        defaultConfigFile = new File(System.getProperty("user.home"), ".mfpadm.config");
      }
      if (defaultConfigFile.exists()) {
        if (defaultConfigFile.canRead())
          configFile = defaultConfigFile.getPath();
        else if (create)
          throw new CommandException(MessageFormat.format("The configuration file ''{0}'' is not readable.", defaultConfigFile));
      } else if (create) {
        System.out.println("Creating file " + defaultConfigFile);
        defaultConfigFile.getParentFile().mkdirs();
        defaultConfigFile.createNewFile();
        configFile = defaultConfigFile.getPath();
        return true;
      }
    }
    return false;
  }

  private Properties loadConfigFile(String file) throws CommandException {
    Properties fileContents = new Properties();
    try {
      Reader reader = new InputStreamReader(new BufferedInputStream(new FileInputStream(file)), Charset.defaultCharset());
      try {
        fileContents.load(reader);
      } finally {
        try {
          reader.close();
        } catch (IOException e2) {
          // ignore
        }
      }
    } catch (IOException e) {
      throw new CommandException(MessageFormat.format("Cannot read {0}: {1}", file, e.toString()));
    }
    return fileContents;
  }

  
  public static String openSesame(String password, String passwordPropertyFile) {
    if (password.startsWith("{xyzzy}")) {
      // The password has been obfuscated.
      try {
        // Derive the key from the hash codes of fixed strings.
        byte[] key = new byte[16];
        String[] parts = { PROGRAM_NAME, PRODUCT_NAME_BEFORE_63, HELP_OPTION, VERSION_OPTION };
        for (int p = 0; p < 4; p++) {
          int h = parts[p].hashCode();
          key[4 * p + 0] = (byte) h;
          key[4 * p + 1] = (byte) (h >> 8);
          key[4 * p + 2] = (byte) (h >> 16);
          key[4 * p + 3] = (byte) (h >> 24);
        }
        SecretKey skey = new SecretKeySpec(key, "AES");
        Cipher cipher = javax.crypto.Cipher.getInstance("AES");
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, skey);

        byte[] passwordBytesEncoded = Base64.decodeBase64(password.substring(7));
        byte[] passwordBytesDecoded = cipher.doFinal(passwordBytesEncoded);
        String passwordDecoded = new String(passwordBytesDecoded, "UTF-8");
        if (Arrays.equals(passwordDecoded.getBytes("UTF-8"), passwordBytesDecoded))
          // The decoded bytes are valid UTF-8, so the decoded password is accepted.
          return passwordDecoded;
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
        return password;// assume an unobfuscated password
      } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
        return password; // assume an unobfuscated password
      } catch (NoSuchPaddingException e) {
        e.printStackTrace();
        return password; // assume an unobfuscated password
      } catch (InvalidKeyException e) {
        e.printStackTrace();
        return password; // assume an unobfuscated password
      } catch (IllegalBlockSizeException e) {
        // the value cannot be de-obfuscated; reported below
      } catch (BadPaddingException e) {
        // the value cannot be de-obfuscated; reported below
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        return password; // assume an unobfuscated password
      }
      throw new RuntimeException("Could not de-obfuscate the password stored in file " + passwordPropertyFile);
    }
    return password;
  }
  
  /**
   * Runs mfpadm: one command given on the command line, or else the interactive prompt. A failure
   * is reported on standard error and ends the program with exit code 1.
   */
  public static void main(String[] args) {
    MFPAdm mfpadm = new MFPAdm();
    try {
      mfpadm.parseAndExecuteGlobal(args);
    } catch (Exception e) {
      mfpadm.handleException(e);
      System.exit(1);
    }
  }

  /**
   * Reports a failed command: the message of a command or REST error, otherwise the exception
   * itself; with --verbose also the stack trace.
   */
  private void handleException(Exception e) {
    if (e instanceof CommandException || e instanceof RESTException)
      System.err.println(e.getMessage());
    else
      System.err.println(e.toString());
    if (verbose)
      e.printStackTrace();
  }

  private void parseAndExecuteGlobal(String[] args) throws Exception {
    verbose = false; // default: not verbose
    assumeTerminal = File.separatorChar != '\\'; // default: assume no terminal on Windows
    helpOption = null;
    versionOption = null;
    interactive = false;

    configFile = null;
    url = null;
    secure = null;
    user = null;
    passwordFile = null;
    timeout = null;
    connectTimeout = null;
    socketTimeout = null;
    connectionRequestTimeout = null;
    lockTimeout = null;

    
    // Parse global options
    String arg;
    int i;
    for (arg = null, i = 0; i < args.length; i += parseGlobalOption(arg, (i + 1 < args.length) ? args[i + 1] : null)) {
      arg = args[i];
      if (!arg.startsWith("-"))
        break;
    }
    
    if (i < args.length) {
      // A command is specified. The informative options cannot be combined with a command.
      if (helpOption != null)
        throw new CommandException(MessageFormat.format("You cannot specify the option ''{0}'' together with a command.", helpOption));
      if (versionOption != null)
        throw new CommandException(MessageFormat.format("You cannot specify the option ''{0}'' together with a command.", versionOption));
    }
    if (helpOption != null && versionOption != null)
      throw new CommandException(MessageFormat.format("You cannot specify the options ''{0}'' and ''{1}'' together.", helpOption, versionOption));

    if (helpOption != null) {
      showHelp();
      System.exit(0);
    }
    if (versionOption != null) {
      showVersion();
      System.exit(0);
    }
    
    interactive = i == args.length;
    if (interactive)
      setConfigFileToDefault(false);
    if (configFile != null && configFileOption != null) {
      boolean create = i < args.length && "config".equals(args[i]);
      // the config command may create a missing configuration file
      if (!new File(configFile).exists()) {
        if (!create)
          throw new CommandException(MessageFormat.format("Value of option ''{0}'' is invalid: file {1} does not exist.", configFileOption, configFile));
        System.out.println("Creating file " + configFile);
        new File(configFile).createNewFile();
      }
      if (!new File(configFile).canRead()) {
        if (create)
          throw new CommandException(MessageFormat.format("The configuration file ''{0}'' is not readable.", configFile));
        else
          throw new CommandException(MessageFormat.format("Value of option ''{0}'' is invalid: cannot read file {1}.", configFileOption, configFile));
      }
    }
    
    if (interactive) {
      // no more options or subcommands: interactive mode
      BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, Charset.defaultCharset()));
      for (;;) {
        System.out.print("mfpadm> ");
        String line = reader.readLine();
        if (line == null) {
          System.out.println();
          break;
        }
        try {
          String[] command = tokenize(line);
          if (command.length == 0)
            continue;
          if (command.length == 1 && (command[0].equals("exit") || command[0].equals("quit") || command[0].equals("bye")))
            break;
          parseAndValidateAndExecuteCommand(command);
        } catch (Exception e) {
          handleException(e);
        }
      }
    } else {
      // command present: execute it now.
      String[] command = Arrays.copyOfRange(args, i, args.length);
      parseAndValidateAndExecuteCommand(command);
    }
  }

  /**
   * Parses a command line and returns the tokens it contains.
   * 
   * @param line
   *          The command line
   * @return The array of tokens contained in the command line.
   * @throws CommandException
   *           Syntax error
   */
  static String[] tokenize(String line) throws CommandException {
    ArrayList<String> tokens = new ArrayList<String>();
    int n = line.length();
    int i = 0;
    while (i < n) {
      char c = line.charAt(i);
      if (c == ' ' || c == '\t') {
        ++i;
        continue;
      }

      StringBuilder currentToken = new StringBuilder();
      boolean insideQuote = false;
      while (i != n) {
        c = line.charAt(i);
        if (c == '\\') {
          if (++i == n)
            throw new CommandException("Syntax error. Backslash at end of line.");
          c = line.charAt(i);
          currentToken.append(c);
        } else if (c == '"') {
          insideQuote = !insideQuote;
        } else if (insideQuote || (c != ' ' && c != '\t')) {
          currentToken.append(c);
        } else {
          // end of token
          break;
        }
        ++i;
      }
      if (insideQuote)
        throw new CommandException("Syntax error. Unterminated double-quoted token.");
      tokens.add(currentToken.toString());
    }
    return tokens.toArray(new String[tokens.size()]);
  }

  static class Configuration {
    String url;
    String secure;
    // Indicates whether the value of "secure" came from the defaulted statement
    boolean defaultedSecure;
    String user;
    String password;
    String passwordPropertyFile; // Non-null if password originated from property file. null otherwise
    String timeout;
    String connectTimeout;
    String socketTimeout;
    String connectionRequestTimeout;
    String lockTimeout;
    String defaultRuntime;
  }

  private Configuration createConfiguration() throws CommandException {
    Configuration cfg = new Configuration();
    cfg.url = url;
    cfg.secure = secure;
    
    cfg.user = user;

    if (passwordFile != null) {
      if (!new File(passwordFile).exists())
        throw new CommandException(MessageFormat.format("Value of option ''{0}'' is invalid: file {1} does not exist.", passwordFileOption,
            passwordFile));
      Properties fileContents = new Properties();
      try {
        Reader reader = new InputStreamReader(new BufferedInputStream(new FileInputStream(passwordFile)), Charset.defaultCharset());
        try {
          fileContents.load(reader);
        } finally {
          try {
            reader.close();
          } catch (IOException e) {
            // ignore
          }
        }
      } catch (IOException e) {
        throw new CommandException(MessageFormat.format("Cannot read {0}: {1}", passwordFile, e.toString()));
      }
      cfg.password = fileContents.getProperty("password");
      if (cfg.password == null)
        throw new CommandException(MessageFormat.format("File {0} does not contain an assignment for property ''{1}''.", passwordFile, "password"));
      cfg.passwordPropertyFile = passwordFile;
      cfg.password = openSesame(cfg.password, cfg.passwordPropertyFile);
    } else {
      cfg.password = null;
    }
    cfg.timeout = timeout;
    cfg.connectTimeout = connectTimeout;
    cfg.socketTimeout = socketTimeout;
    cfg.connectionRequestTimeout = connectionRequestTimeout;
    cfg.lockTimeout = lockTimeout;
    cfg.defaultRuntime = null;
    
    return cfg;
  }


	// Values given on the command line win; the rest is taken from the config file.
	private Configuration createConfiguration(String configFile) throws CommandException {
		Configuration cfg = createConfiguration();
		Properties props = loadConfigFile(configFile);

		if (cfg.url == null) {
			cfg.url  = props.getProperty("url");
		}
		if (cfg.secure == null) {
			cfg.secure = props.getProperty("secure");
		}
		if (cfg.user == null) {
			cfg.user = props.getProperty("user");
		}
		if (cfg.password == null) {
			cfg.password = props.getProperty("password");
			if (cfg.password != null) {
				// The source file is recorded only when the password came from the file. It is
				// passed to openSesame together with the raw value.
				cfg.passwordPropertyFile = configFile;
				cfg.password = openSesame(cfg.password, cfg.passwordPropertyFile);
			}
		}
		if (cfg.timeout == null) {
			cfg.timeout = props.getProperty("timeout");
		}
		if (cfg.connectTimeout == null) {
			cfg.connectTimeout = props.getProperty("connect-timeout");
		}
		if (cfg.socketTimeout == null) {
			cfg.socketTimeout = props.getProperty("socket-timeout");
		}
		if (cfg.connectionRequestTimeout == null) {
			cfg.connectionRequestTimeout = props.getProperty("connection-request-timeout");
		}
		if (cfg.lockTimeout == null) {
			cfg.lockTimeout = props.getProperty("lock-timeout");
		}

		// Unlike the fields above, this is assigned unconditionally. Any value from
		// createConfiguration() is replaced, and becomes null when the file has no "runtime"
		// property.
		cfg.defaultRuntime = props.getProperty("runtime");

		return cfg;
	}
	
	private void parseAndValidateAndExecuteCommand(String[] command) throws Exception {

		// Help is tried only in interactive mode. Config commands run before any configuration is
		// loaded, so they work even when url or password are not set yet.
		if (interactive && parseAndExecuteHelpCommand(command)) {
			return;
		}
		if (parseAndExecuteConfigCommand(command)) {
			return;
		}

		// The configuration is built only on the first call. Later calls on this object reuse it
		// and do not read the file again.
		if (config == null) {
			if (configFile != null) {
				config = createConfiguration(configFile);
			}
			else {
				config = createConfiguration();
			}
		}

		if (config.url == null) {
			throw new CommandException(MessageFormat.format("An option ''{0}'' is missing.", "--url"));
		}
		if (!(config.url.startsWith("http://") || config.url.startsWith("https://"))) {
			// A non-null option name means the value came from the command line, so the error
			// names that option. Otherwise it names the config file.
			if (urlOption != null) {
				throw new CommandException(MessageFormat.format("Value of option ''{0}'' should start with {1} or {2}: {3}", urlOption, "http://", "https://", config.url));
			}
			throw new CommandException(MessageFormat.format("In {0}, the value of property ''{1}'' should start with {2} or {3}: {4}", configFile, "url", "http://", "https://", config.url));
		}

		if (config.secure != null && !(config.secure.equals("false") || config.secure.equals("true"))) {
			if (secureOption != null) {
				throw new CommandException(MessageFormat.format("Value of option ''{0}'' should be one of {1}, {2}: {3}", secureOption, "false", "true", config.secure));
			}
			throw new CommandException(MessageFormat.format("In {0}, the value of property ''{1}'' should be one of {2}, {3}: {4}", configFile, "secure", "false", "true", config.secure));
		}
		// Only "false" and "true" get past the check above, so parseBoolean gives an exact result
		// here. An absent value means secure mode, so with no "secure" setting a password is still
		// demanded.
		config.defaultedSecure = config.secure != null ? Boolean.parseBoolean(config.secure) : true;

		// This is tested before the general password check so the message can say it is secure
		// mode that needs the password. Either way a missing password stops the command.
		if (config.defaultedSecure && config.password == null) {
			throw new CommandException(MessageFormat.format("Secure mode is enabled, but an option ''{0}'' is missing.", "--passwordfile"));
		}
		if (config.password == null) {
			throw new CommandException(MessageFormat.format("A password is required, but an option ''{0}'' is missing.", "--passwordfile"));
		}

		// A value of -1 means that no timeout was specified.
		double timeoutValue;
		if (config.timeout == null) {
			timeoutValue = -1;
		}
		else {
			try {
				// Fractional and exponent forms such as "2.5" or "1e3" parse. Any parse failure is
				// reported against the option or the property it came from.
				timeoutValue = Double.parseDouble(config.timeout);
			} catch (Exception e) {
				if (timeoutOption != null) {
					throw new CommandException(MessageFormat.format("Value of option ''{0}'' is invalid: {1}", timeoutOption, config.timeout));
				}
				throw new CommandException(MessageFormat.format("In {0}, the value of property ''{1}'' is invalid: {2}", configFile, "timeout", config.timeout));
			}
		}

		double connectTimeoutValue;
		if (config.connectTimeout == null) {
			connectTimeoutValue = -1;
		}
		else {
			try {
				connectTimeoutValue = Double.parseDouble(config.connectTimeout);
			} catch (Exception e) {
				if (connectTimeoutOption != null) {
					throw new CommandException(MessageFormat.format("Value of option ''{0}'' is invalid: {1}", connectTimeoutOption, config.connectTimeout));
				}
				throw new CommandException(MessageFormat.format("In {0}, the value of property ''{1}'' is invalid: {2}", configFile, "connect-timeout", config.connectTimeout));
			}
		}

		double socketTimeoutValue;
		if (config.socketTimeout == null) {
			socketTimeoutValue = -1;
		}
		else {
			try {
				socketTimeoutValue = Double.parseDouble(config.socketTimeout);
			} catch (Exception e) {
				if (socketTimeoutOption != null) {
					throw new CommandException(MessageFormat.format("Value of option ''{0}'' is invalid: {1}", socketTimeoutOption, config.socketTimeout));
				}
				throw new CommandException(MessageFormat.format("In {0}, the value of property ''{1}'' is invalid: {2}", configFile, "socket-timeout", config.socketTimeout));
			}
		}

		double connectionRequestTimeoutValue;
		if (config.connectionRequestTimeout == null) {
			connectionRequestTimeoutValue = -1;
		}
		else {
			try {
				connectionRequestTimeoutValue = Double.parseDouble(config.connectionRequestTimeout);
			} catch (Exception e) {
				if (connectionRequestTimeoutOption != null) {
					throw new CommandException(MessageFormat.format("Value of option ''{0}'' is invalid: {1}", connectionRequestTimeoutOption, config.connectionRequestTimeout));
				}
				throw new CommandException(MessageFormat.format("In {0}, the value of property ''{1}'' is invalid: {2}", configFile, "connection-request-timeout", config.connectionRequestTimeout));
			}
		}

		double lockTimeoutValue;
		if (config.lockTimeout == null) {
			lockTimeoutValue = -1;
		}
		else {
			try {
				lockTimeoutValue = Double.parseDouble(config.lockTimeout);
			} catch (Exception e) {
				if (lockTimeoutOption != null) {
					throw new CommandException(MessageFormat.format("Value of option ''{0}'' is invalid: {1}", lockTimeoutOption, config.lockTimeout));
				}
				throw new CommandException(MessageFormat.format("In {0}, the value of property ''{1}'' is invalid: {2}", configFile, "lock-timeout", config.lockTimeout));
			}
		}

		ConnectionParams cp = new ConnectionParams(config.url, config.user, config.password, config.defaultedSecure, timeoutValue, connectTimeoutValue, socketTimeoutValue, connectionRequestTimeoutValue, lockTimeoutValue);

		CloseableHttpClient client = RESTClient.createHttpClient(cp);
		try {
			parseAndExecuteClientCommand(command, config, client, cp);
		} finally {
			// The client is closed even when the command throws. A failure while closing is
			// dropped so it cannot replace the command's own exception.
			try {
				client.close();
			} catch (IOException ignore) {
			}
		}
	}

	/**
	 * Holds the parsed options of one command. Only options listed in acceptedOptions are
	 * recognised; any other gives "Invalid option".
	 */
	static class CommandOptions {
		
		private final Collection<String> acceptedOptions;
		
		String xmlValidation;
		String query;
		boolean force;
		boolean inDatabase;
		boolean xml;

		CommandOptions(Collection<String> acceptedOptions) {
			this.acceptedOptions = acceptedOptions;
		}

		private void handleOptionXMLValidation(String option, String value) throws CommandException {
			if (!(value.equals("strict") || value.equals("loose") || value.equals("none"))) {
				throw new CommandException(MessageFormat.format("Value of option ''{0}'' is invalid. It should be one of {1}, {2}, {3}: {4}", option, "strict", "loose", "none", value));
			}
			this.xmlValidation = value;
		}

		private void handleOptionQuery(String option, String value) throws CommandException {
			// Rejects an empty value, as in "--query=".
			if (value.equals("")) {
				throw new CommandException(MessageFormat.format("Value of option ''{0}'' is invalid.", option));
			}
			this.query = value;
		}

		// Returns the number of arguments consumed by the option.
		int parseOption(String arg, String nextArg) throws CommandException {
			if ((acceptedOptions.contains("xmlvalidation") && (arg.equals("-xmlvalidation") || arg.equals("--xmlvalidation")))
				|| (acceptedOptions.contains("query") && (arg.equals("-query") || arg.equals("--query")))) {
				// The separate-value form needs a following argument. For "--query" as the last
				// argument, nextArg is null and this error is raised.
				if (nextArg == null) {
					throw new CommandException(MessageFormat.format("Missing option value for option ''{0}''.", arg));
				}
				if ((acceptedOptions.contains("xmlvalidation") && (arg.equals("-xmlvalidation") || arg.equals("--xmlvalidation")))) {
					handleOptionXMLValidation(arg, nextArg);
					return 2;
				}
				else if ((acceptedOptions.contains("query") && (arg.equals("-query") || arg.equals("--query")))) {
					handleOptionQuery(arg, nextArg);
					return 2;
				}
				else {
					// Unreachable, because the enclosing condition guarantees that one of the two
					// branches above matches.
					throw new IllegalStateException();
				}
			}
			if ((acceptedOptions.contains("xmlvalidation") && (arg.startsWith("-xmlvalidation=") || arg.startsWith("--xmlvalidation=")))) {
				// Splits at the first '=', so the value may itself contain '='. For example
				// "--query=a=b" gives option "--query" and value "a=b".
				handleOptionXMLValidation(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
				return 1;
			}
			if ((acceptedOptions.contains("query") && (arg.startsWith("-query=") || arg.startsWith("--query=")))) {
				handleOptionQuery(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
				return 1;
			}
			if ((acceptedOptions.contains("force") && (arg.equals("-force") || arg.equals("--force")))) {
				force = true;
				return 1;
			}
			if ((acceptedOptions.contains("in-database") && (arg.equals("-in-database") || arg.equals("--in-database")))) {
				inDatabase = true;
				return 1;
			}
			if ((acceptedOptions.contains("xml") && (arg.equals("-xml") || arg.equals("--xml")))) {
				xml = true;
				return 1;
			}
			throw new CommandException(MessageFormat.format("Invalid option ''{0}''.", arg));
		}
		
		// Parses options starting at index i; returns the index of the first non-option argument.
		int parseOptions(int i, String[] args) throws CommandException {
			for (; i < args.length; ) {
				String arg = args[i];
				// Parsing stops at the first argument not starting with "-". A value consumed by a
				// two-argument option is skipped through delta, even if it starts with "-".
				if (!arg.startsWith("-")) {
					break;
				}
				String nextArg = i + 1 < args.length ? args[i + 1] : null;
				int delta = parseOption(arg, nextArg);
				i += delta;
			}
			return i;
		}

	}

	// Bold text on a terminal.
	private String B(String text) {
		// ESC[1m turns on bold and ESC[0m resets all attributes, so the surrounding text is not
		// affected.
		return assumeTerminal ? ("\u001b[1m" + text + "\u001b[0m") : text;
	}

	// Underlined text on a terminal.
	private String UL(String text) {
		return assumeTerminal ? ("\u001b[4m" + text + "\u001b[0m") : text;
	}

	private String xmlvalidationOptionInfo() {
		// The option is listed only in a development environment. Otherwise an empty string leaves
		// it out of the help entirely.
		if (RESTClient.inDevelopmentEnvironment()) {
			return "  " + B("--xmlvalidation") + " " + B("loose") + "|" + B("strict") + "|" + B("none") + "\n                   Use loose or strict xml validation scheme.\n";
		}
		return "";
	}

	private String xmlvalidationOptionsInfo() {
		// The "Options:" header appears only together with the option it introduces.
		if (RESTClient.inDevelopmentEnvironment()) {
			return "Options:\n" +
					xmlvalidationOptionInfo();
		}
		return "";
	}



    /**
     * Checks whether the processing of a "help" command is needed, and if so, prints the help, and returns true.
     *
     * @param args Command strings.
     * @return true if this method successfully processed a "help" command (even if the help text produced is for an invalid command!), otherwise false.
     */
    private boolean parseAndExecuteHelpCommand(String[] args) {
        // The request is matched on the literal command words only. The values that stand for
        // RUNTIME-NAME, ADAPTER-NAME, APP-NAME, ENVIRONMENT or VERSION are never part of a help
        // request. For example, "help adapter get binary" arrives as {help, adapter, get, binary},
        // length 4, even though the real command puts a runtime name and an adapter name between
        // "adapter" and "get". The length test guards args[0], so an empty array returns false
        // instead of throwing. Both args and args[0] must be non-null, since both are dereferenced
        // here. Matching uses String.equals, so it is exact and case-sensitive, and "Help" or
        // "HELP" falls through to return false.
        if (args.length >= 1 && args[0].equals("help")) {
            if (args.length == 1) {
                // All help text goes to standard output, both here and in every entry below.
                PrintStream ps = System.out;
                // This is the full command list for a bare "help", followed by the configuration
                // properties. Each group listing below repeats a slice of these lines, and each
                // detailed entry repeats its syntax line again. The text is duplicated, not
                // shared, so a command added or renamed here also has to be changed in its group
                // listing and its detailed entry. The string ends with "\n" and println adds
                // another line separator, so the output ends with a blank line. The same holds for
                // every entry in this method.
                ps.println(
                        "Commands:\n" +
                        "  " + B("show info") + "\n" +
                        "  " + B("show global-config") + "\n" +
                        "  " + B("show diagnostics") + "\n" +
                        "  " + B("show versions") + "\n" +
                        "  " + B("unlock") + "\n" +
                        "  " + B("list runtimes") + " [" + B("--in-database") + "]\n" +
                        "  " + B("show runtime") + " [" + UL("RUNTIME-NAME") + "]\n" +
                        "  " + B("delete runtime") + " [" + UL("RUNTIME-NAME") + "] " + UL("CONDITION") + "\n" +
                        "  " + B("show user-config") + " [" + UL("RUNTIME-NAME") + "]\n" +
                        "  " + B("set user-config") + " [" + UL("RUNTIME-NAME") + "] " + UL("FILE") + "\n" +
                        "  " + B("set user-config") + " [" + UL("RUNTIME-NAME") + "] " + UL("PROPERTY") + " " + B("=") + " " + UL("VALUE") + "\n" +
                        "  " + B("show confidential-clients") + " [" + UL("RUNTIME-NAME") + "]\n" +
                        "  " + B("set confidential-clients") + " [" + UL("RUNTIME-NAME") + "] " + UL("FILE") + "\n" +
                        "  " + B("set confidential-clients-rule") + " [" + UL("RUNTIME-NAME") + "] " + UL("ID") + " " + UL("DISPLAY-NAME") + " " + UL("SECRET") + " " + UL("ALLOWED-SCOPE") + "\n" +
                        "  " + B("list farm-members") + " [" + UL("RUNTIME-NAME") + "]\n" +
                        "  " + B("remove farm-member") + " [" + UL("RUNTIME-NAME") + "] " + UL("SERVER-ID") + "\n" +
                        "  " + B("list adapters") + " [" + UL("RUNTIME-NAME") + "]\n" +
                        "  " + B("deploy adapter") + " [" + UL("RUNTIME-NAME") + "] " + UL("FILE") + "\n" +
                        "  " + B("show adapter") + " [" + UL("RUNTIME-NAME") + "] " + UL("ADAPTER-NAME") + "\n" +
                        "  " + B("delete adapter") + " [" + UL("RUNTIME-NAME") + "] " + UL("ADAPTER-NAME") + "\n" +
                        "  " + B("adapter") + " [" + UL("RUNTIME-NAME") + "] " + UL("ADAPTER-NAME") + " " + B("get binary") + " [" + B(">") + " " + UL("TO-FILE") + "]\n" +
                        "  " + B("adapter") + " [" + UL("RUNTIME-NAME") + "] " + UL("ADAPTER-NAME") + " " + B("show user-config") + "\n" +
                        "  " + B("adapter") + " [" + UL("RUNTIME-NAME") + "] " + UL("ADAPTER-NAME") + " " + B("set user-config") + " " + UL("FILE") + "\n" +
                        "  " + B("adapter") + " [" + UL("RUNTIME-NAME") + "] " + UL("ADAPTER-NAME") + " " + B("set user-config") + " " + UL("PROPERTY") + " " + B("=") + " " + UL("VALUE") + "\n" +
                        "  " + B("list apps") + " [" + UL("RUNTIME-NAME") + "]\n" +
                        "  " + B("deploy app") + " [" + UL("RUNTIME-NAME") + "] " + UL("FILE") + "\n" +
                        "  " + B("show app") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + "\n" +
                        "  " + B("delete app") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + "\n" +
                        "  " + B("show app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + "\n" +
                        "  " + B("delete app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + "\n" +
                        "  " + B("app") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + B("show license-config") + "\n" +
                        "  " + B("app") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + B("set license-config") + " " + UL("APP-TYPE") + " " + UL("LICENSE-TYPE") + "\n" +
                        "  " + B("app") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + B("delete license-config") + "\n" +
                        "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("get descriptor") + " [" + B(">") + " " + UL("TO-FILE") + "]\n" +
                        "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("get web-resources") + " [" + B(">") + " " + UL("TO-FILE") + "]\n" +
                        "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("set web-resources") + " " + UL("FILE") + "\n" +
                        "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("get authenticity-data") + " [" + B(">") + " " + UL("TO-FILE") + "]\n" +
                        "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("set authenticity-data") + " " + UL("FILE") + "\n" +
                        "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("delete authenticity-data") + "\n" +
                        "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("enable authenticity") + "\n" +
                        "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("disable authenticity") + "\n" +
                        "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("reset authenticity") + "\n" +
                        "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("set authenticity-validation") + " " + UL("TYPE") + "\n" +
                        "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("show user-config") + "\n" +
                        "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("set user-config") + " " + UL("FILE") + "\n" +
                        "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("set user-config") + " " + UL("PROPERTY") + " " + B("=") + " " + UL("VALUE") + "\n" +
                        "  " + B("list devices") + " [" + UL("RUNTIME-NAME") + "] [" + B("--query") + " " + UL("QUERY") + "]\n" +
                        "  " + B("remove device") + " [" + UL("RUNTIME-NAME") + "] " + UL("ID") + "\n" +
                        "  " + B("device") + " [" + UL("RUNTIME-NAME") + "] " + UL("ID") + " " + B("set status") + " " + UL("STATUS") + "\n" +
                        "  " + B("device") + " [" + UL("RUNTIME-NAME") + "] " + UL("ID") + " " + B("set appstatus") + " " + UL("APP-NAME") + " " + UL("STATUS") + "\n" +
                        "  " + B("deploy keystore") + " [" + UL("RUNTIME-NAME") + "] " + UL("FILE") + " " + UL("PROPERTIES") + "\n" +
                        "  " + B("show keystore") + " [" + UL("RUNTIME-NAME") + "] \n" +
                        "  " + B("delete keystore") + " [" + UL("RUNTIME-NAME") + "] " + "\n" +

                        "\nConfiguration properties:\n" +
                        "  " + B("config") + "\n" +
                        "  " + B("config url") + " " + UL("URL") + "\n" +
                        "  " + B("config secure") + " " + UL("BOOLEAN") + "\n" +
                        "  " + B("config user") + " " + UL("NAME") + "\n" +
                        "  " + B("config password") + "\n" +
                        "  " + B("config timeout") + " " + UL("SECONDS") + "\n" +
                        "  " + B("config connect-timeout") + " " + UL("SECONDS") + "\n" +
                        "  " + B("config socket-timeout") + " " + UL("SECONDS") + "\n" +
                        "  " + B("config connection-request-timeout") + " " + UL("SECONDS") + "\n" +
                        "  " + B("config lock-timeout") + " " + UL("SECONDS") + "\n" +
                        "  " + B("config runtime") + " " + UL("RUNTIME-NAME") + "\n" +
                        ""
                );
                // A bare "help" always returns true after printing the full list.
                return true;

            }
            // Guards args[1] for all of the group checks below. The group ifs are independent
            // rather than chained with else. args[1] can equal only one group word, though, so at
            // most one group can match. A group whose inner checks all fail falls through the
            // remaining group tests, which compare args[1] again and fail, and then ends at return
            // false.
            if (args.length >= 2) {
                ///////// "SHOW" commands ///////////////////////

                if (args[1].equals("show")) {
                    // "help show" with nothing after it lists every show topic. With a third word,
                    // one of the entries below answers, or the request falls through to false.
                    if (args.length == 2) {
                        System.out.println(
                                "Commands:\n" +
                                "  " + B("show info") + "\n" +
                                "  " + B("show global-config") + "\n" +
                                "  " + B("show diagnostics") + "\n" +
                                "  " + B("show versions") + "\n" +
                                "  " + B("show runtime") + " [" + UL("RUNTIME-NAME") + "]\n" +
                                "  " + B("show keystore") + " [" + UL("RUNTIME-NAME") + "]\n" +
                                "  " + B("show user-config") + " [" + UL("RUNTIME-NAME") + "]\n" +
                                "  " + B("show confidential-clients") + " [" + UL("RUNTIME-NAME") + "]\n" +
                                "  " + B("show adapter") + " [" + UL("RUNTIME-NAME") + "] " + UL("ADAPTER-NAME") + "\n" +
                                "  " + B("show app") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + "\n" +
                                "  " + B("show app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + "\n" +
                                ""
                        );
                        return true;
                    }
                    // The first three length-3 show topics are nested in this block, and the
                    // others repeat the length test in their own ifs. Each compares args[2] with a
                    // different word, so neither the order nor the nesting changes which entry
                    // prints. A topic can be added in either style.
                    if (args.length == 3) {
                        if (args[2].equals("info")) {
                                // Entries that print their own "Options:" header, like this one,
                                // follow it with xmlvalidationOptionInfo(). Most entries without
                                // that header call xmlvalidationOptionsInfo() instead. The two
                                // names differ by one letter, so check which one an edited entry
                                // calls.
                                System.out.println(
                                    "Command:\n" +
                                    "  " + B("show info") + " [" + UL("OPTIONS") + "]\n" +
                                    "Shows basic information about the " + "MobileFirst Administration Services" + ", that can be returned without accessing any runtime nor database.\n" +
                                    "Options:\n" +
                                    "  " + B("--xml") + "            Produce XML output instead of tabular output.\n" +
                                    xmlvalidationOptionInfo() +
                                    ""
                            );
                            return true;
                        }
                        if (args[2].equals("global-config")) {
                                System.out.println(
                                            "Command:\n  " + B("show global-config") + " [" + UL("OPTIONS") + "]\n" +
                                            "Shows global configuration information.\n" +
                                            "Options:\n" +
                                            "  " + B("--xml") + "            Produce XML output instead of tabular output.\n" +
                                            xmlvalidationOptionInfo() + ""
                            );
                            return true;
                        }
                        if (args[2].equals("diagnostics")) {
                                System.out.println(
                                            "Command:\n  " + B("show diagnostics") + " [" + UL("OPTIONS") + "]\n" +
                                            "Shows diagnostics information.\n" +
                                            "Options:\n" +
                                            "  " + B("--xml") + "            Produce XML output instead of tabular output.\n" +
                                            xmlvalidationOptionInfo() + ""
                            );
                            return true;
                        }
                    }
                    if (args.length == 3 && args[2].equals("versions")) {
                            System.out.println(
                                        "Command:\n  " + B("show versions") + " [" + UL("OPTIONS") + "]\n" +
                                        "Displays the " + "MobileFirst" + " versions of various components.\n" +
                                        "Options:\n" +
                                        "  " + B("--xml") + "            Produce XML output instead of tabular output.\n" +
                                        xmlvalidationOptionInfo() + ""
                        );
                        return true;
                    }
                    if (args.length == 3 && args[2].equals("runtime")) {
                        System.out.println(
                                    "Command:\n  " + B("show runtime") + " [" + UL("OPTIONS") + "] [" + UL("RUNTIME-NAME") + "]\n" +
                                    "Shows information about a given runtime.\n" +
                                    "Options:\n" +
                                    "  " + B("--xml") + "            Produce XML output instead of tabular output.\n" +
                                    xmlvalidationOptionInfo() +
                                    "Arguments:\n" +
                                    "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                    ""
                        );
                        return true;
                    }
                    if (args.length == 3 && args[2].equals("keystore")) {
                            System.out.println(
                                        "Command:\n  " + B("show keystore") + " [" + UL("OPTIONS") + "] [" + UL("RUNTIME-NAME") + "]\n" +
                                        "Shows information about the runtime keystore.\n" +
                                        "Options:\n" +
                                        "  " + B("--xml") + "            Produce XML output instead of tabular output.\n" +
                                        xmlvalidationOptionInfo() +
                                        "Arguments:\n" +
                                        "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                        ""
                            );
                            return true;
                    }
                    if (args.length == 3 && args[2].equals("user-config")) {
                        System.out.println(
                                    "Command:\n  " + B("show user-config") + " [" + UL("OPTIONS") + "] [" + UL("RUNTIME-NAME") + "]\n" +
                                    "Shows user configuration information about a given runtime.\n" +
                                    "Options:\n" +
                                    "  " + B("--xml") + "            Produce XML output instead of tabular output.\n" +
                                    xmlvalidationOptionInfo() +
                                    "Arguments:\n" +
                                    "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                    ""
                        );
                        return true;
                    }
                    if (args.length == 3 && args[2].equals("confidential-clients")) {
                        System.out.println(
                                    "Command:\n  " + B("show confidential-clients") + " [" + UL("OPTIONS") + "] [" + UL("RUNTIME-NAME") + "]\n" +
                                    "Shows the confidential clients of a given runtime.\n" +
                                    "Options:\n" +
                                    "  " + B("--xml") + "            Produce XML output instead of tabular output.\n" +
                                    xmlvalidationOptionInfo() +
                                    "Arguments:\n" +
                                    "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                    ""
                        );
                        return true;
                    }
                    if (args.length == 3 && args[2].equals("adapter")) {
                        System.out.println(
                                    "Command:\n  " + B("show adapter") + " [" + UL("OPTIONS") + "] [" + UL("RUNTIME-NAME") + "] " + UL("ADAPTER-NAME") + "\n" +
                                    "Shows details about an adapter.\n" +
                                    "Options:\n" +
                                    "  " + B("--xml") + "            Produce XML output instead of tabular output.\n" +
                                    xmlvalidationOptionInfo() +
                                    "Arguments:\n" +
                                    "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                    "  " + UL("ADAPTER-NAME") + "     Name of an adapter.\n" +
                                    ""
                        );
                        return true;
                    }
                    if (args.length == 3 && args[2].equals("app")) {
                        System.out.println(
                                    "Command:\n  " + B("show app") + " [" + UL("OPTIONS") + "] [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + "\n" +
                                    "Shows details about an app in a given runtime, in particular its environments and versions.\n" +
                                    "Options:\n" +
                                    "  " + B("--xml") + "            Produce XML output instead of tabular output.\n" +
                                    xmlvalidationOptionInfo() +
                                    "Arguments:\n" +
                                    "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                    "  " + UL("APP-NAME") + "         Name of an app.\n" +
                                    ""
                        );
                        return true;
                    }
                    // Distinguished from "help show app" by length and the fourth word: {help,
                    // show, app, version} is length 4, against length 3 for "help show app". This
                    // entry sits under args[1] "show". The "app version ..." family sits under
                    // args[1] "app", so the two never compete for the same request.
                    if (args.length == 4 && args[2].equals("app") && args[3].equals("version")) {
                        System.out.println(
                                    "Command:\n  " + B("show app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + "\n" +
                                    "Shows details about an app version in a given runtime.\n" +
                                    xmlvalidationOptionsInfo() +
                                    "Arguments:\n" +
                                    "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                    "  " + UL("APP-NAME") + "         Name of an app.\n" +
                                    "  " + UL("ENVIRONMENT") + "      Mobile platform a.k.a. environment.\n" +
                                    "  " + UL("VERSION") + "          Version of the app.\n" +
                                    ""
                        );
                        return true;
                    }

                }
                ////////// "LIST" commands /////////////////////

                if (args[1].equals("list")) {
                    // "help list" with no topic lists the list commands. devices is the only one
                    // that shows --query.
                    if (args.length == 2) {
                        System.out.println(
                                "Commands:\n" +
                                "  " + B("list runtimes") + " [" + B("--in-database") + "]\n" +
                                "  " + B("list farm-members") + " [" + UL("RUNTIME-NAME") + "]\n" +
                                "  " + B("list adapters") + " [" + UL("RUNTIME-NAME") + "]\n" +
                                "  " + B("list apps") + " [" + UL("RUNTIME-NAME") + "]\n" +
                                "  " + B("list devices") + " [" + UL("RUNTIME-NAME") + "] [" + B("--query") + " " + UL("QUERY") + "]\n" +
                                ""
                        );
                        return true;
                    }
                    // This is the only list topic with no RUNTIME-NAME. Its one extra option,
                    // --in-database, is documented here alongside --xml.
                    if (args.length == 3 && args[2].equals("runtimes")) {
                        System.out.println(
                                "Command:\n" +
                                "  " + B("list runtimes") + " [" + UL("OPTIONS") + "]\n" +
                                "Returns a list of the runtimes.\n" +
                                "Options:\n" +
                                "  " + B("--in-database") + "    Whether to look in the database instead of via MBeans.\n" +
                                "  " + B("--xml") + "            Produce XML output instead of tabular output.\n" +
                                xmlvalidationOptionInfo() +
                                ""
                        );
                        return true;
                    }

                    if (args.length == 3 && args[2].equals("farm-members")) {
                        System.out.println(
                                "Command:\n" +
                                "  " + B("list farm-members") + " [" + UL("OPTIONS") + "] [" + UL("RUNTIME-NAME") + "]\n" +
                                "Returns a list of the farm members (servers) on which a given runtime is deployed.\n" +
                                "Options:\n" +
                                "  " + B("--xml") + "            Produce XML output instead of tabular output.\n" +
                                xmlvalidationOptionInfo() +
                                "Arguments:\n" +
                                "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                ""
                        );
                        return true;
                    }

                    if (args.length == 3 && args[2].equals("adapters")) {
                        System.out.println(
                                "Command:\n" +
                                "  " + B("list adapters") + " [" + UL("OPTIONS") + "] [" + UL("RUNTIME-NAME") + "]\n" +
                                "Returns a list of the adapters deployed for a given runtime.\n" +
                                "Options:\n" +
                                "  " + B("--xml") + "            Produce XML output instead of tabular output.\n" +
                                xmlvalidationOptionInfo() +
                                "Arguments:\n" +
                                "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                ""
                        );
                        return true;
                    }
                    if (args.length == 3 && args[2].equals("apps")) {
                        System.out.println(
                                "Command:\n" +
                                "  " + B("list apps") + " [" + UL("OPTIONS") + "] [" + UL("RUNTIME-NAME") + "]\n" +
                                "Returns a list of the apps deployed in a given runtime.\n" +
                                "Options:\n" +
                                "  " + B("--xml") + "            Produce XML output instead of tabular output.\n" +
                                xmlvalidationOptionInfo() +
                                "Arguments:\n" +
                                "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                ""
                        );
                        return true;
                    }

                    // QUERY is passed after --query, so it is not a positional argument. The entry
                    // documents it under Arguments all the same.
                    if (args.length == 3 && args[2].equals("devices")) {
                        System.out.println(
                        					"Command:\n" +
                                    			"  " + B("list devices") + " [" + UL("OPTIONS") + "] [" + UL("RUNTIME-NAME") + "] [" + B("--query") + " " + UL("QUERY") + "]\n" +
                                    			"Returns the list of devices that have contacted the apps of a given runtime.\n" +
                                    			"Options:\n" +
                                    			"  " + B("--xml") + "            Produce XML output instead of tabular output.\n" +
                                    			xmlvalidationOptionInfo() +
                                    			"Arguments:\n" +
                                    			"  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                    			"  " + UL("QUERY") + "            A friendly name or user identifier, to search for.\n"
                        );
                        return true;
                    }
                }
                /////////// "DEPLOY" commands ////////////////////////////////

                if (args[1].equals("deploy")) {
                    // "help deploy" lists the three deploy targets. Each has its own length-3
                    // entry below.
                    if (args.length == 2) {
                        System.out.println(
                                "Commands:\n" +
                                "  " + B("deploy adapter") + " [" + UL("RUNTIME-NAME") + "] " + UL("FILE") + "\n" +
                                "  " + B("deploy app") + " [" + UL("RUNTIME-NAME") + "] " + UL("FILE") + "\n" +
                                "  " + B("deploy keystore") + " [" + UL("RUNTIME-NAME") + "] " + UL("FILE") + " " + UL("PROPERTIES") + "\n" +
                                ""
                        );
                        return true;
                    }
                    // The runtime name is optional in the syntax line, shown in brackets, while
                    // FILE is required. This bracket convention is used throughout the listings.
                    if (args.length == 3 && args[2].equals("adapter")) {
                        System.out.println(
                                "Command:\n" +
                                "  " + B("deploy adapter") + " [" + UL("RUNTIME-NAME") + "] " + UL("FILE") + "\n" +
                                "Deploys an adapter in a given runtime.\n" +
                                xmlvalidationOptionsInfo() +
                                "Arguments:\n" +
                                "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                "  " + UL("FILE") + "             Binary adapter file (.adapter).\n" +
                                ""
                        );
                        return true;
                    }
                    if (args.length == 3 && args[2].equals("app")) {
                            System.out.println(
                                                "Command:\n" +
                                                "  " + B("deploy app") + " [" + UL("RUNTIME-NAME") + "] " + UL("FILE") + "\n" +
                                                "Deploys an app in a given runtime.\n" +
                                                xmlvalidationOptionsInfo() +
                                                "Arguments:\n" +
                                                "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                                "  " + UL("FILE") + "             App descriptor file (.json).\n" +
                                ""
                        );
                        return true;
                    }
                    // The keystore form takes two arguments after the runtime, FILE and
                    // PROPERTIES. The adapter and app forms take FILE alone.
                    if (args.length == 3 && args[2].equals("keystore")) {
                        System.out.println(
                                            "Command:\n" +
                                            "  " + B("deploy keystore") + " [" + UL("RUNTIME-NAME") + "] " + UL("FILE") + " " + UL("PROPERTIES") + "\n" +
                                            "Deploys a keystore in a given runtime.\n" +
                                            xmlvalidationOptionsInfo() +
                                            "Arguments:\n" +
                                            "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                            "  " + UL("FILE") + "             Keystore file.\n" +
                                            "  " + UL("PROPERTIES") + "       Keystore Properties.\n" +
                                        ""
                            );
                            return true;
                    }
                }
                /////////// "DELETE" commands ////////////////////////////////

                if (args[1].equals("delete")) {
                    // "help delete" lists the top-level delete commands. The delete commands for
                    // license-config and authenticity-data sit under the "app" group instead.
                    if (args.length == 2) {
                            System.out.println(
                                    "Commands:\n" +
                                    "  " + B("delete runtime") + " [" + UL("RUNTIME-NAME") + "] " + UL("CONDITION") + "\n" +
                                    "  " + B("delete keystore") + " [" + UL("RUNTIME-NAME") + "] " + "\n" +
                                    "  " + B("delete adapter") + " [" + UL("RUNTIME-NAME") + "] " + UL("ADAPTER-NAME") + "\n" +
                                    "  " + B("delete app") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + "\n" +
                                    "  " + B("delete app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + "\n" +
                                    ""
                            );
                            return true;
                    }
                    // The entry text documents the two CONDITION values, 'empty' and 'always'. As
                    // elsewhere, the help request itself carries no condition.
                    if (args.length == 3 && args[2].equals("runtime")) {
                        System.out.println(
                                "Command:\n" +
                                "  " + B("delete runtime") + " [" + UL("RUNTIME-NAME") + "] " + UL("CONDITION") + "\n" +
                                "Deletes a runtime, including its apps and adapters, from the administration database.\n" +
                                xmlvalidationOptionsInfo() +
                                "Arguments:\n" +
                                "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                "  " + UL("CONDITION") + "        Condition when to delete the runtime: 'empty' or 'always' (dangerous!).\n" +
                                ""
                        );
                        return true;
                    }
                    if (args.length == 3 && args[2].equals("keystore")) {
                        System.out.println(
                                "Command:\n" +
                                "  " + B("delete keystore") + " [" + UL("RUNTIME-NAME") + "] " + "\n" +
                                "Deletes a keystore from the administration database.\n" +
                                xmlvalidationOptionsInfo() +
                                "Arguments:\n" +
                                "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                ""
                        );
                        return true;
                    }
                    if (args.length == 3 && args[2].equals("adapter")) {
                        System.out.println(
                                "Command:\n" +
                                "  " + B("delete adapter") + " [" + UL("RUNTIME-NAME") + "] " + UL("ADAPTER-NAME") + "\n" +
                                "Removes (undeploys) an adapter from a given runtime.\n" +
                                xmlvalidationOptionsInfo() +
                                "Arguments:\n" +
                                "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                "  " + UL("ADAPTER-NAME") + "     Name of an adapter.\n" +
                                ""
                        );
                        return true;
                    }
                    if (args.length == 3 && args[2].equals("app")) {
                            System.out.println(
                                    "Command:\n" +
                                    "  " + B("delete app") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + "\n" +
                                    "Removes (undeploys) an app (from all environments, and all versions) from a given runtime.\n" +
                                    xmlvalidationOptionsInfo() +
                                    "Arguments:\n" +
                                    "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                    "  " + UL("APP-NAME") + "         Name of an app.\n" +
                                    ""
                            );
                            return true;
                    }
                    // Same length-4 pattern as "help show app version": {help, delete, app,
                    // version}. It is separate from "help app version delete authenticity-data",
                    // which is reached through args[1] "app" with "delete" at index 3.
                    if (args.length == 4 && args[2].equals("app") && args[3].equals("version")) {
                        System.out.println(
                                    "Command:\n" +
                                    "  " + B("delete app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + "\n" +
                                    "Removes (undeploys) an app version from a given runtime.\n" +
                                    xmlvalidationOptionsInfo() +
                                    "Arguments:\n" +
                                    "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                    "  " + UL("APP-NAME") + "         Name of an app.\n" +
                                    "  " + UL("ENVIRONMENT") + "      Mobile platform a.k.a. environment.\n" +
                                    "  " + UL("VERSION") + "          Version of the app.\n" +
                                    ""
                        );
                        return true;
                    }
                }
                /////////////////// "ADAPTER" commands ////
                if (args[1].equals("adapter")) {
                    // "help adapter" lists the adapter sub-commands by their full syntax. A
                    // detailed entry needs the verb at index 2 and the target at index 3.
                    if (args.length == 2) {
                        System.out.println(
                                "Commands:\n" +
                                "  " + B("adapter") + " [" + UL("RUNTIME-NAME") + "] " + UL("ADAPTER-NAME") + " " + B("get binary") + " [" + B(">") + " " + UL("TO-FILE") + "]\n" +
                                "  " + B("adapter") + " [" + UL("RUNTIME-NAME") + "] " + UL("ADAPTER-NAME") + " " + B("show user-config") + "\n" +
                                "  " + B("adapter") + " [" + UL("RUNTIME-NAME") + "] " + UL("ADAPTER-NAME") + " " + B("set user-config") + " " + UL("FILE") + "\n" +
                                "  " + B("adapter") + " [" + UL("RUNTIME-NAME") + "] " + UL("ADAPTER-NAME") + " " + B("set user-config") + " " + UL("PROPERTY") + " " + B("=") + " " + UL("VALUE") + "\n" +
                                ""
                        );
                        return true;
                    }
                    /////////////////// "GET" commands ////
                    if (args.length >= 3 ){
                        // Checks the verb at index 2. get, show and set are tested in turn and
                        // each compares a different word, so at most one of them can match.
                        if (args[2].equals("get")) {
                            if (args.length == 3){
                                System.out.println(
                                            "Commands:\n" +
                                            "  " + B("adapter") + " [" + UL("RUNTIME-NAME") + "] " + UL("ADAPTER-NAME") + " " + B("get binary") + " [" + B(">") + " " + UL("TO-FILE") + "]\n" +
                                            ""
                                );
                                return true;
                            }
                            // Only length 4 selects a single entry. "help adapter get binary
                            // extra" skips this block. It then fails the "show" and "set" tests on
                            // args[2] and ends at return false.
                            if (args.length == 4){
                                // "content" has its own entry here but is not named in the list
                                // printed for "help adapter get". It can only be reached by typing
                                // it in full: {help, adapter, get, content}.
                                if (args[3].equals("content")) {
                                    System.out.println(
                                                "Command:\n" +
                                                "  " + B("adapter") + " [" + UL("RUNTIME-NAME") + "] " + UL("ADAPTER-NAME") + " " + B("get content") + " [" + B(">") + " " + UL("TO-FILE") + "]\n" +
                                                "Returns the content of the adapter, as a .zip format file.\n" +
                                                "Arguments:\n" +
                                                "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                                "  " + UL("ADAPTER-NAME") + "     Name of an adapter.\n" +
                                                "  " + UL("TO-FILE") + "          Name of the output file.\n" +
                                                ""
                                    );
                                    return true;
                                }

                                if (args[3].equals("binary")) {
                                    System.out.println(
                                                "Command:\n" +
                                                "  " + B("adapter") + " [" + UL("RUNTIME-NAME") + "] " + UL("ADAPTER-NAME") + " " + B("get binary") + " [" + B(">") + " " + UL("TO-FILE") + "]\n" +
                                                "Returns the binary adapter file.\n" +
                                                "Arguments:\n" +
                                                "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                                "  " + UL("ADAPTER-NAME") + "     Name of an adapter.\n" +
                                                "  " + UL("TO-FILE") + "          Name of the output file.\n" +
                                                ""
                                    );
                                    return true;
                                }
                            }
                        }

                        /////////////////// "SHOW" commands ///////
                        if (args[2].equals("show")) {
                            // "help adapter show" lists only user-config. Length 4 with
                            // "user-config" selects the detailed entry.
                            if (args.length == 3){
                                System.out.println(
                                            "Commands:\n" +
                                            "  " + B("adapter") + " [" + UL("RUNTIME-NAME") + "] " + UL("ADAPTER-NAME") + " " + B("show user-config") + "\n" +
                                            ""
                                );
                                return true;
                            }
                            if (args.length == 4 && args[3].equals("user-config")) {
                                    System.out.println(
                                                "Command:\n" +
                                                "  " + B("adapter") + " [" + UL("RUNTIME-NAME") + "] " + UL("ADAPTER-NAME") + " " + B("show user-config") + " [" + UL("OPTIONS") + "]\n" +
                                                "Shows the user configuration of the adapter.\n" +
                                                "Options:\n" +
                                                "  " + B("--xml") + "            Produce XML output instead of tabular output.\n" +
                                                xmlvalidationOptionInfo() +
                                                "Arguments:\n" +
                                                "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                                "  " + UL("ADAPTER-NAME") + "     Name of an adapter.\n" +
                                                ""
                                    );
                                    return true;

                            }
                        }
                        /////////////////// "SET" commands //////////
                        if (args[2].equals("set")) {
                            // "help adapter set" lists both user-config forms. Length 4 with
                            // "user-config" prints the combined entry.
                            if (args.length == 3) {
                                System.out.println(
                                        "Commands:\n" +
                                        "  " + B("adapter") + " [" + UL("RUNTIME-NAME") + "] " + UL("ADAPTER-NAME") + " " + B("set user-config") + " " + UL("FILE") + "\n" +
                                        "  " + B("adapter") + " [" + UL("RUNTIME-NAME") + "] " + UL("ADAPTER-NAME") + " " + B("set user-config") + " " + UL("PROPERTY") + " " + B("=") + " " + UL("VALUE") + "\n" +
                                        ""
                                        );
                                return true;
                            }

                            if (args.length == 4) {
                                if (args[2].equals("set") && args[3].equals("user-config")) {
                                    // The file form and the PROPERTY = VALUE form share the same
                                    // command words and differ only in their arguments, which a
                                    // help request never carries. One entry therefore prints both
                                    // descriptions, separated by a blank line. A dotted PROPERTY
                                    // names a nested key, for example "a.b.c" addresses c inside b
                                    // inside a.
                                    System.out.println(
                                                "Command:\n" +
                                                "  " + B("adapter") + " [" + UL("RUNTIME-NAME") + "] " + UL("ADAPTER-NAME") + " " + B("set user-config") + " " + UL("FILE") + "\n" +
                                                "Specifies the user configuration of the adapter.\n" +
                                                xmlvalidationOptionsInfo() +
                                                "Arguments:\n" +
                                                "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                                "  " + UL("ADAPTER-NAME") + "     Name of an adapter.\n" +
                                                "  " + UL("FILE") + "             Name of the input file.\n" +
                                                "\n" +
                                                "Command:\n" +
                                                "  " + B("adapter") + " [" + UL("RUNTIME-NAME") + "] " + UL("ADAPTER-NAME") + " " + B("set user-config") + " " + UL("PROPERTY") + " " + B("=") + " " + UL("VALUE") + "\n" +
                                                "Modifies the user configuration of the adapter by setting a value for a specific property.\n" +
                                                xmlvalidationOptionsInfo() +
                                                "Arguments:\n" +
                                                "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                                "  " + UL("ADAPTER-NAME") + "     Name of an adapter.\n" +
                                                "  " + UL("PROPERTY") + "         Name of the property.\n" +
                                                "                   Use the syntax a.b.c to set an inner property { \"a\" : { \"b\" : { \"c\" : here ...}}}\n" +
                                                "  " + UL("VALUE") + "            Value for the property.\n" +
                                                ""
                                    );
                                    return true;
                                }
                            }

                        }
                    }
                }
                /////////////////// "APP" commands ////
                if (args[1].equals("app")) {
                    // The "app" listing also includes the whole "app version" family, because
                    // those commands start with the same word at args[1].
                    if (args.length == 2) {
                        System.out.println(
                                "Commands:\n" +
                                "  " + B("app") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + B("show license-config") + "\n" +
                                "  " + B("app") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + B("set license-config") + " " + UL("APP-TYPE") + " " + UL("LICENSE-TYPE") + "\n" +
                                "  " + B("app") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + B("delete license-config") + "\n" +
                                "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("get descriptor") + " [" + B(">") + " " + UL("TO-FILE") + "]\n" +
                                "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("get web-resources") + " [" + B(">") + " " + UL("TO-FILE") + "]\n" +
                                "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("set web-resources") + " " + UL("FILE") + "\n" +
                                "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("get authenticity-data") + " [" + B(">") + " " + UL("TO-FILE") + "]\n" +
                                "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("set authenticity-data") + " " + UL("FILE") + "\n" +
                                "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("delete authenticity-data") + "\n" +
                                "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("enable authenticity") + "\n" +
                                "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("disable authenticity") + "\n" +
                                "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("reset authenticity") + "\n" +
                                "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("set authenticity-validation") + " " + UL("TYPE") + "\n" +
                                "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("show user-config") + "\n" +
                                "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("set user-config") + " " + UL("FILE") + "\n" +
                                "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("set user-config") + " " + UL("PROPERTY") + " " + B("=") + " " + UL("VALUE") + "\n" +
                                ""
                        );
                        return true;
                    }

                    // Guards args[2] for the license-config verbs and for "version".
                    if (args.length >= 3 ){
                        /////////////////// "SHOW" commands ////
                        if (args[2].equals("show")) {
                            if (args.length == 3){
                                System.out.println(
                                            "Commands:\n" +
                                            "  " + B("app") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + B("show license-config") + "\n" +
                                            ""
                                );
                                return true;
                            }
                            // Only "license-config" is answered under "app show". The other "show"
                            // topic, user-config, belongs to "app version" and is matched further
                            // down with "show" at index 3.
                            if (args.length == 4){
                                if (args[3].equals("license-config")) {
                                    System.out.println(
                                                "Command:\n" +
                                                "  " + B("app") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + B("show license-config") + "\n" +
                                                "Shows the token license configuration of an app.\n" +
                                                "Arguments:\n" +
                                                "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                                "  " + UL("APP-NAME") + "         Name of an app.\n" +
                                                ""
                                    );
                                    return true;
                                }
                            }
                        }

                        /////////////////// "SET" commands //////////
                        if (args[2].equals("set")) {
                            if (args.length == 3){
                                System.out.println(
                                            "Commands:\n" +
                                            "  " + B("app") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + B("set license-config") + " " + UL("APP-TYPE") + " " + UL("LICENSE-TYPE") + "\n" +
                                            ""
                                );
                                return true;
                            }
                            // If args[3] is not "license-config", this block does not return.
                            // Execution continues to the "delete" and "version" tests, which
                            // compare args[2] again and fail, and the request ends at return
                            // false.
                            if (args.length == 4){
                                if (args[3].equals("license-config")) {
                                    System.out.println(
                                                "Command:\n" +
                                                "  " + B("app") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + B("set license-config") + " " + UL("APP-TYPE") + " " + UL("LICENSE-TYPE") + "\n" +
                                                "Specifies the token license configuration for an app.\n" +
                                                "Arguments:\n" +
                                                "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                                "  " + UL("APP-NAME") + "         Name of an app.\n" +
                                                "  " + UL("APP-TYPE") + "         One of B2C, B2E.\n" +
                                                "  " + UL("LICENSE_TYPE") + "     One of APPLICATION, ADDITIONAL_BRAND_DEPLOYMENT, NON_PRODUCTION.\n" +
                                                ""
                                    );
                                    return true;
                                }

                            }
                        }
                        /////////////////// "DELETE" commands ////
                        if (args[2].equals("delete")) {
                            if (args.length == 3){
                                System.out.println(
                                            "Commands:\n" +
                                            "  " + B("app") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + B("delete license-config") + "\n" +
                                            ""
                                );
                                return true;
                            }
                            // Same shape as the show and set license-config branches: the list at
                            // length 3, the single entry at length 4 with "license-config" at
                            // index 3.
                            if (args.length == 4){
                                if (args[3].equals("license-config")) {
                                    System.out.println(
                                                "Command:\n" +
                                                "  " + B("app") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + B("delete license-config") + "\n" +
                                                "Removes (resets) the token license configuration of an app.\n" +
                                                "Arguments:\n" +
                                                "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                                "  " + UL("APP-NAME") + "         Name of an app.\n" +
                                                ""
                                    );
                                    return true;
                                }

                            }
                        }

                        // The "app version" commands are reached through args[1] "app" and args[2]
                        // "version", not through a group of their own. A length-3 request lists
                        // the whole family. A longer one selects a single entry from the word at
                        // index 3 and the word at index 4. Example: "help app version set
                        // authenticity-validation" has length 5, with "set" at index 3 and
                        // "authenticity-validation" at index 4.
                        if (args[2].equals("version")) {
                            if (args.length == 3) {
                                System.out.println(
                                    "Commands:\n" +
                                    "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("get descriptor") + " [" + B(">") + " " + UL("TO-FILE") + "]\n" +
                                    "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("get web-resources") + " [" + B(">") + " " + UL("TO-FILE") + "]\n" +
                                    "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("set web-resources") + " " + UL("FILE") + "\n" +
                                    "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("get authenticity-data") + " [" + B(">") + " " + UL("TO-FILE") + "]\n" +
                                    "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("set authenticity-data") + " " + UL("FILE") + "\n" +
                                    "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("delete authenticity-data") + "\n" +
                                    "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("enable authenticity") + "\n" +
                                    "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("disable authenticity") + "\n" +
                                    "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("reset authenticity") + "\n" +
                                    "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("set authenticity-validation") + " " + UL("TYPE") + "\n" +
                                    "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("show user-config") + "\n" +
                                    "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("set user-config") + " " + UL("FILE") + "\n" +
                                    "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("set user-config") + " " + UL("PROPERTY") + " " + B("=") + " " + UL("VALUE") + "\n" +
                                    ""
                            );
                            return true;
                            }

                            // Guards args[3]. Length 3 has already returned above, so any request
                            // reaching here with at least 4 words names a sub-command at index 3.
                            if (args.length >= 4 ){
                                if (args[3].equals("get")) {
                                    if (args.length == 4) {
                                        System.out.println(
                                                "Commands:\n" +
                                                "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("get descriptor") + " [" + B(">") + " " + UL("TO-FILE") + "]\n" +
                                                "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("get web-resources") + " [" + B(">") + " " + UL("TO-FILE") + "]\n" +
                                                "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("get authenticity-data") + " [" + B(">") + " " + UL("TO-FILE") + "]\n" +
                                                ""
                                        );
                                        return true;
                                        }

                                    // Exactly five words select a get entry. A sixth word, such as
                                    // a file name after ">", makes the request fall through to
                                    // return false.
                                    if (args.length == 5) {
                                        // As with the adapter form, "content" is answered here but
                                        // is not named in the list printed for "help app version
                                        // get". The request is {help, app, version, get, content},
                                        // length 5.
                                        if (args[4].equals("content")) {
                                            System.out.println(
                                                        "Command:\n" +
                                                        "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("get content") + " [" + B(">") + " " + UL("TO-FILE") + "]\n" +
                                                        "Returns the content of an app version, as a .zip format file.\n" +
                                                        "Arguments:\n" +
                                                        "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                                        "  " + UL("APP-NAME") + "         Name of an app.\n" +
                                                        "  " + UL("ENVIRONMENT") + "      Mobile platform a.k.a. environment.\n" +
                                                        "  " + UL("VERSION") + "          Version of the app.\n" +
                                                        "  " + UL("TO-FILE") + "          Name of the output file.\n" +
                                                        ""
                                            );
                                            return true;
                                        }
                                        if (args[4].equals("descriptor")) {
                                            System.out.println(
                                                        "Command:\n" +
                                                        "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("get descriptor") + " [" + B(">") + " " + UL("TO-FILE") + "]\n" +
                                                        "Returns the descriptor of an app version, as a JSON format file.\n" +
                                                        "Arguments:\n" +
                                                        "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                                        "  " + UL("APP-NAME") + "         Name of an app.\n" +
                                                        "  " + UL("ENVIRONMENT") + "      Mobile platform a.k.a. environment.\n" +
                                                        "  " + UL("VERSION") + "          Version of the app.\n" +
                                                        "  " + UL("TO-FILE") + "          Name of the output file.\n" +
                                                        ""
                                            );
                                            return true;
                                        }
                                        if (args[4].equals("web-resources")) {
                                            System.out.println(
                                                        "Command:\n" +
                                                        "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("get web-resources") + " [" + B(">") + " " + UL("TO-FILE") + "]\n" +
                                                        "Returns the web resources of an app version, as a .zip format file.\n" +
                                                        "Arguments:\n" +
                                                        "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                                        "  " + UL("APP-NAME") + "         Name of an app.\n" +
                                                        "  " + UL("ENVIRONMENT") + "      Mobile platform a.k.a. environment.\n" +
                                                        "  " + UL("VERSION") + "          Version of the app.\n" +
                                                        "  " + UL("TO-FILE") + "          Name of the output file.\n" +
                                                        ""
                                            );
                                            return true;
                                        }
                                        if (args[4].equals("authenticity-data")) {
                                            System.out.println(
                                                        "Command:\n" +
                                                        "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("get authenticity-data") + " [" + B(">") + " " + UL("TO-FILE") + "]\n" +
                                                        "Returns the authenticity data of an app version.\n" +
                                                        "Arguments:\n" +
                                                        "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                                        "  " + UL("APP-NAME") + "         Name of an app.\n" +
                                                        "  " + UL("ENVIRONMENT") + "      Mobile platform a.k.a. environment.\n" +
                                                        "  " + UL("VERSION") + "          Version of the app.\n" +
                                                        "  " + UL("TO-FILE") + "          Name of the output file.\n" +
                                                        ""
                                            );
                                            return true;
                                        }
                                    }
                                }
                                /////// show user-config
                                if (args[3].equals("show")) {
                                    if (args.length == 4) {
                                        System.out.println(
                                                "Commands:\n" +
                                                "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("show user-config") + "\n" +
                                                ""
                                        );
                                        return true;
                                        }
                                    if (args.length == 5 && args[4].equals("user-config")) {
                                            System.out.println(
                                                        "Command:\n" +
                                                        "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("show user-config") + " [" + UL("OPTIONS") + "]\n" +
                                                        "Shows the user configuration of an app version.\n" +
                                                        "Options:\n" +
                                                        "  " + B("--xml") + "            Produce XML output instead of tabular output.\n" +
                                                        xmlvalidationOptionInfo() +
                                                        "Arguments:\n" +
                                                        "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                                        "  " + UL("APP-NAME") + "         Name of an app.\n" +
                                                        "  " + UL("ENVIRONMENT") + "      Mobile platform a.k.a. environment.\n" +
                                                        "  " + UL("VERSION") + "          Version of the app.\n" +
                                                        ""
                                            );
                                            return true;

                                    }
                                }
                                ////////     "SET" commands ///
                                if (args[3].equals("set")) {
                                    if (args.length == 4) {
                                        System.out.println(
                                                "Commands:\n" +
                                                "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("set web-resources") + " " + UL("FILE") + "\n" +
                                                "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("set authenticity-data") + " " + UL("FILE") + "\n" +
                                                "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("set authenticity-validation") + " " + UL("TYPE") + "\n" +
                                                "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("set user-config") + " " + UL("FILE") + "\n" +
                                                "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("set user-config") + " " + UL("PROPERTY") + " " + B("=") + " " + UL("VALUE") + "\n" +
                                                ""
                                        );
                                        return true;
                                        }

                                    // Four set topics share index 4: web-resources,
                                    // authenticity-data, authenticity-validation and user-config.
                                    // An unknown word at index 4 matches none of them and returns
                                    // false.
                                    if (args.length == 5) {
                                            if (args[4].equals("web-resources")) {
                                                System.out.println(
                                                            "Command:\n" +
                                                            "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("set web-resources") + " " + UL("FILE") + "\n" +
                                                            "Specifies the web resources of an app version.\n" +
                                                            xmlvalidationOptionsInfo() +
                                                            "Arguments:\n" +
                                                            "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                                            "  " + UL("APP-NAME") + "         Name of an app.\n" +
                                                            "  " + UL("ENVIRONMENT") + "      Mobile platform a.k.a. environment.\n" +
                                                            "  " + UL("VERSION") + "          Version of the app.\n" +
                                                            "  " + UL("FILE") + "             Name of the input file (must be a .zip format file).\n" +
                                                            ""
                                                );
                                                return true;
                                            }
                                            // FILE here accepts either a .properties file or a
                                            // device package. The entry text lists both, and both
                                            // are covered by the same topic.
                                            if (args[4].equals("authenticity-data")) {
                                                System.out.println(
                                                            "Command:\n" +
                                                            "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("set authenticity-data") + " " + UL("FILE") + "\n" +
                                                            "Specifies the authenticity data of an app version.\n" +
                                                            xmlvalidationOptionsInfo() +
                                                            "Arguments:\n" +
                                                            "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                                            "  " + UL("APP-NAME") + "         Name of an app.\n" +
                                                            "  " + UL("ENVIRONMENT") + "      Mobile platform a.k.a. environment.\n" +
                                                            "  " + UL("VERSION") + "          Version of the app.\n" +
                                                            "  " + UL("FILE") + "             Name of the input file:\n" +
                                                            "                   - either a .properties format file,\n" +
                                                            "                   - or a device file (.ipa or .apk or .appx file),\n" +
                                                            "                     from which the authenticity data will be extracted.\n" +
                                                            ""
                                                );
                                                return true;
                                            }

                                            // TYPE is documented as "dynamic" or "static". That
                                            // list lives only in this text, so it has to be
                                            // updated if the accepted types change.
                                            if (args[4].equals("authenticity-validation")) {
                                                    System.out.println(
                                                                "Command:\n" +
                                                                "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("set authenticity-validation") + " " + UL("TYPE") + "\n" +
                                                                "Specifies the validation type for the authenticity feature of an app version.\n" +
                                                                xmlvalidationOptionsInfo() +
                                                                "Arguments:\n" +
                                                                "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                                                "  " + UL("APP-NAME") + "         Name of an app.\n" +
                                                                "  " + UL("ENVIRONMENT") + "      Mobile platform a.k.a. environment.\n" +
                                                                "  " + UL("VERSION") + "          Version of the app.\n" +
                                                                "  " + UL("TYPE") + "             Name of the validation type:\n" +
                                                                "                   - either \"dynamic\" or \"static\"\n" +
                                                                ""
                                                    );
                                                    return true;
                                            }

                                            // Both user-config forms are printed together for the
                                            // same reason as the runtime and adapter variants:
                                            // "set user-config FILE" and "set user-config PROPERTY
                                            // = VALUE" are the same words once the arguments are
                                            // dropped.
                                            if (args[4].equals("user-config")) {
                                                    System.out.println(
                                                                "Command:\n" +
                                                                "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("set user-config") + " " + UL("FILE") + "\n" +
                                                                "Specifies the user configuration of an app version.\n" +
                                                                xmlvalidationOptionsInfo() +
                                                                "Arguments:\n" +
                                                                "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                                                "  " + UL("APP-NAME") + "         Name of an app.\n" +
                                                                "  " + UL("ENVIRONMENT") + "      Mobile platform a.k.a. environment.\n" +
                                                                "  " + UL("VERSION") + "          Version of the app.\n" +
                                                                "  " + UL("FILE") + "             Name of the input file.\n" +
                                                                "\n" +
                                                                "Command:\n" +
                                                                "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("set user-config") + " " + UL("PROPERTY") + " " + B("=") + " " + UL("VALUE") + "\n" +
                                                                "Modifies the user configuration of an app version by setting a value for a specific property.\n" +
                                                                xmlvalidationOptionsInfo() +
                                                                "Arguments:\n" +
                                                                "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                                                "  " + UL("APP-NAME") + "         Name of an app.\n" +
                                                                "  " + UL("ENVIRONMENT") + "      Mobile platform a.k.a. environment.\n" +
                                                                "  " + UL("VERSION") + "          Version of the app.\n" +
                                                                "  " + UL("PROPERTY") + "         Name of the property.\n" +
                                                                "                   Use the syntax a.b.c to set an inner property { \"a\" : { \"b\" : { \"c\" : here ...}}}\n" +
                                                                "  " + UL("VALUE") + "            Value for the property.\n" +
                                                                ""
                                                    );
                                                    return true;
                                            }
                                    }
                                }

                                ///// "delete authenticity-data"
                                if (args[3].equals("delete")) {
                                    if (args.length == 4){
                                        System.out.println(
                                                    "Commands:\n" +
                                                    "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("delete authenticity-data") + "\n" +
                                                    ""
                                        );
                                        return true;
                                    }
                                    // Only "authenticity-data" is answered after "delete" at this
                                    // level. Deleting a whole app version is the separate
                                    // top-level "delete app version".
                                    if (args.length == 5 && args[4].equals("authenticity-data")) {
                                        System.out.println(
                                                "Command:\n" +
                                                "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("delete authenticity-data") + "\n" +
                                                "Deletes the authenticity data of an app version.\n" +
                                                xmlvalidationOptionsInfo() +
                                                "Arguments:\n" +
                                                "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                                "  " + UL("APP-NAME") + "         Name of an app.\n" +
                                                "  " + UL("ENVIRONMENT") + "      Mobile platform a.k.a. environment.\n" +
                                                "  " + UL("VERSION") + "          Version of the app.\n" +
                                                ""
                                        );
                                        return true;
                                    }
                                }

                                if (args[3].equals("enable")) {
                                    if (args.length == 4){
                                        System.out.println(
                                                    "Commands:\n" +
                                                    "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("enable authenticity") + "\n" +
                                                    ""
                                        );
                                        return true;
                                    }
                                    // enable, disable and reset all take "authenticity" as the
                                    // fifth word. Each is keyed on its own verb at index 3, so the
                                    // three blocks cannot overlap.
                                    if (args.length == 5 && args[4].equals("authenticity")) {
                                            System.out.println(
                                                    "Command:\n" +
                                                    "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("enable authenticity") + "\n" +
                                                    "Enable the application authenticity feature of an app version.\n" +
                                                    xmlvalidationOptionsInfo() +
                                                    "Arguments:\n" +
                                                    "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                                    "  " + UL("APP-NAME") + "         Name of an app.\n" +
                                                    "  " + UL("ENVIRONMENT") + "      Mobile platform a.k.a. environment.\n" +
                                                    "  " + UL("VERSION") + "          Version of the app.\n" +
                                                    ""
                                            );
                                            return true;
                                    }
                                }

                                if (args[3].equals("disable")) {
                                    if (args.length == 4){
                                        System.out.println(
                                                    "Commands:\n" +
                                                    "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("disable authenticity") + "\n" +
                                                    ""
                                        );
                                        return true;
                                    }
                                    if (args.length == 5 && args[4].equals("authenticity")) {
                                            System.out.println(
                                                    "Command:\n" +
                                                    "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("disable authenticity") + "\n" +
                                                    "Disable the application authenticity feature of an app version.\n" +
                                                    xmlvalidationOptionsInfo() +
                                                    "Arguments:\n" +
                                                    "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                                    "  " + UL("APP-NAME") + "         Name of an app.\n" +
                                                    "  " + UL("ENVIRONMENT") + "      Mobile platform a.k.a. environment.\n" +
                                                    "  " + UL("VERSION") + "          Version of the app.\n" +
                                                    ""
                                            );
                                            return true;
                                    }
                                }
                                if (args[3].equals("reset")) {
                                    if (args.length == 4){
                                        System.out.println(
                                                    "Commands:\n" +
                                                    "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("reset authenticity") + "\n" +
                                                    ""
                                        );
                                        return true;
                                    }
                                    if (args.length == 5 && args[4].equals("authenticity")) {
                                            System.out.println(
                                                    "Command:\n" +
                                                    "  " + B("app version") + " [" + UL("RUNTIME-NAME") + "] " + UL("APP-NAME") + " " + UL("ENVIRONMENT") + " " + UL("VERSION") + " " + B("reset authenticity") + "\n" +
                                                    "Reset the application authenticity data of an app version.\n" +
                                                    xmlvalidationOptionsInfo() +
                                                    "Arguments:\n" +
                                                    "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                                    "  " + UL("APP-NAME") + "         Name of an app.\n" +
                                                    "  " + UL("ENVIRONMENT") + "      Mobile platform a.k.a. environment.\n" +
                                                    "  " + UL("VERSION") + "          Version of the app.\n" +
                                                    ""
                                            );
                                            return true;
                                    }
                                }
                            }
                        }
                    }
                }
                //////////// "REMOVE" commands ////////////////
                if (args[1].equals("remove")) {
                    // "help remove" lists farm-member and device. Each has its own length-3 entry.
                    if (args.length == 2) {
                        System.out.println(
                                "Commands:\n" +
                                "  " + B("remove farm-member") + " [" + UL("RUNTIME-NAME") + "] " + UL("SERVER-ID") + "\n" +
                                "  " + B("remove device") + " [" + UL("RUNTIME-NAME") + "] " + UL("ID") + "\n" +
                                ""
                        );
                        return true;
                    }
                    // This is the only entry that documents --force. The option appears under its
                    // own "Options:" header, ahead of the xmlvalidationOptionInfo() text.
                    if (args.length == 3 && args[2].equals("farm-member")) {
                        System.out.println(
                                "Command:\n" +
                                "  " + B("remove farm-member") + " [" + UL("RUNTIME-NAME") + "] " + UL("SERVER-ID") + "\n" +
                                "Removes a server from the list of farm members on which a given runtime is deployed.\n" +
                                "Options:\n" +
                                "  " + B("--force") + "          Force removal of farm member even if it is alive.\n" +
                                xmlvalidationOptionInfo() +
                                "Arguments:\n" +
                                "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                "  " + UL("SERVER-ID") + "        Identifier of the server.\n" +
                                ""
                        );
                        return true;
                    }
                    // ID is the device identifier, the same value that the "device" commands take
                    // after the runtime name.
                    if (args.length == 3 && args[2].equals("device")) {
                        System.out.println(
                                "Command:\n" +
                                "  " + B("remove device") + " [" + UL("RUNTIME-NAME") + "] " + UL("ID") + "\n" +
                                "Clears the record about a device that has contacted the apps of a given runtime.\n" +
                                xmlvalidationOptionsInfo() +
                                "Arguments:\n" +
                                "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                "  " + UL("ID") + "               Unique device identifier.\n" +
                                ""
                        );
                        return true;
                    }
                }
                /////////////////// "DEVICE" commands /////////

                if (args[1].equals("device")) {
                    // "help device" lists both device set commands.
                    if (args.length == 2) {
                        System.out.println(
                                "Commands:\n" +
                                "  " + B("device") + " [" + UL("RUNTIME-NAME") + "] " + UL("ID") + " " + B("set status") + " " + UL("STATUS") + "\n" +
                                "  " + B("device") + " [" + UL("RUNTIME-NAME") + "] " + UL("ID") + " " + B("set appstatus") + " " + UL("APP-NAME") + " " + UL("STATUS") + "\n" +
                                ""
                        );
                        return true;
                    }

                    // Guards args[2]. "set" is the only verb answered under "device", so "help
                    // device X" for any other X returns false.
                    if (args.length >= 3 ){
                        if (args[2].equals("set")) {
                            if (args.length == 3){
                                System.out.println(
                                            "Commands:\n" +
                                            "  " + B("device") + " [" + UL("RUNTIME-NAME") + "] " + UL("ID") + " " + B("set status") + " " + UL("STATUS") + "\n" +
                                            "  " + B("device") + " [" + UL("RUNTIME-NAME") + "] " + UL("ID") + " " + B("set appstatus") + " " + UL("APP-NAME") + " " + UL("STATUS") + "\n" +
                                            ""
                                );
                                return true;
                            }

                            // Exactly four words: {help, device, set, status} or {help, device,
                            // set, appstatus}. The status names listed in these entries are the
                            // only place this method records the allowed values. ACTIVE, LOST,
                            // STOLEN, EXPIRED and DISABLED apply to a device, and ENABLED and
                            // DISABLED apply to a device for one app.
                            if (args.length == 4) {
                                if (args[3].equals("status")) {
                                    System.out.println(
                                            "Command:\n" +
                                            "  " + B("device") + " [" + UL("RUNTIME-NAME") + "] " + UL("ID") + " " + B("set status") + " " + UL("STATUS") + "\n" +
                                            "Changes the status of a given device, in the scope of a given runtime.\n" +
                                            xmlvalidationOptionsInfo() +
                                            "Arguments:\n" +
                                            "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                            "  " + UL("ID") + "               Unique device identifier.\n" +
                                            "  " + UL("STATUS") + "           New status.\n" +
                                            "The status can be one of:\n" +
                                            "  " + B("ACTIVE") + "\n" +
                                            "  " + B("LOST") + "\n" +
                                            "  " + B("STOLEN") + "\n" +
                                            "  " + B("EXPIRED") + "\n" +
                                            "  " + B("DISABLED") + "\n" +
                                            ""
                                    );
                                    return true;
                                }
                                if (args[3].equals("appstatus")){
                                    System.out.println(
                                            "Command:\n" +
                                            "  " + B("device") + " [" + UL("RUNTIME-NAME") + "] " + UL("ID") + " " + B("set appstatus") + " " + UL("APP-NAME") + " " + UL("STATUS") + "\n" +
                                            "Changes the status of a given device, with respect to a given app in a given runtime.\n" +
                                            xmlvalidationOptionsInfo() +
                                            "Arguments:\n" +
                                            "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                            "  " + UL("ID") + "               Unique device identifier.\n" +
                                            "  " + UL("APP-NAME") + "         Name of an app.\n" +
                                            "  " + UL("STATUS") + "           New status.\n" +
                                            "The status can be one of:\n" +
                                            "  " + B("ENABLED") + "\n" +
                                            "  " + B("DISABLED") + "\n" +
                                            ""
                                    );
                                    return true;
                                }

                            }
                        }
                    }
                }

                /////////////////// "SET" commands //////////
                if (args[1].equals("set")) {
                    // The word "set" is args[1] here, for runtime-level commands. The adapter, app
                    // and device set commands are reached through their own group word at args[1],
                    // with "set" at args[2]. So "help set user-config" and "help adapter set
                    // user-config" print different entries.
                    if (args.length == 2) {
                        System.out.println(
                            "Commands:\n" +
                            "  " + B("set user-config") + " [" + UL("RUNTIME-NAME") + "] " + UL("FILE") + "\n" +
                            "  " + B("set user-config") + " [" + UL("RUNTIME-NAME") + "] " + UL("PROPERTY") + " " + B("=") + " " + UL("VALUE") + "\n" +
                            "  " + B("set confidential-clients") + " [" + UL("RUNTIME-NAME") + "] " + UL("FILE") + "\n" +
                            "  " + B("set confidential-clients-rule") + " [" + UL("RUNTIME-NAME") + "] " + UL("ID") + " " + UL("DISPLAY-NAME") + " " + UL("SECRET") + " " + UL("ALLOWED-SCOPE") + "\n" +
                            ""
                            );
                        return true;
                    }
                    // One length test covers all three runtime-level set topics. "help set
                    // user-config extra" is length 4 and returns false.
                    if (args.length == 3) {
                        if (args[2].equals("user-config")) {
                            // One topic covers both runtime user-config forms, because a help
                            // request carries no FILE, PROPERTY or VALUE to tell them apart.
                            System.out.println(
                                        "Command:\n" +
                                        "  " + B("set user-config") + " [" + UL("RUNTIME-NAME") + "] " + UL("FILE") + "\n" +
                                        "Specifies the user configuration information of a given runtime.\n" +
                                        xmlvalidationOptionsInfo() +
                                        "Arguments:\n" +
                                        "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                        "  " + UL("FILE") + "             Name of the input file.\n" +
                                        "\n" +
                                        "Command:\n" +
                                        "  " + B("set user-config") + " [" + UL("RUNTIME-NAME") + "] " + UL("PROPERTY") + " " + B("=") + " " + UL("VALUE") + "\n" +
                                        "Modifies the user configuration information of a given runtime by setting a value for a specific property.\n" +
                                        xmlvalidationOptionsInfo() +
                                        "Arguments:\n" +
                                        "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                        "  " + UL("PROPERTY") + "         Name of the property.\n" +
                                        "                   Use the syntax a.b.c to set an inner property { \"a\" : { \"b\" : { \"c\" : here ...}}}\n" +
                                        "  " + UL("VALUE") + "            Value for the property.\n" +
                                        ""
                                );
                                return true;

                        }
                        if (args[2].equals("confidential-clients")) {
                            System.out.println(
                                        "Command:\n" +
                                        "  " + B("set confidential-clients") + " [" + UL("RUNTIME-NAME") + "] " + UL("FILE") + "\n" +
                                        "Specifies the confidential clients of a given runtime.\n" +
                                        xmlvalidationOptionsInfo() +
                                        "Arguments:\n" +
                                        "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                        "  " + UL("FILE") + "             Name of the input file.\n" +
                                        ""
                            );
                            return true;
                        }
                        // ALLOWED-SCOPE is a single argument holding space-separated tokens. Two
                        // or more tokens must be wrapped in double quotes so that the shell passes
                        // them as one word, as the entry text says.
                        if (args[2].equals("confidential-clients-rule")) {
                            System.out.println(
                                        "Command:\n" +
                                        "  " + B("set confidential-clients-rule") + " [" + UL("RUNTIME-NAME") + "] " + UL("ID") + " " + UL("DISPLAY-NAME") + " " + UL("SECRET") + " " + UL("ALLOWED-SCOPE") + "\n" +
                                        "Specifies a rule for the confidential clients of a given runtime.\n" +
                                        xmlvalidationOptionsInfo() +
                                        "Arguments:\n" +
                                        "  " + UL("RUNTIME-NAME") + "     Name of the runtime.\n" +
                                        "  " + UL("ID") + "               The identifier of the rule.\n" +
                                        "  " + UL("DISPLAY-NAME") + "     The display name of the rule.\n" +
                                        "  " + UL("SECRET") + "           The secret of the rule.\n" +
                                        "  " + UL("ALLOWED-SCOPE") + "    The scope of the rule. A space-separated list of tokens.\n" +
                                        "                   Use double-quotes to pass a list of two or more tokens.\n" +
                                        ""
                            );
                            return true;
                        }
                    }
                }

                /////////////////// other commands /////////
                if (args[1].equals("unlock")) {
                    // "unlock" takes no further word. "help unlock anything" is length 3, skips
                    // this block, and ends at return false.
                    if (args.length == 2){
                        System.out.println(
                            "Command:\n" +
                            "  " + B("unlock") + "\n" +
                            "Releases the general-purpose lock.\n" +
                            xmlvalidationOptionInfo() +
                            ""
                        );
                        return true;
                    }
                }


                /////////////////// "CONFIG" commands ////
                if (args[1].equals("config")) {
                    // A bare "help config" prints the property list and also describes "config"
                    // itself. "config" with no further word is a command of its own that lists the
                    // stored values. The same property list is the tail of the full list printed
                    // for a bare "help".
                    if (args.length == 2) {
                            System.out.println(
                                    "Configuration properties:\n" +
                                    "  " + B("config") + "\n" +
                                    "  " + B("config url") + " " + UL("URL") + "\n" +
                                    "  " + B("config secure") + " " + UL("BOOLEAN") + "\n" +
                                    "  " + B("config user") + " " + UL("NAME") + "\n" +
                                    "  " + B("config password") + "\n" +
                                    "  " + B("config timeout") + " " + UL("SECONDS") + "\n" +
                                    "  " + B("config connect-timeout") + " " + UL("SECONDS") + "\n" +
                                    "  " + B("config socket-timeout") + " " + UL("SECONDS") + "\n" +
                                    "  " + B("config connection-request-timeout") + " " + UL("SECONDS") + "\n" +
                                    "  " + B("config lock-timeout") + " " + UL("SECONDS") + "\n" +
                                    "  " + B("config runtime") + " " + UL("RUNTIME-NAME") + "\n" +
                                    "\n" +
                                    "Command:\n" +
                                    "  " + B("config") + "\n" +
                                    "Lists the values stored in the configuration file.\n" +
                                    ""
                            );
                            return true;

                    }
                    // Each config topic names the command-line option whose default it stores, for
                    // example "config url" stores the default for --url. Only exactly three words
                    // match, so a value given after the property name is not accepted here.
                    if (args.length == 3 && args[2].equals("url")) {
                        System.out.println(
                                "Command:\n" +
                                "  " + B("config url") + " " + UL("URL") + "\n" +
                                "Stores a default value for the " + B("--url") + " option in the configuration file.\n" +
                                ""
                        );
                        return true;
                    }
                    if (args.length == 3 && args[2].equals("secure")) {
                        System.out.println(
                                "Command:\n" +
                                "  " + B("config secure") + " " + UL("BOOLEAN") + "\n" +
                                "Stores a default value for the " + B("--secure") + " option in the configuration file.\n" +
                                ""
                        );
                        return true;
                    }
                    if (args.length == 3 && args[2].equals("user")) {
                        System.out.println(
                                "Command:\n" +
                                "  " + B("config user") + " " + UL("NAME") + "\n" +
                                "Stores a default value for the " + B("--user") + " option in the configuration file.\n" +
                                ""
                        );
                        return true;
                    }
                    // Unlike the other config topics, the syntax line takes no value and no option
                    // is named. The entry only says that a default password is stored.
                    if (args.length == 3 && args[2].equals("password")) {
                        System.out.println(
                                "Command:\n" +
                                "  " + B("config password") + "\n" +
                                "Stores a default password in the configuration file.\n" +
                                ""
                        );
                        return true;
                    }
                    if (args.length == 3 && args[2].equals("timeout")) {
                        System.out.println(
                                "Command:\n" +
                                "  " + B("config timeout") + " " + UL("SECONDS") + "\n" +
                                "Stores a default value for the " + B("--timeout") + " option in the configuration file.\n" +
                                ""
                        );
                        return true;
                    }
                    if (args.length == 3 && args[2].equals("connect-timeout")) {
                        System.out.println(
                                "Command:\n" +
                                "  " + B("config connect-timeout") + " " + UL("SECONDS") + "\n" +
                                "Stores a default value for the " + B("--connect-timeout") + " option in the configuration file.\n" +
                                ""
                        );
                        return true;
                    }
                    if (args.length == 3 && args[2].equals("socket-timeout")) {
                        System.out.println(
                                "Command:\n" +
                                "  " + B("config socket-timeout") + " " + UL("SECONDS") + "\n" +
                                "Stores a default value for the " + B("--socket-timeout") + " option in the configuration file.\n" +
                                ""
                        );
                        return true;
                    }
                    if (args.length == 3 && args[2].equals("connection-request-timeout")) {
                        System.out.println(
                                "Command:\n" +
                                "  " + B("config connection-request-timeout") + " " + UL("SECONDS") + "\n" +
                                "Stores a default value for the " + B("--connection-request-timeout") + " option in the configuration file.\n" +
                                ""
                        );
                        return true;
                    }
                    if (args.length == 3 && args[2].equals("lock-timeout")) {
                        System.out.println(
                                "Command:\n" +
                                "  " + B("config lock-timeout") + " " + UL("SECONDS") + "\n" +
                                "Stores a default value for the " + B("--lock-timeout") + " option in the configuration file.\n" +
                                ""
                        );
                        return true;
                    }
                    if (args.length == 3 && args[2].equals("runtime")) {
                        System.out.println(
                                "Command:\n" +
                                "  " + B("config runtime") + " " + UL("RUNTIME-NAME") + "\n" +
                                "Stores a default runtime name in the configuration file.\n" +
                                ""
                        );
                        return true;
                    }
                }
            }
        }
        // Reached in three cases: args is empty, the first word is not "help", or the words after
        // "help" match no branch above, such as "help show foo" or "help show info extra". Nothing
        // is printed on this path, so false always comes with no output. Every branch above
        // returns true right after its single println, so no request prints two entries.
        return false;
    }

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
      if (console == null) {
         // Without a terminal there is no one to answer, as at the end of input.
         System.out.println(warningText);
         throw new CommandException("End of interactive input.");
      }
      console.writer()
            .println(warningText);
      console.flush();
      String line = console.readLine();
      if (line == null || !line.equalsIgnoreCase("y")) {
         // A null return indicates EOF; any answer other than "y" also stops here.
         throw new CommandException("End of interactive input.");
      }
   }


  /*
   * Text-mode administration client. parseAndExecuteClientCommand maps one command, already split
   * into words, onto a single do* call. Every accepted form returns from inside its branch. Anything
   * no branch accepts ends in the "Invalid command" error at the end of that method.
   */
    
    
    // ===========================================================================
    // Methods for parsing the entire command and invoking appropriate functions
    // ===========================================================================
    
    
    /** Parse and execute the arguments a single client command.
     *  The client command field is an array of parsed parameters: command verb, command object,
     *      command parameters.
     *  
     * @param args The command parts that form our single line command,
     *              e.g. show global-config.
     */
    private void parseAndExecuteClientCommand(String[] args, Configuration cfg,
            CloseableHttpClient httpclient, ConnectionParams cp) throws CommandException, RESTException, IOException {
        // Verbs for the "VERB OBJECT ..." forms, where the second word is a fixed object name.
        // "adapter", "app", "device" and "unlock" are matched as literals further down, because
        // their second word is a name, a runtime or "version".
        final String V1 = "show";
        final String V2 = "list";
        final String V3 = "deploy";
        final String V4 = "set";
        final String V5 = "delete"; // to delete either a whole runtime: delete runtime, or an app version: delete app version...
        final String V6 = "remove";
        // All two-word-or-longer forms are tried here. A branch whose object or sub-command is not
        // recognized leaves this block without returning, and ends at the "Invalid command" error
        // below.
        if (args.length >= 2) {
            String verb = args[0];
            String object = args[1];
            if (verb.equals(V1)) {
                if (object.equals("info")) {
                    // The show and list commands accept "xml" and "xmlvalidation". The deploy,
                    // set, delete and remove commands accept only "xmlvalidation", or "force" as
                    // well for remove farm-member.
                    final String[] ADDITIONALOPTIONS2 = {"xml", "xmlvalidation"};
                    CommandOptions options = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS2));
                    // parseOptions starts after the verb and object and returns the index of the
                    // first word it did not consume. Any word left over is a syntax error here,
                    // because this command takes no positional arguments.
                    int i = options.parseOptions(2, args);
                    if (i<args.length) {
                        throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS]",
                                "show", "info")); //$NON-NLS-1$
                    }
                    doShowInfo(options.xml, options.xmlValidation, httpclient, cp);
                    return;
                } else if (object.equals("global-config")) { //$NON-NLS-1$
                    final String[] ADDITIONALOPTIONS2 = {"xml", "xmlvalidation"};
                    CommandOptions options = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS2));
                    int i = options.parseOptions(2, args);
                    if (i<args.length) {
                        throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS]", //$NON-NLS-1$
                                "show", "global-config")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    doShowGlobalConfig(options.xml, options.xmlValidation, httpclient, cp);
                    return;
                } else if (object.equals("diagnostics")) { //$NON-NLS-1$
                    final String[] ADDITIONALOPTIONS2 = {"xml", "xmlvalidation"};
                    CommandOptions options = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS2));
                    int i = options.parseOptions(2, args);
                    if (i<args.length) {
                        throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS]", //$NON-NLS-1$
                                "show", "diagnostics")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    doShowDiagnostics(options.xml, options.xmlValidation, httpclient, cp);
                    return;
                } else if (object.equals("versions")) { //$NON-NLS-1$
                    final String[] ADDITIONALOPTIONS2 = {"xml", "xmlvalidation"};
                    CommandOptions options = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS2));
                    int i = options.parseOptions(2, args);
                    if (i<args.length) {
                        throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS]", //$NON-NLS-1$
                                "show", "versions")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    doShowVersions(options.xml, options.xmlValidation, httpclient, cp);
                    return;
                } else if (object.equals("runtime")) { //$NON-NLS-1$
                    final String[] ADDITIONALOPTIONS2 = {"xml", "xmlvalidation"};
                    CommandOptions options = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS2));
                    int i = options.parseOptions(2, args);
                    String runtime;
                    // The runtime name is optional, so it is recognized by counting the positional
                    // words left. None left means the configured runtime from getRuntime; exactly
                    // one means that word is the runtime. For example, in "show runtime rt1", i is
                    // 2 and args.length is 3, so runtime is "rt1".
                    if (i==args.length) {
                        runtime = getRuntime(cfg);
                    } else if (i+1==args.length) {
                        runtime = args[i++];
                    } else {
                        throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS] [RUNTIME-NAME]", //$NON-NLS-1$
                                "show", "runtime")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    // promptForRuntime is called only after the whole syntax has been accepted. A
                    // malformed command therefore fails before any prompt or request.
                    runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                    doShowRuntime(runtime, options.xml, options.xmlValidation, httpclient, cp);
                    return;
                } else if (object.equals("keystore")) { //$NON-NLS-1$
                    final String[] ADDITIONALOPTIONS2 = {"xml", "xmlvalidation"};
                    CommandOptions options = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS2));
                    int i = options.parseOptions(2, args);
                    String runtime;
                    if (i==args.length) {
                        runtime = getRuntime(cfg);
                    } else if (i+1==args.length) {
                        runtime = args[i++];
                    } else {
                        throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS] [RUNTIME-NAME]", //$NON-NLS-1$
                                "show", "keystore")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                    doShowKeystore(runtime, options.xml, options.xmlValidation, httpclient, cp);
                    return;
                } else if (object.equals("user-config")) { //$NON-NLS-1$
                    final String[] ADDITIONALOPTIONS2 = {"xml", "xmlvalidation"};
                    CommandOptions options = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS2));
                    int i = options.parseOptions(2, args);
                    String runtime;
                    if (i==args.length) {
                        runtime = getRuntime(cfg);
                    } else if (i+1==args.length) {
                        runtime = args[i++];
                    } else {
                        throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS] [RUNTIME-NAME]", //$NON-NLS-1$
                                "show", "user-config")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                    doShowUserConfig(runtime, options.xml, options.xmlValidation, httpclient, cp);
                    return;
                } else if (object.equals("confidential-clients")) { //$NON-NLS-1$
                    final String[] ADDITIONALOPTIONS2 = {"xml", "xmlvalidation"};
                    CommandOptions options = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS2));
                    int i = options.parseOptions(2, args);
                    String runtime;
                    if (i==args.length) {
                        runtime = getRuntime(cfg);
                    } else if (i+1==args.length) {
                        runtime = args[i++];
                    } else {
                        throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS] [RUNTIME-NAME]", //$NON-NLS-1$
                                "show", "confidential-clients")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                    doShowConfidentialClients(runtime, options.xml, options.xmlValidation, httpclient, cp);
                    return;
                } else if (object.equals("adapter")) { //$NON-NLS-1$
                    final String[] ADDITIONALOPTIONS2 = {"xml", "xmlvalidation"};
                    CommandOptions options = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS2));
                    int i = options.parseOptions(2, args);
                    String runtime;
                    // One mandatory word, ADAPTER-NAME, follows the optional runtime, so the
                    // counts shift by one. In "show adapter rt1 ad1", i is 2 and args.length is 4,
                    // so i+2 matches and "rt1" is the runtime.
                    if (i+1==args.length) {
                        runtime = getRuntime(cfg);
                    } else if (i+2==args.length) {
                        runtime = args[i++];
                    } else {
                        throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS] [RUNTIME-NAME] ADAPTER-NAME", //$NON-NLS-1$
                                "show", "adapter")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    String adapterName = args[i++];
                    runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                    doShowAdapter(runtime, adapterName, options.xml, options.xmlValidation, httpclient, cp);
                    return;
                } else if (object.equals("app")) { //$NON-NLS-1$
                    // "version" as the third word selects the app-version form only when there are
                    // at least five words. "show app version" (three words) shows an app named
                    // "version". "show app version X" (four words) goes to the else branch, which
                    // reads "version" as the runtime and "X" as the app.
                    if (args.length > 4 && args[2].equals("version")) {
                        final String[] ADDITIONALOPTIONS2 = {"xml", "xmlvalidation"};
                        CommandOptions options = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS2));
                        // Options are parsed from index 3, after "version". Options placed between
                        // "app" and "version" are therefore not recognized in this form.
                        int i = options.parseOptions(3, args);
                        String runtime;
                        // Three mandatory words, APP-NAME ENVIRONMENT VERSION, follow the optional
                        // runtime. Three words left means the configured runtime; four means the
                        // first one is the runtime.
                        if (i+3==args.length) {
                            runtime = getRuntime(cfg);
                        } else if (i+4==args.length) {  
                            runtime = args[i++];
                        } else {
                            throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} {2} [OPTIONS] [RUNTIME-NAME] APP-NAME ENVIRONMENT VERSION", //$NON-NLS-1$
                                    "show", "app", "version")); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        String appName = args[i++];
                        String environment = args[i++];
                        String version = args[i++];
                        runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                        doShowAppVersion(runtime, appName, environment, version, options.xml, options.xmlValidation, httpclient, cp);
                        return;
                    } else {
                        final String[] ADDITIONALOPTIONS2 = {"xml", "xmlvalidation"};
                        CommandOptions options = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS2));
                        int i = options.parseOptions(2, args);
                        String runtime;
                        if (i+1==args.length) {
                            runtime = getRuntime(cfg);
                        } else if (i+2==args.length) {  
                            runtime = args[i++];
                        } else {
                            throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS] [RUNTIME-NAME] APP-NAME", //$NON-NLS-1$
                                    "show", "app")); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        String appName = args[i++];
                        runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                        doShowApp(runtime, appName, options.xml, options.xmlValidation, httpclient, cp);
                        return;
                    }
                }
            } else if (verb.equals(V2)) {
                if (object.equals("runtimes")) { //$NON-NLS-1$
                    // This command has no runtime argument. "in-database" is accepted only here
                    // and is passed on as options.inDatabase.
                    final String[] ADDITIONALOPTIONS2 = {"xml", "xmlvalidation", "in-database"};
                    CommandOptions options = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS2));
                    int i = options.parseOptions(2, args);
                    if (i<args.length) {
                        throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS]", //$NON-NLS-1$
                                "list", "runtimes")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    doListRuntimes(options.inDatabase, options.xml, options.xmlValidation, httpclient, cp);
                    return;
                } else if (object.equals("farm-members")) {
                    final String[] ADDITIONALOPTIONS2 = {"xml", "xmlvalidation"};
                    CommandOptions options = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS2));
                    int i = options.parseOptions(2, args);
                    String runtime;
                    if (i==args.length) {
                        runtime = getRuntime(cfg);
                    } else if (i+1==args.length) {  
                        runtime = args[i++];
                    } else {
                        throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS] [RUNTIME-NAME]", //$NON-NLS-1$
                                "list", "farm-members")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                    doListFarmMembers(runtime, options.xml, options.xmlValidation, httpclient, cp);
                    return;
                } else if (object.equals("adapters")) { //$NON-NLS-1$
                    final String[] ADDITIONALOPTIONS2 = {"xml", "xmlvalidation"};
                    CommandOptions options = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS2));
                    int i = options.parseOptions(2, args);
                    String runtime;
                    if (i==args.length) {
                        runtime = getRuntime(cfg);
                    } else if (i+1==args.length) {  
                        runtime = args[i++];
                    } else {
                        throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS] [RUNTIME-NAME]", //$NON-NLS-1$
                                "list", "adapters")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                    doListAdapters(runtime, options.xml, options.xmlValidation, httpclient, cp);
                    return;
                } else if (object.equals("apps")) { //$NON-NLS-1$
                    final String[] ADDITIONALOPTIONS2 = {"xml", "xmlvalidation"};
                    CommandOptions options = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS2));
                    int i = options.parseOptions(2, args);
                    String runtime;
                    if (i==args.length) {
                        runtime = getRuntime(cfg);
                    } else if (i+1==args.length) {  
                        runtime = args[i++];
                    } else {
                        throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS] [RUNTIME-NAME]", //$NON-NLS-1$
                                "list", "apps")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                    doListApps(runtime, options.xml, options.xmlValidation, httpclient, cp);
                    return;
                } else if (object.equals("devices")) { //$NON-NLS-1$
                    final String[] ADDITIONALOPTIONS2 = {"xml", "xmlvalidation", "query"};
                    CommandOptions options = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS2));
                    int i = options.parseOptions(2, args);
                    String runtime;
                    // Unlike the other commands, the first word after the options is always taken
                    // as the runtime when one is present, because only "--query" may follow it.
                    // The arguments are therefore not counted here.
                    if (i<args.length) {
                        runtime = args[i++];
                    } else {
                        // Fall back on the configured runtime
                        runtime = getRuntime(cfg);
                    }
                    // Second option pass, after the runtime name. It accepts only "query";
                    // anything else left over fails the length check below.
                    CommandOptions options2 = new CommandOptions(Arrays.asList(new String[] {"query"}));
                    i = options2.parseOptions(i, args);
                    if (i!=args.length) {
                        throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS] [RUNTIME-NAME] [--query QUERY]", //$NON-NLS-1$
                                "list", "devices")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                    // A --query given after the runtime name takes precedence over one given
                    // before it.
                    String query = options2.query!=null ? options2.query : options.query;
                    doListDevices(runtime, query, options.xml, options.xmlValidation, httpclient, cp);
                    return;
                }
            } else if (verb.equals(V3)) {
                if (object.equals("adapter")) {
                    final String[] ADDITIONALOPTIONS2 = {"xmlvalidation",};
                    CommandOptions options = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS2));
                    int i = options.parseOptions(2, args);
                    String runtime;
                    if (i+1==args.length) {
                        runtime = getRuntime(cfg);
                    } else if (i+2==args.length) {  
                        runtime = args[i++];
                    } else {
                        throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS] [RUNTIME-NAME] FILE", //$NON-NLS-1$
                                "deploy", "adapter")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    String file = args[i++];
                    // Only existence is checked, so a directory path also passes. The check runs
                    // before promptForRuntime, so a wrong path fails without prompting.
                    if (!(new File(file).exists())) {
                        throw new CommandException(MessageFormat.format("Invalid argument. FILE is invalid: file {0} does not exist.", //$NON-NLS-1$
                                file));
                    }
                    runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                    doDeployAdapter(runtime, new File(file), options.xmlValidation, httpclient, cp);
                    return;
                } else if (object.equals("app")) {
                    final String[] ADDITIONALOPTIONS2 = {"xmlvalidation",}; 
                    CommandOptions options = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS2));
                    int i = options.parseOptions(2, args);
                    String runtime;
                    if (i+1==args.length) {
                        runtime = getRuntime(cfg);
                    } else if (i+2==args.length) {  
                        runtime = args[i++];
                    } else {
                        throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS] [RUNTIME-NAME] FILE", //$NON-NLS-1$
                                "deploy", "app")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    String file = args[i++];
                    if (!(new File(file).exists())) {
                        throw new CommandException(MessageFormat.format("Invalid argument. FILE is invalid: file {0} does not exist.", //$NON-NLS-1$
                                file));
                    }
                    runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                    doDeployApp(runtime, new File(file), options.xmlValidation, httpclient, cp);
                    return;
                } else if (object.equals("keystore")) {
                    final String[] ADDITIONALOPTIONS2 = {"xmlvalidation",}; 
                    CommandOptions options = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS2));
                    int i = options.parseOptions(2, args);
                    String runtime;
                    // Two mandatory words, FILE and PROPERTIES, follow the optional runtime, so
                    // the counts are 2 without a runtime and 3 with one.
                    if (i+2==args.length) {
                        runtime = getRuntime(cfg);
                    } else if (i+3==args.length) {  
                        runtime = args[i++];
                    } else {
                        throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS] [RUNTIME-NAME] FILE PROPERTIES", //$NON-NLS-1$
                                "deploy", "keystore")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    String file = args[i++];
                    if (!(new File(file).exists())) {
                        throw new CommandException(MessageFormat.format("Invalid argument. FILE is invalid: file {0} does not exist.", //$NON-NLS-1$
                                file));
                    }
                    String properties = args[i++];
                    // An empty PROPERTIES word is rejected; any other value is passed through
                    // unchanged.
                    if (properties==null || properties.isEmpty()) {
                        throw new CommandException(MessageFormat.format("Invalid argument. PROPERTIES {0} is invalid.", //$NON-NLS-1$
                                properties));
                    }
                    runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                    doDeployKeystore(runtime, new File(file), properties, options.xmlValidation, httpclient, cp);
                    return;
                }
            } else if (verb.equals(V4)) {
                if (object.equals("user-config")) {
                    final String[] ADDITIONALOPTIONS2 = {"xmlvalidation",}; 
                    CommandOptions options = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS2));
                    int i = options.parseOptions(2, args);
                    String runtime;
                    // Four shapes are accepted: FILE, RUNTIME FILE, PROPERTY = VALUE and RUNTIME
                    // PROPERTY = VALUE. The "=" must be a separate word. "p=v" written as one word
                    // is read as a FILE name and then fails the existence check.
                    if (i+1==args.length) {
                        runtime = getRuntime(cfg);
                    } else if (i+2==args.length) {  
                        runtime = args[i++];
                    } else if (i+3==args.length && args[i+1].equals("=")) {
                        runtime = getRuntime(cfg);
                    } else if (i+4==args.length && args[i+2].equals("=")) {  
                        runtime = args[i++];
                    } else {
                        // In MessageFormat, text between single quotes is literal, so '{' and '}'
                        // print as braces instead of starting a format element.
                        throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS] [RUNTIME-NAME] '{' FILE | PROPERTY = VALUE '}'", //$NON-NLS-1$
                                "set", "user-config")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    // The runtime word, if any, has already been consumed. One remaining word
                    // means FILE; otherwise the shape check above guarantees PROPERTY = VALUE,
                    // with i++ stepping over the "=".
                    if (i+1==args.length) {
                        String file = args[i++];
                        if (!(new File(file).exists())) {
                            throw new CommandException(MessageFormat.format("Invalid argument. FILE is invalid: file {0} does not exist.", //$NON-NLS-1$
                                    file));
                        }
                        runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                        doSetUserConfig(runtime, new File(file), options.xmlValidation, httpclient, cp);
                    } else {
                        String property = args[i++];
                        i++; // Skip =
                        String value = args[i++];
                        runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                        doSetUserConfig(runtime, property, value, options.xmlValidation, httpclient, cp);
                    }
                    return;
                } else if (object.equals("confidential-clients")) {
                    final String[] ADDITIONALOPTIONS2 = {"xmlvalidation",}; 
                    CommandOptions options = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS2));
                    int i = options.parseOptions(2, args);
                    String runtime;
                    if (i+1==args.length) {
                        runtime = getRuntime(cfg);
                    } else if (i+2==args.length) {  
                        runtime = args[i++];
                    } else {
                        throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS] [RUNTIME-NAME] FILE", //$NON-NLS-1$
                                "set", "confidential-clients")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    String file = args[i++];
                    if (!(new File(file).exists())) {
                        throw new CommandException(MessageFormat.format("Invalid argument. FILE is invalid: file {0} does not exist.", //$NON-NLS-1$
                                file));
                    }
                    runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                    doSetConfidentialClients(runtime, new File(file), options.xmlValidation, httpclient, cp);
                    return;
                } else if (object.equals("confidential-clients-rule")) {
                    final String[] ADDITIONALOPTIONS2 = {"xmlvalidation",}; 
                    CommandOptions options = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS2));
                    int i = options.parseOptions(2, args);
                    String runtime;
                    // Four mandatory words follow the optional runtime. Only ID is checked for
                    // emptiness; DISPLAY-NAME, SECRET and ALLOWED-SCOPE may be empty strings.
                    if (i+4==args.length) {
                        runtime = getRuntime(cfg);
                    } else if (i+5==args.length) {  
                        runtime = args[i++];
                    } else {
                        throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS] [RUNTIME-NAME] ID DISPLAY-NAME SECRET ALLOWED-SCOPE", //$NON-NLS-1$
                                "set", "confidential-clients-rule")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    String id = args[i++];
                    if (id.equals("")) { //$NON-NLS-1$
                        throw new CommandException("Invalid argument. An empty ID is invalid."); //$NON-NLS-1$
                    }
                    String displayName = args[i++];
                    String secret = args[i++];
                    String allowedScope = args[i++];
                    
                    runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                    doSetConfidentialClientsRule(runtime, id, displayName, secret, allowedScope, options.xmlValidation, httpclient, cp);
                    return;
                }
            } else if (verb.equals(V5)) {
                if (object.equals("runtime")) {
                    final String[] ADDITIONALOPTIONS2 = {"xmlvalidation",}; 
                    CommandOptions options = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS2));
                    int i = options.parseOptions(2, args);
                    String runtime;
                    if (i+1==args.length) {
                        runtime = getRuntime(cfg);
                    } else if (i+2==args.length) {  
                        runtime = args[i++];
                    } else {
                        throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS] [RUNTIME-NAME] CONDITION", //$NON-NLS-1$
                                "delete", "runtime")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    String condition = args[i++];
                    {
                        // CONDITION is compared case-insensitively, using Locale.US so the result
                        // does not depend on the default locale. It is still passed to
                        // doDeleteRuntime as typed: "EMPTY" is accepted and sent as "EMPTY".
                        String conditionL = condition.toLowerCase(Locale.US);
                        if (!(conditionL.equals("empty") || conditionL.equals("always"))) {
                            throw new CommandException(MessageFormat.format("Invalid argument. CONDITION should be one of ''{0}'', ''{1}'': {2}", //$NON-NLS-1$
                                    "empty", "always", condition));
                        }
                    }
                    runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                    doDeleteRuntime(runtime, condition, options.xmlValidation, httpclient, cp);
                    return;
                } else if (object.equals("keystore")) {
                    final String[] ADDITIONALOPTIONS2 = {"xmlvalidation",}; 
                    CommandOptions options = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS2));
                    int i = options.parseOptions(2, args);
                    String runtime;
                    // Besides the optional runtime, delete keystore takes no positional words.
                    if (i==args.length) {
                        runtime = getRuntime(cfg);
                    } else if (i+1==args.length) {  
                        runtime = args[i++];
                    } else {
                        throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS] [RUNTIME-NAME]", //$NON-NLS-1$
                                "delete", "keystore")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                    doDeleteKeystore(runtime, options.xmlValidation, httpclient, cp);
                    return;
                } else if (object.equals("adapter")) {
                    final String[] ADDITIONALOPTIONS2 = {"xmlvalidation",}; 
                    CommandOptions options = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS2));
                    int i = options.parseOptions(2, args);
                    String runtime;
                    if (i+1==args.length) {
                        runtime = getRuntime(cfg);
                    } else if (i+2==args.length) {  
                        runtime = args[i++];
                    } else {
                        throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS] [RUNTIME-NAME] ADAPTER-NAME", //$NON-NLS-1$
                                "delete", "adapter")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    String adapterName = args[i++];
                    runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                    doDeleteAdapter(runtime, adapterName, options.xmlValidation, httpclient, cp);
                    return;
                } else if (object.equals("app")) {
                    // This uses the same rule as show app: "version" selects the app-version form
                    // only with at least five words. Otherwise "version" is read as a runtime or
                    // app name.
                    if (args.length > 4 && args[2].equals("version")) {
                        final String[] ADDITIONALOPTIONS2 = {"xmlvalidation",}; 
                        CommandOptions options = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS2));
                        int i = options.parseOptions(3, args);
                        String runtime;
                        if (i+3==args.length) {
                            runtime = getRuntime(cfg);
                        } else if (i+4==args.length) {  
                            runtime = args[i++];
                        } else {
                            throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} {2} [OPTIONS] [RUNTIME-NAME] APP-NAME ENVIRONMENT VERSION", //$NON-NLS-1$
                                    "delete", "app", "version")); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        String appName = args[i++];
                        String environment = args[i++];
                        String version = args[i++];
                        runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                        doDeleteAppVersion(runtime, appName, environment, version, options.xmlValidation, httpclient, cp);
                        return;
                    } else {
                        final String[] ADDITIONALOPTIONS2 = {"xmlvalidation",}; 
                        CommandOptions options = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS2));
                        int i = options.parseOptions(2, args);
                        String runtime;
                        if (i+1==args.length) {
                            runtime = getRuntime(cfg);
                        } else if (i+2==args.length) {  
                            runtime = args[i++];
                        } else {
                            throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS] [RUNTIME-NAME] APP-NAME", //$NON-NLS-1$
                                    "delete", "app")); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        String appName = args[i++];
                        runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                        doDeleteApp(runtime, appName, options.xmlValidation, httpclient, cp);
                        return;
                    }
                }
            } else if (verb.equals(V6)) {
                if (object.equals("farm-member")) {
                    // "force" is allowed only for this command and is passed on as options.force.
                    final String[] ADDITIONALOPTIONS2 = {"force", "xmlvalidation"}; 
                    CommandOptions options = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS2));
                    int i = options.parseOptions(2, args);
                    String runtime;
                    if (i+1==args.length) {
                        runtime = getRuntime(cfg);
                    } else if (i+2==args.length) {  
                        runtime = args[i++];
                    } else {
                        throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS] [RUNTIME-NAME] SERVER-ID", //$NON-NLS-1$
                                "remove", "farm-member")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    String serverId = args[i++];
                    runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                    doRemoveFarmMember(runtime, serverId, options.force, options.xmlValidation, httpclient, cp);
                    return;
                } else if (object.equals("device")) {
                    final String[] ADDITIONALOPTIONS2 = {"xmlvalidation",}; 
                    CommandOptions options = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS2));
                    int i = options.parseOptions(2, args);
                    String runtime;
                    if (i+1==args.length) {
                        runtime = getRuntime(cfg);
                    } else if (i+2==args.length) {  
                        runtime = args[i++];
                    } else {
                        throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS] [RUNTIME-NAME] ID", //$NON-NLS-1$
                                "remove", "device")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    String id = args[i++];
                    runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                    doRemoveDevice(runtime, id, options.xmlValidation, httpclient, cp);
                    return;
                }
            } else if (verb.equals("adapter")) {
                // Sub-command forms: "adapter [OPTIONS] [RUNTIME-NAME] ADAPTER-NAME get|show|set
                // ...". Parsing starts at word 1 because the second word is a name, not a fixed
                // object.
                CommandOptions options = new CommandOptions(Collections.<String>emptySet());
                int i = options.parseOptions(1, args);
                String runtime;
                // Whether a runtime was given is decided by where the sub-verb sits, and the first
                // test wins. In "adapter rt1 get get content", args[2] is "get", so "rt1" is read
                // as the adapter name and no runtime is taken.
                if (    i+1<args.length && (args[i+1].equals("get") 
                                            || args[i+1].equals("show") 
                                            || args[i+1].equals("set"))) {
                    runtime = getRuntime(cfg);
                } else if (i+2<args.length && (args[i+2].equals("get")
                                                ||args[i+2].equals("show")
                                                ||args[i+2].equals("set"))) {
                    runtime = args[i++];
                } else {
                    // The braces are passed as an argument, so MessageFormat inserts them as text
                    // instead of parsing them as a format element.
                    throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} [OPTIONS] [RUNTIME-NAME] ADAPTER-NAME {1} ...", //$NON-NLS-1$
                            "adapter", "{get|show|set}")); //$NON-NLS-1$ //$NON-NLS-2$
                }
                String adapterName = args[i++];
                String verb2 = args[i++];
                // A word must follow the sub-verb. Otherwise, or when the object is unknown,
                // control falls through to the "Invalid command" error.
                if (verb2.equals("get") && i<args.length) {
                    String object2 = args[i++];
                    if (object2.equals("content")) {
                        final String[] ADDITIONALOPTIONS3 = {}; 
                        CommandOptions options2 = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS3));
                        i = options2.parseOptions(i, args);
                        String destination;
                        // Nothing left means no destination (null). Exactly two words, ">" and a
                        // file name, mean a redirection. ">" must be its own word, so ">out.zip"
                        // is a syntax error.
                        if (i==args.length) {
                            destination = null;
                        } else if (i+2==args.length && args[i].equals(">")) {
                            i++;
                            destination = args[i++];                            
                        } else {
                            throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} [OPTIONS] [RUNTIME-NAME] ADAPTER-NAME {1} {2} [OPTIONS] [{3} TO-FILE]", //$NON-NLS-1$
                                    "adapter", "get", "content", ">"));//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                        }
                        // This check runs before promptForRuntime. In interactive mode, content
                        // downloads must be redirected to a file (see the interactive field).
                        if (interactive && destination == null) {
                            throw new CommandException(MessageFormat.format("In interactive mode, you must specify a redirection: {0} TO-FILE",
                                    ">"));
                        }
                        runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                        doGetAdapterContent(runtime, adapterName, destination, httpclient, cp);
                        return;
                    } else if (object2.equals("binary")) {
                        final String[] ADDITIONALOPTIONS3 = {}; 
                        CommandOptions options2 = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS3));
                        i = options2.parseOptions(i, args);
                        String destination;
                        if (i==args.length) {
                            destination = null;
                        } else if (i+2==args.length && args[i].equals(">")) {
                            i++;
                            destination = args[i++];                            
                        } else {
                            throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} [OPTIONS] [RUNTIME-NAME] ADAPTER-NAME {1} {2} [OPTIONS] [{3} TO-FILE]", //$NON-NLS-1$
                                    "adapter", "get", "binary", ">"));//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                        }
                        if (interactive && destination == null) {
                            throw new CommandException(MessageFormat.format("In interactive mode, you must specify a redirection: {0} TO-FILE",
                                    ">"));
                        }
                        runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                        doGetAdapterBinary(runtime, adapterName, destination, httpclient, cp);
                        return;
                    }
                } else if (verb2.equals("show") && i<args.length) {
                    String object2 = args[i++];
                    if (object2.equals("user-config")) {
                        final String[] ADDITIONALOPTIONS3 = {"xml", "xmlvalidation"}; 
                        CommandOptions options2 = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS3));
                        i = options2.parseOptions(i, args);
                        if (i!=args.length) {
                            throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} [OPTIONS] [RUNTIME-NAME] ADAPTER-NAME {1} {2} [OPTIONS]", //$NON-NLS-1$
                                    "adapter", "show", "user-config"));//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        }
                        runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                        doShowAdapterUserConfig(runtime, adapterName, options2.xml, options2.xmlValidation, httpclient, cp);
                        return;
                    }
                } else if (verb2.equals("set") && i<args.length) {
                    String object2 = args[i++];
                    if (object2.equals("user-config")) {
                        final String[] ADDITIONALOPTIONS3 = {"xmlvalidation"}; 
                        CommandOptions options2 = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS3));
                        i = options2.parseOptions(i, args);
                        // The runtime is already resolved here, so one word means FILE and three
                        // words with "=" in the middle mean PROPERTY = VALUE.
                        if (i+1==args.length) {
                            String file = args[i++];
                            if (!(new File(file).exists())) {
                                throw new CommandException(MessageFormat.format("Invalid argument. FILE is invalid: file {0} does not exist.", //$NON-NLS-1$
                                        file));
                            }
                            runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                            doSetAdapterUserConfig(runtime, adapterName, new File(file), options2.xmlValidation, httpclient, cp);
                        } else if (i+3==args.length && args[i+1].equals("=")) {
                            String property = args[i++];
                            i++; // Skip =
                            String value = args[i++];
                            runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                            doSetAdapterUserConfig(runtime, adapterName, property, value, options2.xmlValidation, httpclient, cp);
                        } else {
                            throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} [OPTIONS] [RUNTIME-NAME] ADAPTER-NAME {1} {2} [OPTIONS] '{' FILE | PROPERTY = VALUE '}'", //$NON-NLS-1$
                                    "adapter", "set", "user-config"));//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        }
                        return;
                    }
                }
            } else if (verb.equals("app")) {
                if (object.equals("version")) {
                    CommandOptions options = new CommandOptions(Collections.<String>emptySet());
                    int i = options.parseOptions(2, args);
                    String runtime;
                    // In the app-version sub-command forms, the sub-verb is the fourth word after
                    // the options when no runtime is given, and the fifth when one is. In "app
                    // version myapp android 1.0 get content", i is 2 and args[5] is "get", so the
                    // configured runtime is used.
                    if (i+3<args.length && 
                            (args[i+3].equals("get") 
                                || args[i+3].equals("show") 
                                || args[i+3].equals("set")
                                || args[i+3].equals("delete")
                                || args[i+3].equals("enable")
                                || args[i+3].equals("disable")
                                || args[i+3].equals("reset"))) {
                        runtime = getRuntime(cfg);
                    } else if (i+4<args.length && 
                    (args[i+4].equals("get")
                                || args[i+4].equals("show")
                                || args[i+4].equals("set")
                                || args[i+4].equals("delete")
                                || args[i+4].equals("enable")
                                || args[i+4].equals("disable")
                                || args[i+4].equals("reset"))) {
                        runtime = args[i++];
                    } else {
                        throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS] [RUNTIME-NAME] APP-NAME ENVIRONMENT VERSION {2} ...", //$NON-NLS-1$
                                "app", "version", "{get|show|set|delete|enable|disable|reset}")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    }
                    String appName = args[i++];
                    String environment = args[i++];
                    String version = args[i++];
                    String verb2 = args[i++];
                    if (verb2.equals("get") && i<args.length) {
                        String object2 = args[i++];
                        if (object2.equals("content")) {
                            final String[] ADDITIONALOPTIONS3 = {}; 
                            CommandOptions options2 = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS3));
                            i = options2.parseOptions(i, args);
                            String destination;
                            if (i==args.length) {
                                destination = null;
                            } else if (i+2==args.length && args[i].equals(">")) {
                                i++;
                                destination = args[i++];                            
                            } else {
                                throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS] [RUNTIME-NAME] APP-NAME ENVIRONMENT VERSION {2} {3} [OPTIONS] [{4} TO-FILE]", //$NON-NLS-1$
                                        "app", "version", "get", "content", ">"));//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                            }
                            if (interactive && destination == null) {
                                throw new CommandException(MessageFormat.format("In interactive mode, you must specify a redirection: {0} TO-FILE",
                                        ">"));
                            }
                            runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                            doGetAppVersionContent(runtime, appName, environment, version, destination, httpclient, cp);
                            return;
                        } else if (object2.equals("descriptor")) {
                            final String[] ADDITIONALOPTIONS3 = {}; 
                            CommandOptions options2 = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS3));
                            i = options2.parseOptions(i, args);
                            String destination;
                            if (i==args.length) {
                                destination = null;
                            } else if (i+2==args.length && args[i].equals(">")) {
                                i++;
                                destination = args[i++];                            
                            } else {
                                throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS] [RUNTIME-NAME] APP-NAME ENVIRONMENT VERSION {2} {3} [OPTIONS] [{4} TO-FILE]", //$NON-NLS-1$
                                        "app", "version", "get", "descriptor", ">"));//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                            }
                            
                            // A redirection is not required here, even in interactive mode.
                            
                            runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                            doGetAppVersionDescriptor(runtime, appName, environment, version, destination, httpclient, cp);
                            return;
                        } else if (object2.equals("web-resources")) {
                            final String[] ADDITIONALOPTIONS3 = {
                            }; 
                            CommandOptions options2 = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS3));
                            i = options2.parseOptions(i, args);
                            String destination;
                            if (i==args.length) {
                                destination = null;
                            } else if (i+2==args.length && args[i].equals(">")) {
                                i++;
                                destination = args[i++];                            
                            } else {
                                throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS] [RUNTIME-NAME] APP-NAME ENVIRONMENT VERSION {2} {3} [OPTIONS] [{4} TO-FILE]", //$NON-NLS-1$
                                        "app", "version", "get", "web-resources", ">"));//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                            }
                            
                            // As with content, web-resources need a destination in interactive
                            // mode. Only descriptor and authenticity-data may go to the default
                            // output.
                            if (interactive && destination == null) {
                                throw new CommandException(MessageFormat.format("In interactive mode, you must specify a redirection: {0} TO-FILE",
                                                                                                ">"));
                            }
                            runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                            doGetAppVersionWebResources(runtime, appName, environment, version, destination, httpclient, cp);
                            return;
                        } else if (object2.equals("authenticity-data")) {
                            final String[] ADDITIONALOPTIONS3 = {
                            }; 
                            CommandOptions options2 = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS3));
                            i = options2.parseOptions(i, args);
                            String destination;
                            if (i==args.length) {
                                destination = null;
                            } else if (i+2==args.length && args[i].equals(">")) {
                                i++;
                                destination = args[i++];                            
                            } else {
                                throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS] [RUNTIME-NAME] APP-NAME ENVIRONMENT VERSION {2} {3} [OPTIONS] [{4} TO-FILE]", //$NON-NLS-1$
                                        "app", "version", "get", "authenticity-data", ">"));//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                            }
                            
                            // A redirection is not required here, even in interactive mode.
                            
                            runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                            doGetAppVersionAuthenticityData(runtime, appName, environment, version, destination, httpclient, cp);
                            return;
                        }
                    } else if (verb2.equals("show") && i<args.length) {
                        String object2 = args[i++];
                        if (object2.equals("user-config")) {
                            final String[] ADDITIONALOPTIONS3 = {"xml", "xmlvalidation"}; 
                            CommandOptions options2 = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS3));
                            i = options2.parseOptions(i, args);
                            if (i!=args.length) {
                                throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS] [RUNTIME-NAME] APP-NAME ENVIRONMENT VERSION {2} {3} [OPTIONS]", //$NON-NLS-1$
                                        "app", "version", "show", "user-config"));//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                            }
                            runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                            doShowAppVersionUserConfig(runtime, appName, environment, version, options2.xml, options2.xmlValidation, httpclient, cp);
                            return;
                        }
                    } else if (verb2.equals("set") && i<args.length) {
                        String object2 = args[i++];
                        if (object2.equals("web-resources")) {
                            final String[] ADDITIONALOPTIONS3 = {"xmlvalidation"}; 
                            CommandOptions options2 = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS3));
                            i = options2.parseOptions(i, args);
                            // Exactly one word, FILE, must remain. It is read without advancing i
                            // because nothing follows it.
                            if (i+1!=args.length) {
                                throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS] [RUNTIME-NAME] APP-NAME ENVIRONMENT VERSION {2} {3} [OPTIONS] FILE", //$NON-NLS-1$
                                        "app", "version", "set", "web-resources"));//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                            }
                            String file = args[i];
                            if (!(new File(file).exists())) {
                                throw new CommandException(MessageFormat.format("Invalid argument. FILE is invalid: file {0} does not exist.", //$NON-NLS-1$
                                        file));
                            }
                            runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                            doSetAppVersionWebResources(runtime, appName, environment, version, new File(file), options2.xmlValidation, httpclient, cp);
                            return;
                        } else if (object2.equals("authenticity-data")) {
                            final String[] ADDITIONALOPTIONS3 = {"xmlvalidation"}; 
                            CommandOptions options2 = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS3));
                            i = options2.parseOptions(i, args);
                            if (i+1!=args.length) {
                                throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS] [RUNTIME-NAME] APP-NAME ENVIRONMENT VERSION {2} {3} [OPTIONS] FILE", //$NON-NLS-1$
                                        "app", "version", "set", "authenticity-data"));//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                            }
                            String file = args[i];
                            if (!(new File(file).exists())) {
                                throw new CommandException(MessageFormat.format("Invalid argument. FILE is invalid: file {0} does not exist.", //$NON-NLS-1$
                                        file));
                            }
                            // The warning comes after the file check and before the runtime is
                            // resolved. The deployment continues only if promptWarning returns
                            // normally.
                            promptWarning("This API should be used to configure application authenticity only for client sdks 8.0.0.0-MFPF-IF201701250919 or earlier.\n"
                                    + "For more information, visit the Dev Center https://mobilefirstplatform.ibmcloud.com/tutorials/en/foundation/8.0/authentication-and-security/application-authenticity/\n"
                                    + "Are you sure you want to set a legacy app authenticity file? Y/N");
                            runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                            doSetAppVersionAuthenticityData(runtime, appName, environment, version, new File(file), options2.xmlValidation, httpclient, cp);
                            return;
                        } else if (object2.equals("authenticity-validation")) {
                            final String[] ADDITIONALOPTIONS3 = {"xmlvalidation"}; 
                            CommandOptions options2 = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS3));
                            i = options2.parseOptions(i, args);
                            if (i+1!=args.length) {
                                throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS] [RUNTIME-NAME] APP-NAME ENVIRONMENT VERSION {2} {3} [OPTIONS] TYPE", //$NON-NLS-1$
                                        "app", "version", "set", "authenticity-validation"));//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                            }
                            String validationType = args[i];
                            // TYPE must pass isValidationType before the runtime is resolved. The
                            // error lists DYNAMIC_VALIDATION_TYPE and STATIC_VALIDATION_TYPE as
                            // the accepted values.
                            if (!SetAppVersionAuthenticityValidationType.isValidationType(validationType)) {
                                throw new CommandException(MessageFormat.format("Invalid argument. {0} is invalid: TYPE can be either {1} or {2}.", //$NON-NLS-1$
                                        validationType, SetAppVersionAuthenticityValidationType.DYNAMIC_VALIDATION_TYPE, SetAppVersionAuthenticityValidationType.STATIC_VALIDATION_TYPE));
                            }
                            runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                            doSetAppVersionAuthenticityValidation(runtime, appName, environment, version, options2.xmlValidation, httpclient, cp, validationType);
                            return;
                        } else if (object2.equals("user-config")) {
                            final String[] ADDITIONALOPTIONS3 = {"xmlvalidation",}; 
                            CommandOptions options2 = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS3));
                            i = options2.parseOptions(i, args);
                            // The same FILE vs PROPERTY = VALUE rule as set user-config: one word
                            // is a file, and three words need "=" as the middle one.
                            if (i+1==args.length) {
                                String file = args[i];
                                if (!(new File(file).exists())) {
                                    throw new CommandException(MessageFormat.format("Invalid argument. FILE is invalid: file {0} does not exist.", //$NON-NLS-1$
                                            file));
                                }
                                runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                                doSetAppVersionUserConfig(runtime, appName, environment, version, new File(file), options2.xmlValidation, httpclient, cp);
                            } else if (i+3==args.length && args[i+1].equals("=")) {
                                String property = args[i++];
                                i++; // Skip =
                                String value = args[i++];
                                runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                                doSetAppVersionUserConfig(runtime, appName, environment, version, property, value, options2.xmlValidation, httpclient, cp);
                            } else {
                                throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS] [RUNTIME-NAME] APP-NAME ENVIRONMENT VERSION {2} {3} [OPTIONS] '{' FILE | PROPERTY = VALUE '}'", //$NON-NLS-1$
                                    "app", "version", "set", "user-config"));//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                            }
                            return;
                        }
                    } else if (verb2.equals("delete") && i<args.length) {
                        String object2 = args[i++];
                        if (object2.equals("authenticity-data")) {
                            final String[] ADDITIONALOPTIONS3 = {"xmlvalidation",}; 
                            CommandOptions options2 = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS3));
                            i = options2.parseOptions(i, args);
                            if (i!=args.length) {
                                throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS] [RUNTIME-NAME] APP-NAME ENVIRONMENT VERSION {2} {3} [OPTIONS]", //$NON-NLS-1$
                                        "app", "version", "delete", "authenticity-data"));//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                            }
                            runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                            doDeleteAppVersionAuthenticityData(runtime, appName, environment, version, options2.xmlValidation, httpclient, cp);
                            return;
                        }
                    } else if (verb2.equals("enable") && i<args.length) {
                        String object2 = args[i++];
                        if (object2.equals("authenticity")) {
                            final String[] ADDITIONALOPTIONS3 = {"xmlvalidation",}; 
                            CommandOptions options2 = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS3));
                            i = options2.parseOptions(i, args);
                            if (i!=args.length) {
                                throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS] [RUNTIME-NAME] APP-NAME ENVIRONMENT VERSION {2} {3} [OPTIONS]", //$NON-NLS-1$
                                        "app", "version", "enable", "authenticity"));//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                            }
                            runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                            doEnableAppVersionAuthenticity(runtime, appName, environment, version, options2.xmlValidation, httpclient, cp);
                            return;
                        }
                    } else if (verb2.equals("disable") && i<args.length) {
                        String object2 = args[i++];
                        if (object2.equals("authenticity")) {
                            final String[] ADDITIONALOPTIONS3 = {"xmlvalidation",}; 
                            CommandOptions options2 = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS3));
                            i = options2.parseOptions(i, args);
                            if (i!=args.length) {
                                throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS] [RUNTIME-NAME] APP-NAME ENVIRONMENT VERSION {2} {3} [OPTIONS]", //$NON-NLS-1$
                                        "app", "version", "disable", "authenticity"));//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                            }
                            runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                            doDisableAppVersionAuthenticity(runtime, appName, environment, version, options2.xmlValidation, httpclient, cp);
                            return;
                        }
                    } else if (verb2.equals("reset") && i<args.length) {
                        String object2 = args[i++];
                        if (object2.equals("authenticity")) {
                            final String[] ADDITIONALOPTIONS3 = {"xmlvalidation",}; 
                            CommandOptions options2 = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS3));
                            i = options2.parseOptions(i, args);
                            if (i!=args.length) {
                                throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS] [RUNTIME-NAME] APP-NAME ENVIRONMENT VERSION {2} {3} [OPTIONS]", //$NON-NLS-1$
                                        "app", "version", "reset", "authenticity"));//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                            }
                            runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                            doResetAppVersionAuthenticity(runtime, appName, environment, version, options2.xmlValidation, httpclient, cp);
                            return;
                        }
                    }
                } else {
                    // App-level forms: "app [OPTIONS] [RUNTIME-NAME] APP-NAME show|set|delete
                    // license-config". An app named "version" reaches this branch only when a
                    // runtime is given, for example "app rt1 version show license-config". Without
                    // a runtime, "version" selects the branch above.
                    CommandOptions options = new CommandOptions(Collections.<String>emptySet());
                    int i = options.parseOptions(1, args);
                    String runtime;
                    if (i+1<args.length && 
                            (args[i+1].equals("show") 
                                || args[i+1].equals("set")
                                || args[i+1].equals("delete"))) {
                        runtime = getRuntime(cfg);
                    } else if (i+2<args.length && 
                    (args[i+2].equals("show")
                                || args[i+2].equals("set")
                                || args[i+2].equals("delete"))) {
                        runtime = args[i++];
                    } else {
                        throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} [OPTIONS] [RUNTIME-NAME] APP-NAME {1} ...", //$NON-NLS-1$
                                "app", "{show|set|delete}")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    String appName = args[i++];
                    String verb2 = args[i++];
                    if (verb2.equals("show") && i<args.length) {
                        String object2 = args[i++];
                        if (object2.equals("license-config")) {
                            final String[] ADDITIONALOPTIONS3 = {"xml", "xmlvalidation"}; 
                            CommandOptions options2 = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS3));
                            i = options2.parseOptions(i, args);
                            if (i!=args.length) {
                                throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} [OPTIONS] [RUNTIME-NAME] APP-NAME {1} {2} [OPTIONS]", //$NON-NLS-1$
                                        "app", "show", "license-config"));//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            }
                            runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                            doShowAppLicenseConfig(runtime, appName, options2.xml, options2.xmlValidation, httpclient, cp);
                            return;
                        }
                    }
                    // This is a plain if rather than else-if, but verb2 can equal only one of
                    // show, set and delete, so at most one of these branches runs.
                    if (verb2.equals("set") && i<args.length) {
                        String object2 = args[i++];
                        if (object2.equals("license-config")) {
                            final String[] ADDITIONALOPTIONS3 = {"xmlvalidation", }; 
                            CommandOptions options2 = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS3));
                            i = options2.parseOptions(i, args);
                            // Exactly two words, APP-TYPE and LICENSE-TYPE, must remain after the
                            // options.
                            if (i+2!=args.length) {
                                throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} [OPTIONS] [RUNTIME-NAME] APP-NAME {1} {2} [OPTIONS] APP-TYPE LICENSE-TYPE", //$NON-NLS-1$
                                        "app", "set", "license-config"));//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            }
                            String appType = args[i++];  
                            
                            // APP-TYPE is upper-cased with Locale.US, checked and sent
                            // upper-cased, so "b2c" is sent as "B2C". The error message shows the
                            // upper-cased word.
                            String appTypeU = appType.toUpperCase(Locale.US);
                            if (!(appTypeU.equals("B2C") || appTypeU.equals("B2E"))) { 
                                throw new CommandException(MessageFormat.format("Invalid argument. APP-TYPE should be one of ''{0}'', ''{1}'': {2}", //$NON-NLS-1$
                                        "B2C","B2E",appTypeU)); 
                            }
                            
                            String licenseType = args[i++];
                            // LICENSE-TYPE follows the same rule: it is matched case-insensitively
                            // and sent upper-cased, so "non_production" is sent as
                            // "NON_PRODUCTION".
                            String licenseTypeU = licenseType.toUpperCase(Locale.US);
                            if (!(licenseTypeU.equals("APPLICATION") 
                                    || licenseTypeU.equals("ADDITIONAL_BRAND_DEPLOYMENT") 
                                    || licenseTypeU.equals("NON_PRODUCTION"))) { 
                                throw new CommandException(MessageFormat.format("Invalid argument. LICENSE-TYPE should be one of ''{0}'', ''{1}'', ''{2}'': {3}", //$NON-NLS-1$
                                        "APPLICATION","ADDITIONAL_BRAND_DEPLOYMENT","NON_PRODUCTION",licenseTypeU)); 
                            }
                            
                            runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                            doSetAppLicenseConfig(runtime, appName, appTypeU, licenseTypeU, options2.xmlValidation, httpclient, cp);
                            return;
                        }
                    } else if (verb2.equals("delete") && i<args.length) {
                        String object2 = args[i++];
                        if (object2.equals("license-config")) {
                            final String[] ADDITIONALOPTIONS3 = {"xmlvalidation",}; 
                            CommandOptions options2 = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS3));
                            i = options2.parseOptions(i, args);
                            if (i!=args.length) {
                                throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} [OPTIONS] [RUNTIME-NAME] APP-NAME {1} {2} [OPTIONS]", //$NON-NLS-1$
                                        "app", "delete", "license-config"));//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            }
                            runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                            doDeleteAppLicenseConfig(runtime, appName, options2.xmlValidation, httpclient, cp);
                            return;
                        }
                    }
                }
            } else if (verb.equals("device")) {
                CommandOptions options = new CommandOptions(Collections.<String>emptySet());
                int i = options.parseOptions(1, args);
                String runtime;
                // Device forms: "device [OPTIONS] [RUNTIME-NAME] ID get|set ...". The runtime is
                // detected by the position of "get" or "set", as for adapters.
                if (    i+1<args.length && (args[i+1].equals("get") 
                                            || args[i+1].equals("set"))) {
                    runtime = getRuntime(cfg);
                } else if (i+2<args.length && (args[i+2].equals("get")
                                                ||args[i+2].equals("set"))) {
                    runtime = args[i++];
                } else {
                    throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} [OPTIONS] [RUNTIME-NAME] ID {1} ...", //$NON-NLS-1$
                            "device", "{get|set}")); //$NON-NLS-1$ //$NON-NLS-2$
                }
                String id = args[i++];
                String verb2 = args[i++];
                // No "get" object is implemented. Such commands fall through to the "Invalid
                // command" error.
                if (verb2.equals("get") && i<args.length) {
                    //  device ID get ...: nothing is supported here
                } else if (verb2.equals("set") && i<args.length) {
                    String object2 = args[i++];
                    if (object2.equals("status")) {
                        final String[] ADDITIONALOPTIONS3 = {"xmlvalidation"}; 
                        CommandOptions options2 = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS3));
                        i = options2.parseOptions(i, args);
                        if (i+1!=args.length) {
                            throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} [OPTIONS] [RUNTIME-NAME] ID {1} {2} [OPTIONS] NEW-STATUS", //$NON-NLS-1$
                                    "device", "set", "status"));//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        } 
                        String status = args[i];  
                        
                        // NEW-STATUS is upper-cased with Locale.US, and statusU is what gets sent.
                        // The error message echoes the word as typed.
                        String statusU = status.toUpperCase(Locale.US);
                        if (!(statusU.equals("ACTIVE") 
                                || statusU.equals("LOST") 
                                || statusU.equals("STOLEN") 
                                || statusU.equals("EXPIRED") 
                                || statusU.equals("DISABLED"))) { 
                            throw new CommandException(MessageFormat.format("Invalid argument. NEW-STATUS should be one of {0}, {1}, {2}, {3}, {4}: {5}", //$NON-NLS-1$
                                    "ACTIVE","LOST","STOLEN","EXPIRED","DISABLED",status)); 
                        }
                        
                        runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                        doSetDeviceStatus(runtime, id, statusU, options2.xmlValidation, httpclient, cp);
                        return;
                    } else if (object2.equals("appstatus")) {
                        final String[] ADDITIONALOPTIONS3 = {"xmlvalidation", }; 
                        CommandOptions options2 = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS3));
                        i = options2.parseOptions(i, args);
                        if (i+2!=args.length) {
                            throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} [OPTIONS] [RUNTIME-NAME] ID {1} {2} [OPTIONS] APP-NAME NEW-STATUS", //$NON-NLS-1$
                                    "device", "set", "appstatus"));//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        }
                        
                        String appName = args[i++];
                        
                        String status = args[i++];  
                        
                        // The app status follows the same rule: it is matched case-insensitively,
                        // and ENABLED or DISABLED is sent upper-cased.
                        String statusU = status.toUpperCase(Locale.US);
                        if (!(statusU.equals("ENABLED") 
                                || statusU.equals("DISABLED"))) { 
                            throw new CommandException(MessageFormat.format("Invalid argument. NEW-STATUS should be one of {0}, {1}: {2}", //$NON-NLS-1$
                                    "ENABLED","DISABLED",status)); 
                        }
                        
                        runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                        doSetDeviceAppStatus(runtime, id, appName, statusU, options2.xmlValidation, httpclient, cp);
                        return;
                    }
                }
            } 
        }
        // This is reached both by "unlock" and by every command that no branch above accepted.
        // Only "unlock" returns from here.
        if (args.length >= 1) {
            String verb = args[0];
            if (verb.equals("unlock")) {
                final String[] ADDITIONALOPTIONS2 = {"xmlvalidation",}; 
                CommandOptions options = new CommandOptions(Arrays.asList(ADDITIONALOPTIONS2));
                int i = options.parseOptions(1, args);
                if (i<args.length) {
                    throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} [OPTIONS]", //$NON-NLS-1$
                            "unlock")); //$NON-NLS-1$ 
                }
                doUnlock(options.xmlValidation, httpclient, cp);
                return;
            }
        }
        
        {
            // The words are rejoined with single spaces for the message, so the original spacing
            // and quoting are not shown. An empty args array gives "Invalid command: ".
            StringBuilder commandLine = new StringBuilder();
            for (int i = 0; i < args.length; i++) {
                if (i > 0) {
                    commandLine.append(" "); //$NON-NLS-1$
                }
                commandLine.append(args[i]);
            }
            throw new CommandException(MessageFormat.format("Invalid command: {0}", commandLine.toString())); //$NON-NLS-1$
        }
    }



  /*
   * Text front end for the administration commands. Each static helper builds one command object and
   * runs it with the given HTTP client and connection parameters. It then either writes the server's
   * XML to standard output or turns the response into a text table. Exceptions from the commands and
   * the REST layer pass to the caller unchanged.
   */

    //--- Static helpers for each command

    private static void doShowInfo(boolean xml, String xmlValidation, CloseableHttpClient client, ConnectionParams cp)
    throws CommandException, RESTException, IOException {
        // In XML mode the response is streamed straight to standard output. Otherwise it is parsed
        // to a DOM, and three attributes of the root element form a single row.
        GetXMLInterface command = new ShowInfo();
        if (xml) {
            command.execute(GetXMLInterface.getSystemOutForXML(), xmlValidation, client, cp);
        }
        else {
            Element configElement = command.executeToDOMRootElement(xmlValidation, client, cp);
            DefaultTableColumnModel columns = new DefaultTableColumnModel();
            columns.addColumn(new TextTableColumn("User name", 8));
            columns.addColumn(new TextTableColumn("MFP administration services version", 7));
            columns.addColumn(new TextTableColumn("MFP administration services build version", 7));
            TextTableModel table = new TextTableModel(columns);
            table.addRow(new String[] {
                configElement.getAttribute("userName"),
                configElement.getAttribute("productVersion"),
                configElement.getAttribute("mfpAdminVersion")
            });
            new TextTableRenderer().print(table, System.out);
        }
    }

    private static void doShowGlobalConfig(boolean xml, String xmlValidation, CloseableHttpClient client, ConnectionParams cp)
    throws CommandException, RESTException, IOException {
        GetXMLInterface command = new ShowGlobalConfig();
        // The branches are in the opposite order from the other helpers: table mode comes first,
        // and XML mode is handled in the else branch.
        if (!xml) {
            Element globalConfigElement = command.executeToDOMRootElement(xmlValidation, client, cp);
            DefaultTableColumnModel columns = new DefaultTableColumnModel();
            columns.addColumn(new TextTableColumn("Topology", 8));
            columns.addColumn(new TextTableColumn("iOS edition", 5));
            columns.addColumn(new TextTableColumn("Audit enabled", 5));
            columns.addColumn(new TextTableColumn("Push enabled", 5));
            columns.addColumn(new TextTableColumn("Status of push confidential clients", 2));
            columns.addColumn(new TextTableColumn("Swagger URL", 0));
            columns.addColumn(new TextTableColumn("Analytics console URL", 0));
            TextTableModel table = new TextTableModel(columns);
            String iosEdition = globalConfigElement.getAttribute("iosEdition");
            // DOM getAttribute returns "" for an absent attribute, so a response without
            // iosEdition is shown as "false". The other attributes of this row are shown as ""
            // when absent.
            if (iosEdition.equals(""))
                iosEdition = "false";
            // Remains null when the response has no analyticsConsoleUrls element with an
            // analyticsConsoleUrl child. The last table cell is then null, not "".
            String analyticsConsoleURL = null;
            NodeList globalConfigChildren = globalConfigElement.getChildNodes();
            int globalConfigChildrenCount = globalConfigChildren.getLength();
            for (int i = 0; i < globalConfigChildrenCount; i++) {
                Node globalConfigChild = globalConfigChildren.item(i);
                if (globalConfigChild instanceof Element && "analyticsConsoleUrls".equals(globalConfigChild.getNodeName())) {
                    Element analyticsConsoleUrlsElement = (Element) globalConfigChild;
                    NodeList analyticsConsoleUrlsChildren = analyticsConsoleUrlsElement.getChildNodes();
                    int analyticsConsoleUrlsChildrenCount = analyticsConsoleUrlsChildren.getLength();
                    for (int j = 0; j < analyticsConsoleUrlsChildrenCount; j++) {
                        Node analyticsConsoleUrlsChild = analyticsConsoleUrlsChildren.item(j);
                        if (analyticsConsoleUrlsChild instanceof Element && "analyticsConsoleUrl".equals(analyticsConsoleUrlsChild.getNodeName())) {
                            Element analyticsConsoleUrlElement = (Element) analyticsConsoleUrlsChild;
                            analyticsConsoleURL = analyticsConsoleUrlElement.getAttribute("url");
                            break;
                        }
                    }
                    // getAttribute never returns null, so once one analyticsConsoleUrl element has
                    // been seen the outer scan stops too, even if its url is empty. A later
                    // analyticsConsoleUrls element is examined only when an earlier one had no
                    // analyticsConsoleUrl child.
                    if (analyticsConsoleURL != null)
                        break;
                }
            }
            // The seven cells must stay in the same order as the seven columns added above.
            table.addRow(new String[] {
                globalConfigElement.getAttribute("topology"),
                iosEdition,
                globalConfigElement.getAttribute("auditEnabled"),
                globalConfigElement.getAttribute("pushEnabled"),
                globalConfigElement.getAttribute("pushConfidentialClientsStatus"),
                globalConfigElement.getAttribute("swaggerUrl"),
                analyticsConsoleURL
            });
            new TextTableRenderer().print(table, System.out);
        }
        else {
            command.execute(GetXMLInterface.getSystemOutForXML(), xmlValidation, client, cp);
        }
    }

    private static void doShowDiagnostics(boolean xml, String xmlValidation, CloseableHttpClient client, ConnectionParams cp)
    throws CommandException, RESTException, IOException {
        GetXMLInterface command = new ShowDiagnostics();
        if (xml) {
            command.execute(GetXMLInterface.getSystemOutForXML(), xmlValidation, client, cp);
        }
        else {
            Element diagnosticsElement = command.executeToDOMRootElement(xmlValidation, client, cp);
            DefaultTableColumnModel columns = new DefaultTableColumnModel();
            columns.addColumn(new TextTableColumn("AdminDB status", 8));
            columns.addColumn(new TextTableColumn("Live update / configuration service status", 8));
            columns.addColumn(new TextTableColumn("Push status", 8));
            TextTableModel table = new TextTableModel(columns);
            // Empty defaults leave a cell blank when the response lacks that child element. If a
            // child name occurs more than once, the status of the last one is shown.
            String adminDBStatus = "";
            String configServiceStatus = "";
            String pushDiagnosticStatus = "";
            // Only element children are looked at; text and other node types between them are
            // skipped. Unknown element names are ignored.
            NodeList diagnosticsChildren = diagnosticsElement.getChildNodes();
            int diagnosticsChildrenCount = diagnosticsChildren.getLength();
            for (int i = 0; i < diagnosticsChildrenCount; i++) {
                Node diagnosticsChild = diagnosticsChildren.item(i);
                if (diagnosticsChild instanceof Element) {
                    if ("adminDB".equals(diagnosticsChild.getNodeName())) {
                        adminDBStatus = ((Element) diagnosticsChild).getAttribute("status");
                    }
                    else if ("configService".equals(diagnosticsChild.getNodeName())) {
                        configServiceStatus = ((Element) diagnosticsChild).getAttribute("status");
                    }
                    else if ("pushDiagnostic".equals(diagnosticsChild.getNodeName())) {
                        pushDiagnosticStatus = ((Element) diagnosticsChild).getAttribute("status");
                    }
                }
            }
            table.addRow(new String[] {
                adminDBStatus,
                configServiceStatus,
                pushDiagnosticStatus
            });
            new TextTableRenderer().print(table, System.out);
        }
    }

    private static void doShowVersions(boolean xml, String xmlValidation, CloseableHttpClient client, ConnectionParams cp)
    throws CommandException, RESTException, IOException {
        GetXMLInterface command = new ShowVersions();
        if (xml) {
            command.execute(GetXMLInterface.getSystemOutForXML(), xmlValidation, client, cp);
        }
        else {
            // Versions are printed as labelled lines, not as a table.
            Element versionsElement = command.executeToDOMRootElement(xmlValidation, client, cp);
            // Absent attributes come back as "", so the matching printed line then ends with "= ".
            String mfpadmVersion = versionsElement.getAttribute("mfpadmVersion");
            String productVersion = versionsElement.getAttribute("productVersion");
            String mfpAdminVersion = versionsElement.getAttribute("mfpAdminVersion");
            System.out.println("mfpadm version (the exact MobileFirst Server version number from which mfp-ant-deployer.jar is taken) = " + mfpadmVersion);
            System.out.println("MobileFirst administration services version (the exact MobileFirst Server version number from which mfp-admin-service.war is taken) = " + productVersion);
            System.out.println("MobileFirst administration services build version (the exact build version number of mfp-admin-service.war alone) = " + mfpAdminVersion);
        }
    }

    /**
     * Takes no xml flag because this helper produces no output of its own. Failures surface only
     * as exceptions.
     */
    private static void doUnlock(String xmlValidation, CloseableHttpClient client, ConnectionParams cp)
    throws CommandException, RESTException, IOException {
        Unlock command = new Unlock();
        command.execute(xmlValidation, client, cp);
    }

    private static void doListRuntimes(boolean inDatabase, boolean xml, String xmlValidation, CloseableHttpClient client, ConnectionParams cp)
    throws CommandException, RESTException, IOException {
        // inDatabase is handed to the command unchanged. The table below is the same whichever way
        // it is set.
        GetXMLInterface command = new ListRuntimes(inDatabase);
        if (xml) {
            command.execute(GetXMLInterface.getSystemOutForXML(), xmlValidation, client, cp);
        }
        else {
            Element projectconfigurationElement = command.executeToDOMRootElement(xmlValidation, client, cp);
            DefaultTableColumnModel columns = new DefaultTableColumnModel();
            columns.addColumn(new TextTableColumn("Name", 8));
            columns.addColumn(new TextTableColumn("Running", 5));
            columns.addColumn(new TextTableColumn("Sync status", 2));
            TextTableModel table = new TextTableModel(columns);
            NodeList projectconfigurationChildren = projectconfigurationElement.getChildNodes();
            int projectconfigurationChildrenCount = projectconfigurationChildren.getLength();
            for (int i = 0; i < projectconfigurationChildrenCount; i++) {
                Node projectconfigurationChild = projectconfigurationChildren.item(i);
                // Only direct children are examined: project elements under projects elements
                // under the root. Each project adds one row in document order, and every projects
                // element contributes. With no project elements no rows are added.
                if (projectconfigurationChild instanceof Element && "projects".equals(projectconfigurationChild.getNodeName())) {
                    Element projectsElement = (Element) projectconfigurationChild;
                    NodeList projectsChildren = projectsElement.getChildNodes();
                    int projectsChildrenCount = projectsChildren.getLength();
                    for (int j = 0; j < projectsChildrenCount; j++) {
                        Node projectsChild = projectsChildren.item(j);
                        if (projectsChild instanceof Element && "project".equals(projectsChild.getNodeName())) {
                            Element projectElement = (Element) projectsChild;
                            table.addRow(new String[] {
                                projectElement.getAttribute("name"),
                                projectElement.getAttribute("running"),
                                projectElement.getAttribute("synchronizationStatus")
                            });
                        }
                    }
                }
            }
            new TextTableRenderer().print(table, System.out);
        }
    }

    private static void doShowRuntime(String runtime, boolean xml, String xmlValidation, CloseableHttpClient client, ConnectionParams cp)
    throws CommandException, RESTException, IOException {
        GetXMLInterface command = new ShowRuntime(runtime);
        if (xml) {
            command.execute(GetXMLInterface.getSystemOutForXML(), xmlValidation, client, cp);
        }
        else {
            // A single runtime gives exactly one row built from attributes of the root element.
            Element runtimeElement = command.executeToDOMRootElement(xmlValidation, client, cp);
            DefaultTableColumnModel columns = new DefaultTableColumnModel();
            columns.addColumn(new TextTableColumn("Name", 8));
            columns.addColumn(new TextTableColumn("# adapters", 1));
            columns.addColumn(new TextTableColumn("# apps", 1));
            columns.addColumn(new TextTableColumn("Running", 5));
            columns.addColumn(new TextTableColumn("Sync status", 2));
            TextTableModel table = new TextTableModel(columns);
            table.addRow(new String[] {
                runtimeElement.getAttribute("name"),
                runtimeElement.getAttribute("numberOfAdapters"),
                runtimeElement.getAttribute("numberOfApplications"),
                runtimeElement.getAttribute("running"),
                runtimeElement.getAttribute("synchronizationStatus")
            });
            new TextTableRenderer().print(table, System.out);
        }
    }

    /**
     * condition is passed unchanged to DeleteRuntime. This helper neither checks it nor prints
     * anything.
     */
    private static void doDeleteRuntime(String runtime, String condition, String xmlValidation, CloseableHttpClient client, ConnectionParams cp)
    throws CommandException, RESTException {
        ActionClient command = new DeleteRuntime(runtime, condition);
        command.execute(xmlValidation, client, cp);
    }

    private static void doShowUserConfig(String runtime, boolean xml, String xmlValidation, CloseableHttpClient client, ConnectionParams cp)
    throws CommandException, RESTException, IOException {
        GetJSONOrXMLInterface command = new ShowUserConfig(runtime);
        // User configuration has no table form. The xml flag selects both the output appendable
        // and the format requested, and the response is written out as received.
        command.execute(GetJSONOrXMLInterface.getSystemOutAppendable(xml), xml, xmlValidation, client, cp);
    }

    /**
     * Overload that sends a whole user configuration from a file; the next overload sets a single
     * property to one value.
     */
    private static void doSetUserConfig(String runtime, File file, String xmlValidation, CloseableHttpClient client, ConnectionParams cp)
    throws CommandException, RESTException {
        ActionInterface command = new SetUserConfig(runtime, file);
        command.execute(xmlValidation, client, cp);
    }

    /**
     * property and value go to the command as given; no check is made here.
     */
    private static void doSetUserConfig(String runtime, String property, String value, String xmlValidation, CloseableHttpClient client, ConnectionParams cp)
    throws CommandException, RESTException {
        ActionInterface command = new SetUserConfigProperty(runtime, property, value);
        command.execute(xmlValidation, client, cp);
    }

    private static void doShowConfidentialClients(String runtime, boolean xml, String xmlValidation, CloseableHttpClient client, ConnectionParams cp)
    throws CommandException, RESTException, IOException {
        GetJSONOrXMLInterface command = new ShowConfidentialClients(runtime);
        if (xml) {
            // Both branches pass true so the server answers in XML. The table branch below needs
            // XML because it parses the returned string into a DOM.
            command.execute(GetXMLInterface.getSystemOutForXML(), true, xmlValidation, client, cp);
        }
        else {
            // Here the response comes back as a string instead of being written out, so it can be
            // converted to a DOM root element before the table is built.
            String confidentialClientsString = command.execute(true, xmlValidation, client, cp);
            Element confidentialClientsElement = RESTClient.convertStringToDOMRootElement(confidentialClientsString);
            DefaultTableColumnModel columns = new DefaultTableColumnModel();
            columns.addColumn(new TextTableColumn("ID", 0));
            columns.addColumn(new TextTableColumn("Display name", 0));
            columns.addColumn(new TextTableColumn("Allowed scope", 0));
            TextTableModel table = new TextTableModel(columns);
            NodeList confidentialClientsChildren = confidentialClientsElement.getChildNodes();
            int confidentialClientsChildrenCount = confidentialClientsChildren.getLength();
            for (int i = 0; i < confidentialClientsChildrenCount; i++) {
                Node confidentialClientsChild = confidentialClientsChildren.item(i);
                if (confidentialClientsChild instanceof Element && "clients".equals(confidentialClientsChild.getNodeName())) {
                    Element clientsElement = (Element) confidentialClientsChild;
                    NodeList clientsChildren = clientsElement.getChildNodes();
                    int clientsChildrenCount = clientsChildren.getLength();
                    for (int j = 0; j < clientsChildrenCount; j++) {
                        Node clientsChild = clientsChildren.item(j);
                        // Only client elements directly under clients produce rows, one per
                        // client, in document order.
                        if (clientsChild instanceof Element && "client".equals(clientsChild.getNodeName())) {
                            Element clientElement = (Element) clientsChild;
                            table.addRow(new String[] {
                                clientElement.getAttribute("id"),
                                clientElement.getAttribute("displayName"),
                                clientElement.getAttribute("allowedScope")
                            });
                        }
                    }
                }
            }
            new TextTableRenderer().print(table, System.out);
        }
    }

    /**
     * Sends the confidential clients held in the file. This helper prints nothing.
     */
    private static void doSetConfidentialClients(String runtime, File file, String xmlValidation, CloseableHttpClient client, ConnectionParams cp)
    throws CommandException, RESTException {
        ActionInterface command = new SetConfidentialClients(runtime, file);
        command.execute(xmlValidation, client, cp);
    }

    /**
     * The id, display name, secret and allowed scope are handed to the command as given, and none
     * of them is printed here.
     */
    private static void doSetConfidentialClientsRule(String runtime, String id, String displayName, String secret, String allowedScope, String xmlValidation, CloseableHttpClient client, ConnectionParams cp)
    throws CommandException, RESTException {
        ActionInterface command = new SetConfidentialClientsRule(runtime, id, displayName, secret, allowedScope);
        command.execute(xmlValidation, client, cp);
    }

    /**
     * runtime also selects which pk child supplies each row's ServerID, so it must match
     * projectName values in the response exactly.
     */
    private static void doListFarmMembers(String runtime, boolean xml, String xmlValidation, CloseableHttpClient client, ConnectionParams cp)
    throws CommandException, RESTException, IOException {
        GetXMLInterface command = new ListFarmMembers(runtime);
        if (xml) {
            command.execute(GetXMLInterface.getSystemOutForXML(), xmlValidation, client, cp);
        }
        else {
            Element farmMembersElement = command.executeToDOMRootElement(xmlValidation, client, cp);
            DefaultTableColumnModel columns = new DefaultTableColumnModel();
            columns.addColumn(new TextTableColumn("ServerID", 0));
            columns.addColumn(new TextTableColumn("Type", 7));
            columns.addColumn(new TextTableColumn("Host name", 0));
            columns.addColumn(new TextTableColumn("Port", 0));
            columns.addColumn(new TextTableColumn("Tomcat port", 0));
            columns.addColumn(new TextTableColumn("User", 0));
            columns.addColumn(new TextTableColumn("Last heart beat", 0));
            columns.addColumn(new TextTableColumn("Status", 0));
            TextTableModel table = new TextTableModel(columns);
            NodeList farmMembersChildren = farmMembersElement.getChildNodes();
            int farmMembersChildrenCount = farmMembersChildren.getLength();
            for (int i = 0; i < farmMembersChildrenCount; i++) {
                Node farmMembersChild = farmMembersChildren.item(i);
                if (farmMembersChild instanceof Element && "nodes".equals(farmMembersChild.getNodeName())) {
                    Element nodesElement = (Element) farmMembersChild;
                    NodeList nodesChildren = nodesElement.getChildNodes();
                    int nodesChildrenCount = nodesChildren.getLength();
                    for (int j = 0; j < nodesChildrenCount; j++) {
                        Node nodesChild = nodesChildren.item(j);
                        // One row per node element, in document order. Only the serverId comes
                        // from a child element; the other cells are attributes of the node itself.
                        if (nodesChild instanceof Element && "node".equals(nodesChild.getNodeName())) {
                            Element nodeElement = (Element) nodesChild;
                            // Stays null when no pk child names this runtime as its projectName,
                            // and the row is then added with a null ServerID cell. When several pk
                            // children match, the first one wins.
                            String serverId = null;
                            NodeList nodeChildren = nodeElement.getChildNodes();
                            int nodeChildrenCount = nodeChildren.getLength();
                            for (int k = 0; k < nodeChildrenCount; k++) {
                                Node nodeChild = nodeChildren.item(k);
                                if (nodeChild instanceof Element && "pk".equals(nodeChild.getNodeName())) {
                                    Element pkElement = (Element) nodeChild;
                                    // runtime must not be null here, or this call throws
                                    // NullPointerException for any node that has a pk child.
                                    if (runtime.equals(pkElement.getAttribute("projectName"))) {
                                        serverId = pkElement.getAttribute("serverId");
                                        break;
                                    }
                                }
                            }
                            table.addRow(new String[] {
                                serverId,
                                nodeElement.getAttribute("appServerType"),
                                nodeElement.getAttribute("host"),
                                nodeElement.getAttribute("port"),
                                nodeElement.getAttribute("tomcatPort"),
                                nodeElement.getAttribute("adminUser"),
                                nodeElement.getAttribute("heartbeatTime"),
                                nodeElement.getAttribute("status")
                            });
                        }
                    }
                }
            }
            new TextTableRenderer().print(table, System.out);
        }
    }

    /**
     * force is passed through to RemoveFarmMember unchanged. Nothing is printed on success.
     */
    private static void doRemoveFarmMember(String runtime, String serverId, boolean force, String xmlValidation, CloseableHttpClient client, ConnectionParams cp)
    throws CommandException, RESTException {
        ActionClient command = new RemoveFarmMember(runtime, serverId, force);
        command.execute(xmlValidation, client, cp);
    }


  /*
   * Command-line helpers, one per admin operation. Each builds one command object from the given
   * runtime and names, and runs it with the caller's HTTP client and connection parameters. The
   * caller keeps ownership of the client; none of these methods closes it.
   */

	/**
	 * When xml is true, the server's XML goes to standard output as returned. Otherwise the
	 * response is parsed into a DOM and shown as a text table. The same branching is used by the
	 * other show and list helpers.
	 */
	private static void doListAdapters(String runtime, boolean xml, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException, IOException {
        GetXMLInterface command = new ListAdapters(runtime);
        if (xml) {
            command.execute(GetXMLInterface.getSystemOutForXML(), xmlValidation, httpClient, cp);
        } else {
            // Parsing to a DOM root element is needed only for the table view; the raw XML branch
            // never builds a DOM.
            Element adaptersElement = command.executeToDOMRootElement(xmlValidation, httpClient, cp);
            DefaultTableColumnModel columns = new DefaultTableColumnModel();
            columns.addColumn(new TextTableColumn("Name", 8));
            columns.addColumn(new TextTableColumn("Deploy time", 24));
            TextTableModel table = new TextTableModel(columns);
            NodeList adaptersChildren = adaptersElement.getChildNodes();
            // The child count is read once before the loop. This is sound because the DOM is only
            // read here, never modified, while the loop runs.
            for (int i = 0, adaptersChildrenCount = adaptersChildren.getLength(); i < adaptersChildrenCount; i++) {
                Node adaptersChild = adaptersChildren.item(i);
                // Only direct element children named "items" are examined. Whitespace text nodes
                // and comments fail the instanceof check and are skipped, and elements with other
                // names are ignored rather than rejected.
                if (adaptersChild instanceof Element && "items".equals(adaptersChild.getNodeName())) {
                    Element itemsElement = (Element) adaptersChild;
                    NodeList itemsChildren = itemsElement.getChildNodes();
                    for (int j = 0, itemsChildrenCount = itemsChildren.getLength(); j < itemsChildrenCount; j++) {
                        Node itemsChild = itemsChildren.item(j);
                        // Only "item" elements directly under "items" become rows. If there are
                        // several "items" siblings, their items are all collected into the same
                        // table in document order.
                        if (itemsChild instanceof Element && "item".equals(itemsChild.getNodeName())) {
                            Element itemElement = (Element) itemsChild;
                            // Element.getAttribute returns an empty string, not null, when the
                            // attribute is missing. A missing name or deploy time therefore prints
                            // as a blank cell instead of failing.
                            table.addRow(new String[] { itemElement.getAttribute("name"), itemElement.getAttribute("deployTime") });
                        }
                    }
                }
            }
            // The table is printed even when no rows were added, so an empty result still shows
            // the header.
            new TextTableRenderer().print(table, System.out);
        }
    }

    private static void doDeployAdapter(String runtime, File file, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException {
        ActionClient command = new DeployAdapter(runtime, file);
        command.execute(xmlValidation, httpClient, cp);
    }

	private static void doShowAdapter(String runtime, String adapterName, boolean xml, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException, IOException {
        GetXMLInterface command = new ShowAdapter(runtime, adapterName);
        if (xml) {
            command.execute(GetXMLInterface.getSystemOutForXML(), xmlValidation, httpClient, cp);
        } else {
            Element adapterElement = command.executeToDOMRootElement(xmlValidation, httpClient, cp);
            DefaultTableColumnModel columns = new DefaultTableColumnModel();
            columns.addColumn(new TextTableColumn("Deploy time", 24));
            TextTableModel table = new TextTableModel(columns);
            // The table always has exactly one row, taken from attributes of the root element. No
            // child elements are read.
            table.addRow(new String[] { adapterElement.getAttribute("deployTime") });
            new TextTableRenderer().print(table, System.out);
        }
    }

	private static void doDeleteAdapter(String runtime, String adapterName, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException {
        ActionClient command = new DeleteAdapter(runtime, adapterName);
        command.execute(xmlValidation, httpClient, cp);
    }

    /**
     * A null destination streams the binary content to standard output. Otherwise it is written to
     * the named file, so a relative path resolves against the working directory.
     */
    private static void doGetAdapterContent(String runtime, String adapterName, String destination, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException, IOException {
        GetBinaryClient command = new GetAdapterContent(runtime, adapterName);
        // Null is the only value that selects standard output. An empty string is still passed on
        // to the File constructor.
        if (destination != null) {
            command.execute(new File(destination), httpClient, cp);
        } else {
            command.execute(System.out, httpClient, cp);
        }
    }

	private static void doGetAdapterBinary(String runtime, String adapterName, String destination, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException, IOException {
        GetBinaryClient command = new GetAdapterBinary(runtime, adapterName);
        if (destination != null) {
            command.execute(new File(destination), httpClient, cp);
        } else {
            command.execute(System.out, httpClient, cp);
        }
    }

	/**
	 * Unlike the other show helpers, this one does no table rendering. The xml flag is handed to
	 * the command, which uses it to pick the response format, and also selects the matching stdout
	 * wrapper.
	 */
	private static void doShowAdapterUserConfig(String runtime, String adapterName, boolean xml, String xmlValidation,
			CloseableHttpClient httpClient, ConnectionParams cp) throws CommandException, RESTException, IOException {
		GetJSONOrXMLInterface command = new ShowAdapterUserConfig(runtime, adapterName);
		// Both uses of xml must stay in step; otherwise the wrapper would not match the format the
		// command produces.
		command.execute(GetJSONOrXMLInterface.getSystemOutAppendable(xml), xml, xmlValidation, httpClient, cp);
	}
	
	/**
	 * Replaces the configuration from the contents of a file. The overload below sets a single
	 * named property instead.
	 */
	private static void doSetAdapterUserConfig(String runtime, String adapterName, File file, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException {
        ActionInterface command = new SetAdapterUserConfig(runtime, adapterName, file);
        command.execute(xmlValidation, httpClient, cp);
    }
    
    /**
     * This overload has the same name as the file-based one and differs only in its parameter
     * list. Passing a File selects the other one.
     */
    private static void doSetAdapterUserConfig(String runtime, String adapterName, String property, String value, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException {
        ActionInterface command = new SetAdapterUserConfigProperty(runtime, adapterName, property, value);
        command.execute(xmlValidation, httpClient, cp);
    }
    
    /**
     * The table view walks items, item, envs, env, versions and version, matching direct children
     * by element name at each level. Elements that sit at any other depth do not appear in the
     * table.
     */
    private static void doListApps(String runtime, boolean xml, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException, IOException {
        GetXMLInterface command = new ListApps(runtime);
        if (xml) {
            command.execute(GetXMLInterface.getSystemOutForXML(), xmlValidation, httpClient, cp);
        } else {
            Element applicationsElement = command.executeToDOMRootElement(xmlValidation, httpClient, cp);
            DefaultTableColumnModel columns = new DefaultTableColumnModel();
            columns.addColumn(new TextTableColumn("Name", 8));
            columns.addColumn(new TextTableColumn("Display name", 8));
            columns.addColumn(new TextTableColumn("Environment", 4));
            columns.addColumn(new TextTableColumn("Version", 3));
            TextTableModel table = new TextTableModel(columns);
            NodeList applicationsChildren = applicationsElement.getChildNodes();
            // Each nested loop uses the same direct-child filtering as the adapter list, so
            // whitespace between elements never produces rows.
            for (int i = 0, applicationsChildrenCount = applicationsChildren.getLength(); i < applicationsChildrenCount; i++) {
                Node applicationsChild = applicationsChildren.item(i);
                if (applicationsChild instanceof Element && "items".equals(applicationsChild.getNodeName())) {
                    Element itemsElement = (Element) applicationsChild;
                    NodeList itemsChildren = itemsElement.getChildNodes();
                    for (int j = 0, itemsChildrenCount = itemsChildren.getLength(); j < itemsChildrenCount; j++) {
                        Node itemsChild = itemsChildren.item(j);
                        if (itemsChild instanceof Element && "item".equals(itemsChild.getNodeName())) {
                            Element itemElement = (Element) itemsChild;
                            NodeList itemChildren = itemElement.getChildNodes();
                            for (int k = 0, itemChildrenCount = itemChildren.getLength(); k < itemChildrenCount; k++) {
                                Node itemChild = itemChildren.item(k);
                                if (itemChild instanceof Element && "envs".equals(itemChild.getNodeName())) {
                                    Element envsElement = (Element) itemChild;
                                    NodeList envsChildren = envsElement.getChildNodes();
                                    for (int l = 0, envsChildrenCount = envsChildren.getLength(); l < envsChildrenCount; l++) {
                                        Node envsChild = envsChildren.item(l);
                                        if (envsChild instanceof Element && "env".equals(envsChild.getNodeName())) {
                                            Element envElement = (Element) envsChild;
                                            NodeList envChildren = envElement.getChildNodes();
                                            for (int m = 0, envChildrenCount = envChildren.getLength(); m < envChildrenCount; m++) {
                                                Node envChild = envChildren.item(m);
                                                if (envChild instanceof Element && "versions".equals(envChild.getNodeName())) {
                                                    Element versionsElement = (Element) envChild;
                                                    NodeList versionsChildren = versionsElement.getChildNodes();
                                                    for (int n = 0, versionsChildrenCount = versionsChildren.getLength(); n < versionsChildrenCount; n++) {
                                                        Node versionsChild = versionsChildren.item(n);
                                                        if (versionsChild instanceof Element && "version".equals(versionsChild.getNodeName())) {
                                                            Element versionElement = (Element) versionsChild;
                                                            // A row is added only at the innermost level, so
                                                            // each app gets one row per version per environment.
                                                            // Two environments with three versions each give six
                                                            // rows repeating the same name and display name. An
                                                            // app or environment without any version element
                                                            // prints no row at all.
                                                            table.addRow(new String[] { itemElement.getAttribute("name"), itemElement.getAttribute("displayName"), envElement
                                                                    .getAttribute("environment"), versionElement.getAttribute("version") });
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            new TextTableRenderer().print(table, System.out);
        }
    }

    private static void doDeployApp(String runtime, File file, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException {
        ActionClient command = new DeployApp(runtime, file);
        command.execute(xmlValidation, httpClient, cp);
    }

	/**
	 * The response root is the application itself, so the walk starts at envs instead of items.
	 */
	private static void doShowApp(String runtime, String appName, boolean xml, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException, IOException {
        GetXMLInterface command = new ShowApp(runtime, appName);
        if (xml) {
            command.execute(GetXMLInterface.getSystemOutForXML(), xmlValidation, httpClient, cp);
        } else {
            Element applicationElement = command.executeToDOMRootElement(xmlValidation, httpClient, cp);
            DefaultTableColumnModel columns = new DefaultTableColumnModel();
            columns.addColumn(new TextTableColumn("Display name", 8));
            columns.addColumn(new TextTableColumn("Environment", 4));
            columns.addColumn(new TextTableColumn("Version", 3));
            TextTableModel table = new TextTableModel(columns);
            NodeList applicationChildren = applicationElement.getChildNodes();
            for (int i = 0, applicationChildrenCount = applicationChildren.getLength(); i < applicationChildrenCount; i++) {
                Node applicationChild = applicationChildren.item(i);
                if (applicationChild instanceof Element && "envs".equals(applicationChild.getNodeName())) {
                    Element envsElement = (Element) applicationChild;
                    NodeList envsChildren = envsElement.getChildNodes();
                    for (int j = 0, envsChildrenCount = envsChildren.getLength(); j < envsChildrenCount; j++) {
                        Node envsChild = envsChildren.item(j);
                        if (envsChild instanceof Element && "env".equals(envsChild.getNodeName())) {
                            Element envElement = (Element) envsChild;
                            NodeList envChildren = envElement.getChildNodes();
                            for (int k = 0, envChildrenCount = envChildren.getLength(); k < envChildrenCount; k++) {
                                Node envChild = envChildren.item(k);
                                if (envChild instanceof Element && "versions".equals(envChild.getNodeName())) {
                                    Element versionsElement = (Element) envChild;
                                    NodeList versionsChildren = versionsElement.getChildNodes();
                                    for (int l = 0, versionsChildrenCount = versionsChildren.getLength(); l < versionsChildrenCount; l++) {
                                        Node versionsChild = versionsChildren.item(l);
                                        if (versionsChild instanceof Element && "version".equals(versionsChild.getNodeName())) {
                                            Element versionElement = (Element) versionsChild;
                                            // The display name is read from the root element, so
                                            // it repeats on every row. Like the list view, this
                                            // yields one row per environment and version, and
                                            // nothing for an environment without versions.
                                            table.addRow(new String[] { applicationElement.getAttribute("displayName"), envElement.getAttribute("environment"),
                                                    versionElement.getAttribute("version") });
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            new TextTableRenderer().print(table, System.out);
        }
    }

	private static void doDeleteApp(String runtime, String appName, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException, IOException {
        DeleteApp command = new DeleteApp(runtime, appName);
        command.execute(xmlValidation, httpClient, cp);
    }
    
	/**
	 * Environment and version, together with the app name, identify a single version. The table
	 * shows only its display name.
	 */
	private static void doShowAppVersion(String runtime, String appName, String environment, String version, boolean xml, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException, IOException {
        GetXMLInterface command = new ShowAppVersion(runtime, appName, environment, version);
        if (xml) {
            command.execute(GetXMLInterface.getSystemOutForXML(), xmlValidation, httpClient, cp);
        } else {
            Element appversionElement = command.executeToDOMRootElement(xmlValidation, httpClient, cp);
            DefaultTableColumnModel columns = new DefaultTableColumnModel();
            columns.addColumn(new TextTableColumn("Display name", 8));
            TextTableModel table = new TextTableModel(columns);
            // If the response has no displayName attribute, the single row holds an empty string.
            table.addRow(new String[] { appversionElement.getAttribute("displayName") });
            new TextTableRenderer().print(table, System.out);
        }
    }
    
    private static void doDeleteAppVersion(String runtime, String appName, String environment, String version, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException {
        ActionClient command = new DeleteAppVersion(runtime, appName, environment, version);
        command.execute(xmlValidation, httpClient, cp);
    }
    
    /**
     * In the table view, the category attribute is shown under the App type heading, and
     * licenseType under License type.
     */
    private static void doShowAppLicenseConfig(String runtime, String appName, boolean xml, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException, IOException {
        GetXMLInterface command = new ShowAppLicenseConfig(runtime, appName);
        if (xml) {
            command.execute(GetXMLInterface.getSystemOutForXML(), xmlValidation, httpClient, cp);
        } else {
            Element licenseConfigElement = command.executeToDOMRootElement(xmlValidation, httpClient, cp);
            DefaultTableColumnModel columns = new DefaultTableColumnModel();
            columns.addColumn(new TextTableColumn("App type", 3));
            columns.addColumn(new TextTableColumn("License type", 8));
            TextTableModel table = new TextTableModel(columns);
            table.addRow(new String[] { licenseConfigElement.getAttribute("category"), licenseConfigElement.getAttribute("licenseType") });
            new TextTableRenderer().print(table, System.out);
        }
    }
    
    private static void doSetAppLicenseConfig(String runtime, String appName, String appType, String licenseType, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException {
        ActionClient command = new SetAppLicenseConfig(runtime, appName, appType, licenseType);
        command.execute(xmlValidation, httpClient, cp);
    }
    
    private static void doDeleteAppLicenseConfig(String runtime, String appName, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException {
        ActionClient command = new DeleteAppLicenseConfig(runtime, appName);
        command.execute(xmlValidation, httpClient, cp);
    }

	private static void doGetAppVersionContent(String runtime, String appName, String environment, String version, String destination, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException, IOException {
        GetBinaryClient command = new GetAppVersionContent(runtime, appName, environment, version);
        if (destination != null) {
            command.execute(new File(destination), httpClient, cp);
        } else {
            command.execute(System.out, httpClient, cp);
        }
    }

    /**
     * The descriptor is fetched through the JSON command type, not the binary one. Null
     * destination handling is the same: stdout when null, otherwise a file.
     */
    private static void doGetAppVersionDescriptor(String runtime, String appName, String environment, String version, String destination, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException, IOException {
        GetJSONInterface command = new GetAppVersionDescriptor(runtime, appName, environment, version);
        if (destination != null) {
            command.execute(new File(destination), httpClient, cp);
        } else {
            command.execute(System.out, httpClient, cp);
        }
    }

    private static void doGetAppVersionWebResources(String runtime, String appName, String environment, String version, String destination, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException, IOException {
        GetBinaryClient command = new GetAppVersionWebResources(runtime, appName, environment, version);
        if (destination != null) {
            command.execute(new File(destination), httpClient, cp);
        } else {
            command.execute(System.out, httpClient, cp);
        }
    }
    
    private static void doSetAppVersionWebResources(String runtime, String appName, String environment, String version, File file, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException {
        ActionClient command = new SetAppVersionWebResources(runtime, appName, environment, version, file);
        command.execute(xmlValidation, httpClient, cp);
    }
    
    /**
     * Authenticity data is fetched as binary, so writing to standard output may emit non-text
     * bytes.
     */
    private static void doGetAppVersionAuthenticityData(String runtime, String appName, String environment, String version, String destination, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException, IOException {
        GetBinaryClient command = new GetAppVersionAuthenticityData(runtime, appName, environment, version);
        if (destination != null) {
            command.execute(new File(destination), httpClient, cp);
        } else {
            command.execute(System.out, httpClient, cp);
        }
    }
    
    private static void doSetAppVersionAuthenticityData(String runtime, String appName, String environment, String version, File file, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException {
        ActionClient command = new SetAppVersionAuthenticityData(runtime, appName, environment, version, file);
        command.execute(xmlValidation, httpClient, cp);
    }
    
    private static void doDeleteAppVersionAuthenticityData(String runtime, String appName, String environment, String version, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException {
        ActionClient command = new DeleteAppVersionAuthenticityData(runtime, appName, environment, version);
        command.execute(xmlValidation, httpClient, cp);
    }
    
    private static void doEnableAppVersionAuthenticity(String runtime, String appName, String environment, String version, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException {
        // Enable and disable share one command class; the final boolean selects the state, true
        // here.
        ActionClient command = new EnableDisableAppVersionAuthenticity(runtime, appName, environment, version, true);
        command.execute(xmlValidation, httpClient, cp);
    }
    
    private static void doDisableAppVersionAuthenticity(String runtime, String appName, String environment, String version, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException {
        // Same command as the enable helper, with false selecting the disabled state.
        ActionClient command = new EnableDisableAppVersionAuthenticity(runtime, appName, environment, version, false);
        command.execute(xmlValidation, httpClient, cp);
    }
    
    private static void doResetAppVersionAuthenticity(String runtime, String appName, String environment, String version, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException {
        ActionClient command = new ResetAppVersionAuthenticity(runtime, appName, environment, version);
        command.execute(xmlValidation, httpClient, cp);
    }

    private static void doShowKeystore(String runtime, boolean xml, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException, IOException {
        GetXMLInterface command = new ShowKeystore(runtime);
        if (xml) {
            command.execute(GetXMLInterface.getSystemOutForXML(), xmlValidation, httpClient, cp);
        } else {
            Element keystoreElement = command.executeToDOMRootElement(xmlValidation, httpClient, cp);
            DefaultTableColumnModel columns = new DefaultTableColumnModel();
            columns.addColumn(new TextTableColumn("Type", 4));
            columns.addColumn(new TextTableColumn("Size", 1));
            columns.addColumn(new TextTableColumn("Deploy time", 24));
            TextTableModel table = new TextTableModel(columns);
            table.addRow(new String[] { keystoreElement.getAttribute("type"), keystoreElement.getAttribute("size"),
                    keystoreElement.getAttribute("deployTime") });
            new TextTableRenderer().print(table, System.out);
        }
    }

    private static void doDeployKeystore(String runtime, File file, String properties, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException {
        ActionClient command = new DeployKeystore(runtime, file, properties);
        command.execute(xmlValidation, httpClient, cp);
    }

    private static void doDeleteKeystore(String runtime, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException {
        ActionClient command = new DeleteKeystore(runtime);
        command.execute(xmlValidation, httpClient, cp);
    }

    private static void doListDevices(String runtime, String query, boolean xml, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException, IOException {
        GetXMLInterface command = new ListDevices(runtime, query);
        if (xml) {
            command.execute(GetXMLInterface.getSystemOutForXML(), xmlValidation, httpClient, cp);
        } else {
            Element devicesElement = command.executeToDOMRootElement(xmlValidation, httpClient, cp);
            DefaultTableColumnModel columns = new DefaultTableColumnModel();
            columns.addColumn(new TextTableColumn("ID", 8));
            columns.addColumn(new TextTableColumn("Display name", 8));
            columns.addColumn(new TextTableColumn("User", 8));
            columns.addColumn(new TextTableColumn("Status", 6));
            TextTableModel table = new TextTableModel(columns);
            NodeList devicesChildren = devicesElement.getChildNodes();
            for (int i = 0, devicesChildrenCount = devicesChildren.getLength(); i < devicesChildrenCount; i++) {
                Node devicesChild = devicesChildren.item(i);
                if (devicesChild instanceof Element && "items".equals(devicesChild.getNodeName())) {
                    NodeList itemsChildren = devicesChild.getChildNodes();
                    for (int j = 0, itemsChildrenCount = itemsChildren.getLength(); j < itemsChildrenCount; j++) {
                        Node itemsChild = itemsChildren.item(j);
                        if (itemsChild instanceof Element && "item".equals(itemsChild.getNodeName())) {
                            Element itemElement = (Element) itemsChild;
                            table.addRow(new String[] { itemElement.getAttribute("id"), itemElement.getAttribute("displayName"),
                                    itemElement.getAttribute("userId"), itemElement.getAttribute("status") });
                        }
                    }
                }
            }
            new TextTableRenderer().print(table, System.out);
        }
    }

    private static void doRemoveDevice(String runtime, String id, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException {
        ActionClient command = new RemoveDevice(runtime, id);
        command.execute(xmlValidation, httpClient, cp);
    }

    private static void doSetDeviceStatus(String runtime, String id, String status, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException {
        ActionClient command = new SetDeviceStatus(runtime, id, status);
        command.execute(xmlValidation, httpClient, cp);
    }

    private static void doSetDeviceAppStatus(String runtime, String id, String appName, String status, String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp)
            throws CommandException, RESTException {
        ActionClient command = new SetDeviceAppStatus(runtime, id, appName, status);
        command.execute(xmlValidation, httpClient, cp);
    }

    private static void doShowAppVersionUserConfig(String runtime, String appName, String environment, String version, boolean xml, String xmlValidation,
            CloseableHttpClient httpClient, ConnectionParams cp) throws CommandException, RESTException, IOException {
        GetJSONOrXMLInterface command = new ShowAppVersionUserConfig(runtime, appName, environment, version);
        command.execute(GetJSONOrXMLInterface.getSystemOutAppendable(xml), xml, xmlValidation, httpClient, cp);
    }

    private static void doSetAppVersionUserConfig(String runtime, String appName, String environment, String version, File file, String xmlValidation,
            CloseableHttpClient httpClient, ConnectionParams cp) throws CommandException, RESTException {
        ActionInterface command = new SetAppVersionUserConfig(runtime, appName, environment, version, file);
        command.execute(xmlValidation, httpClient, cp);
    }

    private static void doSetAppVersionUserConfig(String runtime, String appName, String environment, String version, String property, String value,
            String xmlValidation, CloseableHttpClient httpClient, ConnectionParams cp) throws CommandException, RESTException {
        ActionInterface command = new SetAppVersionUserConfigProperty(runtime, appName, environment, version, property, value);
        command.execute(xmlValidation, httpClient, cp);
    }

    private static void doSetAppVersionAuthenticityValidation(String runtime, String appName, String environment, String version, String xmlValidation,
            CloseableHttpClient httpClient, ConnectionParams cp, String validationType) throws CommandException, RESTException {
        ActionClient command = new SetAppVersionAuthenticityValidationType(runtime, appName, environment, version, validationType);
        command.execute(xmlValidation, httpClient, cp);
    }
}
