/*
 * Validates a DB2 database configuration for the Ant database task and connects to it. The helper
 * keeps one DB2Parameters object. syntaxCheck checks the attributes without contacting a server,
 * validateDatabase checks the driver class path, and checkDatabaseConnectivity connects as the
 * main user. When the connection error shows the database is absent and creation is allowed, it
 * finds the DB2 instance over SSH and creates the database, first as the user and then through
 * each <dba> account. When the database exists but access fails, it grants access through a <dba>
 * account. On success it returns a DatabaseAccessInfo wrapping a DB2SchemaAccess; most failures
 * surface as a BuildException.
 */
package com.ibm.worklight.config.ant.database;

import com.ibm.worklight.config.ant.database.types.DB2Parameters;
import com.ibm.worklight.config.ant.database.types.NetworkedDatabaseDBA;
import com.ibm.ralsalor.config.util.Messages;
import com.ibm.ralsalor.config.util.database.DB2Util;
import com.ibm.ralsalor.config.util.database.DatabaseUtil;
import com.ibm.ralsalor.config.util.database.Validity;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.Path;

/**
 * Our helper class for IBM DB2.
 */
public class ConfigureHelperDB2 extends ConfigureDatabaseHelper {
	
	/**
	 * Attribute values from the <db2> element. Every check, the instance lookup and the connection
	 * read from this one object; the methods shown here only read it.
	 */
	private DB2Parameters _parameters;
	
	/**
	 * Keeps the parameters exactly as given; the owner task is handed to the superclass.
	 */
	protected ConfigureHelperDB2(ConfigureDatabaseTask owner, DB2Parameters inParams) {
		super(owner);
		_parameters = inParams;
	}
	
	/**
	 * See ConfigureDatabaseHelper.
	 */
	@Override
	public void validateDatabase(String databaseElement) throws BuildException {
		// The check passes as soon as any one driver class path entry is accepted by DB2Util. A
		// path holding an unrelated jar plus a DB2 driver jar passes, while an empty path leaves
		// check false and throws.
		Path driverClassPath = getDriverClassPath();
		boolean check = false;
		for (String file: driverClassPath.list()) {
			if (DB2Util.isValidDB2DriverJar(file)) {
				check = true;
			}	
		}
		if (!check) {
			throw new BuildException(MessageFormat.format(
					"Element {0} inside {1} does not contain a valid {2} driver jar: {3}",
					"<driverClassPath>",
					databaseElement, "DB2", driverClassPath.toString()));
		}
	}
	
