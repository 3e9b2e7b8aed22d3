/*
 * Declares named message texts as public static String fields, grouped by the area that reports
 * them. At class initialization, it passes RESOURCE_BUNDLE_NAME together with Messages.class to
 * the inherited initializeMessages. No field has an initializer and none is final, so each starts
 * as null and holds whatever is later stored in it. Java runs the static block the first time code
 * reads any of these fields through Messages, so callers need no explicit setup call. The private
 * constructor means the class is used only through its static fields.
 */
package com.ibm.ralsalor.config.util;

/**
 * An accessor for accessing overridden externalized strings.
 */
public class Messages extends NLS {

    /**
     * Dotted bundle name in this class's own package. It is only handed to initializeMessages in
     * the static block, so changing it changes which bundle that call is given.
     */
    private static final String RESOURCE_BUNDLE_NAME = "com.ibm.ralsalor.config.util.messages"; //$NON-NLS-1$

    // --- Directory ---

    public static String Directory_VE_directory_not_existent;
    /**
     * If nothing stores a value in a field, reading it yields null. Concatenation then prints
     * "null", and String.format with it as the format throws NullPointerException. Because every
     * field is public and non-final, any code can also reassign it for all later readers.
     */
    public static String Directory_VE_directory_not_dir;
    public static String Directory_VE_directory_not_absolute;

    // --- Credentials ---

    public static String Credentials_VE_wrong_user_name_or_password;

    // --- Utilities ---

    public static String PasswordUtil_enter_password;
    /**
     * Names ending in _FMT and names without that ending are declared the same way; this class
     * treats both kinds identically.
     */
    public static String OSEnvUtil_symlink_not_deleting_FMT;
    public static String OSEnvUtil_cannot_delete_directory_FMT;
    public static String OSEnvUtil_cannot_create_temp_directory_FMT;
    public static String OSEnvUtil_cannot_convert_command_FMT;
    public static String FileProtector_warn_windows_user;
    public static String FileProtector_protect_failed_FMT;
    public static String Directory_cannot_create_directory_FMT;
    public static String SSHSession_VE_ssh_connection_failed_FMT;
    public static String SSHSession_ssh_commands_impossible;
    /**
     * Declared next to SSHSession_ssh_commands_impossible above. The two are distinct fields with
     * independent values.
     */
    public static String SSHSession_ssh_commands_impossible_FMT;
    public static String SSHSession_remote_execution_failure_FMT;
    public static String SSHSession_remote_execution_details_FMT;
    public static String SSHSession_ssh_command_failed_FMT;

    // --- Database ---

    public static String DatabaseUtil_VW_password_cannot_be_encoded_FMT;
    /**
     * Callers reference these fields directly by name, so renaming one requires updating every
     * caller.
     */
    public static String DatabaseUtil_VE_invalid_host_name;
    public static String DatabaseUtil_VE_invalid_port;
    public static String DatabaseUtil_VE_no_database_server_FMT;
    public static String DatabaseUtil_VE_invalid_user_name;
    public static String DatabaseUtil_VE_invalid_driver_jar_file;
    public static String DatabaseUtil_cannot_connect_FMT;
    public static String DatabaseUtil_remote_command_failure_FMT;
    public static String DatabaseUtil_cannot_connect_to_freshly_created_database_FMT;
    public static String DatabaseUtil_cannot_connect_with_user_after_granting_access_to_database_FMT;
    public static String DatabaseUtil_regular_and_admin_users_are_identical_FMT;
    public static String DatabaseUtil_missing_semicolon_FMT;
    public static String DatabaseUtil_misplaced_semicolon_FMT;
    public static String DatabaseUtil_script_execution_failure_FMT;

    /**
     * Blank lines split the database fields into groups by prefix. The grouping has no effect at
     * run time.
     */
    public static String DerbyUtil_unwritable_directory_FMT;
    public static String DerbyUtil_VE_directory_missing;
    public static String DerbyUtil_VE_directory_has_colon;

    public static String DB2Util_command_failed_FMT;
    public static String DB2Util_cannot_determine_DB2_dir;
    public static String DB2Util_cannot_connect_cause_FMT;
    public static String DB2Util_database_creation_not_allowed_FMT;
    public static String DB2Util_impossible_to_extract_default_instance_service_name;
    public static String DB2Util_impossible_to_extract_port_value_from_Windows_services_file_for_default_instance;
    public static String DB2Util_impossible_to_extract_port_value_from_Unix_services_file_for_default_instance;
    public static String DB2Util_impossible_to_extract_port_from_the_DB2_database_manager;
    public static String DB2Util_impossible_to_extract_port_value_from_Windows_services_file_for_instance_FMT;
    public static String DB2Util_impossible_to_extract_port_value_from_Unix_services_file_for_instance_FMT;

    public static String MySQLUtil_max_allowed_packet_problem_FMT;
    public static String MySQLUtil_megabytes_FMT;
    public static String MySQLUtil_innodb_log_file_size_problem_FMT;

