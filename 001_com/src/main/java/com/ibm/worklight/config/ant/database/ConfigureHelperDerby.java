/*
 * Checks the attributes of a `<derby>` element for an Ant database configuration task, then
 * connects to the Derby database and creates it if needed. `syntaxCheck` requires either a URL
 * starting with `jdbc:derby:` or a non-empty `dataDir`, and rejects a URL given together with
 * `database` or `dataDir`. It also checks the schema and the JDBC driver properties.
 * `checkDatabaseConnectivity` builds the JDBC URL from `dataDir` and the defaulted database name
 * unless a URL is given, creating a missing absolute data directory first. It then wraps the
 * connection in a `DerbySchemaAccess` and creates the database when it is absent and that is
 * allowed. The returned `DatabaseAccessInfo` records the database name, the schema access object,
 * the data directory and whether this call created the database.
 */
package com.ibm.worklight.config.ant.database;

import com.ibm.ralsalor.config.ant.DatabaseKinds;
import com.ibm.worklight.config.ant.database.types.DerbyParameters;
import com.ibm.ralsalor.config.util.Messages;
import com.ibm.ralsalor.config.util.database.DerbyUtil;
import com.ibm.ralsalor.config.util.database.Validity;

import java.io.File;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public class ConfigureHelperDerby extends ConfigureDatabaseHelper {

  /**
   * Attributes of the `<derby>` element, read by every check and by connectivity setup.
   */
  private DerbyParameters _parameters;

  protected ConfigureHelperDerby(ConfigureDatabaseTask task,
                                 DerbyParameters parameters) {
    super(task);

    _parameters = parameters;
  }

  public void validateDatabase(String parentElement) throws BuildException {
    String derbyElement = "<derby>";

    String databaseName = _parameters.getDatabase();
    // A null database name passes here, because `checkDatabaseConnectivity` fills in a default via
    // `getDefaultedDatabase`.
    if(databaseName != null && !DerbyUtil.isValidDatabaseName(databaseName)) 
      throw new BuildException(
              MessageFormat.format("Element {0} inside {1}, attribute ''{2}'' is invalid: {3}",
                      derbyElement, parentElement, 
                      "database", 
                      databaseName));
  }
  
  public String getDefaultedPort() {
    // There is no port.
    return "";
  }

  public void syntaxCheck(String kind, String parentElement) throws BuildException {
    String derbyElement = "<derby>";

    // The URL and `dataDir` are alternatives: with a URL, neither `database` nor `dataDir` may be
    // set; without one, `dataDir` is mandatory.
    if(_parameters.getURL() != null) {
      if(!_parameters.getURL().startsWith("jdbc:derby:")) {
        throw new BuildException(
                MessageFormat.format
                ("Element {0} inside {1}, attribute ''{2}'' is invalid: It does not start with ''{3}''.",
                 derbyElement, parentElement, 
                 "URL", 
                 "jdbc:derby:"));
      }

      if(_parameters.getDatabase() != null) {
        throw new BuildException(
                MessageFormat.format
                ("Element {0} inside {1} cannot have both attributes ''{2}'' and ''{3}''.",
                 derbyElement, parentElement, 
                 "URL", 
                 "database"));
      }

      if(_parameters.getDataDir() != null) {
        throw new BuildException(
                MessageFormat.format
                ("Element {0} inside {1} cannot have both attributes ''{2}'' and ''{3}''.",
                 derbyElement, parentElement, 
                 "URL", 
                 "dataDir"));
      }
    } else {
      String dataDir = _parameters.getDataDir();
      // An empty string counts as missing, the same as null.
      if(dataDir == null || dataDir.equals("")) {
        throw new BuildException(
                MessageFormat.format
                ("Element {0} inside {1} lacks an attribute ''{2}''.",
                        derbyElement, parentElement, 
                        "dataDir"));
      }
    }

    String schema = _parameters.getSchema();
    if(schema != null && !schema.equals("")) {
      Validity status = DerbyUtil.isValidSchemaName(schema);
      // A null `Validity` means the schema name passed; otherwise an invalid name is reported
      // before an unsupported one.
      if(status != null) {
        if(status.isInvalid())
          throw new BuildException(
                  MessageFormat.format("Element {0} inside {1}, attribute ''{2}'' is invalid: {3}",
                          derbyElement, parentElement, 
                          "schema", 
                          schema));
        else if(status.isUnsupported())
          throw new BuildException(
                  MessageFormat.format("Element {0} inside {1}, attribute ''{2}'' is unsupported: {3}",
                          derbyElement, parentElement, 
                          "schema", 
                          schema));
      }
    }

    syntaxCheckJDBCDriverProperties(_parameters, parentElement, derbyElement);
  }

  public ConfigureDatabaseTask.DatabaseAccessInfo checkDatabaseConnectivity(String kind, 
                                                      String hostKind, 
                                                      String parentElement, 
                                                      boolean databaseMustExist) {
    String derbyElement = "<derby>";

    passwordCheck(kind, parentElement, derbyElement);

    boolean jdbcURLProvided = _parameters.getURL() != null;
    
    // When `hostKind` is given, it chooses the default database name, while the schema default
    // below still uses `kind`.
    String mainKind = 
      ((hostKind == null) ? kind : hostKind);
    String databaseName = 
      ConfigureDatabaseTask.getDefaultedDatabase(_parameters, mainKind);
    String schema = getDefaultedSchema(_parameters, kind);

    // With an explicit URL, the database name is left out of the message because it is not derived
    // here.
    log(MessageFormat.format("Checking connectivity to {0} database{1} " +
            "with schema ''{2}''...", 
            kind, 
            (jdbcURLProvided ? "" : " " + databaseName),
            schema));

    String jdbcURL;
    String dataDir;
    if(jdbcURLProvided) {
      dataDir = ""; // Unknown since they provided the JDBC URL explicitly.
      jdbcURL = _parameters.getURL();
    } else {
      dataDir = _parameters.getDataDir();
      File file = new File(dataDir);
      // A missing directory is created only if its path is absolute; a relative path is accepted
      // only if the directory already exists.
      if(!file.exists()) {
        if(!file.isAbsolute()) {
          throw new BuildException
          (MessageFormat.format("Element {0} inside {1}, attribute ''{2}'' is invalid: {3}",
                  derbyElement, parentElement, 
                  "dataDir",
                  Messages.Directory_VE_directory_not_absolute));
        }
        if(!file.mkdirs()) 
          throw new BuildException(MessageFormat.format
                  ("Could not create directory ''{0}''.", file));
      }
      // A non-null result is the error text explaining why the directory is not usable as a Derby
      // data directory.
      String error = DerbyUtil.isDerbyDataDir(dataDir);
      if(error != null) 
        throw new BuildException
        (MessageFormat.format("Element {0} inside {1}, attribute ''{2}'' is invalid: {3}",
                derbyElement, parentElement, 
                "dataDir",
                error));

      jdbcURL = DerbyUtil.getJDBCURL(dataDir, databaseName);
    }

    Map<String,String> connectionProperties = getConnectionProperties(_parameters);

    _parameters.getLogFile();

    DatabaseSchemaAccess dbs = new DerbySchemaAccess
      (jdbcURL, connectionProperties, schema, 
       makeProjectPath(),
       ConfigureDatabaseTask.class.getClassLoader());

    // True only when this call created the database, so the caller can tell a new database from an
    // existing one.
    boolean freslyCreatedDB = false;

    // If the database is missing and `databaseMustExist` is true, the task fails; otherwise the
    // database is created on the spot.
    if(!testDatabaseExists(dbs)) {
      if(databaseMustExist) {
        throw new BuildException
        (MessageFormat.format("The database{0} does not exist. " +
                              "Create it first and then rerun this ant script.", 
                              (jdbcURLProvided ? "" : " " + databaseName)));
      }

      createDatabaseIfDerby(dbs);
      freslyCreatedDB = true;
    }

    log(MessageFormat.format("Connection to {0} database{1} with schema {2} succeeded.", 
            kind, 
            (jdbcURLProvided ? "" : " " + databaseName),
            schema));

    return new ConfigureDatabaseTask.DatabaseAccessInfo(databaseName, dbs, null, 
                                  dataDir, freslyCreatedDB,
                                  null);
  }

  @Override
  protected void passwordCheck(String kind, String parentElement, 
                               String derbyElement) throws BuildException {
    // There is no password for Derby.
  }

  /**
   * A null or empty schema is replaced by the default for `kind`. For example, with configuration
   * tables included and `kind` `"MobileFirstConfig"`, the schema becomes the default for
   * `"MobileFirstAdmin"`, so both kinds share one schema.
   */
  String getDefaultedSchema(DerbyParameters parameters, String kind) {
    String schema = parameters.getSchema();
    if(schema == null || schema.equals("")) {
      if(getTask().getActualIncludeConfigurationTables() && "MobileFirstConfig".equals(kind))
        schema = DatabaseKinds.getDefaultDerbySchema("MobileFirstAdmin");
      else {
        schema = DatabaseKinds.getDefaultDerbySchema(kind);
      }
    }
    return schema;
  }

  /**
   * The cast to `DerbySchemaAccess` below is only reached when the DBMS reports `"derby"`.
   */
  private void createDatabaseIfDerby(DatabaseSchemaAccess dbs) {
    if(dbs.getDBMS().equals("derby")) {
      log("The database is being created...");
      
      // The create-if-not-exists option is on only for this one query, which opens a connection
      // and so creates the database. It is turned off afterwards so that later use of `dbs`
      // connects without it.
      try {
        ((DerbySchemaAccess) dbs).setCreateIfNotExists(true);
        
        // Force the database to be created.
        executeSQLCommands(dbs, "VALUES CURRENT SCHEMA;");
        
        ((DerbySchemaAccess) dbs).setCreateIfNotExists(false);
      } catch(BuildException e) {
        String errmsg = e.getMessage();
        Throwable cause = e.getCause();
        if(cause != null) {
          // Nested `SQLException`s are unwrapped to the innermost cause. For example, a
          // `BuildException` caused by `SQLException` A, itself caused by `SQLException` B,
          // appends B's message. Unwrapping stops at the first cause that is not an
          // `SQLException`, and that cause is shown with `toString()`.
          while(cause instanceof SQLException && cause.getCause() != null)
            cause = cause.getCause();
          errmsg = 
            errmsg + "\n" + "Cause: " +
            (cause instanceof SQLException ?
              cause.getMessage()
              :
              cause.toString()
            );
        }
        log(errmsg, Project.MSG_INFO);
        // The original exception is rethrown after the fuller message has been logged.
        throw e;
      }
    }
  }
}