	/**
	 * See ConfigureDatabaseHelper.
	 */
	@Override
	public void syntaxCheck(String tag, String databaseElement) throws BuildException {
		// The element name used in every error message from this method.
		String dbElement = "<db2>";
		// With a URL, the URL must carry the DB2 JDBC prefix and none of the parts that would
		// otherwise build the URL may be set. Without a URL, the database name and the server/port
		// pair are checked instead.
		if (_parameters.getURL() != null) {
			
			if (!_parameters.getURL().startsWith("jdbc:db2:")) {
				throw new BuildException(MessageFormat.format(
						"Element {0} inside {1}, attribute ''{2}'' is invalid: It does not start with ''{3}''.",
						dbElement, databaseElement, "URL", "jdbc:db2:"));
			}

			// Conflicts are tested in the order database, server, port, instance, so only the
			// first conflicting attribute is named in the error.
			if (_parameters.getDatabase() != null) {
				throw new BuildException(MessageFormat.format(
					"Element {0} inside {1} cannot have both attributes ''{2}'' and ''{3}''.",
					dbElement, databaseElement, "URL", "database"));
			}
			
			if (_parameters.getServer() != null) {
				throw new BuildException(MessageFormat.format(
					"Element {0} inside {1} cannot have both attributes ''{2}'' and ''{3}''.",
					dbElement, databaseElement, "URL", "server"));
			}
			
			if (_parameters.getPort() != null) {
				throw new BuildException(MessageFormat.format(
					"Element {0} inside {1} cannot have both attributes ''{2}'' and ''{3}''.",
					dbElement, databaseElement, "URL", "port"));
			}
			
			if (_parameters.getInstance() != null) {
				throw new BuildException(MessageFormat.format(
					"Element {0} inside {1} cannot have both attributes ''{2}'' and ''{3}''.",
					dbElement, databaseElement, "URL", "instance"));
			}
		} else {
			String s = _parameters.getDatabase();
			if (s != null) {
				// A null Validity means the name raised no issue, and invalid and unsupported
				// results get distinct messages. The database attribute may also be absent, since
				// the name is defaulted later in checkDatabaseConnectivity.
				Validity v = DB2Util.isValidDatabaseName(s);
				if (v != null) {
					if (v.isInvalid()) {
						throw new BuildException(MessageFormat.format(
							"Element {0} inside {1}, attribute ''{2}'' is invalid: {3}",
							dbElement, databaseElement, "database", s));
					} else if (v.isUnsupported()) {
						throw new BuildException(MessageFormat.format(
							"Element {0} inside {1}, attribute ''{2}'' is unsupported: {3}",
							dbElement, databaseElement, "database", s));
					} 
				}
			}
        
			// Server and port are only checked here, when no URL was given.
			syntaxCheckServerAndPort(_parameters, databaseElement, dbElement);
		}
		
		// Runs for both the URL form and the server/port form.
		checkDriverClassPathUnicity(databaseElement);
		
		// Check the "user" attribute.
		String user = _parameters.getUser();
		// An empty user counts as missing, so null and "" both reach the 'lacks an attribute'
		// error.
		if (user != null && !user.equals("")) {
			if (!DB2Util.isValidUserName(user)) {
				throw new BuildException(MessageFormat.format(
					"Element {0} inside {1}, attribute ''{2}'' is invalid: {3}",
					dbElement, databaseElement, "user", user));
			}
		} else {
			throw new BuildException(MessageFormat.format(
					"Element {0} inside {1} lacks an attribute ''{2}''.",
					dbElement, databaseElement, "user"));
		}
        
		// Check the "schema" attribute.
		String s = _parameters.getSchema();
		if (s != null && !s.equals("")) {
			// The second argument is true for every tag except ApplicationCenter, so that tag is
			// validated under a different rule in DB2Util. An absent or empty schema is allowed
			// and later becomes "" through getDefaultedSchema.
			Validity v = DB2Util.isValidSchemaName(s, ! tag.equals("ApplicationCenter"));
			if (v != null) {
				if (v.isInvalid()) {
					throw new BuildException(MessageFormat.format(
						"Element {0} inside {1}, attribute ''{2}'' is invalid: {3}",
						dbElement, databaseElement, "schema", s));
				} else if (v.isUnsupported()) {
					throw new BuildException(MessageFormat.format(
						"Element {0} inside {1}, attribute ''{2}'' is unsupported: {3}",
						dbElement, databaseElement, "schema", s));
				} 
			}
		}
        
		// Memo: regarding the <dba> elements: the "user" attribute is mandatory.
		for (NetworkedDatabaseDBA dba: _parameters.getDBAs()) {
			// DBA users are checked with isValidLoginName rather than isValidUserName, which the
			// main user goes through. The first bad or missing DBA user stops the check.
			user = dba.getUser();
			if (user != null && !user.equals("")) {
				if (!DB2Util.isValidLoginName(user)) {
					throw new BuildException(MessageFormat.format(
						"Element {0} inside {1} inside {2}, attribute ''{3}'' is invalid: {4}",
						"<dba>", dbElement, databaseElement, "user", user));
				} 
			} else {
				throw new BuildException(MessageFormat.format(
					"Element {0} inside {1} inside {2} lacks an attribute ''{3}''.",
					"<dba>", dbElement, databaseElement, "user"));
			}
		}
		
		// Check the jdbc driver properties.
		syntaxCheckJDBCDriverProperties(_parameters, databaseElement, dbElement);
	}
		
