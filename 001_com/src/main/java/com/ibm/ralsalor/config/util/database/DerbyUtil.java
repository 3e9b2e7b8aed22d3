/*
 * Builds and checks settings for an embedded Derby database. It turns a data directory and a name
 * into a JDBC URL and appends connection properties. It also validates the driver jar, data
 * directory, database name and schema name. Checks return null when the input is usable, and a
 * message or Validity otherwise. Shutdown reuses DatabaseUtil.withConnection with a do-nothing
 * callback.
 */
package com.ibm.ralsalor.config.util.database;

import com.ibm.ralsalor.config.util.Messages;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.zip.ZipFile;

public class DerbyUtil {
    public static final String DriverClassName = "org.apache.derby.jdbc.EmbeddedDriver";

    public static final String DummyQuery = "SELECT 1 FROM SYSIBM.SYSDUMMY1";

    public static String getJDBCURL(String dataDir, String databaseName) {
        // The URL always uses '/', so on Windows dataDir "C:\data" with name "db" gives
        // "jdbc:derby:C:/data/db".
        String databaseDir = new File(dataDir, databaseName).getPath();
        return "jdbc:derby:" + databaseDir.replace(File.separatorChar, '/');
    }

    /**
     * Entries are added as ";name=value" in map order, so {create=true} turns "jdbc:derby:/d/db"
     * into "jdbc:derby:/d/db;create=true". A null or empty map leaves the URL unchanged.
     */
    public static String addProperties(String url, Map<String, String> connectionProperties) {
        if (connectionProperties != null) {
            StringBuilder propertiesSuffix = new StringBuilder();
            for (Map.Entry<String, String> entry : connectionProperties.entrySet()) {
                String name = entry.getKey();
                String value = entry.getValue();
                propertiesSuffix.append(";"); //$NON-NLS-1$
                propertiesSuffix.append(name);
                propertiesSuffix.append("="); //$NON-NLS-1$
                propertiesSuffix.append(value);
            }
            return url + propertiesSuffix.toString();
        }
        return url;
    }

    /**
     * Cheap checks run first: the suffix, then whether the path exists and is a file. Only then is
     * the jar opened as a zip. An IOException, such as one from a file that is not a zip, yields
     * false.
     */
    public static boolean isValidDerbyDriverJar(String filename) {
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
            boolean hasIt = (z.getEntry("org/apache/derby/jdbc/EmbeddedDriver.class") != null); //$NON-NLS-1$
            z.close();
            return hasIt;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Checks run in a fixed order and the first failure picks the message. For example, an
     * existing relative directory "data" passes the first four checks and gets the not-absolute
     * message.
     */
    public static String isDerbyDataDir(String filename) {
        if (filename.isEmpty()) {
            return Messages.DerbyUtil_VE_directory_missing;
        }

        // ':' is not allowed where slash is the file separator (i.e. on Unix)
        if (File.separatorChar == '/' && filename.indexOf(':') >= 0) {
            return Messages.DerbyUtil_VE_directory_has_colon;
        }

        File file = new File(filename);
        if (!file.exists()) {
            return Messages.Directory_VE_directory_not_existent;
        }
        if (!file.isDirectory()) {
            return Messages.Directory_VE_directory_not_dir;
        }
        if (!file.isAbsolute()) {
            return Messages.Directory_VE_directory_not_absolute;
        }

        return null;
    }

    /**
     * The separator test also rejects '\' on Windows. An empty name is refused before any
     * character is looked at.
     */
    public static boolean isValidDatabaseName(String s) {
        if (s.length() == 0) {
            return false;
        }
        // slashes and colons are not allowed in the name
        if (s.indexOf('/') >= 0 || s.indexOf(File.separatorChar) >= 0) {
            return false;
        }
        if (s.indexOf(':') >= 0) {
            return false;
        }
        return true;
    }

    public static void disconnectFromDatabase(String databaseURL, Map<String, String> connectionProperties,
                                              String user, String password, String driverClassName, ClassLoader driverClassLoader) {
        // The ";shutdown=true" suffix makes the connect attempt itself shut the database down.
        // That is why the callback does nothing and the result is ignored.
        DatabaseUtil.withConnection(databaseURL + ";shutdown=true", //$NON-NLS-1$
                                    connectionProperties, user, password, driverClassName, driverClassLoader, new ConnectionCallable() {
                                        @Override
                                        public Object call(Connection conn) throws SQLException {
                                            return null;
                                        }
                                    });
    }

    /**
     * Characters outside 32..126, and '"', end the check at once as INVALID if they are ASCII. Any
     * character above 127 is only flagged. After the loop, checks go in this order: empty, then
     * "SYS" prefix, then non-ASCII (UNSUPPORTED), then over 128 chars. So a 130-char name
     * containing 'é' gets UNSUPPORTED, not INVALID.
     */
    public static Validity isValidSchemaName(String s) {
        boolean hasNonASCIIChar = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < (char)32 || c > (char)126 || c == '"') {
                if (c >= (char)0 && c <= (char)127) {
                    return new Validity(Validity.INVALID);
                } else {
                    hasNonASCIIChar = true;
                }
            }
        }
        if (s.length() == 0) {
            return new Validity(Validity.INVALID);
        }
        if (s.startsWith("SYS")) {
            return new Validity(Validity.INVALID);
        }
        if (hasNonASCIIChar) {
            return new Validity(Validity.UNSUPPORTED);
        }
        if (s.length() > 128) {
            return new Validity(Validity.INVALID);
        }
        return null;
    }

    /**
     * Quoting makes a delimited identifier. isValidSchemaName rejects '"', so a name that passed
     * needs no inner escaping. Null and empty names come back as they are.
     */
    public static String protectSchemaName(String s) {
        if (s != null && !s.equals("")) { //$NON-NLS-1$
            return '"' + s + '"';
        } else {
            return s;
        }
    }
}