    public static String OracleUtil_meant_uppercase_user_name_FMT;
    public static String OracleUtil_user_name_problematic_OpenJPA_FMT;
    public static String OracleUtil_cannot_connect_cause_FMT;
    public static String OracleUtil_file_update_failed_FMT;
    public static String OracleUtil_cannot_connect_as_freshly_created_user_FMT;
    public static String OracleUtil_no_Oracle_home_found;
    public static String OracleUtil_multiple_Oracle_homes_found;
    public static String OracleUtil_no_oracle_dbms_version_found;
    public static String OracleUtil_error_when_reading_oracle_inventory;
    public static String OracleUtil_error_when_reading_registry_for_oracle_home;
    public static String OracleUtil_isCDBDatabase_parsing_results_error;
    public static String OracleUtil_isCDBDatabase_sqlplus_error;
    public static String OracleUtil_isCDBDatabase_sqlplus_script_error;

    public static String SQLServerUtil_cannot_connect_to_freshly_created_database_FMT;
    public static String SQLServerUtil_cannot_connect_with_user_after_granting_access_to_database_FMT;

    // --- WebSphere ---

    public static String WASUtil_VE_directory_missing;
    public static String WASUtil_VE_directory_invalid_FMT;
    public static String WASUtil_VE_server_configured_to_parent_first;
    public static String WASUtil_VE_invalid_active_user_auth_mechanism_FMT;

    /**
     * Distinct from WASUtil_VE_server_configured_to_parent_first above. Both fields exist and are
     * read separately.
     */
    public static String WASUtil_VE_server_configured_to_parent_first_FMT;

    public static String WASUtil_VW_insufficient_permissions_for_server_FMT;
    public static String WASUtil_VW_insufficient_permissions_for_profile_FMT;
    public static String WASUtil_VW_managed_server_FMT;
    public static String WASUtil_VW_cluster_contains_no_servers_FMT;
    public static String WASUtil_VW_node_contains_no_servers_FMT;
    public static String WASUtil_VW_node_is_deployment_manager_FMT;
    public static String WASUtil_VW_no_server_on_node_excluding_clusters_FMT;
    public static String WASUtil_VW_server_is_deployment_manager_FMT;

    public static String WASUtil_nonexistent_profile_FMT;
    public static String WASUtil_nonexistent_server_FMT;
    public static String WASUtil_nonexistent_cluster_FMT;
    public static String WASUtil_nonexistent_node_FMT;
    public static String WASUtil_nonexistent_server_on_node_FMT;

    public static String WASActionUtil_insufficient_permissions_for_changes_FMT;
    public static String WASActionUtil_unexpected_output_FMT;
    public static String WASActionUtil_command_failed_FMT;
    public static String WASActionUtil_command_execution_failed_FMT;
    public static String WASActionUtil_command_output_FMT;

    // --- WebSphere Liberty ---

    public static String WASLibertyUtil_directory_invalid_FMT;

    public static String WASLibertyUtil_VW_install_directory_has_invalid_chars_may_not_start_FMT;
    public static String WASLibertyUtil_VW_user_directory_has_invalid_chars_may_not_start_FMT;
    public static String WASLibertyUtil_VW_user_directory_has_invalid_chars_may_not_work_FMT;

    public static String WASLibertyUtil_AES_NotSupportedon850_FMT;
    public static String WASLibertyUtil_Cannot_run_File_FMT;
    public static String WASLibertyUtil_PasswordUtil_Not_Found_FMT;
    public static String WASLibertyUtil_EncodeMethodNotFound;

    public static String WASLibertyUtil_ProductEdition_not_supported_no_features_directory_FMT;
    public static String WASLibertyUtil_ProductEdition_not_supported_no_features_FMT;
    /**
     * Paired by name with WASLibertyUtil_ProductEdition_not_supported_FMT below, but the two are
     * separate fields that each hold their own value.
     */
    public static String WASLibertyUtil_ProductEdition_not_supported;
    public static String WASLibertyUtil_ProductEdition_not_supported_FMT;

    // --- Tomcat ---

    public static String TomcatUtil_VE_directory_missing_FMT;
    public static String TomcatUtil_VE_invalid_Tomcat_version_FMT;
    public static String TomcatUtil_binaries_directory_invalid_FMT;
    public static String TomcatUtil_VE_directory_invalid_FMT;
    public static String TomcatUtil_VE_directory_invalid_use_catalina_base_FMT;

    public static String TomcatUtil_VE_directory_has_invalid_chars_FMT;

    public static String TomcatUtil_VW_insufficient_permissions_FMT;

    /**
     * Last field before the static block. The fields here have no initializer; a new field given
     * one after the static block would be assigned after initializeMessages runs, overwriting
     * anything that call stored in it.
     */
    public static String TomcatUtil_VE_invalid_context_root;

    /**
     * Initialize globals.
     */
    static {
        // initialize resource bundle
        initializeMessages(RESOURCE_BUNDLE_NAME, Messages.class);
    }

    /**
     * Constructor.
     */
    private Messages() {
    }
}