	/**
	 * See ConfigureDatabaseHelper.
	 */
	@Override
	public ConfigureDatabaseTask.DatabaseAccessInfo checkDatabaseConnectivity(String tag, String hostTag, String databaseElement, boolean databaseMustExist) {
		String dbElement = "<db2>";
		
		// The password is checked before any network access, so a missing or malformed password
		// fails early.
		passwordCheck(tag, databaseElement, dbElement);
		
		// A supplied URL changes the whole method. No URL is built, the user-length check is
		// skipped, and an absent database or failed access ends in an error instead of a create or
		// a grant.
		boolean jdbcURLProvided = (this._parameters.getURL() != null);
		
		// When a host tag is given, the default database name is derived from it rather than from
		// tag.
		String mainDatabaseTag = hostTag != null ? hostTag : tag;
		
		String databaseName = ConfigureDatabaseTask.getDefaultedDatabase(this._parameters, mainDatabaseTag);
		
		String user = this._parameters.getUser();
		// The decoded password chars become a String once here, and that String is reused for
		// every connection, creation and grant call.
		String password = (new String(this._parameters.getDecodedPassword()));
		
		// An absent schema becomes "", which is what the log line and DB2SchemaAccess receive.
		String schema = getDefaultedSchema(this._parameters);
		
		String sslConnection = this._parameters.getSSLConnection();
		String sslTrustStoreLocation = this._parameters.getSSLTrustStoreLocation();
		String sslTrustStorePassword = this._parameters.getSSLTrustStorePassword();

		String confidentialPassword = new String(this._parameters.getDecodedPassword());

		log(MessageFormat.format("Checking connectivity to {0} database{1} with schema ''{2}'' and user ''{3}''...",
				tag, (jdbcURLProvided ? "" : " " + databaseName), schema, user));
		
		String databaseURL = null;
		
		if (jdbcURLProvided) {
			databaseURL = this._parameters.getURL();
		} else {
			String server = this._parameters.getServer();
			// The host name is validated first, then server and port together. Each failure names
			// the attribute or attribute pair in its message.
			String hostNameError = DatabaseUtil.validateHostNameProlonged(server);
            if (hostNameError != null) {
                throw new BuildException(MessageFormat.format(
                		"Element {0} inside {1}, attribute ''{2}'' is invalid: {3}", 
                		dbElement, databaseElement, "server", hostNameError)); 
            }
            // A missing or empty port becomes 50000 through getDefaultedPort.
            String port = getDefaultedPort();
            hostNameError = DatabaseUtil.validateHostNameAndPortProlonged(server, port);
            if (hostNameError != null) {
                throw new BuildException(MessageFormat.format(
                		"Element {0} inside {1}: attribute combination {2}, {3} is invalid: {4}",
                		dbElement, databaseElement, "server", "port", hostNameError)); 
            }
			// Built from the server, the defaulted port and the defaulted database name.
			databaseURL = DB2Util.getJDBCURL(server, port, databaseName);
		}
		//
		Map<String, String> props = getConnectionProperties(_parameters);
		
		//
		ClassLoader validatingDriverClassLoader = DatabaseUtil.createClassLoader(ConfigureDatabaseTask.pathToFileList(getDriverClassPath()));
		// A null loader means no class loader could be made from the driver jars. Everything after
		// this needs it to load com.ibm.db2.jcc.DB2Driver.
		if (validatingDriverClassLoader == null) {
			throw new BuildException(Messages.DatabaseUtil_VE_invalid_driver_jar_file);
		}
		
		//
		if (this._parameters.getURL() == null) {
			String server = this._parameters.getServer();
			// Names of 8 characters or fewer skip the server query. Longer names are compared with
			// the maximum DB2Util reports for this server and these credentials. For example, a
			// 12-character name against a reported maximum of 8 throws before any connection is
			// tried.
			if (user.length() > 8) {
				int maxUsernameLength = DB2Util.getMaxUserNameLength(user, password, server);
				if (user.length() > maxUsernameLength) { // Just a prior check.
					throw new BuildException(MessageFormat.format(
						"User name too long for {0}; should be at most {1} characters.",
						"DB2", maxUsernameLength));
				}
			}
		}
		SQLException databaseExists = null;
		// SSL is used only when the attribute is exactly the string "true"; "TRUE" or "yes" take
		// the plain path. Both variants probe with a trivial query against SYSIBM.SYSDUMMY1.
		if (sslConnection != null && sslConnection.equals("true")) {
			databaseExists = DatabaseUtil.isConnectableToSSLDatabase(databaseURL, props, user, 
					password, sslConnection, sslTrustStoreLocation, sslTrustStorePassword, 
					"com.ibm.db2.jcc.DB2Driver", validatingDriverClassLoader, "SELECT 1 FROM SYSIBM.SYSDUMMY1");
		} else {
			databaseExists = DatabaseUtil.isConnectableToDatabase(databaseURL, props, user, password, "com.ibm.db2.jcc.DB2Driver", validatingDriverClassLoader, "SELECT 1 FROM SYSIBM.SYSDUMMY1");
		}
		// The exception text is matched against known driver messages below. A null value means
		// the connection and the query both succeeded.
		String databaseExistsMap = (databaseExists != null) ? databaseExists.toString() : null; // null: "exists and can be accessed"
        boolean newlyCreated = false;
        Boolean userExists = null;
		// These three driver error shapes are treated as 'database does not exist' and lead to
		// creation. Any other error falls to the else branch as an access problem. The regex
		// allows one optional line break before the ERRORCODE part.
		if (databaseExists != null && (databaseExistsMap.startsWith("com.ibm.db2.jcc.am.SqlException: DB2 SQL Error: SQLCODE=-1031, SQLSTATE=58031,")
            || databaseExistsMap.matches("^com.ibm.db2.jcc.am.io: .*(\n|\r\n)?.*ERRORCODE=-4499, SQLSTATE=08004")
            || databaseExistsMap.startsWith("com.ibm.db2.jcc.am.DisconnectNonTransientConnectionException: ")))
        {
			// Creation needs a server and port, so it is refused when a URL was supplied. It is
			// also refused when the caller requires an existing database.
			if (jdbcURLProvided) {
				throw new BuildException(MessageFormat.format("The database {0} does not exist.",
					this._parameters.getURL()));
			} else if (databaseMustExist) {
				throw new BuildException(MessageFormat.format("The database {0} does not exist. Create it first and then rerun this ant script.",
					databaseName));
			}

			// Set before creation is tried. A failed creation throws, so the returned flag is true
			// only after a successful create.
			newlyCreated = true;

            String server = this._parameters.getServer();
            String port = getDefaultedPort();
            Set<NetworkedDatabaseDBA> validDatabaseAdmins = new HashSet<NetworkedDatabaseDBA>();
            // The instance name is needed by every createDatabase call below. The set is shared
            // with the DBA loop so accounts are not validated twice, and lookup failures throw
            // here before any creation.
            String instanceName = findDB2InstanceName(user, password, server, port,
                    tag, this._parameters, databaseElement, dbElement, validDatabaseAdmins);
            //
			log(MessageFormat.format("Creating database {0} with user ''{1}'' (this may take 5 minutes) ...", databaseName, user));
			// A null result means success; otherwise result holds an error text.
			String result = null;
			if (sslConnection != null && sslConnection.equals("true")) {
				result = DB2Util.createDatabase(databaseName, null, user, password, sslConnection, 
					sslTrustStoreLocation, sslTrustStorePassword, null, null, instanceName, server, port, props, validatingDriverClassLoader,
					getLogWriter());
			} else {
				result = DB2Util.createDatabase(databaseName, null, user, password, null, 
					null, null, null, null, instanceName, server, port, props, validatingDriverClassLoader,
					getLogWriter());
			}
            // A credential failure of the main user ends the run at once, with no DBA fallback.
            if (Messages.Credentials_VE_wrong_user_name_or_password.equals(result)) {
                throw new BuildException(MessageFormat.format("Account ''{0}'': {1} Or account locked out.", user,
                        Messages.Credentials_VE_wrong_user_name_or_password));
            } else if (result != null) {
		    	boolean dbaTried = false;
		        // canCreateDatabases may return null. Only TRUE skips the DBA fallback, while the
		        // 'no permission' error further down requires FALSE.
		        Boolean userCreatesDatabase = false;
                
				if (sslConnection != null && sslConnection.equals("true")) {
					userCreatesDatabase = DB2Util.canCreateDatabases(user, password,
                        sslConnection, sslTrustStoreLocation, sslTrustStorePassword, instanceName, server, port, props, validatingDriverClassLoader);
				} else {
					userCreatesDatabase = DB2Util.canCreateDatabases(user, password,
                        null, null, null, instanceName, server, port, props, validatingDriverClassLoader);
		        }
                if (!Boolean.TRUE.equals(userCreatesDatabase)) {
		        	log(MessageFormat.format("User ''{0}'' cannot create the database.", user));
		        	// Each DBA whose user differs from the main user is validated and tried in
		        	// order, still creating the database for the main user. The first successful
		        	// creation ends the loop. Failures are logged and the next DBA is tried.
		        	for (NetworkedDatabaseDBA dba: this._parameters.getDBAs()) {
		        		String dbaUser = dba.getUser(); 
		        		if (!user.equals(dbaUser)) {
		        			dbaTried = true;
		        			log(MessageFormat.format("Checking the credentials of the dba element ''{0}''...", dbaUser));
		                    validateDBACredentials(dba, tag, databaseElement, dbElement,
		                        server, DB2Util.getCannotConnectMessage(server), validDatabaseAdmins);
		                    log(MessageFormat.format("The credentials of the dba element ''{0}'' are valid.", dbaUser));
	                        log(MessageFormat.format("Creating the database using admin user ''{0}'' and granting user ''{1}'' \"CONNECT\" privileges (this may take 5 minutes) ...", dbaUser, user));
	                        if (sslConnection != null && sslConnection.equals("true")) {
	            				result = DB2Util.createDatabase(databaseName, null, user, password,
	                            	sslConnection, sslTrustStoreLocation, sslTrustStorePassword,
	                            	dbaUser, new String(dba.getDecodedPassword()), instanceName, server, port, props, validatingDriverClassLoader,
	            					getLogWriter());
	                        } else {
	            				result = DB2Util.createDatabase(databaseName, null, user, password,
	                            	null, null, null,
	                            	dbaUser, new String(dba.getDecodedPassword()), instanceName, server, port, props, validatingDriverClassLoader,
	            					getLogWriter());
	                        }
	                        // If every DBA fails, result keeps the error from the last attempt.
	                        if (result == null) break;
                            log(MessageFormat.format("Error: {0}", result));
		        		} else {
		        			log(MessageFormat.format("Skipping dba element where user = ''{0}'' as both regular and admin users cannot be the same.", user));
		        		}
		        	}
		        }
		    	
		    	//
                if (result != null) {
					// This error code is matched first and reported as possibly transient,
					// whatever accounts were tried.
					if (result.contains("com.ibm.db2.jcc.am.SqlException: DB2 SQL Error: SQLCODE=-1035, SQLSTATE=57019,")) {
						throw new BuildException(MessageFormat.format("An error occured during the ''{0}'' database creation process: the error may be transient, please retry after a while; if the error persists, make sure your DB2 server has sufficient RAM. SQL Error: {1}", databaseName, result));
					} else if (Boolean.FALSE.equals(userCreatesDatabase) && !dbaTried) {
		            	if (this._parameters.getDBAs().size() == 0)
		            		throw new BuildException(MessageFormat.format("The specified user ''{0}'' does not have the permissions to create the database. Element {1} inside {2} lacks an element {3}.", user, dbElement, databaseElement, "<dba>"));
		            	else
		            		throw new BuildException(MessageFormat.format("The specified user ''{0}'' in element {1} inside {2} inside {3} does not have the permissions to create the database.", user, "<dba>", dbElement, databaseElement));
		            } else {
						// When DBAs were tried, their errors were already logged, so the user's
						// own error is logged only otherwise.
						if (!dbaTried)
            				log(MessageFormat.format("Error: {0}", result));
						throw new BuildException(MessageFormat.format("An error occured during the ''{0}'' database creation process: see error message(s) above.", databaseName));
					}
		        }
            }
		} else {
			// Logged for every outcome other than 'absent', including a connection that failed for
			// another reason.
			log(MessageFormat.format("The database{0} exists.",
			  (jdbcURLProvided ? "" : " " + databaseName)));
            
			// The connection failed, but not with an 'absent' error. With a URL, or with
			// databaseMustExist, the failure is final; otherwise the DBAs are used to grant
			// access.
			if (databaseExists != null) {
				if (jdbcURLProvided) {
					// An authorization exception from the driver gets the authentication-specific
					// message.
					if (databaseExistsMap.startsWith("com.ibm.db2.jcc.am.SqlInvalidAuthorizationSpecException: ")) {
						throw new BuildException(ConfigureDatabaseTask.getDatabaseAuthenticationProblemMessage(this._parameters.getURL(), databaseExistsMap));
					} else {
						throw new BuildException(ConfigureDatabaseTask.getDatabaseProblemMessage(this._parameters.getURL(), databaseExistsMap));
					}
				} else if (databaseMustExist) {
					throw new BuildException(MessageFormat.format("Connection attempt to database{0} as user {1} failed: {2}.\nFix the issue and run the script again.",
			           (jdbcURLProvided ? "" : " " + databaseName), user, databaseExistsMap));
				} if (this._parameters.getDBAs().size() <= 0) {
					databaseExistsMap = databaseExists.toString();
					throw new BuildException(MessageFormat.format("The specified user ''{0}'' does not exist, its password is wrong or it does not have the permissions to access the database. Element {1} inside {2} lacks an element {3}.\nError message: {4}",
						   user, dbElement, databaseElement, "<dba>", databaseExistsMap));
				} else {
					log(MessageFormat.format("A connection issue occurred on database{0} with user ''{1}''. Investigating using the information contained in the dba element(s)...",
			           (jdbcURLProvided ? "" : " " + databaseName), user));
			    	
				    // Connect with possible user information, then 'grant all access to user' if possible, then reconnect.
					// Do not try to create the user if it does not exist.

				    String server = this._parameters.getServer();
				    String port = getDefaultedPort();

				    try {
				    	// A fresh set, since no DBA was validated earlier on this path.
				    	Set<NetworkedDatabaseDBA> validDatabaseAdmins = new HashSet<NetworkedDatabaseDBA>();
				    	// Here, the authentication is with the main user credentials.
				        String instanceName = findDB2InstanceName(user, password, server, port, tag, this._parameters, databaseElement, dbElement, validDatabaseAdmins);
				        
				        String granted = null;
				        // Each DBA is validated and then used to confirm the user exists and to
				        // grant access. The loop stops at the first successful grant.
				        for (NetworkedDatabaseDBA dba: this._parameters.getDBAs()) {
			                validateDBACredentials(dba, tag, databaseElement, dbElement,
					               server, DB2Util.getCannotConnectMessage(server), validDatabaseAdmins);

			                String dbaUser = dba.getUser(); 
					        String dbaUserPassword = new String(dba.getDecodedPassword());
				            //
							if (user.equals(dbaUser)) {
								granted = MessageFormat.format(Messages.DatabaseUtil_regular_and_admin_users_are_identical_FMT, user);
								log(MessageFormat.format(Messages.DatabaseUtil_regular_and_admin_users_are_identical_FMT, user));
								continue;
							}
							// Existence is checked only until one DBA confirms it. A null answer
							// moves on to the next DBA, and FALSE stops with an error because
							// users are not created here.
							if (userExists != Boolean.TRUE) {
								log(MessageFormat.format("Checking if user ''{0}'' exists using admin account ''{1}''...", user, dbaUser));
								userExists = DB2Util.isExistingUser(dbaUser, dbaUserPassword, server, user);
	                            if (userExists == null) continue;
								if (Boolean.FALSE == userExists) {
									throw new BuildException(MessageFormat.format("User ''{0}'' does not exist, create it first or indicate an existing one and then rerun the script.", user));
								} else {
									log(MessageFormat.format("User ''{0}'' exists.", user));
								}
							}
					        log(MessageFormat.format("Granting user ''{0}'' access to database {1} using admin account ''{2}'' and connecting again.", user, databaseName, dbaUser));
					        // granted is null on success; otherwise it is the error text, which is
					        // logged before the next DBA is tried.
					        granted = DB2Util.grantUserAccessToDatabase(databaseName, user, password, dbaUser, dbaUserPassword, instanceName, server, port, props, validatingDriverClassLoader,
			        				getLogWriter());
					        if (granted == null) {
		                    	break;
					        } else {
		                    	log(MessageFormat.format("Error: {1}", dbaUser, granted));
					        }
				        }
				        // userExists stays null if no DBA could answer, including when every DBA
				        // equals the main user. That case is reported before a grant failure.
				        if (userExists == null) {
				        	throw new BuildException(MessageFormat.format("Cannot check if user ''{0}'' exists, aborting.", user));
				        } else if (granted != null) {
			            	throw new BuildException(MessageFormat.format("Database access with user ''{0}'' failed. See above error message(s) for details.", user));
				        }
				    }
				    catch (BuildException buildException) {
				    	// Rethrow while the initial connection error is present.
				    	if (databaseExists != null) throw buildException;
				    }
				}
			}
		}

		//
		DatabaseSchemaAccess schemaAccess = null;
		// The SSL variant passes the trust store settings along. Both branches log success and
		// return the same kind of result.
		if (sslConnection != null && sslConnection.equals("true")) {
			schemaAccess =  new DB2SchemaAccess(databaseURL, props, user, password, schema,
					sslConnection, sslTrustStoreLocation, sslTrustStorePassword, getDriverClassPath(), validatingDriverClassLoader);
			log(MessageFormat.format(
					"Connection to {0} database{1} with schema ''{2}'' and user ''{3}'' succeeded.",
					tag, (jdbcURLProvided ? "" : " " + databaseName), schema, user));
			String apprFolder = "";
			// The database name, the schema access, an empty folder string and newlyCreated are
			// passed; the other slots are null.
			return new ConfigureDatabaseTask.DatabaseAccessInfo(databaseName, schemaAccess, null, apprFolder, newlyCreated, null);		
		} else {
			schemaAccess = new DB2SchemaAccess(databaseURL, props, user, password, schema, getDriverClassPath(), validatingDriverClassLoader);
			log(MessageFormat.format(
					"Connection to {0} database{1} with schema ''{2}'' and user ''{3}'' succeeded.",
					tag, (jdbcURLProvided ? "" : " " + databaseName), schema, user));
			String apprFolder = "";
			return new ConfigureDatabaseTask.DatabaseAccessInfo(databaseName, schemaAccess, null, apprFolder, newlyCreated, null);
		}
	}	
		
