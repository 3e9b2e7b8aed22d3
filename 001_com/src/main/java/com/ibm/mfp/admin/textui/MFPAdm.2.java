package com.ibm.mfp.admin.textui;

import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.RESTClient;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Properties;
import org.apache.http.impl.client.CloseableHttpClient;

public class MFPAdm {

	private boolean interactive;
	private boolean assumeTerminal;

	private String configFile;

	private String urlOption;
	private String secureOption;
	private String timeoutOption;
	private String connectTimeoutOption;
	private String socketTimeoutOption;
	private String connectionRequestTimeoutOption;
	private String lockTimeoutOption;

	private Configuration config;

	static class Configuration {

		String url;
		String secure;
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
	
	private strictfp void parseAndValidateAndExecuteCommand(String[] command) throws Exception {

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

}
