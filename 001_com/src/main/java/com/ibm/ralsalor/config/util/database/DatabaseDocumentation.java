/*
 * Collects documentation addresses as constants, grouped by database, for driver downloads, user
 * accounts and privileges, and server variables. The interface holds only constants and is read
 * statically; MySQLUtil's variable checks put the system-variable entries into their results as
 * documentation links.
 */
package com.ibm.ralsalor.config.util.database;

public interface DatabaseDocumentation {
    // DB2
    public static final String DB2_JDBC_DRIVER_DOWNLOAD_LINK = "http://www-01.ibm.com/support/docview.wss?uid=swg21363866";

    /**
     * Built from two literals joined with +, which still makes one compile-time constant; the
     * other split entries work the same way.
     */
    public static final String DB2_USER_ACCOUNT_LINK = "http://www-01.ibm.com/support/knowledgecenter/" +
                                                       "SSEPGG_10.1.0/com.ibm.db2.luw.admin.sec.doc/doc/c0021804.html";
    public static final String DB2_SYS_PRIVILEGES_LINK = "http://www-01.ibm.com/support/knowledgecenter/" +
                                                         "SSEPGG_10.1.0/com.ibm.db2.luw.admin.sec.doc/doc/c0055206.html";

    // MySQL
    public static final String MYSQL_JDBC_DRIVER_DOWNLOAD_LINK = "http://www.mysql.com/downloads/connector/j/";

    public static final String MYSQL_ACCOUNT_MANAGEMENT_LINK = "http://dev.mysql.com/doc/refman/5.5/en/user-account-management.html";
    public static final String MYSQL_ROOT_ACCOUNTS_LINK = "http://dev.mysql.com/doc/refman/5.5/en/default-privileges.html";
    public static final String MYSQL_ACCOUNTS_LINK = "http://dev.mysql.com/doc/refman/5.5/en/account-names.html";

    public static final String MYSQL_SYSTEM_VARIABLES = "http://dev.mysql.com/doc/refman/5.5/en/server-system-variables.html";
    /**
     * The max_allowed_packet check in MySQLUtil lists this after the general system-variables
     * entry, the same order as the two page titles that end its message arguments.
     */
    public static final String MYSQL_SYSTEM_VARIABLE_MAX_ALLOWED_PACKET = "http://dev.mysql.com/doc/refman/5.5/en/packet-too-large.html";
    /**
     * The innodb_log_file_size check pairs this with the system-variables entry, in the order of
     * its last two message arguments.
     */
    public static final String MYSQL_SYSTEM_VARIABLE_INNODB_LOG_FILE_SIZE = "http://dev.mysql.com/doc/refman/5.5/en/innodb-configuration.html";

    // Oracle
    public static final String ORACLE_JDBC_URLS_LINK = "http://docs.oracle.com/cd/B28359_01/java.111/b31224/urls.htm#BEIJFHHB";
    public static final String ORACLE_JDBC_DRIVER_DOWNLOAD_LINK = "http://www." +
                                                                  "oracle.com/technetwork/database/features/jdbc/index-091264.html";

    public static final String ORACLE_USER_ACCOUNT_LINK = "http://docs.oracle.com/cd/B28359_01/server.111/b28318/security.htm#i12374";

    // SQL Server
    public static final String SQLSERVER_JDBC_DRIVER_DOWNLOAD_LINK = "http://www.microsoft.com/en-us/download/details.aspx?id=11774";
}
