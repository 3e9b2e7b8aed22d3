package com.ibm.mfp.admin.textui;
import com.ibm.ralsalor.config.util.osenv.WindowsUtil;
import com.ralsalor.common.constants.WlPlatformVersion;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class MFPAdm {
  private static final String PROGRAM_NAME = "mfpadm";
  private static final String PRODUCT_NAME_BEFORE_63 = "IBM Ralsalor Server";

  /* Informative output */
  private static final String HELP_OPTION = "--help";
  private static final String VERSION_OPTION = "--version";

  private boolean verbose;
  private String helpOption;
  private String versionOption;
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

}
