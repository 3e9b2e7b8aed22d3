/*
 * Validates names, driver jars and JDBC URLs for DB2, and runs DB2 administration commands on a
 * remote host through ExecUtil sessions. The validators and escape helpers work only on strings
 * and files. The remote methods each open a Session, choose a command form for a Windows cmd.exe
 * shell, a Windows host with a Unix-like shell, or a Unix host, parse the text the commands print,
 * and disconnect when done. createDatabase, grantUserAccessToDatabase and canCreateDatabases all
 * go through createOrConfigureDatabase, which runs db2 statements and then tests a JDBC connection
 * with the user's account. Results come back as null-or-message strings or as small holders that
 * pair a value with an error message.
 */
package com.ibm.ralsalor.config.util.database;

import com.ibm.ralsalor.config.util.Messages;
import com.ibm.ralsalor.config.util.Util;
import com.ibm.ralsalor.config.util.exec.ExecException;
import com.ibm.ralsalor.config.util.exec.ExecResult;
import com.ibm.ralsalor.config.util.exec.ExecUtil;
import com.ibm.ralsalor.config.util.exec.Session;
import com.ibm.ralsalor.config.util.osenv.OSEnvUtil;
import com.ibm.ralsalor.config.util.osenv.UnixUtil;
import com.ibm.ralsalor.config.util.osenv.WindowsUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.ZipFile;

public class DB2Util {
	
	/**
	 * Class name that the connection checks in createOrConfigureDatabase pass to DatabaseUtil
	 * together with the caller's driverClassLoader.
	 */
	public static final String DriverClassName =
		"com.ibm.db2.jcc.DB2Driver";
	
	/**
	 * Probe statement passed to the DatabaseUtil connection checks to prove that a connection can
	 * run SQL.
	 */
	public static final String DummyQuery =
		"SELECT 1 FROM SYSIBM.SYSDUMMY1";
	
	public static String getJDBCURL(String hostName, String port, String databaseName) {
		return "jdbc:db2://"+hostName+":"+port+"/"+databaseName;
	}
	
	public static String addProperties(String url, Map<String, String> connectionProperties) {
		if (connectionProperties != null) {
			boolean hasColon = false;
			int firstSlash = url.indexOf('/');
			if (firstSlash >= 0) {
				int secondSlash = url.indexOf('/', firstSlash+1);
				if (secondSlash >= 0) {
					int thirdSlash = url.indexOf('/', secondSlash+1);
					if (thirdSlash >= 0) { // 'DATABASE_NAME'
						int colon  = url.indexOf(':', thirdSlash+1);
						int equals = url.indexOf('=', thirdSlash+1);
						// A colon before the first '=' after the database slash marks an existing
						// list, as in ".../DB:a=1;". With no '=' at all, equals is -1 and the test
						// fails, so a colon is added.
						if ((colon >= 0) && (colon < equals)) {
							// already some properties
							hasColon = true;
						}
					}
				}
			}
			
			StringBuilder propertiesSuffix = new StringBuilder();
			for (Map.Entry<String, String> entry : connectionProperties.entrySet()) {
				String name = entry.getKey();
				String value = entry.getValue();
				// The colon is written once, before the first appended property only.
				if (!hasColon) {
					propertiesSuffix.append(":");
					hasColon = true;
				}
				propertiesSuffix.append(name);
				propertiesSuffix.append("=");
				propertiesSuffix.append(value);
				propertiesSuffix.append(";");
			}
			return url + propertiesSuffix.toString();
		} else {
			return url;
		}
	}
	
	/**
	 * Only emptiness is checked; any non-empty text passes.
	 */
	public static boolean isValidPassword(String password) {
		return !password.isEmpty();
	}
	
	/**
	 * Runs the cheap checks first, then opens the file as a zip archive and looks for the driver
	 * class entry. The ".jar" test is case-sensitive, so "X.JAR" is rejected, and any IOException
	 * while opening, such as an archive that is not a zip, yields false.
	 */
	public static boolean isValidDB2DriverJar(String filename) {
		if (!filename.endsWith(".jar"))
			return false;
		
		File file = new File(filename);
		if (!file.exists())
			return false;
		
		if (!file.isFile())
			return false;
		
		try {
			ZipFile z = new ZipFile(file);
			// The entry path is DriverClassName with the dots turned into slashes plus ".class".
			boolean result = z.getEntry("com/ibm/db2/jcc/DB2Driver.class") != null;
			z.close();
			return result;
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Builds a class path with the main jar first, followed by every db2jcc_license_*.jar file in
	 * the same directory, in the order listFiles returns them. A bare file name has no parent, so
	 * only the main jar is returned; the main jar itself is not checked for existence.
	 */
	public static File[] getDriverClassPath(String driverMainJarFileName) {
		ArrayList<File> driverClassPath = new ArrayList<File>();
		
		File driverMainJarFile = new File(driverMainJarFileName);
		driverClassPath.add(driverMainJarFile);
		
		File driverDir = driverMainJarFile.getParentFile();
		if (driverDir != null) {
			File[] files = driverDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return (name.startsWith("db2jcc_license_") && name.endsWith(".jar"));
				}
			});
			for (File f : files) {
				driverClassPath.add(f);
			}
		}
		
