package com.ibm.mfp.admin.textui;
import com.ibm.mfp.admin.commands.SetAppVersionAuthenticityValidationType;
import com.ibm.mfp.admin.restclient.ConnectionParams;
import com.ibm.mfp.admin.restclient.RESTException;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Text-mode administration client. parseAndExecuteClientCommand maps one command, already split
 * into words, onto a single do* call. Every accepted form returns from inside its branch. Anything
 * no branch accepts ends in the "Invalid command" error at the end of that method.
 */
public class MFPAdm {
    
    /** In interactive mode, commands that download binary data must redirect
     *  their output to a file (ex: adapter MyAdapter get content > TO-FILE).
     */
    private boolean interactive;
    
    
    // ===========================================================================
    // Methods for parsing the entire command and invoking appropriate functions
    // ===========================================================================
    
    static class Configuration {
        /**
         * Connection and default-runtime settings, all held as strings. In
         * parseAndExecuteClientCommand, cfg is only handed to getRuntime and promptForRuntime,
         * which supply the runtime when none is typed.
         */
        String url;
        String secure;
        boolean defaultedSecure;
        
        String user;
        String password;
        String passwordPropertyFile;
        
        // For connection timeout:
        String timeout;
        String connectTimeout;
        String socketTimeout;
        String connectionRequestTimeout;
        
        // For lock timeout:
        String lockTimeout;
        
        // default runtime
        String defaultRuntime;
    }
    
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
                        throw new CommandException(MessageFormat.format("Syntax error. Command usage: {0} {1} [OPTIONS] [RUNTIME-NAME] FILE PROPERTIES\u00cd", //$NON-NLS-1$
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
                        doShowAdapterUserConfig(runtime, adapterName, options.xml, options.xmlValidation, httpclient, cp);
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
                            doSetAdapterUserConfig(runtime, adapterName, new File(file), options.xmlValidation, httpclient, cp);
                        } else if (i+3==args.length && args[i+1].equals("=")) {
                            String property = args[i++];
                            i++; // Skip =
                            String value = args[i++];
                            runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                            doSetAdapterUserConfig(runtime, adapterName, property, value, options.xmlValidation, httpclient, cp);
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
                            doShowAppVersionUserConfig(runtime, appName, environment, version, options.xml, options.xmlValidation, httpclient, cp);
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
                            doSetAppVersionWebResources(runtime, appName, environment, version, new File(file), options.xmlValidation, httpclient, cp);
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
                            doSetAppVersionAuthenticityData(runtime, appName, environment, version, new File(file), options.xmlValidation, httpclient, cp);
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
                            doSetAppVersionAuthenticityValidation(runtime, appName, environment, version, options.xmlValidation, httpclient, cp, validationType);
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
                                doSetAppVersionUserConfig(runtime, appName, environment, version, new File(file), options.xmlValidation, httpclient, cp);
                            } else if (i+3==args.length && args[i+1].equals("=")) {
                                String property = args[i++];
                                i++; // Skip =
                                String value = args[i++];
                                runtime = promptForRuntime(runtime, cfg, httpclient, cp);
                                doSetAppVersionUserConfig(runtime, appName, environment, version, property, value, options.xmlValidation, httpclient, cp);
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
                            doDeleteAppVersionAuthenticityData(runtime, appName, environment, version, options.xmlValidation, httpclient, cp);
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
                            doEnableAppVersionAuthenticity(runtime, appName, environment, version, options.xmlValidation, httpclient, cp);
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
                            doDisableAppVersionAuthenticity(runtime, appName, environment, version, options.xmlValidation, httpclient, cp);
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
                            doResetAppVersionAuthenticity(runtime, appName, environment, version, options.xmlValidation, httpclient, cp);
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


}
