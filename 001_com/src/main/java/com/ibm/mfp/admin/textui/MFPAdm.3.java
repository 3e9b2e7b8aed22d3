package com.ibm.mfp.admin.textui;
import java.io.PrintStream;

/**
 * Text-based administration tool for MobileFirst.
 */
public class MFPAdm {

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
}