		return driverClassPath.toArray(new File[0]);
	}
	
	/**
	 * Returns null when the name is acceptable, otherwise a Validity holding INVALID or
	 * UNSUPPORTED. The character scan runs first, so a disallowed character anywhere wins over the
	 * length and first-character rules. Examples: "SAMPLE" gives null, "MY.DB" gives UNSUPPORTED,
	 * "1DB" gives INVALID, "A+B" gives INVALID, and "ABCDEFGHI" (nine chars) gives INVALID.
	 */
	public static Validity isValidDatabaseName(String s) {
		// letters, digits and "!%(){}.-^~_@#$ \", not starting with a digit or '_', and at most 8 chars long
		
		int n = s.length();
		boolean hasUnsupportedCharacters = false;
		for (int i=0; i<n;i++) {
			char c = s.charAt(i);
			// Only ASCII letters count as letters, so any non-ASCII character falls to the else
			// branch and makes the name INVALID.
			if (((c>='0')&&(c<='9'))||((c>='a')&&(c<='z'))||((c>='A')&&(c<='Z'))||(c=='!')||(c=='%')||(c=='(')||(c==')')||(c=='{')||(c=='}')||(c=='.')||(c=='-')||(c=='^')||(c=='~')||(c=='_')||(c=='@')||(c=='#')||(c=='$')||(c==' ')||(c=='\\')) {
				// These punctuation characters and the space are accepted but flag the name as
				// UNSUPPORTED; letters, digits, '_', '@', '#' and '$' are fully accepted.
				if ((c=='!')||(c=='%')||(c=='(')||(c==')')||(c=='{')||(c=='}')||(c=='.')||(c=='-')||(c=='^')||(c=='~')||(c==' ')||(c=='\\')) {
					hasUnsupportedCharacters = true;
				}
			} else {
				return new Validity(Validity.INVALID);
			}
		}
		
		// An empty name reaches this point because the loop never ran; it must be rejected before
		// charAt(0) is called.
		if (n == 0)
			return new Validity(Validity.INVALID);
		
		char c = s.charAt(0);
		if (((c>='0')&&(c<='9'))||(c=='_'))
			return new Validity(Validity.INVALID);
		
		// Length is checked before the unsupported flag, so "A.BCDEFGHI" is INVALID rather than
		// UNSUPPORTED.
		if (n > 8)
			return new Validity(Validity.INVALID);
		
		if (hasUnsupportedCharacters) {
			return new Validity(Validity.UNSUPPORTED);
		} else {
			return null;
		}
	}

	/**
	 * Sorted once in the static block at class initialisation, because Arrays.binarySearch in
	 * isValidSchemaName only works on sorted input.
	 */
	private static final char[] specialCharsAllowedInSchemaName =
		new char[] {'!','%','(',')','{','}','.','-','^','~','_','@','#','$',' ','\\','&','\'','*','+',',','/',':',';','<','=','>','?','[',']','`','|'};
	static {
		Arrays.sort(specialCharsAllowedInSchemaName);
	};
	
	/**
	 * Returns null when the name is acceptable, INVALID for hard errors, and UNSUPPORTED for names
	 * this code will not use. The checks run in order, so a non-ASCII name over 128 chars is
	 * UNSUPPORTED, not INVALID. forRalsalor makes a period unsupported; a single quote is always
	 * unsupported. Length counts UTF-16 chars.
	 */
	public static Validity isValidSchemaName(String s, boolean forRalsalor) {
		boolean hasPeriod = false;
		boolean hasSingleQuote = false;
		boolean hasNonASCIIChar = false;
		for (int i=0; i<s.length();i++) {
			char c = s.charAt(i);
			// check ranges and not java-identifier-parts
			if (((c>='0')&&(c<='9'))||((c>='a')&&(c<='z'))||((c>='A')&&(c<='Z'))||(Arrays.binarySearch(specialCharsAllowedInSchemaName, c) >= 0)) {
				// ok
			} else if ((c >= 0x00) && (c <= 0x7F)) { 
				// ASCII characters outside digits, letters and the special set, such as a double
				// quote or a tab, are hard errors that end the scan at once.
				return new Validity(Validity.INVALID);
			} else {
				// Characters above 0x7F are accepted by the scan but make the name UNSUPPORTED
				// later, unless a hard error is found first.
				hasNonASCIIChar = true;
			}
			if (c == '.') {
				hasPeriod = true;
			}
			if (c == '\'') {
				hasSingleQuote = true;
			}
		}
		
		// Checked after the loop because an empty name never enters it, and before charAt(0)
		// below, which would throw on an empty name.
		if (s.length() == 0)
			return new Validity(Validity.INVALID);
		
		char c = s.charAt(0);
		if (((c>='0')&&(c<='9'))||(c=='_'))
			return new Validity(Validity.INVALID);
		
		// this set is Case Sensitive
		String[] reservedKeywords = {"SYSCAT","SYSFUN","SYSIBM","SYSSTAT","SYSPROC"};
		// Compared with equals, so "SysIbm" or "sysibm" is not rejected here.
		for (String reservedKey : reservedKeywords) {
			if (reservedKey.equals(s))
				return new Validity(Validity.INVALID);
		}
		
		// For example "ÄBC" passes every ASCII rule above but is reported as UNSUPPORTED here.
		if (hasNonASCIIChar)
			return new Validity(Validity.UNSUPPORTED);
		
		// A 129-character ASCII name is INVALID; a 128-character one passes this check.
		if (s.length() > 128)
			return new Validity(Validity.INVALID);
		
		// "MY.SCHEMA" is UNSUPPORTED when forRalsalor is true and accepted when it is false;
		// "O'NEIL" is UNSUPPORTED in both cases.
		if ((forRalsalor && hasPeriod) || hasSingleQuote)
			return new Validity(Validity.UNSUPPORTED);
		
		return null;
	}
	
	/**
	 * Doubles every backslash and single quote, so "A\B'C" becomes "A\\B''C". The original string
	 * is returned when neither character occurs.
	 */
	public static String escapeSchemaNameForGetTables(String s) {
		if ((s.indexOf('\\') >= 0) || (s.indexOf('\'') >= 0)) {
			StringBuilder buf = new StringBuilder();
			int n = s.length();
			for (int i=0; i<n; i++) {
				char c = s.charAt(i);
				if ((c == '\\')||(c == '\'')) {
					buf.append(c);
				}
				buf.append(c);
			}
			return buf.toString();
		} else {
			return s;
		}
	}
	
	/**
	 * Doubles only single quotes and leaves backslashes alone, so "A\B'C" becomes "A\B''C".
	 */
	public static String escapeSchemaNameForGetIndexInfo(String s) {
		if (s.indexOf('\'') >= 0) {
			StringBuilder buf = new StringBuilder();
			int n = s.length();
			for (int i=0; i<n; i++) {
				char c = s.charAt(i);
				if (c == '\'') {
					buf.append(c);
				}
				buf.append(c);
			}
			return buf.toString();
		} else {
			return s;
		}
	}
	
	/**
	 * JDBC property values follow the same rule as getIndexInfo: single quotes doubled,
	 * backslashes left as they are.
	 */
	public static String escapeSchemaNameForJDBCProperty(String s) {
		return escapeSchemaNameForGetIndexInfo(s);
	}

	/**
	 * Wraps the name in double quotes so it is used as a delimited identifier; null and "" come
	 * back as they are. A name that passed isValidSchemaName cannot hold a double quote, because
	 * that ASCII character is outside the allowed set.
	 */
	public static String protectSchemaName(String s) {
		if ((s == null) || s.equals("")) {
			return s;
		} else {
			return '"' + s + '"';
		}
	}
	
	/**
	 * Value that getMaxUserNameLength returns for hosts that are not Windows.
	 */
	public static final int MIN_MAX_USER_NAME_LENGTH = 8;
	
	/**
	 * Accepts ASCII letters, digits, '_', '@', '#' and '$', rejects an empty name or one starting
	 * with a digit or '_', and sets no length limit. Instance names are also checked with this
	 * rule before being written unquoted into "~name/sqllib/db2profile", so spaces, ';' and quotes
	 * cannot reach the shell that way.
	 */
	public static boolean isValidUserName(String s) {
		int n = s.length();
		for (int i=0; i<n; i++) {
			char c = s.charAt(i);
			if (((c>='0')&&(c<='9'))||((c>='a')&&(c<='z'))||((c>='A')&&(c<='Z'))||(c=='_')||(c=='@')||(c=='#')||(c=='$')) {
			} else {
				return false;
			}
		}
		
		if (n == 0)
			return false;
		
		char c = s.charAt(0);
		if (((c>='0')&&(c<='9'))||(c=='_'))
			return false;
		
		return true;
	}
	
	/** Returns Integer.MAX_VALUE if the maximum length of a user name cannot be determined.
	 */
	public static int getMaxUserNameLength(String userName, String userPassword, String hostName) {
		// Opens a session only to learn the host OS. It returns 8 for non-Windows hosts, 30 for
		// Windows hosts and Integer.MAX_VALUE when no session can be created, and the finally
		// block disconnects even after a return.
		Session session;
		try {
			session = ExecUtil.createSession(userName, userPassword, hostName, "");
		} catch (ExecException e) {
			return Integer.MAX_VALUE;
		}
		try {
			if (!session.isWindowsOS()) {
				return MIN_MAX_USER_NAME_LENGTH;
			} else {
				return 30;
			}
		} finally {
			session.disconnect();
		}
	}
	
	/**
	 * Delegates to DatabaseUtil's rule, not to isValidUserName in this class.
	 */
	public static boolean isValidLoginName(String s) {
		return DatabaseUtil.isValidUserName(s);
	}
	
	/**
	 * Wraps the text in single quotes and doubles the quotes inside it: "O'Neil" gives "'O''Neil'"
	 * and "" gives "''".
	 */
	public static String sqlLiteral(String s) {
		int n = s.length();
		StringBuilder buf = new StringBuilder();
		buf.append('\'');
		for (int i=0; i<n; i++) {
			char c = s.charAt(i);
			if (c == '\'')
				buf.append(c);
			buf.append(c);
		}
		buf.append('\'');
		return buf.toString();
	}
	
	/**
	 * Used only for Windows hosts whose SSH shell is not cmd.exe. The PATH assignment and the
	 * given command are joined with semicolons into one shell line, so the changed PATH applies to
	 * that command, which follows unquoted.
	 */
	private static String commandInDB2CygwinEnvironment(String command) {
		// build shell command
		// This code puts the DB2 BIN directory, read from the registry, in the PATH
		command = "key='\\HKEY_LOCAL_MACHINE\\SOFTWARE\\IBM\\DB2\\DB2 Path Name'; "
		 		+ "sqllibdir=`regtool get \"$key\"`; "
		 		+ "sqllibdir=`cygpath \"$sqllibdir\"`; "
		 		+ "PATH=\"$sqllibdir/BIN:$PATH\"; "
		 		+ command;
		return command;
	}
	
	/**
	 * If output ends with '>' but contains no newline, lastIndexOf gives -1 and the result is the
	 * empty string. Example: "\fline1\n>" gives "line1\n". Callers convert Windows newlines first
	 * so that the '\n' search works.
	 */
	private static String cleanDb2cmdCommandOutput(String output) {
		// db2cmd may write a \f character at the beginning of the output,
		// or a > after the last newline.
		if (output.startsWith("\f")) {
			output = output.substring(1);
		}
		if (output.endsWith(">")) {
			int lastNewline = output.lastIndexOf('\n');
			output = output.substring(0, lastNewline+1);
		}
		return output;
	}
	
	/**
	 * 22 is the standard SSH port; here it only fills the message patterns, together with the tool
	 * names that the cause message lists.
	 */
	public static String getCannotConnectMessage(String hostName) {
		int port = 22;
		return MessageFormat.format(Messages.DatabaseUtil_cannot_connect_FMT, hostName, port)
			+ "\n" +
			MessageFormat.format(Messages.DB2Util_cannot_connect_cause_FMT, hostName, port,
				"Cygwin", "sshd", "IBM Secure Shell", "IBM DB2");
	}
	
	/**
	 * The exception's message is preferred over the exit status. MessageFormat groups digits for
	 * the number, so exit status 1000 appears as "exit code 1,000" in an English locale.
	 */
	private static String getFailureCause(ExecResult result) {
		if (result.exception != null) {
			result.exception.printStackTrace();
			return result.exception.getMessage();
		}
		return MessageFormat.format("exit code {0}", result.exitStatus);
	}
	
	/**
	 * In the shown callers exactly one field is set: instanceNames on success (possibly empty,
	 * meaning none found), errorMessage on failure.
	 */
	public static class DB2InstanceNamesResult {
		public String[] instanceNames;
		public String errorMessage;
		
		DB2InstanceNamesResult(String[] instanceNames, String errorMessage) {
			this.instanceNames = instanceNames;
			this.errorMessage = errorMessage;
		}
	}
	
	/**
	 * On Unix hosts it runs db2ls -c from two locations, treats each output line that starts with
	 * '/' as an install directory up to its first ':', runs that directory's bin/db2ilist and
	 * collects the distinct names. On Windows hosts it runs db2ilist once, through db2cmd on
	 * cmd.exe or through the PATH setup otherwise, and reads one name per line.
	 */
	public static DB2InstanceNamesResult getDB2InstanceNames(String userName, String userPassword, String hostName) {
		Session session;
		try {
			session = ExecUtil.createSession(userName, userPassword, hostName, DB2Util.getCannotConnectMessage(hostName));
		} catch (ExecException e) {
			return new DB2InstanceNamesResult(null, MessageFormat.format(Messages.SSHSession_VE_ssh_connection_failed_FMT, e.getMessage()));
		}
		try {
			boolean isWindowsCmdExe = session.isWindowsCmdExe();
			boolean isWindowsOS = session.isWindowsOS();
			
			// get the instance names
			ArrayList<String> names = new ArrayList<String>();
			if (!isWindowsOS) {
				boolean foundSomeDB2InstallDir = false;
				// Both locations are always run and their results merged. The $HOME entry is
				// double-quoted so the remote shell expands $HOME but still treats the path as one
				// word.
				String[] db2lsPrograms = new String[] { "/usr/local/bin/db2ls" , "\"$HOME/sqllib/install/db2ls\"" };
				for (String db2lsProgram : db2lsPrograms) {
					// Only a transport exception aborts; the exit status is not checked, so a
					// db2ls that prints no matching line just contributes nothing.
					ExecResult result = session.execCommand(db2lsProgram+" -c", null);
					if (result.exception != null) {
						result.exception.printStackTrace();
						return new DB2InstanceNamesResult(null, MessageFormat.format(Messages.DB2Util_command_failed_FMT, "db2ls", result.exception.getMessage()));
					}
					
					String db2lsOutput = result.output;
					// Only text ended by '\n' is examined, so a last line without a trailing
					// newline is skipped.
					int lineStart = 0; 
					while (true) {
						int lineEnd = db2lsOutput.indexOf('\n',lineStart);
						if (lineEnd < 0) {
							break;
						}
						String line = db2lsOutput.substring(lineStart,lineEnd);
						if (line.startsWith("/")) {
							// The colon must lie inside the current line; for example
							// "/db2home:x:y" yields "/db2home".
							int colon = db2lsOutput.indexOf(':',lineStart);
							if ((colon >= 0)&&(colon < lineEnd)) {
								String DB2InstallDir = db2lsOutput.substring(lineStart, colon);
								foundSomeDB2InstallDir = true;
								
								// The whole path is quoted as one shell word so an install
								// directory containing spaces still reaches db2ilist intact.
								ExecResult result1 = session.execCommand(UnixUtil.shellQuote(DB2InstallDir+"/bin/db2ilist"), null);
								if (result1.exception != null) {
									result1.exception.printStackTrace();
									return new DB2InstanceNamesResult(null, MessageFormat.format(Messages.DB2Util_command_failed_FMT, "db2ilist", result1.exception.getMessage()));
								}
								// Space and newline are the separators here, tabs are not; names
								// already seen from an earlier install directory are skipped.
								StringTokenizer tokenizer = new StringTokenizer(result1.output," \n");
								while (tokenizer.hasMoreTokens()) {
									String name = tokenizer.nextToken();
									if (!names.contains(name))
										names.add(name);
								}
							}
						}
						lineStart = lineEnd+1;
					}
				}
				// Reached when neither db2ls printed a usable install line, even if both ran
				// without exception.
				if (!foundSomeDB2InstallDir) {
					return new DB2InstanceNamesResult(null, Messages.DB2Util_cannot_determine_DB2_dir);
				}
			} else {
				String command = "db2ilist";
				if (isWindowsCmdExe) {
					command = "db2cmd -i "+command;
				} else {
					command = DB2Util.commandInDB2CygwinEnvironment(command);
				}
				ExecResult result = session.execCommand(command, null);
				if (result.exception != null) {
					result.exception.printStackTrace();
					return new DB2InstanceNamesResult(null, MessageFormat.format(Messages.DB2Util_command_failed_FMT, "db2ilist", result.exception.getMessage()));
				}
				
				// Newlines are normalised before cleaning and tokenising, since both search for
				// '\n'.
				result.output = WindowsUtil.convertWindowsNewlines(result.output);
				result.error = WindowsUtil.convertWindowsNewlines(result.error);
			
				// db2cmd may write a \f character at the beginning of the output,
				// or a > after the last newline.
				if (isWindowsCmdExe) {
					// Only the cmd.exe form runs through db2cmd; the Cygwin form runs db2ilist
					// directly, so its output is not cleaned.
					result.output = DB2Util.cleanDb2cmdCommandOutput(result.output);
				}
				// one instance per line
				StringTokenizer tokenizer = new StringTokenizer(result.output, "\n");
				while (tokenizer.hasMoreTokens()) {
					String line = tokenizer.nextToken();
					// the instance name may be followed by a space or a tab and further information
					
					int firstSpace = line.indexOf(' ');
					if(firstSpace < 0) {
						firstSpace = line.length();
					}
					int firstTab = line.indexOf('\t');
					if(firstTab < 0) {
						firstTab = line.length();
					}
					
					// The earlier of the first space and first tab ends the name: "DB2\tC : x" and
					// "DB2 more" both give "DB2", and a line with neither is used whole.
					String name = line.substring(0, Math.min(firstSpace, firstTab));
 					names.add(name);
				}
			}
			
			return new DB2InstanceNamesResult(names.toArray(new String[names.size()]), null);
		} finally {
			session.disconnect();
		}
	}
	
	private static final boolean sqlVerbose = false;
	
	/**
	 * Key searched for in the text of "db2 get database manager configuration" to find the
	 * instance's service name or port.
	 */
	private static final String SCVENAME_TAG = "SVCENAME";
	
	/** Returns an error message, or null if no problem found. */
	private static String createOrConfigureDatabase(
	        String databaseName,
	        String[] creationStatements, /* can be null */
			
	        String userName,
	        String userPassword,
	        String sslConnection,
	        String sslTrustStoreLocation,
	        String sslTrustStorePassword,
	        
	        String adminName, /* can be null */
	        String adminPassword, /* can be null */
	        String instanceName,
	        String hostName,
	        String port,
	        
	        Map<String, String> connectionProperties, /* can be null */
	        ClassLoader driverClassLoader,
	        
	        String cannotConnectMessageFMT,
	        PrintWriter logWriter
	) {
		// Builds up to two statement batches: an optional creation batch and, when an admin is
		// given, a connect/grant/disconnect batch. Both run in one SSH session opened as the admin
		// if given, else as the user. Afterwards a JDBC connection is always tested with the
		// user's account, and the first failure is returned as a message.
		List<String[]> queries = new ArrayList<String[]>();
		if (creationStatements != null) {
			queries.add(creationStatements);
		}
		if (adminName != null) {
			// userName is written unquoted into the GRANT statement, so it is validated first; the
			// exception is not caught and reaches the caller.
			if (!DB2Util.isValidUserName(userName))
				throw new IllegalArgumentException("invalid DB2 user name: "+userName);
			
			String stmt1 = "CONNECT TO "+databaseName;
			String stmt2 = "GRANT CONNECT ON DATABASE TO USER "+userName;
			String stmt3 = "DISCONNECT CURRENT";
			
			queries.add(new String[] { stmt1, stmt2, stmt3 });
		}
		
		// With no creation statements and no admin, no session is opened and only the connection
		// test runs.
		if (queries.size() > 0) {
			Session session;
			try {
				if (adminName != null) {
					session = ExecUtil.createSession(adminName, adminPassword, hostName, DB2Util.getCannotConnectMessage(hostName));
				} else {
					session = ExecUtil.createSession(userName, userPassword, hostName, DB2Util.getCannotConnectMessage(hostName));
				}
			} catch (ExecException e) {
				return e.getMessage();
			}
			try {
				boolean isWindowsCmdExe = session.isWindowsCmdExe();
				boolean isWindowsOS = session.isWindowsOS();
				
				for (String[] query : queries) {
					ByteArrayInputStream input;
					// A batch of two or more statements is fed on standard input to "db2 -s" and
					// ended with QUIT; a single statement is passed as a command-line argument
					// built by computeInvocationCommand. The creation batch holds one statement,
					// so it takes the argument form.
					if (query.length > 1) {
						StringBuilder inputString = new StringBuilder();
						for (String statement : query) {
							inputString.append(statement);
							inputString.append('\n');
						}
						inputString.append("QUIT");
						inputString.append('\n');
						
						// Characters outside windows-1252 become replacement bytes. If the JVM
						// lacks that charset, input stays null and the batch statements are not
						// sent.
						try {
							// characters not supported in windows-1252 are replaced
							input = new ByteArrayInputStream(inputString.toString().getBytes("windows-1252"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							input = null;
						}
					} else {
						input = null;
					}
					String command;
					if (query.length > 1) {
						command = "db2 -s";
					} else {
						command = OSEnvUtil.computeInvocationCommand(new String[] { "db2" , query[0] }, isWindowsCmdExe);
					}
					
					// The log records the command before any platform prefix is added, and the
					// statements without the trailing QUIT.
					logWriter.println(command);
					if (query.length > 1) {
						for (String statement : query) {
							logWriter.println(statement);
						}
					}
					
					// on Windows, db2 is launched through db2cmd
					if (isWindowsCmdExe) {
						// instanceName is not used on the cmd.exe path.
						command = "db2cmd -i "+command;
					} else if (isWindowsOS) {
						// DB2INSTANCE is exported in the same shell line, so db2cmd sees it. The
						// wrap comes last so the PATH setup is placed ahead of everything else.
						command = "DB2INSTANCE="+UnixUtil.shellQuote(instanceName) + "; export DB2INSTANCE; " + "db2cmd -i "+command;
						command = DB2Util.commandInDB2CygwinEnvironment(command);
					} else {
						// The name follows '~' unquoted because quoting would stop tilde
						// expansion, hence the strict validation; "db2inst1" gives ".
						// ~db2inst1/sqllib/db2profile; db2 -s".
						if (!DB2Util.isValidUserName(instanceName))
							throw new IllegalArgumentException("invalid DB2 instance name: "+instanceName);
						command = ". ~" +instanceName+ "/sqllib/db2profile; "+command;
					}
					ExecResult result = session.execCommand(command, input);
					// Returns the exception's toString, which holds the class name as well as the
					// message.
					if (result.exception != null) {
						result.exception.printStackTrace();
						return result.exception.toString();
					}
					
					// Both Windows shell forms run db2 through db2cmd, so the output cleanup
					// applies to each of them here.
					if (isWindowsOS) {
						result.output = WindowsUtil.convertWindowsNewlines(result.output);
						result.error = WindowsUtil.convertWindowsNewlines(result.error);

						// db2cmd may write a \f character at the beginning of the output,
						// or a > after the last newline.
						result.output = DB2Util.cleanDb2cmdCommandOutput(result.output);
					}
					
					logWriter.println("Output: "+result.output);
					logWriter.println("Error: "+result.error);
					
					// Failure is any non-zero exit, any standard-error text, or output starting
					// with "SQL". SQL1092N without an admin returns the shared sentinel text that
					// canCreateDatabases compares by equality; with an admin, the same code falls
					// to the generic message.
					if ((result.exitStatus != 0) || !result.error.isEmpty() || result.output.startsWith("SQL")) {
						if (result.output.startsWith("SQL1092N ") && (adminName == null)) { 
							// database creation not allowed
							return DATABASE_CREATION_NOT_ALLOWED_MESSAGE;
						} else {
							// Standard-error text is preferred over the exit code, and non-empty
							// output is appended after a newline.
							String errorMessage = (!result.error.isEmpty()) ? result.error : MessageFormat.format("exit code {0}", result.exitStatus);
							return MessageFormat.format(Messages.DatabaseUtil_remote_command_failure_FMT, "db2",
								errorMessage + (!result.output.isEmpty() ? "\n" + result.output : ""));
						}
					}
				}
			} finally {
				session.disconnect();
			}
		}
		
		// check with provided user account
		String databaseURL = DB2Util.getJDBCURL(hostName, port, databaseName);
		
		// The test uses the user's account even when the admin ran the commands, so success means
		// that user can actually connect.
		SQLException error = null;
		
		// SSL is used only when sslConnection is exactly "true"; "TRUE" takes the plain path.
		if (sslConnection != null && sslConnection.equals("true")) {
		    error = DatabaseUtil.isConnectableToSSLDatabase(databaseURL, connectionProperties, userName, userPassword, sslConnection,
		            sslTrustStoreLocation, sslTrustStorePassword, DB2Util.DriverClassName, driverClassLoader, DB2Util.DummyQuery);
		} else {
		    error = DatabaseUtil.isConnectableToDatabase(databaseURL, connectionProperties, userName, userPassword, DB2Util.DriverClassName,
	                driverClassLoader, DB2Util.DummyQuery);
		}
		
		if (error != null) {
			// The pattern receives the database name as {0}, the user name as {1} and the SQL
			// error text as {2}.
			return MessageFormat.format(cannotConnectMessageFMT, databaseName, userName, error.toString());
		}

		return null; // ok
	}
	
	/**
	 * Formatted once at class initialisation; createOrConfigureDatabase returns this very string,
	 * so the equals test in canCreateDatabases can recognise it.
	 */
	private static final String DATABASE_CREATION_NOT_ALLOWED_MESSAGE =
		MessageFormat.format(Messages.DB2Util_database_creation_not_allowed_FMT, "SQL1092N", "DB2");
	
	/** Returns an error message, or null if no problem found. */
	public static String createDatabase(String databaseName, String options, 
			
	        String userName,
	        String userPassword,
	        String sslConnection,
	        String sslTrustStoreLocation,
	        String sslTrustStorePassword,
	        
			String adminName, String adminPassword,
			String instanceName, String hostName, String port,
			
			Map<String, String> connectionProperties, ClassLoader driverClassLoader,
			PrintWriter logWriter) {
		// A null Validity means the name is acceptable; INVALID and UNSUPPORTED both throw instead
		// of returning a message.
		Validity status = DB2Util.isValidDatabaseName(databaseName);
		if (status != null) {
			if (status.isInvalid())
				throw new IllegalArgumentException("invalid DB2 database name: "+databaseName);
			if (status.isUnsupported())
				throw new IllegalArgumentException("unsupported DB2 database name: "+databaseName);
		}
		
		// With the default, database "SAMPLE" gives "CREATE DATABASE SAMPLE COLLATE USING SYSTEM
		// PAGESIZE 32768".
		if (options == null) {
			options = "COLLATE USING SYSTEM PAGESIZE 32768";
		}
		String stmt1 = "CREATE DATABASE "+databaseName+" "+options;
		
		// Only the SSL branch forwards the trust-store settings; the other branch passes nulls so
		// the plain connection check runs.
		if (sslConnection != null && sslConnection.equals("true")) {
			return createOrConfigureDatabase(
					 databaseName,
			         new String[] { stmt1 }, 
			         userName, userPassword, sslConnection, sslTrustStoreLocation, sslTrustStorePassword,
			         adminName, adminPassword,
					 instanceName, hostName, port,
					 connectionProperties, driverClassLoader,
					 Messages.DatabaseUtil_cannot_connect_to_freshly_created_database_FMT,
			         logWriter);
		}
		else{
			return createOrConfigureDatabase(
					 databaseName,
			         new String[] { stmt1 }, 
			         userName, userPassword, null, null, null,
			         adminName, adminPassword,
					 instanceName, hostName, port,
					 connectionProperties, driverClassLoader,
					 Messages.DatabaseUtil_cannot_connect_to_freshly_created_database_FMT,
			         logWriter);
			
		}
	}
	
	/**
	 * Runs only the grant batch, as the admin. With adminName null no remote command runs at all
	 * and only the connection test is made. The connection test never uses SSL here.
	 */
	public static String grantUserAccessToDatabase(String databaseName,
	        String userName, String userPassword,
	        String adminName, String adminPassword,
	        String instanceName, String hostName, String port,
		
			Map<String, String> connectionProperties, ClassLoader driverClassLoader,
			PrintWriter logWriter) {
		Validity status = DB2Util.isValidDatabaseName(databaseName);
		if (status != null) {
			if (status.isInvalid())
				throw new IllegalArgumentException("invalid DB2 database name: "+databaseName);
			if (status.isUnsupported())
				throw new IllegalArgumentException("unsupported DB2 database name: "+databaseName);
		}
		
		return createOrConfigureDatabase(
				databaseName,
		         null, 
		         userName, userPassword, null, null, null,
		         adminName, adminPassword,
				 instanceName, hostName, port,
				 connectionProperties, driverClassLoader,
				 Messages.DatabaseUtil_cannot_connect_with_user_after_granting_access_to_database_FMT,
		         logWriter);
	}
	
	/**
	 * Probes by trying to create database "DUMMY" with "PAGESIZE 0" as the user, with no admin and
	 * a discarded log. It returns FALSE for the SQL1092N sentinel, TRUE when the message holds
	 * SQL1005N or SQL1583N, and null otherwise, including when no error message came back.
	 */
	public static Boolean canCreateDatabases(String userName, String userPassword,
			
	        String sslConnection,
	        String sslTrustStoreLocation,
	        String sslTrustStorePassword,
	        
			String instanceName,
			String hostName, String port,
			Map<String, String> connectionProperties, ClassLoader driverClassLoader) {
		
		String errorMessage = null;
		if (sslConnection != null && sslConnection.equals("true")) {
			// "DUMMY" is five characters and passes isValidDatabaseName, so createDatabase does
			// not throw.
			errorMessage = createDatabase("DUMMY", "PAGESIZE 0",
					userName, userPassword, sslConnection, sslTrustStoreLocation, sslTrustStorePassword,
					null, null,
					instanceName, hostName, port,
					 connectionProperties, driverClassLoader,
			         new PrintWriter(new StringWriter()));
		}
		else {
			errorMessage = createDatabase("DUMMY", "PAGESIZE 0",
					userName, userPassword, null, null, null,
					null, null,
					instanceName, hostName, port,
					 connectionProperties, driverClassLoader,
			         new PrintWriter(new StringWriter()));
				
		}
		
		if (DATABASE_CREATION_NOT_ALLOWED_MESSAGE.equals(errorMessage)) {
			return Boolean.FALSE;
		} else if ((errorMessage != null) && (errorMessage.contains("SQL1005N ") /* database already exists */ || errorMessage.contains("SQL1583N " /* pagesize 0 is not supported */))) {
			return Boolean.TRUE;
		} else {
			return null;
		}
	}
	
	/** Returns null if unable to determine. */
	public static Boolean isExistingUser(String adminName, String adminPassword, String hostName, String name) {
		// Tri-state answer from a session opened as the admin: TRUE, FALSE, or null when the
		// session or the command fails or the result cannot be read.
		Session session = null;
		try {
			session = ExecUtil.createSession(adminName, adminPassword, hostName, getCannotConnectMessage(hostName));
		} catch (ExecException e) {
			e.printStackTrace();
			return null;
		}
		try {
		if (session.isWindowsOS()) {
			// Exit 0 normally means TRUE, but on a cmd.exe host a standard-error text containing
			// "NET HELPMSG 2221." turns it into FALSE; any non-zero exit means FALSE.
			ExecResult result = session.execInvocation(new String[] { "net.exe" , "user", name }, null);
			if (result.exception == null) {
				if (result.exitStatus == 0) {
					if (session.isWindowsCmdExe()) {
						if (result.error.contains("NET HELPMSG 2221.")) {
							return Boolean.FALSE;
						}
					}
					return Boolean.TRUE;
				} else {
					return Boolean.FALSE;
				}
			} else {
				return null;
			}
		} else {
			// id exit status 0 gives TRUE and 1 gives FALSE; any other status gives null.
			ExecResult result = session.execInvocation(new String[] { "id" , name }, null);
			if (result.exception == null) {
				if (result.exitStatus == 0) {
					return Boolean.TRUE;
				} else if (result.exitStatus == 1) {
					return Boolean.FALSE;
				} else {
					return null;
				}
			} else {
				return null;
			}
		}
		} finally {
			session.disconnect();
		}
	}

	/**
	 * The three shell kinds that getSSHShellType can report; they match the three command forms
	 * used elsewhere in this class.
	 */
	public static enum SSHShellType { WindowsSSHShellType, CygwinSSHShellType, UnixSSHShellType};
	
	/**
	 * getSSHShellType sets either the shell type or the error message, leaving the other null.
	 */
	public static class SSHShellTypeResult {
		public SSHShellType sshShellType;
		public String errorMessage;
		
		public SSHShellTypeResult(SSHShellType sshShellType, String errorMessage) {
			this.sshShellType = sshShellType;
			this.errorMessage = errorMessage;
		}
	}

	/**
	 * Null or empty host and user names throw before any connection is tried. The cmd.exe flag is
	 * consulted only for Windows hosts, so a Unix host is always UnixSSHShellType.
	 */
	public static SSHShellTypeResult getSSHShellType(String hostName,
			String userName, String userPassword) {
		if(hostName == null || hostName.isEmpty()){
			throw new IllegalArgumentException("Invalid hostName argument:hostName is null or empty.");
		}
		if(userName == null || userName.isEmpty()){
			throw new IllegalArgumentException("Invalid userName argument:userName is null or empty.");
		}
		Session session;
		try {
			session = ExecUtil.createSession(userName, userPassword, hostName,DB2Util.getCannotConnectMessage(hostName));
		} catch (ExecException e) {
			e.printStackTrace();
			return new SSHShellTypeResult(null,MessageFormat.format(
					Messages.SSHSession_VE_ssh_connection_failed_FMT, e.getMessage()));
		}
		
		boolean isWindowsCmdExe = session.isWindowsCmdExe();
		boolean isWindowsOS = session.isWindowsOS();
		SSHShellType sshShellType;
		if (isWindowsOS) {
			if (isWindowsCmdExe){
				sshShellType = SSHShellType.WindowsSSHShellType;
			}
			else {
				sshShellType = SSHShellType.CygwinSSHShellType;
			}
		} 
		else {
			sshShellType = SSHShellType.UnixSSHShellType;
		}
		// Disconnects only after both flags have been read from the session.
		session.disconnect();

		return new SSHShellTypeResult(sshShellType,null);
	}

	/**
	 * Sends the db2cmd form directly, with no Cygwin PATH setup, so it expects a cmd.exe shell. It
	 * returns the trimmed text after the first ':', or an empty array when the output is empty,
	 * has no colon, or ends with the colon.
	 */
	public static DB2InstanceNamesResult getDefaultInstanceWithWindowsShell(
			String hostName, String userName, String userPassword) {

		if(hostName == null || hostName.isEmpty()){
			throw new IllegalArgumentException("Invalid hostName argument:hostName is null or empty.");
		}
		if(userName == null || userName.isEmpty()){
			throw new IllegalArgumentException("Invalid userName argument:userName is null or empty.");
		}
		Session session;
		try {
			session = ExecUtil.createSession(userName, userPassword, hostName,DB2Util.getCannotConnectMessage(hostName));
		} catch (ExecException e) {
			e.printStackTrace();
			return new DB2InstanceNamesResult(null,MessageFormat.format(
					Messages.SSHSession_VE_ssh_connection_failed_FMT, e.getMessage()));
		}
		try {
			String command = "db2cmd -i db2 get instance";
			ExecResult result = session.execCommand("db2cmd -i db2 get instance", null);
			// Here a non-zero exit status counts as failure, unlike the instance listing in
			// getDB2InstanceNames.
			if (result.exception != null || result.exitStatus != 0) {
				return new DB2InstanceNamesResult(null,MessageFormat.format(
						Messages.DB2Util_command_failed_FMT, "db2cmd -i db2 get instance", getFailureCause(result)));
			}
			if(result.output == null || result.output.isEmpty()){
				return new DB2InstanceNamesResult(new String[] {}, null);
			}
			result.output = WindowsUtil.convertWindowsNewlines(result.output);
			result.output = cleanDb2cmdCommandOutput(result.output);
			// The first colon in the whole output is used, and everything after it, later lines
			// included, is kept before trimming.
			int index = result.output.indexOf(":");
			//This command should return a result like this one and we want to extract the second parameter
			//db2cmd -i db2 get instance  
			//The current database manager instance is:db2admin	
			if (index == -1 || index >= (result.output.length() -1)){
				// A colon as the last character leaves nothing to return, so an empty array is
				// given instead of an empty name.
				return new DB2InstanceNamesResult(new String[] {}, null);
			}
			return new DB2InstanceNamesResult(new String[] {result.output.substring(index+1, result.output.length()).trim()}, null);
		} 
		finally {
			session.disconnect();
		}
	}

	/**
	 * The port is kept as text; callers get either the port or an error message, never both.
	 */
	public static class InstancePortResult {
		public String instancePort;
		public String errorMessage;
		
		public InstancePortResult(String instancePort, String errorMessage) {
			this.instancePort = instancePort;
			this.errorMessage = errorMessage;
		}
	}

	/**
	 * Reads SVCENAME from the database manager configuration through db2cmd. A numeric value that
	 * Util.isValidPort accepts is returned as the port; otherwise the value is treated as a
	 * service name and looked up in the Windows services file with FINDSTR, and the port is taken
	 * from the matching line.
	 */
	public static InstancePortResult getDefaultInstancePortFromWindowsSSHShellType(
			String hostName, String userName, String userPassword) {
		if(hostName == null || hostName.isEmpty()){
			throw new IllegalArgumentException("Invalid hostName argument:null or empty value.");
		}
		if(userName == null || userName.isEmpty()){
			throw new IllegalArgumentException("Invalid userName argument:null or empty value.");
		}
		Session session;
		try {
			session = ExecUtil.createSession(userName, userPassword, hostName,DB2Util.getCannotConnectMessage(hostName));
		} catch (ExecException e) {
			e.printStackTrace();
			return new InstancePortResult(null,MessageFormat.format(
					Messages.SSHSession_VE_ssh_connection_failed_FMT, e.getMessage()));
		}
		try {
			String db2Command = "db2cmd -i db2 get database manager configuration";
			ExecResult result =  session.execCommand(db2Command, null);
			if (result.exception != null || result.exitStatus != 0 ){
				return new InstancePortResult(null,MessageFormat.format(
						Messages.DB2Util_command_failed_FMT, db2Command, getFailureCause(result)));
			}
			result.output = WindowsUtil.convertWindowsNewlines(result.output);
			result.output = cleanDb2cmdCommandOutput(result.output);
			String instanceTCPIPServiceName = extractInstanceTCPIPServiceValue(result.output);
			if(instanceTCPIPServiceName == null || instanceTCPIPServiceName.isEmpty()){
				return new InstancePortResult(null,Messages.DB2Util_impossible_to_extract_default_instance_service_name);
			}
			try{
				// parseInt only tests that the value is numeric. A number that isValidPort rejects
				// falls through to the services lookup, with the number used as the service name.
				Integer.parseInt(instanceTCPIPServiceName);
				//if the 'SVCENAME' is a number, it is the port number so return it
				if(Util.isValidPort(instanceTCPIPServiceName)){//avoid invalid port number
					return new InstancePortResult(instanceTCPIPServiceName,null);
				}
			}
			catch(NumberFormatException number){}//if instanceTCPIPServiceName is not a port value, ignore the error, continue
			//'SVCENAME' is the service Name of Instance
			String[] windowsServicesCommandArray = new String[] { 
					"FINDSTR", instanceTCPIPServiceName, "%SystemRoot%\\system32\\drivers\\etc\\services" };
			// cmd.exe expands %SystemRoot% when it runs the line. FINDSTR exits non-zero when
			// nothing matches, and that is reported as a command failure.
			String windowsServicesCommand = WindowsUtil.computeCmdExeCommand(windowsServicesCommandArray);
			result = session.execCommand(windowsServicesCommand, null);
			if (result.exception != null || result.exitStatus != 0) {
				return new InstancePortResult(null,MessageFormat.format(
						Messages.DB2Util_command_failed_FMT, windowsServicesCommand, getFailureCause(result)));
			}
			String portValue = extractInstancePortFromServicesFile(result.output, instanceTCPIPServiceName);
			if(portValue == null){//avoid invalid port number
				return new InstancePortResult(null,Messages.DB2Util_impossible_to_extract_port_value_from_Windows_services_file_for_default_instance);
			}
			return new InstancePortResult(portValue, null);
		} 
		finally {
			session.disconnect();
		}
	}

	/**
	 * Takes the first line containing "SVCENAME" anywhere and returns the trimmed text after the
	 * first '=' following it. For example "TCP/IP Service name (SVCENAME) = db2c_X" gives
	 * "db2c_X"; a line without '=' gives null.
	 */
	private static String extractInstanceTCPIPServiceValue(String output) {
		//Find the SVCENAME element and its value and return it 
		//SVCENAME=51000
		BufferedReader reader = new BufferedReader(new StringReader(output));
		try {
			String line = reader.readLine();
			boolean isSCVENAMETagFound = false;
			while (line != null) {
				line = line.trim();
				if(line.contains(SCVENAME_TAG)) { 
					isSCVENAMETagFound = true;
					break;
				}
				line = reader.readLine();
			}
			if(!isSCVENAMETagFound){
				return null;
			} 
			else{
				//Finds the index of SVCENAME in line and find the first '=' after  
				int index = line.indexOf('=', line.indexOf(SCVENAME_TAG));
				// An '=' at the end of the line yields an empty string, which every caller treats
				// as missing.
				if((index < 0) || (index == line.length())){
					return null;
				} 
				else {
					//extract the value after '=' char and trim the white spaces after it
					//SVCENAME=51000  , it extracts 51000
					return line.substring(index+1, line.length()).trim();
				}
			}
		} 
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Uses the first line containing serviceName as a substring, so a shorter name can also match
	 * a longer entry listed earlier. It returns the trimmed text between the name and the next
	 * '/', only if that text parses as an int: "db2c_X   50000/tcp" gives "50000".
	 */
	private static String extractInstancePortFromServicesFile(String output, String serviceName) {
		//Search for the first line containing the service name in the services file output
		//and return the number between the service name and the following '/'
		BufferedReader reader = new BufferedReader(new StringReader(output));
		try {
			String line = reader.readLine();
			boolean isServiceNameFound = false;
			while (line != null) {
				line = line.trim();
				if(line.contains(serviceName)) { 
					isServiceNameFound = true;
					break;
				}
				line = reader.readLine();
			}
			if(!isServiceNameFound){
				return null;
			} 
			else{
				//Finds the index of serviceName in line and find the first '/' after  
				int index = line.indexOf('/', line.indexOf(serviceName));
				if(index < 0){
					return null;
				} 
				else {
					//extract the value between serviceName and '/'
					String portValue = line.substring(line.indexOf(serviceName)+serviceName.length(), index).trim();
					try {
						// The text is returned unchanged once it parses as an int; its range is
						// not checked here.
						Integer.parseInt(portValue);
						return portValue;
					}
					catch(NumberFormatException number){//the extracted port value is not a valid one 
						return null;
					}
				}
			}
		} 
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	

	/**
	 * Same flow as the cmd.exe variant, but the db2 command runs with DB2INSTANCE exported and the
	 * DB2 PATH setup, and the services file is found through cygpath and searched with grep.
	 */
	public static InstancePortResult getInstancePortFromCygwinSSHShellType(
			String hostName, String userName, String userPassword,
			String instanceName) {
		if(hostName == null || hostName.isEmpty()){
			throw new IllegalArgumentException("Invalid hostName argument:null or empty value.");
		}
		if(userName == null || userName.isEmpty()){
			throw new IllegalArgumentException("Invalid userName argument:null or empty value.");
		}
		if(instanceName == null || instanceName.isEmpty()){
			throw new IllegalArgumentException("Invalid instanceName argument:null or empty value.");
		}
		Session session;
		try {
			session = ExecUtil.createSession(userName, userPassword, hostName,DB2Util.getCannotConnectMessage(hostName));
		} catch (ExecException e) {
			e.printStackTrace();
			return new InstancePortResult(null,MessageFormat.format(
					Messages.SSHSession_VE_ssh_connection_failed_FMT, e.getMessage()));
		}
		try {
			// Exporting DB2INSTANCE selects the instance for db2cmd, and the variant for cmd.exe
			// shells has no such step.
			String db2Command = "DB2INSTANCE="+UnixUtil.shellQuote(instanceName) + "; export DB2INSTANCE; " + "db2cmd -i db2 get database manager configuration";
			db2Command = commandInDB2CygwinEnvironment(db2Command);
			ExecResult result =  session.execCommand(db2Command, null);
			if (result.exception != null || result.exitStatus != 0 ) {
				return new InstancePortResult(null,MessageFormat.format(Messages.DB2Util_command_failed_FMT,
						db2Command, getFailureCause(result)));
			}
			result.output = WindowsUtil.convertWindowsNewlines(result.output);
			result.output = cleanDb2cmdCommandOutput(result.output);
			String instanceTCPIPServiceName = extractInstanceTCPIPServiceValue(result.output);
			if(instanceTCPIPServiceName == null || instanceTCPIPServiceName.isEmpty()){
				return new InstancePortResult(null,Messages.DB2Util_impossible_to_extract_default_instance_service_name);
			}
			try{
				Integer.parseInt(instanceTCPIPServiceName);
				//if the 'SVCENAME' is a number, it is the port number so return it
				if(Util.isValidPort(instanceTCPIPServiceName)){ //avoid invalid port number
					return new InstancePortResult(instanceTCPIPServiceName,null);
				}
			}
			catch(NumberFormatException number){}//if instanceTCPIPServiceName is not a port value, ignore the error and continue
			
			// cygpath turns the Windows services path into a path that grep can open, and the
			// result is kept in a shell variable for the later test.
			String windowsServicesCommand = "windowsServicesFilePath=`cygpath "+UnixUtil.shellQuote("$SYSTEMROOT\\system32\\drivers\\etc\\services")+"`; ";
			windowsServicesCommand = windowsServicesCommand + "if test -r \"$windowsServicesFilePath\"; then ";
			windowsServicesCommand = windowsServicesCommand + "grep "+UnixUtil.shellQuote(instanceTCPIPServiceName)+" \"$windowsServicesFilePath\"; ";
			windowsServicesCommand = windowsServicesCommand + "else ";
			// When the file is missing or unreadable, the message is printed and exit 1 makes the
			// status check below fire.
			windowsServicesCommand = windowsServicesCommand + "echo \"$SYSTEMROOT\\system32\\drivers\\etc\\services directory does not exists\"; exit 1; ";
			windowsServicesCommand = windowsServicesCommand + "fi";
			// grep exits with status 1 when no line matches, so a missing service entry is
			// reported as a command failure, not as the extraction message.
			result = session.execCommand(windowsServicesCommand, null);
			if (result.exception != null || result.exitStatus != 0) {
				return new InstancePortResult(null,MessageFormat.format(Messages.DB2Util_command_failed_FMT, windowsServicesCommand, 
						getFailureCause(result)));
			}
			String portValue = extractInstancePortFromServicesFile(result.output, instanceTCPIPServiceName);
			if (portValue == null) {
				return new InstancePortResult(null,MessageFormat.format(
						Messages.DB2Util_impossible_to_extract_port_value_from_Windows_services_file_for_instance_FMT,
						instanceName));
                }
			return new InstancePortResult(portValue, null);
		
		} 
		finally {
			session.disconnect();
		}
	}

	/**
	 * Sources the instance profile from the instance owner's home directory, reads SVCENAME from
	 * "db2 get database manager configuration", returns it if it is a valid port number, and
	 * otherwise looks the service name up in /etc/services with grep.
	 */
	public static InstancePortResult getInstancePortFromUnixSSHShellType(
			String hostName, String userName, String userPassword,
			String instanceName) {
		if(hostName == null || hostName.isEmpty()){
			throw new IllegalArgumentException("Invalid hostName argument:null or empty value.");
		}
		if(userName == null || userName.isEmpty()){
			throw new IllegalArgumentException("Invalid userName argument:null or empty value.");
		}
		if(instanceName == null || instanceName.isEmpty()){
			throw new IllegalArgumentException("Invalid instanceName argument:null or empty value.");
		}
		Session session;
		try {
			session = ExecUtil.createSession(userName, userPassword, hostName,DB2Util.getCannotConnectMessage(hostName));
		} catch (ExecException e) {
			e.printStackTrace();
			return new InstancePortResult(null,MessageFormat.format(
					Messages.SSHSession_VE_ssh_connection_failed_FMT, e.getMessage()));
		}
		try {
			// The check runs inside the try, so the session is still disconnected when this
			// exception is thrown.
			if (!DB2Util.isValidUserName(instanceName)) {
				throw new IllegalArgumentException("Invalid instanceName argument:"+instanceName);
			}
			String db2Command = ". ~" +instanceName+ "/sqllib/db2profile; db2 get database manager configuration";
			ExecResult result = session.execCommand(db2Command, null);
			// Only a transport exception is checked at this step; the exit status of db2 is not.
			if (result.exception != null){
				result.exception.printStackTrace();
				return new InstancePortResult(null,MessageFormat.format(Messages.DB2Util_command_failed_FMT, db2Command, 
						result.exception.getMessage()));
			}
			// The Windows newline conversion and db2cmd cleanup run on Unix output too, so a
			// trailing line ending in '>' is still cut off.
			result.output = WindowsUtil.convertWindowsNewlines(result.output);
			result.output = cleanDb2cmdCommandOutput(result.output);
			
			String instanceTCPIPServiceName = extractInstanceTCPIPServiceValue(result.output);
			if(instanceTCPIPServiceName == null || instanceTCPIPServiceName.isEmpty()){
				return new InstancePortResult(null,Messages.DB2Util_impossible_to_extract_port_from_the_DB2_database_manager);
			}
			try{
				Integer.parseInt(instanceTCPIPServiceName);
				//if the 'SVCENAME' is a number, it is the port number so return it
				if(Util.isValidPort(instanceTCPIPServiceName)){//avoid invalid port number
					return new InstancePortResult(instanceTCPIPServiceName,null);
				}
			}
			catch(NumberFormatException number){}//if instanceTCPIPServiceName is not a port value, ignore the error and continue
			
			// The file path is held in a variable so the readability test, the grep call and the
			// error text all refer to the same path.
			String unixServicesCommand = "export tcpip_file_path=/etc/services; ";
			unixServicesCommand = unixServicesCommand + "if test -r \"$tcpip_file_path\"; then ";
			unixServicesCommand = unixServicesCommand + "grep " + UnixUtil.shellQuote(instanceTCPIPServiceName)
					+ " \"$tcpip_file_path\"; ";
			unixServicesCommand = unixServicesCommand + "else ";
			unixServicesCommand = unixServicesCommand + "echo \"$tcpip_file_path does not exists\"; exit 1; ";
			unixServicesCommand = unixServicesCommand + "fi";
			// As on Windows, grep's exit status 1 for no match is reported as a command failure.
			result = session.execCommand(unixServicesCommand, null);
			if (result.exception != null || result.exitStatus != 0) {
				return new InstancePortResult(null,MessageFormat.format(Messages.DB2Util_command_failed_FMT, unixServicesCommand, 
						getFailureCause(result)));
			}
			String portValue = extractInstancePortFromServicesFile(result.output, instanceTCPIPServiceName);
			if (portValue == null) {
				return new InstancePortResult(null,MessageFormat.format(
						Messages.DB2Util_impossible_to_extract_port_value_from_Unix_services_file_for_instance_FMT,
						instanceName));
                }
			return new InstancePortResult(portValue, null);
		} 
		finally {
			session.disconnect();
		}
	}

}
