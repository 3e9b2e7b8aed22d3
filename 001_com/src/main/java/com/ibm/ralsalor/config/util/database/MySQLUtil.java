package com.ibm.ralsalor.config.util.database;

import com.ibm.ralsalor.config.util.Messages;
import com.ibm.ralsalor.config.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipFile;

public class MySQLUtil {
    public static final String DriverClassName = "com.mysql.jdbc.Driver";

    public static final String DummyQuery = "SELECT 1";

    public static final int MAX_USER_NAME_LENGTH = 16;

    public static String getJDBCURL(String hostName, String port, String databaseName) {
        StringBuilder propertiesSuffix = new StringBuilder();
        if (databaseName == null ||
            !Util.fitsInCharset(databaseName, Charset.forName("US-ASCII"))) {
            propertiesSuffix.append(propertiesSuffix.length() == 0 ? "?" : "&");
            propertiesSuffix.append("characterEncoding=" + "utf8");
        }
        return "jdbc:mysql://" + hostName + ":" + port + "/" + (databaseName == null ? "" : databaseName) + propertiesSuffix.toString();
    }

    public static String addProperties(String url, Map<String, String> connectionProperties) {
        if (connectionProperties != null) {
            StringBuilder propertiesSuffix = new StringBuilder();
            for (Map.Entry<String, String> entry : connectionProperties.entrySet()) {
                String name = entry.getKey();
                String value = entry.getValue();
                propertiesSuffix.append(propertiesSuffix.length() == 0 && url.indexOf('?') < 0 ? "?" : "&"); //$NON-NLS-1$
                propertiesSuffix.append(name);
                propertiesSuffix.append("="); //$NON-NLS-1$
                propertiesSuffix.append(value);
            }
            return url + propertiesSuffix.toString();
        }
        return url;
    }

    public static boolean isValidPassword(String password) {
        // every password is accepted
        return true;
    }

    public static boolean isValidMySQLDriverJar(String filename) {
        if (!filename.endsWith(".jar")) { //$NON-NLS-1$
            return false;
        }
        File file = new File(filename);
        if (!file.exists()) {
            return false;
        }
        if (!file.isFile()) {
            return false;
        }

        try {
            ZipFile z = new ZipFile(file);
            boolean hasIt = (z.getEntry("com/mysql/jdbc/Driver.class") != null); //$NON-NLS-1$
            z.close();
            return hasIt;
        } catch (IOException e) {
            return false;
        }
    }

    public static File[] getDriverClassPath(String driverJarFileName) {
        return new File[] { new File(driverJarFileName) };
    }

    public static Boolean isUserAccountValid(String userName, String userPassword,
                                             String hostName, String port, Map<String, String> connectionProperties, ClassLoader driverClassLoader) {

        Object driverOrError = DatabaseUtil.instantiateDriver(DriverClassName, driverClassLoader);
        if (driverOrError instanceof Throwable) {
            return null;
        }
        Driver driver = (Driver)driverOrError;
        String serverURL = getJDBCURL(hostName, port, null);
        Properties properties = new Properties();
        if (connectionProperties != null) {
            for (Map.Entry<String, String> entry : connectionProperties.entrySet()) {
                properties.put(entry.getKey(), entry.getValue());
            }
        }
        properties.put("user", userName);
        properties.put("password", userPassword);

        Connection conn;
        for (int repeat = DatabaseUtil.getConnectAttempts(connectionProperties) - 1; true; repeat--) {
            try {
                conn = driver.connect(serverURL, properties);
                break;
            } catch (SQLException e) {
                String errorMessage = e.toString();
                // communications link failures are retried while attempts remain
                if (errorMessage.startsWith("com.mysql.jdbc.exceptions.jdbc4.CommunicationsException: Communications link failure") && //$NON-NLS-1$
                    repeat > 0) {
                    continue; // retry
                } else if (errorMessage.startsWith("java.sql.SQLException: Access denied for user ")) { //$NON-NLS-1$
                    return Boolean.FALSE;
                } else {
                    return null; // error
                }
            }
        }
        try {
            conn.close();
        } catch (SQLException e) {
            System.err.println(e.getClass().getName() + " " + e.getErrorCode());
            e.printStackTrace();
        }
        return Boolean.TRUE;
    }