		/**
		 * A null schema becomes ""; an empty schema is returned as it is.
		 */
		static String getDefaultedSchema(DB2Parameters inParams) {
			String s = inParams.getSchema();
			if (s == null) s = "";
			return s;
	}

	/**
	 * Returns the configured port, or the DB2 default port.
	 */
	@Override
	public String getDefaultedPort() {
		// Both null and empty become 50000; any other string is returned without checking.
		String s = _parameters.getPort();
		if (s == null || s.equals("")) {
			s = "50000";
		}
		return s;
	}
	

	///////////////////////////////////////////////////////////////////////////////
	/** Find the instance name through ssh.
	 * Throw a BuildException if an issue occurs.  
	 * @param tag The tag of the database type.
	 * @return The instance name.
	 */
	private String findDB2InstanceName(String user, String password,
									   String server, String port,
									   String tag,
	                                   DB2Parameters inParams,
									   String databaseElement, String dbElement,
	                                   // DBAs already validated, so that they are not validated again.
	                                   Set<NetworkedDatabaseDBA> validDatabaseAdmins
	                                  ) throws BuildException {
	    // Records which account the non-Windows instance lookup succeeded with, so the port check
	    // later uses the same credentials.
	    String authenticatingUser = null;
	    String authenticatingUserPassword = null;
		// The shell type is probed first with the main user. On error, each DBA is validated and
		// tried in turn, and the first success replaces the result. If none succeeds, the main
		// user's error message is thrown.
		DB2Util.SSHShellTypeResult sshShellType = DB2Util.getSSHShellType(server, user, password);
		String errorMessage = sshShellType.errorMessage;
		if (errorMessage != null) {
            for (NetworkedDatabaseDBA dba: inParams.getDBAs()) {
                validateDBACredentials(dba, tag, databaseElement, dbElement, server, DB2Util.getCannotConnectMessage(server), validDatabaseAdmins);

				sshShellType = DB2Util.getSSHShellType(server, dba.getUser(), new String(dba.getDecodedPassword()));
                if (sshShellType.errorMessage == null) {
                	errorMessage = null;
                    break;
                }
            }
		}
		if (errorMessage != null) {
			throw new BuildException(errorMessage);
		}
		// On a Windows shell only the default instance can be used. The lookup must return the
		// default instance name and port, and both must equal the configured instance and port. A
		// null configured instance never equals the default name, so it throws.
		if (sshShellType.sshShellType == DB2Util.SSHShellType.WindowsSSHShellType) {
	        String instanceName = inParams.getInstance();
			DB2Util.DB2InstanceNamesResult r = DB2Util.getDefaultInstanceWithWindowsShell(server, user, password);
			DB2Util.InstancePortResult r2 = DB2Util.getDefaultInstancePortFromWindowsSSHShellType(server, user, password);
			// The fallback replaces both results only when a single DBA succeeds at both lookups.
			if (r.errorMessage != null || r2.errorMessage != null) { 
                for (NetworkedDatabaseDBA dba: inParams.getDBAs()) {
                    validateDBACredentials(dba, tag, databaseElement, dbElement, server, DB2Util.getCannotConnectMessage(server), validDatabaseAdmins);

                    DB2Util.DB2InstanceNamesResult dbaR = DB2Util.getDefaultInstanceWithWindowsShell(server, dba.getUser(), new String(dba.getDecodedPassword()));
                    DB2Util.InstancePortResult dbaR2 = DB2Util.getDefaultInstancePortFromWindowsSSHShellType(server, dba.getUser(), new String(dba.getDecodedPassword()));
                    if (dbaR.errorMessage == null && dbaR2.errorMessage == null) {
                        r = dbaR;
                        r2 = dbaR2;
                        break;
                    }
                }
            }
			// Errors are reported in this order: name lookup failure, no instance found, port
			// lookup failure.
			if (r.errorMessage != null) {
				throw new BuildException(r.errorMessage);
			}
			if (r.instanceNames.length == 0) {
				throw new BuildException(MessageFormat.format("No {0} instance found on server.", "DB2"));
			}
			if (r2.errorMessage != null) {
				throw new BuildException(r2.errorMessage);
			}
			// For example, a configured instance DB2 with port 50000 passes only if the server's
			// default instance is DB2 on 50000. Any mismatch throws.
			if (r.instanceNames[0].equals(instanceName) && r2.instancePort.equals(port)) {
				instanceName = r.instanceNames[0];
			}
			else {
				throw new BuildException(MessageFormat.format("Error:Due to IBM DB2 SSH Shell limitations, this Ant task can create the database only on the DB2 database server default instance:{0} with port:{1}. Please, execute this Ant task with the name and port of the default instance or create the database manually on the instance:{2}", r.instanceNames[0], r2.instancePort, instanceName));
			}
			return instanceName;
		} else {
			// On Unix and Cygwin shells all instance names are listed, first with the main user
			// and then with each DBA until one succeeds.
			DB2Util.DB2InstanceNamesResult r = DB2Util.getDB2InstanceNames(user, password, server);
            authenticatingUser = user;
            authenticatingUserPassword = password;
		    if (r.errorMessage != null) {
		    	// The main user failed: try the admin accounts.
                for (NetworkedDatabaseDBA dba: inParams.getDBAs()) {
                    validateDBACredentials(dba, tag, databaseElement, dbElement, server, DB2Util.getCannotConnectMessage(server), validDatabaseAdmins);
                    DB2Util.DB2InstanceNamesResult dbaR = DB2Util.getDB2InstanceNames(dba.getUser(), new String(dba.getDecodedPassword()), server);
                    if (dbaR.errorMessage == null) {
                        r = dbaR;
                        authenticatingUser = dba.getUser();
                        authenticatingUserPassword = new String(dba.getDecodedPassword());
                        break;
                    }
                }
		    }
			if (r.errorMessage != null) {
				throw new BuildException(r.errorMessage);
			}

			if (r.instanceNames.length == 0) {
				throw new BuildException(MessageFormat.format("No {0} instance found on server.", "DB2"));
			}

			// A configured instance must appear in the list; without one, exactly one instance
			// must exist. For example, [db2inst1, db2inst2] with no instance attribute throws,
			// while [db2inst1] selects db2inst1.
			String instanceName = inParams.getInstance();
			if (instanceName != null) {
				boolean isOK = false;
				for (String ins: r.instanceNames) {
					if (instanceName.equals(ins)) {
						isOK = true;
						break;
					}
				}
				if (!isOK) {
					throw new BuildException(MessageFormat.format("Instance {0} not found on server. Found only {1}", instanceName, Arrays.asList(r.instanceNames)));
				}
			} else {
				if (r.instanceNames.length > 1) {
					throw new BuildException(MessageFormat.format("There is more than one {0} instance on the server: {1}. Element {2} inside {3} lacks an attribute ''{4}''.", "DB2", Arrays.asList(r.instanceNames), dbElement, databaseElement, "instance"));
				} else {
					instanceName = r.instanceNames[0];
				}
			}
			// The instance's port is read through the query for this shell type. It must equal the
			// configured or defaulted port as a string, so "50000" and "050000" differ.
			if (sshShellType.sshShellType == DB2Util.SSHShellType.CygwinSSHShellType) {
				DB2Util.InstancePortResult r2 = DB2Util.getInstancePortFromCygwinSSHShellType(server, authenticatingUser, authenticatingUserPassword, instanceName);
				if (r2.errorMessage != null) {
					throw new BuildException(MessageFormat.format("Error when trying to check the coherence between Instance name {0} and port {1}:{2}", instanceName, port, r2.errorMessage));
				}
				if (!r2.instancePort.equals(port)) {
					throw new BuildException(MessageFormat.format("Error:The instance with name {0} is not associated with the port {1} but with the port {2}", instanceName, port, r2.instancePort));
				}
			} else {
				// For the Unix ssh shell type: does the instance name correspond to the port number ?
				if (sshShellType.sshShellType == DB2Util.SSHShellType.UnixSSHShellType) {
					DB2Util.InstancePortResult r2 = DB2Util.getInstancePortFromUnixSSHShellType(server, authenticatingUser, authenticatingUserPassword, instanceName);
					if (r2.errorMessage != null) {
						throw new BuildException(MessageFormat.format("Error when trying to check the coherence between Instance name {0} and port {1}:{2}", instanceName, port, r2.errorMessage));
					}
					if (!r2.instancePort.equals(port)) {
						throw new BuildException(MessageFormat.format("Error:The instance with name {0} is not associated with the port {1} but with the port {2}", instanceName, port, r2.instancePort));
					}
				} else {
					// No other shell type is expected here, since the Windows type was handled
					// above.
					throw new IllegalStateException("Invalid SSH Shell type: should not happen !"); //$NON-NLS-1$
				}
			}
			return instanceName;
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////
    @Override
	protected void passwordCheck(String tag, String databaseElement, String dbElement) throws BuildException
	{
		// Obtained through getDefaultedUserPassword for this tag. Null is treated as missing;
		// otherwise the value is checked with DB2Util.isValidPassword.
		char[] password = getDefaultedUserPassword(_parameters, tag);
		if (password == null) {
			throw new BuildException(MessageFormat.format(
					"Element {0} inside {1} lacks an attribute ''{2}''.",
					dbElement, databaseElement, "password"));
		}
		if (!DB2Util.isValidPassword(new String(password))) {
			throw new BuildException(MessageFormat.format(
					"Element {0} inside {1}, attribute ''{2}'' is invalid.",
					dbElement, databaseElement, "password"));
		}
	}
	
} /* endclass */