    public static Validity isValidDatabaseName(String s) {
        int n = s.length();
        boolean allDigits = true;
        boolean hasQuestionMarkOrBackslashOrBackquote = false;
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            if ('0' <= c && c <= '9' || // digit
                'a' <= c && c <= 'z' || // lower case
                'A' <= c && c <= 'Z' || // upper case
                c == '$' || c == '_' || // dollar or underscore
                '\u0001' <= c && (c < '\uDC00' || '\uDFFF' < c) // any other character except NUL and low surrogates
            ) {
                allDigits &= ('0' <= c && c <= '9');
                hasQuestionMarkOrBackslashOrBackquote |= (
                                                                   c == '?' ||
                                                                   c == '\\' ||
                                                                   c == '`');
            } else {
                return new Validity(Validity.INVALID);
            }
        }
        if (n > 0 && n <= 64) {
            if (allDigits) {
                return new Validity(Validity.INVALID);
            }
            if (s.charAt(0) == ' ' || s.charAt(n - 1) == ' ') {
                return new Validity(Validity.INVALID);
            }
            if (hasQuestionMarkOrBackslashOrBackquote) {
                return new Validity(Validity.UNSUPPORTED);
            }
            return null;
        } else {
            return new Validity(Validity.INVALID);
        }
    }

    public static String escapeDatabaseName(String s) {
        int n = s.length();
        StringBuilder buf = new StringBuilder();
        buf.append('`');
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            if (c == '`') {
                buf.append(c); // backquote gets escaped by doubling it
            }
            buf.append(c);
        }
        buf.append('`');
        return buf.toString();
    }

    public static boolean isValidUserName(String s) {
        int n = s.length();
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            if (!('\u0001' <= c && (c < '\uDC00' || '\uDFFF' < c))) { // NUL and low surrogates are rejected
                return false;
            }
        }
        if (n > 0 && n <= MAX_USER_NAME_LENGTH) {
            return true;
        } else {
            return false;
        }
    }

    private static String createOrConfigureDatabase(final String databaseName,
                                                    final String[] creationStatements, // may be null
                                                    final String userName, final String userPassword,
                                                    final String[] allowedClientHostNames, final String adminName, final String adminPassword,
                                                    String hostName, String port, Map<String, String> connectionProperties, ClassLoader driverClassLoader,
                                                    String cannotConnectMessageFMT, final PrintWriter logWriter) {

        Validity status = isValidDatabaseName(databaseName);
        if (status != null) {
            if (status.isInvalid()) {
                throw new IllegalArgumentException("invalid MySQL database name: " + databaseName);
            } else if (status.isUnsupported()) {
                throw new IllegalArgumentException("unsupported MySQL database name: " + databaseName);
            }
        }

        String serverURL = getJDBCURL(hostName, port, null);

        Object createOrConfigureResult =
            DatabaseUtil.withConnection(serverURL, connectionProperties, adminName, adminPassword, DriverClassName,
                                        driverClassLoader, new ConnectionCallable() {
                                            @Override
                                            public Object call(Connection conn) throws SQLException {
                                                if (creationStatements != null) {
                                                    for (String query : creationStatements) {
                                                        Statement stmt = conn.createStatement();
                                                        try {
                                                            logWriter.println(query);
                                                            stmt.execute(query);
                                                        } finally {
                                                            stmt.close();
                                                        }
                                                    }
                                                }

                                                String query = "GRANT ALL PRIVILEGES ON " + MySQLUtil.escapeDatabaseName(databaseName) +
                                                               ".* TO ?@? IDENTIFIED BY ?";
                                                PreparedStatement stmt = conn.prepareStatement(query);
                                                try {
                                                    stmt.setString(1, userName);
                                                    stmt.setString(3, userPassword);
                                                    for (String clientHostName : allowedClientHostNames) {
                                                        stmt.setString(2, clientHostName);
                                                        logWriter.println(query);
                                                        logWriter.println("  ?1 = " + userName);
                                                        logWriter.println("  ?2 = " + clientHostName);
                                                        logWriter.println("  ?3 = ********");
                                                        stmt.execute();
                                                    }
                                                } finally {
                                                    stmt.close();
                                                }

                                                String query1 = "FLUSH PRIVILEGES";
                                                Statement stmt1 = conn.createStatement();
                                                try {
                                                    logWriter.println(query1);
                                                    stmt1.execute(query1);
                                                } finally {
                                                    stmt1.close();
                                                }

                                                return null;
                                            }
                                        });
        if (createOrConfigureResult instanceof String) {
            return (String)createOrConfigureResult; // error occured
        }

        String databaseURL = getJDBCURL(hostName, port, databaseName);
        SQLException error = DatabaseUtil.isConnectableToDatabase(databaseURL, connectionProperties, userName, userPassword,
                                                                  DriverClassName, driverClassLoader, DummyQuery);

        if (error != null) {
            return MessageFormat.format(cannotConnectMessageFMT, databaseName, userName, error.toString());
        } else {
            return null;
        }
    }

    public static String createDatabase(String databaseName, String userName, String userPassword,
                                        String[] allowedClientHostNames, String adminName, String adminPassword,
                                        String hostName, String port, Map<String, String> connectionProperties, ClassLoader driverClassLoader, PrintWriter logWriter) {
        String stmt1 = "CREATE DATABASE " + escapeDatabaseName(databaseName) + " CHARACTER SET " + "utf8" + " COLLATE " + "utf8_general_ci";

        return createOrConfigureDatabase(databaseName, new String[] { stmt1 },
                                         userName, userPassword, allowedClientHostNames,
                                         adminName, adminPassword, hostName, port,
                                         connectionProperties, driverClassLoader, Messages.DatabaseUtil_cannot_connect_to_freshly_created_database_FMT, logWriter);
    }

    public static String grantUserAccessToDatabase(String databaseName, String userName, String userPassword,
                                                   String[] allowedClientHostNames, String adminName, String adminPassword,
                                                   String hostName, String port, Map<String, String> connectionProperties, ClassLoader driverClassLoader, PrintWriter logWriter) {
        return createOrConfigureDatabase(databaseName, null,
                                         userName, userPassword,
                                         allowedClientHostNames,
                                         adminName, adminPassword, hostName, port,
                                         connectionProperties, driverClassLoader,
                                         Messages.DatabaseUtil_cannot_connect_with_user_after_granting_access_to_database_FMT, logWriter);
    }

    // returns the variable's Integer value, null if it is not found, or the result of a failed connection
    public static Object getVariableValue(final String variable,
                                          String userName, String userPassword,
                                          String hostName, String port, Map<String, String> connectionProperties, ClassLoader driverClassLoader) {

        String serverURL = getJDBCURL(hostName, port, null);
        return DatabaseUtil.withConnection(serverURL, connectionProperties, userName, userPassword,
                                           DriverClassName, driverClassLoader,
                                           new ConnectionCallable() {
                                               @Override
                                               public Object call(Connection conn) throws SQLException {
                                                   Integer value = null;
                                                   Statement statement = conn.createStatement();
                                                   try {
                                                       // escape the name so it stays inside the string literal
                                                       String escapedVariable = variable.replace("\\", "\\\\").replace("'", "''");
                                                       statement.execute("SHOW VARIABLES LIKE '" + escapedVariable + "'");
                                                       ResultSet rs = statement.getResultSet();
                                                       try {
                                                           while (rs.next()) {
                                                               if (variable.equals(rs.getString(1))) {
                                                                   value = new Integer(rs.getInt(2));
                                                                   break;
                                                               }
                                                           }
                                                       } finally {
                                                           rs.close();
                                                       }
                                                   } finally {
                                                       statement.close();
                                                   }
                                                   return value;
                                               }
                                           });
    }

    public static class VariableCheckResult {
        public final String message;

        public final Object[] args;

        public final String[] documentationURLs;

        VariableCheckResult(String message, Object[] args, String[] documentationURLs) {
            this.message = message;
            this.args = args;
            this.documentationURLs = documentationURLs;
        }
    }

    public static VariableCheckResult checkMaxAllowedPacket(String userName, String userPassword,
                                                            String hostName, String port, Map<String, String> connectionProperties, ClassLoader driverClassLoader) {
        final String variable = "max_allowed_packet";
        Object result = getVariableValue(variable, userName, userPassword, hostName, port, connectionProperties, driverClassLoader);
        if (result instanceof Integer) {
            int value = (Integer)result;
            int threshold = 256 * 1024 * 1024; // 256 MB
            if (value < threshold) {
                NumberFormat fmt = (NumberFormat)NumberFormat.getNumberInstance().clone();
                fmt.setMinimumFractionDigits(0);
                fmt.setMaximumFractionDigits(3);
                String message = Messages.MySQLUtil_max_allowed_packet_problem_FMT;
                String formattedValue = MessageFormat.format(Messages.MySQLUtil_megabytes_FMT, fmt.format(value / (1024.0 * 1024)));
                String formattedThreshold = MessageFormat.format(Messages.MySQLUtil_megabytes_FMT, fmt.format(threshold / (1024.0 * 1024)));
                Object[] args = new Object[] {
                                              variable,
                                              value,
                                              "IBM MobileFirst Platform",
                                              formattedValue,
                                              formattedValue,
                                              formattedThreshold,
                                              "Server System Variables",
                                              "Packet too large"
                };
                String[] documentationURLs = new String[] {
                                                           DatabaseDocumentation.MYSQL_SYSTEM_VARIABLES,
                                                           DatabaseDocumentation.MYSQL_SYSTEM_VARIABLE_MAX_ALLOWED_PACKET
                };
                return new VariableCheckResult(message, args, documentationURLs);
            } else {
                return new VariableCheckResult(null, null, null);
            }
        } else {
            return null;
        }
    }

    public static VariableCheckResult checkInnoDBLogFileSize(String userName, String userPassword,
                                                             String hostName, String port, Map<String, String> connectionProperties, ClassLoader driverClassLoader) {
        final String variable = "innodb_log_file_size";
        Object result = getVariableValue(variable, userName, userPassword, hostName, port, connectionProperties, driverClassLoader);
        if (result instanceof Integer) {
            int value = (Integer)result;
            int threshold = 250 * 1024 * 1024; // 250 MB
            if (value < threshold) {
                NumberFormat fmt = (NumberFormat)NumberFormat.getNumberInstance().clone();
                fmt.setMinimumFractionDigits(0);
                fmt.setMaximumFractionDigits(3);
                String message = Messages.MySQLUtil_innodb_log_file_size_problem_FMT;
                String formattedValue = MessageFormat.format(Messages.MySQLUtil_megabytes_FMT, fmt.format(value / (1024.0 * 1024)));
                String formattedThreshold = MessageFormat.format(Messages.MySQLUtil_megabytes_FMT, fmt.format(threshold / (1024.0 * 1024)));
                Object[] args = new Object[] {
                                              variable,
                                              value,
                                              formattedValue,
                                              formattedThreshold,
                                              "Server System Variables",
                                              "InnoDB Configuration"
                };
                String[] documentationURLs = new String[] {
                                                           DatabaseDocumentation.MYSQL_SYSTEM_VARIABLES,
                                                           DatabaseDocumentation.MYSQL_SYSTEM_VARIABLE_INNODB_LOG_FILE_SIZE
                };
                return new VariableCheckResult(message, args, documentationURLs);
            } else {
                return new VariableCheckResult(null, null, null);
            }
        } else {
            return null;
        }
    }
}
