package com.ibm.ralsalor.config.util.database;

import com.ibm.ralsalor.config.util.Messages;
import com.ibm.ralsalor.config.util.exec.ExecException;
import com.ibm.ralsalor.config.util.exec.ExecResult;
import com.ibm.ralsalor.config.util.exec.Session;
import com.ibm.ralsalor.config.util.osenv.OSEnvUtil;
import com.ibm.ralsalor.config.util.osenv.UnixUtil;
import com.ibm.ralsalor.config.util.osenv.WindowsUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

/**
 * Oracle server specific operations.
 */
public class OracleUtil {
	// -----------------------------------------------------------------------
	// Constants
	// -----------------------------------------------------------------------
	
	/**
	 * JDBC driver class name.
	 */
	public static final String DriverClassName = "oracle.jdbc.OracleDriver";
	
	/**
	 * Query used to determine if a connection works.
	 */
	public static final String DummyQuery = "SELECT 1 FROM DUAL";
	
	/**
	 * These two home names are the grep patterns of the Unix inventory search. They match anywhere
	 * on an inventory line, not just inside NAME="...".
	 */
	private static final String DEFAULT_ORACLE_HOME_11G = "OraDb11g_home1";
	private static final String DEFAULT_ORACLE_HOME_12C = "OraDB12Home1";
	
	
	// -----------------------------------------------------------------------
	// Database URLs
	// -----------------------------------------------------------------------
	
	/**
	 * Returns the Oracle JDBC SID URL for the specified server.
	 * The server is identified by its host or IP address, and the port and SID
	 * used to connect to it.
	 * 
	 * @param hostName the host name or the IP address of the server
	 * @param port the port to connect to
	 * @param sid the SID of the database
	 * @return the JDBC URL used to connect to the specified database
	 */
	public static String getJDBCURL(String hostName, String port, String sid) {
		return "jdbc:oracle:thin:@" + hostName + ':'
			+ port + ':' + sid;
	}
	
	/**
	 * Returns the Oracle JDBC Service Name URL for the specified server.
	 * The server is identified by its host or IP address, and the port and Service Name
	 * used to connect to it.
	 * 
	 * @param hostName the host name or the IP address of the server
	 * @param port the port to connect to
	 * @param serviceName the Service Name of the database
	 * @return the JDBC URL used to connect to the specified database
	 */
	public static String getJDBCURLServiceName(String hostName, String port, String serviceName) {
		return "jdbc:oracle:thin:@//" + hostName + ':'
			+ port + '/' + serviceName;
	}
	
	/**
	 * Indicates whether the specified URL identifies a database by its service name.
	 * @return <code>true</code> if the URL identifies a database by its service name,
	 *    <code>false</code> otherwise
	 */
	public static boolean isUrlServiceName(String url) {
		if(url == null) {
			return false;
		}
		// A URL from getJDBCURLServiceName contains "@//host:port/name", whereas a SID URL has no
		// slash. Any slash after index 0 counts; a slash at index 0 does not.
		return url.indexOf('/') > 0;
	}
	
	/**
	 * Takes the text before the first dot, upper-cased: "pdb1.localdomain" gives "PDB1". A name
	 * without a dot, or with its first dot at index 0, is upper-cased whole. serviceName must not
	 * be null.
	 */
	private static String extractSIDFromServiceName(String serviceName) {
		String SID = null;
		int index =  serviceName.indexOf('.');
		if(index > 0) {
			SID = serviceName.substring( 0, index);
		}else {
			SID = serviceName;
		}
		return SID.toUpperCase();
	}
	
	/**
	 * Indicates whether the specified URL appears to be a valid JDBC Oracle
	 * database URL.
	 * No check is made that the URL identifies an existing database, or that
	 * the credentials in the URL allow connecting to it, just that the
	 * URL seems to be valid.
	 * 
	 * @param url the URL to validate
	 * @return <code>true</code> if the URL seems to be valid,
	 *    <code>false</code> otherwise
	 */
	public static boolean isValidJDBCURL(String url) {
		// url must not be null. 12 is the length of "jdbc:oracle:", so the driver is the text up
		// to the next colon: "jdbc:oracle:thin:@h:1521:ORCL" gives "thin". After that only the
		// presence of an '@' is checked; host, port and database are not parsed.
		if(url.startsWith("jdbc:oracle:")) {
			// Extract the driver name
			int endOfDriver = url.indexOf(':', 12);
			if(endOfDriver >= 0) {
				String driver = url.substring(12, endOfDriver);
				if(driver.equals("thin") || driver.equals("oci")) {
					// Do we have the user credentials?
					int endOfCredentials = url.indexOf('@', endOfDriver + 1);
					if(endOfCredentials >= 0) {
						// It apparently is a valid URL
						return true;
					}
				}
			}
		}
		
		// Something about the URL is not not correct
		return false;
	}
	
	
	// -----------------------------------------------------------------------
	// JDBC driver files
	// -----------------------------------------------------------------------
	
	/**
	 * Indicates if the specified file is a valid Oracle jar file.
	 * @param filename the file name to check
	 * @return <code>true</code> if it is a valid Oracle (connector)
	 *   driver file, <code>false</code> if it is not
	 */
	public static boolean isValidOracleDriverJar(String filename) {
		// Just check .jar files
		if(!filename.endsWith(".jar")) {
			// The suffix test is case-sensitive, so "DRIVER.JAR" is rejected.
			return false;
		}
		
		// The file has to exist
		File file = new File(filename);
		if(!file.exists()) {
			return false;
		}
		
		// The file has to be a regular file, not a directory
		if(!file.isFile()) {
			return false;
		}
		
		// The file has to be a ZIP file
		try {
			// Any IOException from opening the archive, such as for non-zip content, makes the
			// answer false.
			ZipFile z = new ZipFile(file);
			
			// The zip file has to contain a entry oracle.jdbc.OracleDriver.class
			boolean hasIt = z.getEntry("oracle/jdbc/OracleDriver.class") != null;
			z.close();
			
			// Just report if it has that entry or not
			return hasIt;
		} catch(IOException ioe) {
			// It was not a valid zip file
			return false;
		}
	}
	
	/**
	 * Converts the specified Oracle driver jar file name to
	 * an array of #File entries to be added to the OSGi driver
	 * provider class path.
	 * @param driverJarFileName the name of the Oracle driver jar file
	 * @return array of one entry kept in a File object created
	 *   from the specified jar file name
	 */
	public static File[] getDriverClassPath(String driverJarFileName) {
		return new File[] { new File(driverJarFileName) };
	}
	
	
	// -----------------------------------------------------------------------
	// Oracle identifier checks
	// -----------------------------------------------------------------------
	
	/**
	 * Validates the specified SID.
	 * This method tries to imitate the Oracle rules used to verify the Oracle
	 * SID, as defined in section 2-17 Database Object Naming Rules, subsection
	 * "Naming Guidelines" of the Oracle SQL Reference documentation:
	 * <p>
	 *     For all database objects except database names, there are two
     *     classes of names: <i>nonquoted identifiers</i> and <i>quoted
     *     identifiers</i> (see "Schema Objects for more information).
     *     Follow these
     *     guidelines to avoid some of the problems that can result from use
     *     of reserved or nonstandard names:
     * </p>
     *     <ul>
     *       <li>Although case is accepted, the database converts all objects created with a nonquoted
     *           identifier to uppercase.</li>
     *       <li>Use ASCII characters in database names, global database names, and database link names.
     *           EBCDIC character set users should be aware that ASCII is the default for the database
     *           link CONNECT TO ... IDENTIFIED BY ... USING clause.</li>
     *       <li>The length of names is subject to a maximum length specific to the type of object. See
     *           CREATE <i>object_name</i> in "About the SQL Statement
     *           Syntax" for these lengths.</li>
     *       <li>A name must begin with an alphabetic character, unless it is enclosed in double quotation
     *           marks. For example, the first of the following statements is legal, but the second and
     *           third statements are not:</li>
     *       <li><code>CREATE TABLE pennies (a NUMBER);</code></li>
     *       <li><code>CREATE TABLE 1pennies (a NUMBER):</code></li>
     *       <li><code>CREATE TABLE "1pennies" (a NUMBER);</code></li>
     *     </ul>
     * <p>
     *     Oracle reserved words should not be used. A list of these is provided in Appendix C of Oracle9i
     *     SQL Reference. Furthermore, ODBC reserved words should also be avoided.
     * </p>
     *     <ul>
     *       <li>If a name includes multibyte characters or includes nonalphanumeric characters from the
     *           database character set (#_$ in the English Oracle database character set) or both, then the
     *           name must be enclosed in double quotation marks.</li>
     *       <li>Blanks (spaces) should not be used, although they are not prohibited in names.</li>
     *       <li>A name must not be a SQL reserved word, for example, SELECT or INSERT.</li>
     *       <li>Use the underscore character (_) instead of the dash character (-). National Language
     *           Support (NLS) sort order uses the underscore.</li>
     *     </ul>
     * <p>
     *     Given the contradiction between the rules, this function is simpler
     *     and aligned as much as possible at the official C language
     *     specification for identifiers, as this again imitates the rules for
     *     other databases. This simplification consists of these rules:
     * </p>
     * <ul>
     *     <li>identifiers must contains only letters, digits, underscore, '#'
     *         and '$' (for legacy reasons)</li>
     *     <li>warn if identifiers include '_', '#' or '$'</li>
     *     <li>warn if the initial character is not a letter</li>
     *     <li>identifiers must not be longer than 8 characters</li>
     * </ul>
     * <p>
     *     The check for reserved words is not done, but since an identifier
     *     with all upper-case letters is legal, no reserved word will ever
     *     be accepted when converted to uppercase (and if it was not your
     *     intention converting it to uppercase, then you already had sworn
     *     that you knew what you were doing).
     * </p>
     *
     * @param s the SID name to validate
     * @return a #Validity entry indicating if the specified identifier is
     *      recognized as an Oracle SID.
     */
	public static Validity isValidSID(String s) {
		int n = s.length();
		// null means valid, otherwise a Validity is returned, and s must not be null. The length
		// must be 1 to 8. The character scan runs before the first-character test, so a bad
		// character anywhere gives INVALID even if the name also starts with a digit. '_', '#' or
		// '$' anywhere, or a non-letter first character, give UNSUPPORTED: "ORCL" is valid,
		// "ORCL_1" and "1ORCL" are UNSUPPORTED, "OR-CL" is INVALID.
		if(n <= 0 || n > 8) {
			// Invalid - empty or too long
			return new Validity(Validity.INVALID);
		}
		
		// Check all characters
		boolean hasUnsupportedCharacters = false;
		for(int i = 0; i < n; i++) {
			char c = s.charAt(i);
			if(	c >= '0' && c <= '9' ||
				c >= 'a' && c <= 'z' ||
				c >= 'A' && c <= 'Z' ||
				c == '_' || c == '#' || c == '$') {
				// Record that it might be unsupported
				if(c == '_' || c == '#' || c == '$') {
					hasUnsupportedCharacters = true;
				}
			} else {
				// This character is not correct
				// This identifier is invalid
				return new Validity(Validity.INVALID);
			}
		}
		
		// Do we have an unsupported character?
		if(hasUnsupportedCharacters) {
			// Unsupported - see above for why
			return new Validity(Validity.UNSUPPORTED);
		}
		
		// Check the first character separately as it has
		// more restrictions
		char c = s.charAt(0);
		if(	c >= 'a' && c <= 'z' ||
			c >= 'A' && c <= 'Z') {
			// Initial character is a letter: cool
		} else {
			// Initial character is not a letter: warn
			return new Validity(Validity.UNSUPPORTED);
		}
		
		// All is find
		return null;
	}
	
	/**
	 * Validates the specified Database Service Name.
     * Similarly to the method {@link #isValidSID(String)}, in this case
     * the method tries to imitate the Oracle rules used to verify the Database Service
     * name.
	 * @param databaseServiceName
	 * @return a #Validity entry indicating if the specified identifier is
     *      recognized as an Oracle Database Service name.
	 */
	public static Validity isValidServiceName(String databaseServiceName) {
		// null means valid, and only INVALID is ever returned. The name splits at the first dot
		// into a unique name and a domain. The unique name takes 1 to 30 letters, digits, '_', '#'
		// or '$' and must start with a letter. The domain takes up to 128 of those characters plus
		// '.' and '-'. "orcl.example-net.local" passes; "1orcl" fails, and so does ".orcl", whose
		// leading dot stays in the unique name. A trailing dot leaves an empty domain, which
		// passes.
		if (databaseServiceName == null || databaseServiceName.isEmpty()){
            return new Validity(Validity.INVALID);
		}
        int indexOfDomain = databaseServiceName.indexOf('.');
		boolean isDomainPresent = indexOfDomain>0;
		String database_unique_name = null;
		String domain_name = null;
		if(isDomainPresent){ //present 
			database_unique_name = databaseServiceName.substring( 0, indexOfDomain );
			domain_name = databaseServiceName.substring( indexOfDomain+1, databaseServiceName.length());
		} else { // not present
			database_unique_name = databaseServiceName;
			domain_name=null;
		}
		
		// Verify max DATABASE_UNIQUE_NAME size.
		if(database_unique_name.length()>30) { 
			return new Validity(Validity.INVALID);
		}
		
		// Check all characters in DATABASE_UNIQUE_NAME 
		for (int i=0; i<database_unique_name.length(); i++) {
			char c = database_unique_name.charAt(i);
			if(		c >= '0' && c <= '9' ||
					c >= 'a' && c <= 'z' ||
					c >= 'A' && c <= 'Z' ||
					c == '_' || c == '#' || c == '$'){
				// ok, it is ok
			} else {
				// invalid service name
				return new Validity (Validity.INVALID);
			}
		}
		
		// check first character is a letter
		char c = database_unique_name.charAt(0);
		if( (c >= 'a' && c <= 'z') ||
			(c >= 'A' && c <= 'Z')){
			// ok
		} else {
			return new Validity (Validity.INVALID);
		}
			
		if(isDomainPresent){ //present 
			// Verify max DOMAIN size. ( if present)
			if(domain_name.length()>128) {
				return new Validity(Validity.INVALID);
				
			}
			// Check all characters in DOMAIN  ( if present)
			for (int i=0; i<domain_name.length(); i++) {
				char cdm = domain_name.charAt(i);
				if(		cdm >= '0' && cdm <= '9' ||
						cdm >= 'a' && cdm <= 'z' ||
						cdm >= 'A' && cdm <= 'Z' ||
						cdm == '_' || cdm == '#' || cdm == '$' || cdm == '.' || cdm == '-'){
					// correct character
				} else {
					// invalid database service name
					return new Validity (Validity.INVALID);
				}
			}

		}
        // All is fine
        return null;
	}
	
	/**
	 * Validates the specified user name.
	 * The rules used are similar to those used in the method {@link #isValidSID(String)}.
	 * 
	 * @param s the user name to validate
	 * @return <code>true</code> if the specified identifier is
	 *   recognized as an Oracle user name
	 * @see #isValidSID(String)
	 */
	public static boolean isValidUserName(String s) {
		int n = s.length();
		// There is no first-character or case rule here, unlike isValidSID, so "1abc" and "a_b"
		// are accepted. The length must be 1 to 30, and s must not be null.
		if(n <= 0 || n > 30) {
			// Invalid - empty or too long
			return false;
		}
		
		// Check all characters
		for(int i = 0; i < n; i++) {
			char c = s.charAt(i);
			if( !(	c >= '0' && c <= '9' ||
					c >= 'a' && c <= 'z' ||
					c >= 'A' && c <= 'Z' ||
					c == '_' || c == '#' || c == '$') ) {
				// This character is not correct
				// This identifier is invalid
				return false;
			}
		}
		
		// All is find
		return true;
	}
	
	/**
	 * Indicates if the OpenJPA tooling has a bug when
	 * building/modifying SQL schemas with a specified
	 * user name.
	 * This method returns a non-null message describing
	 * the problem if OpenJPA has the bug with the specified
	 * user name.
	 * @param s the user name to check
	 * @return a String containing a warning message that describes the
	 *   problem if one is found, or <code>null</code> if no problem
	 *   can be found
	 */
	public static String isUserNameProblematicWithOpenJPABuildSchema(String s) {
		// Known OpenJPA issue with this user name, see OPENJPA-816
		if(s.equals("SYSTEM")) {
			// Only the exact upper-case name SYSTEM is reported; "system" returns null.
			return MessageFormat.format(Messages.OracleUtil_user_name_problematic_OpenJPA_FMT, s, "OpenJPA", "http://issues.apache.org/jira/browse/OPENJPA-816");
		}
		
		// No problems
		return null;
	}
	
	/**
	 * Protects the specified user name by putting it into double quotes if needed.
	 * @param s the user name to check
	 * @return the same name if it does need protection, or the
	 *   user name surrounded by double quotes in case it needs protection.
	 */
	public static String protectUserName(String s) {
		// Check if there are lowercase letters
		int n = s.length();
		// Quotes when the name is empty, contains any lower-case ASCII letter, or does not start
		// with an ASCII letter. "SCOTT" stays as is, while "scott", "Scott" and "2A2B" become
		// quoted. Quoted names are case-sensitive, which matches createUser creating every user
		// under a quoted name.
		boolean mustProtect = false;
		for(int i = 0; i < n; i++) {
			char c = s.charAt(i);
			if(c >= 'a' && c <= 'z') {
				// There is at least one lower-case letter
				mustProtect = true;
				break;
			}
		}
		
		// Check if the first letter is neither alphabetical
		// (lower or upper case)
		if(n == 0) {
			mustProtect = true;
		} else {
			char c = s.charAt(0);
			if(	!(c >= 'a' && c <= 'z') &&
				!(c >= 'A' && c <= 'Z') ) {
			// The first character needs protection
				mustProtect = true;
			}
		}
		
		// Oracle only checks identifier syntax if such a check is needed.
		// This means that mixed-case user names or user names that start
		// with digits do need quoting. Note that names such as 2A2B are
		// accepted by Oracle, but it is better to convert them into quoted
		// form, as they are slightly harder to use in SQL statements: they
		// need to be converted to upper case first. Likewise, lower-case
		// identifiers such as aaa need quoting even when really, we just
		// could convert them to upper case...
		
		// If needed, put it in quotes
		if(mustProtect) {
			// The JPA code also allows to change the name if there is a
			// conflict such as the name is too long or uses unsupported
			// characters, but I won't attempt to do this here, just to
			// protect against OpenJPA bugs and rules.
			return '"' + s + '"';
		}
		
		// No protection needed: just send it back
		return s;
	}
	
	/**
	 * Surrounds the specified SQL identifier with double quotes.
	 * @param s the identifier to quote
	 * @return a String containing the specified identifier
	 *   surrounded with double quotes
	 */
	protected static String sqlQuote(String s) {
		// The value is wrapped as is. createDatabase and createUserInDatabase reject passwords
		// containing '"' through isValidPassword before they reach here.
		return '"' + s + '"';
	}
	
	/**
	 * Validates the specified password.
	 * 
	 * @param s the password to validate
	 * @return a #Validity entry indicating if the specified password is
     *      recognized as an Oracle password.
	 */
	public static Validity isValidPassword(String s) {
		// null means valid, and s must not be null. The length must be 1 to 30. A '"' or any
		// character at or above 0x80 gives UNSUPPORTED, never INVALID.
		int n = s.length();
		if(n <= 0 || n > 30) {
			// Invalid - empty or too long
			return new Validity(Validity.INVALID);
		}
		
		// Check all characters
		boolean hasUnsupportedCharacters = false;
		for(int i = 0; i < n; i++) {
			char c = s.charAt(i);
			if( c == '"' || c >= 0x80) {
				// Double quotes and non-ASCII characters are not supported
				hasUnsupportedCharacters = true;
			}
		}
		
		// Any unsupported character?
		if(hasUnsupportedCharacters) {
			// Yes, send info
			return new Validity(Validity.UNSUPPORTED);
		}
		
		// All is find
		return null;
	}
	
	
	/**
	 * Validates the specified administrator/service user login name.
	 * Administrator login names must follow similar rules as the
	 * name used to access database instances.
	 * (Actually, this method currently just calls
	 * {@link DatabaseUtil#isValidUserName(String)}.)
	 * 
	 * @param s the administrator login name to validate
	 * @return <code>true</code> if the specified name is recognized
	 *   as an valid Oracle administrator login name
	 * @see DatabaseUtil#isValidUserName(String)
	 */
	public static boolean isValidAdministratorLoginName(String s) {
		return DatabaseUtil.isValidUserName(s);
	}
	
	
	// -----------------------------------------------------------------------
	// ORACLE_HOME discovery
	// -----------------------------------------------------------------------
	
	/**
	 * List of strings that can be xpected to be found in the Oracle inventory.
	 */
	private static final String[] TAGS_FOR_FINDING_ORACLE_HOME = new String[] {
		DEFAULT_ORACLE_HOME_11G,
		DEFAULT_ORACLE_HOME_12C
	};
	
	/**
	 * When this flag is set to <code>true</code>, error messages coming from dbca
	 * are printed, in addition to error messages coming from the method.
	 */
	private static final boolean dbcaVerbose = false;
	
	/**
	 * When this flag is set to <code>true</code>, error messages coming from sqlplus
	 * are printed, in addition to error messages coming from the method.
	 */
	private static final boolean sqlVerbose = false;
	
    /**
     * An exception thrown when it is not possible to find a valid ORACLE_HOME
     * or when multiple homes are identified.
     */
    public static class GetOracleHomeException extends Exception {
    	// Version UID for serialization
    	private static final long serialVersionUID = 1L;
    	
		//multiple and no oracle home exception types
		public enum ExceptionType {
			NoOracleHomeFoundExceptionType,
			MultipleOracleHomesFoundExceptionType,
			OtherError,
		}
		
		/**
		 * oracleHomesFound stays null unless the multiple-homes constructor was used.
		 */
		private ExceptionType exceptionType;
		private String oracleHomesFound[];
		
		/**
		 * Constructor with a no oracle home found argument.
		 * The exception type argument is set to <code>NoOracleHomeFoundExceptionType</code>.
		 */
		protected GetOracleHomeException () {
			super (Messages.OracleUtil_no_Oracle_home_found);
			setExceptionType( ExceptionType.NoOracleHomeFoundExceptionType );
		}
		
		/**
		 * Constructor with a multiple oracle homes found argument.
		 * The exception type argument is set to <code>MultipleOracleHomesFoundExceptionType</code>.
		 * @param oracleHomesFound
		 */
		protected GetOracleHomeException (String oracleHomesFound[] ) {
			super (Messages.OracleUtil_multiple_Oracle_homes_found);
			setExceptionType( ExceptionType.MultipleOracleHomesFoundExceptionType );
			setOracleHomes( oracleHomesFound );
		}
		
		/**
		 * Constructor with an error message argument.
		 * The exception type argument is set to <code>OtherError</code>.
		 * @param errorMessage
		 */
		protected GetOracleHomeException (String errorMessage){
			super(errorMessage);
			setExceptionType( ExceptionType.OtherError);
		}

		//getters and setters
		private void setExceptionType (ExceptionType exceptionType) {
			this.exceptionType = exceptionType;
		}

		public ExceptionType getExceptionType () {
			return exceptionType;
		}
		
		private void setOracleHomes (String oracleHomesFound[]){
			// Rejecting null or empty keeps getOracleHomes non-empty for
			// MultipleOracleHomesFoundExceptionType.
			if (oracleHomesFound == null || oracleHomesFound.length == 0){
				throw new IllegalArgumentException("Invalid Oracle Homes Found argument: null or empty.");
			}
			// The array is stored by reference, not copied.
			this.oracleHomesFound = oracleHomesFound;
		}
		
		public String[] getOracleHomes (){
			return this.oracleHomesFound;
		}
    }
    	
	/**
	 * Try to automatically detect the correct installation directory for Oracle database. 
	 * If several Oracle homes are found, each one is first checked against the listener
	 * running on the specified port (tnsping and lsnrctl show oracle_home).
	 * Then a check is done on [oracle_home]/network/admin/listener.ora to verify the listening port.
	 * If no unique result is found,
	 * a GetOracleHomeException is thrown.
	 * @param session an open SSH session that is used to execute a command to
	 *    retrieve the Oracle inventory.
	 * @param port the Oracle port to identify the oracle home listener port.
	 * @param logWriter a PrintWriter where messages are written.
	 * @return The string with Oracle home directory. 
	 * @throws GetOracleHomeException if more than one Oracle home directory is found or
	 * no Oracle home directory is found
	 * @throws ExecException if an error occurred during the execution of the remote command
	 * to obtain the results to process
	 * @throws IllegalArgumentException if any of the specified arguments is <code>null</code> or empty.
	 */
	public static String getOracleHome (Session session, String port, final PrintWriter logWriter) throws GetOracleHomeException, ExecException{	
		//parameters check
		if (session == null){
			throw new IllegalArgumentException("Invalid session argument: the argument is null.");
		}
		if (port == null || port.isEmpty()){
			throw new IllegalArgumentException("Invalid port argument: null or empty argument.");
		}
		// Only the number format is checked; the value is not range-checked.
		try {
			Long.parseLong(port);		
		}catch (NumberFormatException e){
			throw new IllegalArgumentException("Invalid port argument: argument is not a valid number format.");
		}
		if (logWriter == null){
			throw new IllegalArgumentException("Invalid logWriter argument: null argument.");
		}
		
		logWriter.println("getOracleHome called with valid parameters: port="+port);

		String oracleHomes[] = null;
        boolean isWindowsCmdExe = session.isWindowsCmdExe();
        boolean isWindowsOS = session.isWindowsOS();
		// isWindowsCmdExe is consulted only on Windows. cmd.exe reads the registry with REG,
		// Cygwin with regtool, and every other system reads the Oracle inventory.
		if (isWindowsOS){
			if(isWindowsCmdExe){
				//Windows registry through cmd.exe
				oracleHomes = findOracleHomeInRegistryWindowsEnvironment(session,logWriter);
			}else{
				//then for cygwin environment on Windows
				oracleHomes = findOracleHomeInRegistryCygwinEnvironment(session,logWriter);
			}
		}else{
			//in all other environments: use the Oracle inventory
			oracleHomes = findOracleHomeInInventoryUnixEnvironment(session,logWriter);
		}
		// Each finder returns an array, never null. Failures to read the registry or inventory are
		// thrown before this point as GetOracleHomeException with type OtherError.
		if (oracleHomes.length == 0){
			//no oracle home found
			logWriter.println("No Oracle home has been found.");
			throw new GetOracleHomeException();
		}
		else if(oracleHomes.length == 1){
			//only one oracle home found
			logWriter.println("A unique Oracle home has been found, value: "+oracleHomes[0]);
			return oracleHomes[0];
		}
		//several oracle home found, check validity via one of the following strategies 
		for (String oracleHome: oracleHomes ){
			boolean isValidOracleHome = false;
			//1)check if there is a lsnrctl process running ...
			if (session.isWindowsOS()){
				if (isWindowsCmdExe){
					//on Windows platform 
					isValidOracleHome = isValidOracleHomeFromListenerOnWindows(session, oracleHome, port, logWriter) ;
				}else{
					//on CygWin platform
					isValidOracleHome = isValidOracleHomeFromListenerOnCygWin(session, oracleHome, port, logWriter) ;
				}
			}else{
				//on Unix platforms
				isValidOracleHome = isValidOracleHomeFromListenerOnUnix(session, oracleHome, port, logWriter);
			}
			if (isValidOracleHome){
				//one unique oracle home is valid
				logWriter.println("The right Oracle home detected is: "+oracleHome);
				return oracleHome;
			}		
		}
			
		//2)or check file listener.ora
		int oracleHomeFound = 0;
		String lastOracleHomeFound = null;
		for (int i =0; i< oracleHomes.length ; i++){
			if (isCorrectOracleHomeFromListenerFile (session,oracleHomes[i],port, logWriter)){
				oracleHomeFound ++;
				lastOracleHomeFound = oracleHomes[i];
			}
		}
		if (oracleHomeFound == 1){
			return lastOracleHomeFound;
		}
        //3)no unique Oracle home could be determined
        logWriter.println("Several Oracle homes were found and method getOracleHome cannot determine the right one:");
        for (String oracleHome: oracleHomes ){
            logWriter.println("Oracle home found:"+oracleHome);
        }
        // The exception carries every discovered home, not only those that matched in step 2.
        throw new GetOracleHomeException(oracleHomes);
	}

	/** This method lists the Oracle homes registered in the Windows registry,
	 * on the Windows platform using the cmd.exe shell.
	 * @param session an open SSH session that is used to execute a command to
	 *    retrieve the Windows registry.
	 * @param logWriter a PrintWriter where messages are written.
	 * @return an array of Windows path where oracle_home may be found. 
	 * @throws ExecException if an error occurred during the execution of the remote command
	 * to obtain the registry data.
	 * @throws GetOracleHomeException if the registry query fails
	 */
	private static String[] findOracleHomeInRegistryWindowsEnvironment(Session session, PrintWriter logWriter) throws ExecException, GetOracleHomeException{
		// REG QUERY on the Oracle key lists its subkeys by full path. Only subkeys named KEY_...
		// are kept, and each is then queried for its ORACLE_HOME value.
		String ORACLE_INSTALL_KEY ="HKEY_LOCAL_MACHINE\\SOFTWARE\\Oracle";
		String keyPrefix = "KEY_";
		String ORACLE_HOME_KEY = "ORACLE_HOME";
		
		String[] commandsRegistry = { "REG", "QUERY", ORACLE_INSTALL_KEY }; 
		String commandRegistryComputed = WindowsUtil.computeCmdExeCommand(commandsRegistry);
		logWriter.println("Executing command on Windows/Shell Windows: <" + commandRegistryComputed + ">");
		ExecResult result = session.execCommand(commandRegistryComputed, null);
		if (result.exception != null) {
			logWriter.println("Exception returned when executing command " + commandsRegistry + 
					". The exception is: " + result.exception );
			throw result.exception;
		}
		// A failing first query fails the whole lookup, whereas a failing per-key query below only
		// skips that key. An exception from either aborts the lookup.
		if (result.exitStatus != 0) {
			logWriter.println("Error when executing command: <" + result.error + ">");
			throw new GetOracleHomeException(Messages.OracleUtil_error_when_reading_registry_for_oracle_home);
		}
		ArrayList<String> oracleHomeKeys = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new StringReader(result.output));
		try {
			for (String line = reader.readLine();
					line != null; line = reader.readLine()) {
				// Remove the leading and trailing spaces
				line = line.trim();
				if (line.startsWith(ORACLE_INSTALL_KEY+"\\"+keyPrefix)) {
					//Found "HKEY_LOCAL_MACHINE\\SOFTWARE\\Oracle\\KEY_" in the output line
					oracleHomeKeys.add(line);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		logWriter.println("Oracle Home Key(s) found: "+oracleHomeKeys.toString()); 
		ArrayList<String> oracleHomes = new ArrayList<String>();
		for (String oracleHomeKey:oracleHomeKeys){
			String[] oracleHomeCommand = { "REG", "QUERY", oracleHomeKey, "/v", ORACLE_HOME_KEY};
			String oracleHomeCommandComputed = WindowsUtil.computeCmdExeCommand(oracleHomeCommand );
			logWriter.println("Executing command on Windows/Shell Windows: <" + oracleHomeCommandComputed+ ">");
			ExecResult resultHomeOracleCommand = session.execCommand(oracleHomeCommandComputed, null);

			if (resultHomeOracleCommand.exception != null) {
				logWriter.println("Exception when executing command:" + resultHomeOracleCommand+". The exception is: "+resultHomeOracleCommand.exception);
				throw resultHomeOracleCommand.exception;
			}
			if (resultHomeOracleCommand.exitStatus != 0){
				logWriter.println("Command failed: <" + resultHomeOracleCommand .error + ">");
				continue;//is the next key tried
			}
			String oracleHomeValue = null;
			BufferedReader readerOracleHome = new BufferedReader(new StringReader(resultHomeOracleCommand.output));
			try {
				for (String line = readerOracleHome.readLine();
						line != null; line = readerOracleHome.readLine()) {
					// Remove the leading and trailing spaces
					line = line.trim();
					// The value line looks like "ORACLE_HOME    REG_SZ    C:\oracle\dbhome_1", and
					// the path is the trimmed text after REG_SZ. A line without REG_SZ adds
					// nothing.
					if (line.startsWith(ORACLE_HOME_KEY)){
						//parse the line to get the value
						int index = line.indexOf("REG_SZ");
						if (index >0){
							index += "REG_SZ".length();
							oracleHomeValue = line.substring(index).trim();
							oracleHomes.add(oracleHomeValue);
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		logWriter.println("Oracle Home(s) found: "+oracleHomes.toString()); 
		return oracleHomes.toArray( new String[oracleHomes.size() ] );

	}
	/** This method lists the Oracle homes registered in the Windows registry,
	 * on the Windows platform in a CygWin environment.
	 * @param session an open SSH session that is used to execute a command to
	 *    retrieve the Windows registry.
	 * @param logWriter a PrintWriter where messages are written.
	 * @return an array of Windows path where oracle_home may be found. 
	 * @throws ExecException if an error occurred during the execution of the remote command
	 * to obtain the registry data.
	 * @throws GetOracleHomeException if the registry query fails
	 */
	private static String[] findOracleHomeInRegistryCygwinEnvironment(Session session, PrintWriter logWriter) throws ExecException, GetOracleHomeException{
		String keyPrefix = "KEY_";
		// regtool tries the 64-bit registry view first and the 32-bit view only when the first
		// returns nothing. Exit status 1, with the message on stderr, means neither view has the
		// Oracle key.
		String command = "key='\\HKEY_LOCAL_MACHINE\\SOFTWARE\\Oracle'; " +
				"ORA_KEYS=`regtool --wow64 list -k \"$key\"`; " +
				"if test -z \"$ORA_KEYS\"; then " +
				"ORA_KEYS=`regtool --wow32 list -k \"$key\"`; " +
				"fi; " +
				"if test -z \"$ORA_KEYS\"; then " +
				"echo 'Could not find Oracle key in registry.' 1>&2; exit 1; " +
				"else " +
				"echo \"$ORA_KEYS\"; exit 0; " +
				"fi";

		ArrayList<String> oracleHomeKeys = new ArrayList<String>();
		logWriter.println("Executing command on Windows/Shell Cygwin: <" + command + ">");
		ExecResult result = session.execCommand(command, null);
		if (result.exception != null) {
			logWriter.println("Exception when executing command:" + command+". The exception is: "+result.exception);
			throw result.exception;
		}
		if (result.exitStatus == 0){
			String output = result.output;
			int keyEndIndex;
			//List all keys in oracle key ( take care that KEY_ appears in multi-token output)
			for (int keyIndex=output.indexOf(keyPrefix);
					keyIndex >= 0;
					keyIndex=output.indexOf(keyPrefix, keyEndIndex)){
				// Each key runs from a "KEY_" occurrence to the end of its line, e.g. output
				// "KEY_A\nKEY_B" gives "KEY_A" and "KEY_B". The next search resumes at that line
				// end.
				keyEndIndex =output.indexOf('\n', keyIndex+1);
				if (keyEndIndex<0){
					keyEndIndex = output.length();
				}
				//get the key
				oracleHomeKeys.add(output.substring(keyIndex,keyEndIndex));
			}
		}else{
			logWriter.println("Windows Registry query command failed: <" + result.error+ ">");
			throw new GetOracleHomeException(Messages.OracleUtil_error_when_reading_registry_for_oracle_home);
		}
		logWriter.println("Oracle Home Key(s) found: "+oracleHomeKeys.toString());
		
		ArrayList<String> oracleHomes = new ArrayList<String>();
		for (String oracleHomeKey:oracleHomeKeys){
			String oracleHomeCommand = 
				"keyOracle='\\HKEY_LOCAL_MACHINE\\SOFTWARE\\Oracle\\" + oracleHomeKey + "\\ORACLE_HOME'; ";
			oracleHomeCommand += "ORACLE_HOME_VALUE=`regtool --wow64 get \"$keyOracle\"`; ";
			oracleHomeCommand += "if test -z \"$ORACLE_HOME_VALUE\"; then ";
			oracleHomeCommand += "ORACLE_HOME_VALUE=`regtool --wow32 get \"$keyOracle\"`; ";
			oracleHomeCommand += "fi; ";
			oracleHomeCommand += "if test -z \"$ORACLE_HOME_VALUE\"; then ";
			oracleHomeCommand += "echo 'Could not find ORACLE HOME value in registry.' 1>&2; exit 1; ";
			oracleHomeCommand += "else echo \"$ORACLE_HOME_VALUE\"; exit 0; ";
			oracleHomeCommand += "fi";
			logWriter.println("Executing command on Windows/Shell Cygwin: <" + oracleHomeCommand+ ">");
			ExecResult resultHomeOracleCommand = session.execCommand(oracleHomeCommand, null);
			
			if (resultHomeOracleCommand.exception != null) {
				logWriter.println("Exception when executing command:" + resultHomeOracleCommand+". The exception is: "+resultHomeOracleCommand.exception);
				throw resultHomeOracleCommand.exception;
			}
			if (resultHomeOracleCommand.exitStatus != 0){
				logWriter.println("command failed: <" + resultHomeOracleCommand .error + ">");
				continue;//is the next key tried
			}
			if (resultHomeOracleCommand.output == null || resultHomeOracleCommand.output.isEmpty()){
				logWriter.println("Invalid ORACLE_HOME value: null or empty");
				continue;//is the next key tried (should not happen)
			}
			// Only the first line of the value output is kept as the home path.
			int indexEndOfLine = resultHomeOracleCommand.output.indexOf('\n');
			if (indexEndOfLine < 0){//not found: end of line is the end of output
				indexEndOfLine = resultHomeOracleCommand.output.length();
			}
			oracleHomes.add(resultHomeOracleCommand.output.substring(0, indexEndOfLine));
		}

		logWriter.println("Oracle Home(s) found: "+oracleHomes.toString()); 
		return oracleHomes.toArray(new String[oracleHomes.size()]);
	}
    
	/**
	 * This method lists the ORACLE_HOME candidates on Unix/Linux platforms 
	 * by reading the Oracle inventory.
	 * 
	 * The inventory is listed in `sed -n -e 's/^inventory_loc=//p' < /etc/oraInst.loc`/ContentsXML/inventory.xml
	 * and inside inventory.xml 
     * <pre><code>
     * &ltHOME NAME="OraDb11g_home1" LOC="/u01/app/oracle/product/11.2.0/dbhome_1"
     * IDX="1"/&gt
     * </code></pre>
     * where oracle_home=LOC and the lines are selected using the strings in TAGS_FOR_FINDING_ORACLE_HOME.
	 * 
	 * If no Oracle inventory or OraInstall file is found around,
	 * a GetOracleHomeException is thrown.
	 * @param session an open SSH session that is used to execute a command to
	 *    retrieve the Oracle inventory.
	 * @param logWriter a PrintWriter where messages are written.
	 * @return array of Oracle inventory directories, which should
	 *   be unique and should contain the SQLPlus utility.
	 * @throws ExecException if an error occurred during the execution of the remote command
	 * to obtain the inventory data.
	 * @throws GetOracleHomeException 
	 */
	private static String[] findOracleHomeInInventoryUnixEnvironment(Session session, PrintWriter logWriter) throws ExecException, GetOracleHomeException{
        // Build a command that greps the Oracle home entries from the inventory
        String command ="grep ";
        // Only inventory lines containing one of the TAGS_FOR_FINDING_ORACLE_HOME strings are
        // selected, so a home registered under any other name is not found on Unix.
        for (String tagForFindingOracleHome : TAGS_FOR_FINDING_ORACLE_HOME) {
			command += " -e \"" +tagForFindingOracleHome + "\" ";
		}
        command +="\"$ORA_INVENTORY/ContentsXML/inventory.xml\";";
		
        // inventory_loc is read from /etc/oraInst.loc. grep exits 1 when no line matches, and exit
        // $? passes that on. An inventory without a matching home therefore ends in a
        // GetOracleHomeException of type OtherError rather than an empty list.
        command = "ORA_INVENTORY=`sed -n -e 's/^inventory_loc=//p' < /etc/oraInst.loc`; " +
            "if test -n \"$ORA_INVENTORY\"; then " +
            command + " exit $?; " +
            "else echo 'Could not find oraInventory location.' 1>&2; exit 1; " +
            "fi";
		logWriter.println("Executing command on Unix platform: <" + command + ">");
		return executeCommandAndExtractValuesFromInventory(session, command, logWriter);
	}
    
    /** Utility method used by {@link #findOracleHomeInInventoryUnixEnvironment(Session, PrintWriter)}
     * @param session an open SSH session that is used to execute a command to
	 *    retrieve the Oracle inventory.
     * @param command the oracle inventory command to execute. 
     * @return array of Oracle inventory directories, which should
	 *   be unique and should contain the SQLPlus utility.
     * @throws GetOracleHomeException if the command fails.
     * @throws ExecException if an communication error occur while trying to run the command. 
     */
    private static String[] executeCommandAndExtractValuesFromInventory(Session session, String command,  PrintWriter logWriter) 
    throws ExecException,GetOracleHomeException{
    	ArrayList<String> oracleHomes = new ArrayList<String>();
		ExecResult result = session.execCommand(command, null);
		if (result.exception != null) {
			logWriter.println("Exception when executing command:" + command+". The exception is: "+result.exception);
			throw result.exception;
		}
		if (result.exitStatus == 0){
			//read the Oracle Home and collect them into an array of String
			BufferedReader reader = new BufferedReader(new StringReader(result.output));
			try {
				for (String line = reader.readLine();
						line != null; line = reader.readLine()) {
					// The greedy match runs to the last quote on the line, and the substring then
					// stops at the first quote after LOC=". For <HOME NAME="OraDb11g_home1"
					// LOC="/u01/app/oracle/product/11.2.0/dbhome_1" TYPE="O" IDX="1"/> this gives
					// "/u01/app/oracle/product/11.2.0/dbhome_1".
					Pattern pattern = Pattern.compile("LOC=\".*\"");
					Matcher matcher = pattern.matcher(line);
					boolean b = matcher.find();
					if (b){
						String value = matcher.group();
						//extract the path value between the quotes
						String extractedPath = value.substring("LOC=\"".length(), value.indexOf('\"', "LOC=\"".length()));
						oracleHomes.add(extractedPath);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		else{//exit status !=0: e.g. no oraInst.loc file: means nothing found.
			logWriter.println("command failed: <" + result.error + ">");
			throw new GetOracleHomeException(Messages.OracleUtil_error_when_reading_oracle_inventory);
		}
		logWriter.println("Oracle Home(s) found: "+oracleHomes.toString());
		return oracleHomes.toArray( new String [oracleHomes.size()] );

    }
    
    
    /*
     * Methods to identify a correct oracle home from the Oracle home found
     * using the inventory or the Windows registry
     */
    
    /**
     * Check if the specified ORACLE_HOME is valid using the 
     * lsnrctl show oracle_home <lsnrctl address> command.
     * The ORACLE_HOME identify an atomic Oracle installation.
     * @param oracleHome the Oracle Home, defined with the environment variable ORACLE_HOME, used by command lsnrctl ...
     * @param session an open SSH session that is used to execute a command to
     * @param port the Oracle port to identify the oracle home listener port.
     * @return true if the Oracle Home defined is correct. 
     * @throws ExecException
     */
    private static boolean isValidOracleHomeFromListenerOnWindows(Session session, String oracleHome, 
    		String port, PrintWriter logWriter) throws ExecException{
    	logWriter.println("Checking Oracle Home on Windows platform with value: "+oracleHome);
    	
    	// tnsping from the candidate home probes localhost on the port. Its reported listener
    	// address is then handed to that same home's lsnrctl, which must report that home.
    	String[] commandTnsping = { oracleHome+"\\bin\\tnsping.exe",
    			"localhost:"+port};
    	String commandTnspingComputed = WindowsUtil.computeCmdExeCommand( commandTnsping );
    	String listenerAddress = getListenerAddress( session, oracleHome, commandTnspingComputed, logWriter);
		if (listenerAddress == null){
			logWriter.println("tnsping error: no Oracle listener address listening on port: "+port +".");
			return false;
		}
		
    	String[] lsnrctlCommand = {oracleHome+"\\bin\\lsnrctl.exe",
      		  "show",
      		  "oracle_home",
      		  listenerAddress
		};
		String commandLsnrctlComputed = WindowsUtil.computeCmdExeCommand(lsnrctlCommand);
		return isCorrectOracleHome(session, oracleHome, commandLsnrctlComputed, logWriter );
    	
    }

    /**
     * Check if the specified ORACLE_HOME is valid using the 
     * lsnrctl show oracle_home <lsnrctl address> command
     * The ORACLE_HOME identify an atomic Oracle installation.
     * @param oracleHome the Oracle Home, defined with the environment variable ORACLE_HOME, used by command lsnrctl ...
     * @param session an open SSH session that is used to execute a command to
     * @param port the port
     * @param logWriter
     * @return true if the Oracle Home defined is correct. 
     * @throws ExecException 
     */
    private static boolean isValidOracleHomeFromListenerOnCygWin(Session session, String oracleHome,
    		String port, PrintWriter logWriter) throws ExecException{
    	logWriter.println("Checking Oracle Home on CygWin platform with value: "+oracleHome);
    	String oracle_home_does_not_exist_message = "The Oracle Home specified does not exist.";
    	// The tools live in BIN under the cygpath-converted home. A missing BIN directory echoes a
    	// message and exits 1, which makes getListenerAddress return null and rejects the home.
    	String pingTnsCommand = "BIN/tnsping localhost:"+port;
        String command = "ORACLE_HOME=" + UnixUtil.shellQuote(oracleHome) + "; " +
        	"export ORACLE_HOME; " +
        	"orahomedir=`cygpath \"$ORACLE_HOME\"`; " +
        	"if test -d \"$orahomedir\"/BIN; then " +
        	"\"$orahomedir\"/" + pingTnsCommand + "; " +
            "else " +
            "echo \"" + oracle_home_does_not_exist_message + "\"; exit 1; " +
            "fi";
		logWriter.println("Execute command: <"+command+">");
		String listenerAddress = getListenerAddress( session, oracleHome, command, logWriter);
		if (listenerAddress == null){
			logWriter.println("tnsping error: no Oracle listener address listening on port: "+port +".");
			return false;
		}
    		
    	String lsnrctlCommand = "BIN/lsnrctl show oracle_home " + UnixUtil.shellQuote(listenerAddress) + " ";
	        command = "ORACLE_HOME=" + UnixUtil.shellQuote(oracleHome) + "; " +
	        	"export ORACLE_HOME; " +
	        	"orahomedir=`cygpath \"$ORACLE_HOME\"`; " +
	            	"\"$orahomedir\"/" + lsnrctlCommand;

		return isCorrectOracleHome(session, oracleHome, command, logWriter );
    }
    
    /**
     * Check if the specified ORACLE_HOME is valid using the 
     * lsnrctl show oracle_home <lsnrctl address> command
     * The ORACLE_HOME identify an atomic Oracle installation.
     * @param oracleHome the Oracle Home, defined with the environment variable ORACLE_HOME, used by command lsnrctl ...
     * @param session an open SSH session that is used to execute a command to
     * @return true if the Oracle Home defined is correct. 
     * @throws ExecException 
     */
    private static boolean isValidOracleHomeFromListenerOnUnix(Session session, String oracleHome, 
    		String port, PrintWriter logWriter) throws ExecException{
    	logWriter.println("Checking Oracle Home on Unix platform with value: "+oracleHome);

    	String oracle_home_does_not_exist_message = "The Oracle Home specified does not exist.";
    	String pingTnsCommand = "bin/tnsping localhost:"+port;
        // A missing bin directory exits 1 and rejects the home. The home and, below, the listener
        // address go through UnixUtil.shellQuote before entering the script.
        String command = "ORACLE_HOME="+UnixUtil.shellQuote(oracleHome)+"; " +
        	"export ORACLE_HOME; " +
        	"if test -d \"$ORACLE_HOME\"/bin; then " +
        	"\"$ORACLE_HOME/\"" + pingTnsCommand + "; " +
            "else " +
            "echo \"" + oracle_home_does_not_exist_message + "\"; exit 1; " +
            "fi";
		logWriter.println("Execute command: <"+command+">");
		String listenerAddress = getListenerAddress( session, oracleHome, command, logWriter);
		if (listenerAddress == null){
			logWriter.println("tnsping error: no Oracle listener address listening on port: "+port +".");
			return false;
		}
		
    	String lsnrctlCommand = "bin/lsnrctl show oracle_home " + UnixUtil.shellQuote(listenerAddress);
        command = "ORACLE_HOME=" + UnixUtil.shellQuote(oracleHome) + "; " +
        	"export ORACLE_HOME; " +
        	"\"$ORACLE_HOME\"/" + lsnrctlCommand;
    	return isCorrectOracleHome(session, oracleHome, command, logWriter);
    }
    
    /*Get a Listener Address from the "Attempting to contact" line of the tnsping output*/
    private static String getListenerAddress(Session session, String oracleHome, 
    		String command, PrintWriter logWriter) throws ExecException{
    	
		// Returns the rest of the first line starting with "Attempting to contact ", i.e. the
		// listener address text that lsnrctl accepts. It returns null on a non-zero exit,
		// including the "does not exist" exit of the wrappers, or when no such line exists.
		ExecResult resultPingTnsCommand = session.execCommand(command, null);
		if (resultPingTnsCommand.exception != null) {
			logWriter.println("Exception caught when executing command: <" + resultPingTnsCommand+">. The exception is: "+resultPingTnsCommand.exception);
			throw resultPingTnsCommand.exception; 
		}
		if (resultPingTnsCommand.exitStatus != 0) {
			//no listening of the given port for the current oracle home
			return null;
		}
		//found an oracle listener address
		BufferedReader readerTnsping = new BufferedReader(new StringReader(resultPingTnsCommand.output));
		try {
			for (String lineTnsping = readerTnsping.readLine(); lineTnsping != null;
					lineTnsping= readerTnsping.readLine()) {
				if (lineTnsping.startsWith("Attempting to contact ")){
					return lineTnsping.substring("Attempting to contact ".length(), 
							lineTnsping.length() );
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
    }
    
    
    /**
     * Check if the specified ORACLE_HOME is valid using the 
     * lsnrctl show oracle_home <lsnrctl service name> command
     * The ORACLE_HOME is correct if the output contains a line
     * ORACLE_HOME="<oracle_home>" that designates the same directory.
     * @param oracleHome the Oracle Home, defined with the environment variable ORACLE_HOME, used by command lsnrctl ...
     * @param session an open SSH session that is used to execute a command to
     * @return true if the Oracle Home defined is correct. 
     * @throws ExecException 
     */
    private static boolean isCorrectOracleHome(Session session, String oracleHome,
    		String lsnrctlCommand, PrintWriter logWriter) throws ExecException{
		logWriter.println("Execute command: <"+lsnrctlCommand+">");
		ExecResult resultLsnrctl = session.execCommand(lsnrctlCommand, null);
		if (resultLsnrctl.exception != null) {
			logWriter.println("Exception when executing command: <"+resultLsnrctl+">. The exception is: "+resultLsnrctl.exception);
			throw resultLsnrctl.exception; 
		}
		if (resultLsnrctl.exitStatus != 0) {
			//see the error and output above
			logWriter.println("Error when executing the lsnrctl command:"+
						resultLsnrctl.output);
			return false;
		}

		try {
			BufferedReader readerLsnrctl = new BufferedReader(new StringReader(resultLsnrctl.output));
			for (String lineLsnrctl = readerLsnrctl.readLine();
					lineLsnrctl != null;
					lineLsnrctl = readerLsnrctl.readLine()) {
				// The line must start at column 0 with ORACLE_HOME=" and end with a quote. The two
				// paths are compared as java.io.File objects of the JVM running this code. Case
				// sensitivity therefore follows the local platform, not the remote host, and
				// File's normalisation drops a trailing separator.
				if (lineLsnrctl.startsWith("ORACLE_HOME=\"")&&lineLsnrctl.endsWith("\"")){
					//found and parse output like the following line
					//ORACLE_HOME="c:/oracle/product/11.2.0/dbhome_1"
					String OracleHomeFound = lineLsnrctl.substring("ORACLE_HOME=\"".length(),
							lineLsnrctl.length() - 1);//minus the trailing '"'
					File file1 = new File(oracleHome);
					File file2 = new File(OracleHomeFound);
					if (file1.equals(file2)){
						return true;
					}
				}
				// A TNS-01190 line ends the scan with false, even if a matching ORACLE_HOME line
				// would follow it.
				if (lineLsnrctl.startsWith("TNS-01190")){
					//TNS Error: file has bad parameters
					//TNS-01190: The LOCAL SERVER is improperly specified
					//  TNS-01191: The LOG_DIRECTORY_SERVER is improperly specified
					//	  Fatal NL error
					//        AIX Error: 3: No such process
					//unable to look up oracle home in the listener
					return false;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;

    }
    
  /**
   * Try to identify a unique ORACLE_HOME using the listener.ora file.
   * <ul>
   * <li>List oracle listener address</li>
   * <li>Parse the listener address list </li>
   * <li>Check if the port found is equal to the port the specified port. </li>
   * <li>If it match, this means that the oracle home is the correct one</li>
   * </ul>
   * @param session
   * @param oracleHome the Oracle Home already detected using the inventory or the Windows registry.
   * @param port the port to check.
   * @param logWriter
   * @return true if the port found found in the listener file matches 
   * the specified port, false otherwise.
   * If it match in a unique way, the specified oracleHome is the correct one. 
   * @throws ExecException
   */
  private static boolean isCorrectOracleHomeFromListenerFile(Session session, String oracleHome,
		String port, PrintWriter logWriter) throws ExecException{
	  
	String addressTag = "ADDRESS";
	String protocolTag = "PROTOCOL";
	String hostTag = "HOST";
	String portTag = "PORT";
	String oracle_home_does_not_exist_message = "File listener.ora in Oracle Home '" + oracleHome
			+ "' does not exist or is not readable by the current user.";
	//listing address list from listener file in Oracle home
	String filteringCommand=null;
    boolean isWindowsCmdExe = session.isWindowsCmdExe();
    boolean isWindowsOS = session.isWindowsOS();

	if (isWindowsOS){//on both cygwin and windows platform, a conversion is needed
		String listenerFilePath = oracleHome + "\\NETWORK\\ADMIN\\listener.ora";
		if (isWindowsCmdExe){//on Windows platform	
			String[] commandsRegistry = { "FINDSTR", "ADDRESS", listenerFilePath};
			filteringCommand = WindowsUtil.computeCmdExeCommand( commandsRegistry);
		}else{//on CygWin platform
        	filteringCommand = "listenerFilePath=`cygpath " + UnixUtil.shellQuote(listenerFilePath)+"`; ";
        	filteringCommand += "if test -r \"$listenerFilePath\"; then ";
        	filteringCommand += "grep 'ADDRESS' \"$listenerFilePath\"; ";
        	filteringCommand += "else ";
        	filteringCommand += "echo \""+oracle_home_does_not_exist_message+"\"; exit 1; ";
        	filteringCommand += "fi";
		}
	}else{//on all Unix platform
		String listenerFilePath = oracleHome + "/network/admin/listener.ora";
    	filteringCommand = "listenerFilePath=" + UnixUtil.shellQuote(listenerFilePath)+ "; export listenerFilePath; ";
    	filteringCommand += "if test -r \"$listenerFilePath\"; then ";
    	filteringCommand += "grep 'ADDRESS' \"$listenerFilePath\"; ";
    	filteringCommand += "else ";
    	filteringCommand += "echo \""+oracle_home_does_not_exist_message+"\"; exit 1; ";
    	filteringCommand += "fi";
		
	}
	logWriter.println("Execute command: <"+filteringCommand+">");
	ExecResult resultLsnrctl = session.execCommand(filteringCommand, null);
	if (resultLsnrctl.exception != null) {
		logWriter.println("Exception when executing command:" + resultLsnrctl.exception);
		throw resultLsnrctl.exception;
	}
	if (resultLsnrctl.exitStatus != 0){
		//either the listener file is unreadable or the listener file has issues
		logWriter.println("No valid port: "+port +" found with the ORACLE_HOME=" + oracleHome);
		return false;
	}

	//potentially valid listener file: parse listener address
	//sample output *with tabs and new lines instead of spaces here*
	/*
	  ADDRESS =
	       (PROTOCOL=IPC)
	        (KEY=EXTPROC1521)
	ADDRESS            = (PROTOCOL= TCP)(HOST =<host>)(PORT= 1521)
	*/
	String output = resultLsnrctl.output;
	//Implement a regex that match a block of text that describe a listener like the following 
	Pattern pattern = Pattern.compile(
			addressTag+ "\\s*=" + "\\s*\\(\\s*" + protocolTag +"\\s*=\\s*.+"+
			"\\s*\\)" + "\\s*\\(\\s*" +hostTag +"\\s*=.+" +
			"\\)"+ "\\s*\\(\\s*" +portTag +"\\s*=\\s*[0-9]+\\s*\\)"+".*");
	// grep and FINDSTR keep only lines containing ADDRESS, so PROTOCOL, HOST and PORT must stand
	// on the same line as ADDRESS for an address to be recognised. '.' in the pattern does not
	// cross line breaks either. The output is cut into segments, each running from one "ADDRESS"
	// to the next, and each segment is tested on its own. "ADDRESS = (PROTOCOL = TCP)(HOST =
	// dbhost)(PORT = 1521)" matches; the IPC address in the sample above does not, as it has no
	// HOST or PORT.
	int indexInOutput = output.indexOf(addressTag);
	while (indexInOutput >= 0){
		//get the address
		String addressLine = null;
		int previousIndex = indexInOutput;
		indexInOutput = output.indexOf(addressTag, indexInOutput +1 );
		if(indexInOutput > 0 ){
			addressLine = output.substring (previousIndex, indexInOutput);
		}else{
			addressLine = output.substring(previousIndex, output.length());
		}
		//match it with the regex pattern
		Matcher matcher = pattern.matcher(addressLine);
		boolean b = matcher.find();
		if (b){
			//extract and match the host name
			int indexHost = addressLine.indexOf(hostTag);
			int indexEqual = addressLine.indexOf('=', indexHost);
			int indexEndParenthesis = addressLine.indexOf(')', indexEqual);
			String hostValue = addressLine.substring( indexEqual+1, indexEndParenthesis).trim();
			if (!hostValue.equals("localhost") && !hostValue.equals("127.0.0.1")){
				//extract the port (only for addresses other than the loopback ones)
				int indexPort = addressLine.indexOf(portTag);
				indexEqual = addressLine.indexOf('=', indexPort);
				indexEndParenthesis = addressLine.indexOf(')', indexEqual);
				String portValue = addressLine.substring( indexEqual+1, indexEndParenthesis).trim();
				try{
					// Both ports are compared as int values, so "01521" in the file matches a port
					// argument of "1521". A value that does not parse as an int on either side is
					// logged and the segment is skipped.
					int portValueExtracted = new Integer(portValue);
					int portValueParameter = new Integer(port);
					if (portValueParameter == portValueExtracted){
						logWriter.println("Valid port: "+port +" found with the ORACLE_HOME=" + oracleHome);
						return true;
					}
				}catch(NumberFormatException e){
					logWriter.println("Cannot parse file listener.ora, port extracted="
							+portValue +" found with the ORACLE_HOME=" + oracleHome);
				}
			}
		}
	}
	logWriter.println("No valid port: "+port +" found with the ORACLE_HOME=" + oracleHome);
	return false;
  }
 
  /**
   * An exception thrown when it is not possible to find the Oracle DBMS version.
   */
  public static class OraDBMSVersionException extends Exception {
  	
  	// Version UID for serialization
  	private static final long serialVersionUID = 1L;

	// Exception type
	public enum ExceptionType {
		ErrorWhenExecutingSqlplusExceptionType,
		NoSqlplusUsableResultType
	}
	
	private ExceptionType exceptionType;
	
	/**
	 * Constructor with an error message argument.
	 * @param exceptionType the exception type. 
	 * @param result the ExecResult corresponding to that type of exception. 
	 */
	protected OraDBMSVersionException (ExceptionType exceptionType, final ExecResult result){
		super(getMessage(exceptionType, result));
		setExceptionType( exceptionType);
	}
	
	/**
	 * Static because it is called inside super(...), before the instance exists. result.error and
	 * result.output must be non-null. stderr is preferred, and the exit code is used only when
	 * stderr is empty: error "", exit status 127, output "x" gives "exit code 127\nx".
	 */
	private static String getMessage(final ExceptionType exceptionType, final ExecResult result) {
		// Concatenate error and output data to form the message
		String execMsg =
			(!result.error.isEmpty() ? result.error : MessageFormat.format("exit code {0}", Integer.valueOf(result.exitStatus))) +
			(!result.output.isEmpty() ? "\n" + result.output : "");
		if (exceptionType == ExceptionType.ErrorWhenExecutingSqlplusExceptionType) {
			return MessageFormat.format(Messages.DatabaseUtil_remote_command_failure_FMT,
					"sqlplus", execMsg);
		}
		if (exceptionType == ExceptionType.NoSqlplusUsableResultType) {
			return MessageFormat.format(Messages.OracleUtil_no_oracle_dbms_version_found,
					"sqlplus", execMsg);		
		}		
		// we should never reach this point
		throw new IllegalArgumentException("Invalid value for exceptionType.");
	}
	
	//Getter and Setter 
	private void setExceptionType (ExceptionType exceptionType) {
		this.exceptionType = exceptionType;
	}
	
	public ExceptionType getExceptionType () {
		return this.exceptionType;
	}
  }
  
  /**
   * Find and return the Oracle DBMS version if possible.
   * @param session an open SSH session that is used to execute a command
   * @param oracleHome the Oracle home directory to use to find the sqlplus path.
   * @return the version found in the sqlplus -V output.
   * @throws ExecException if an error occurred during the execution of the remote command
   *         to obtain the inventory data.
   * @throws IOException if an error occurred during the I/O exchanging data with the remote command
   * @throws OraDBMSVersionException if sqlplus fails or no version is found in its output
   */
   public static String getOracleDBMSVersion(Session session, String oracleHome, final PrintWriter logWriter) 
 		  throws ExecException, IOException, OraDBMSVersionException{

        // Prepare sqlplus command
		boolean isWindowsCmdExe = session.isWindowsCmdExe();
		boolean isWindowsOS = session.isWindowsOS();
		
    	String program;
    	// On cmd.exe sqlplus is called by absolute path. Elsewhere the path is relative, and the
    	// wrapper below prefixes it with the ORACLE_HOME directory, so this choice must stay
    	// paired with the wrapping step.
    	if (isWindowsCmdExe) {
    		program = oracleHome + "\\BIN\\sqlplus.exe";
    	} else {
    		program = "bin/sqlplus" + (isWindowsOS ? ".exe" : "");
    	}
		String[] sqlplusInvocation = {
	            program,
	            "-V"
        };
		String sqlplusCommand = OSEnvUtil.computeInvocationCommand(sqlplusInvocation, isWindowsCmdExe);
		
        // Setup the full command. For this, we combine multiple commands if we
        // are on the Windows platform. 
		String command = sqlplusCommand;
		if( !isWindowsCmdExe ){
			//lets set ORACLE_HOME env (as the sqlplus don't start rigth now of we don't set)
			if( isWindowsOS ){//Cygwin
				command = commandInOracleCygwinEnvironment( command, oracleHome );
			}else{//other Unix platform
				command = commandInOracleUnixEnvironment( command , oracleHome );
			}
		}

		logWriter.println("Executing command: <" + command + ">");
		ExecResult result;
		if( isWindowsCmdExe ){
        	// Oracle is using CP1252 by default if LANG is not set. Not that one cannot use LANG in the cmd.env shell anyway...
			String inputString = command + "\n";
			// Characters without a windows-1252 mapping are sent as '?'.
			ByteArrayInputStream input = new ByteArrayInputStream(inputString.getBytes("windows-1252")); /* by default, Oracle says "CP1252", hence it is more correct returning the same as default is UTF8 which is no ASCII subset relevant for this code.  */ 
	        // The command line is written to cmd.exe's standard input, so the output also carries
	        // the banner, the echoed command and the trailing prompt.
	        result = session.execCommand("cmd.exe", input);
	        
		}else{
	        result = session.execCommand(command, null);
		}
		if (result.exception != null) {
        	// The OO interface guarantees us that there is an exception thrown.
        	// In this case, there is nothing to report, so we choose a more
        	// blunt approach.
			logWriter.println("Exception returned when executing command " + command + 
					". The exception is: " + result.exception );
			throw result.exception;
		}
		if( isWindowsOS ){
			result.output = WindowsUtil.convertWindowsNewlines (result.output);
			result.error = WindowsUtil.convertWindowsNewlines (result.error);
		}
		// Runs after the newline conversion because cleanCmdCommandOutput only looks for '\n'.
		if(isWindowsCmdExe){
			//clean the command output
			result.output = cleanCmdCommandOutput (result.output);
		}

		//Valid when the exit status ==0 AND error.isEmpty() are correct 
		if (result.exitStatus != 0 || !result.error.isEmpty() ) {
			// Any stderr text counts as failure even with exit status 0. On Unix and Cygwin the
			// wrapper exits 0 after running sqlplus, so stderr is what reveals a sqlplus failure
			// there.
			throw new OraDBMSVersionException(OraDBMSVersionException.ExceptionType.ErrorWhenExecutingSqlplusExceptionType,result);
		}
		
		//process output 
		BufferedReader readerSqlplus = new BufferedReader (new StringReader (result.output));
		String sqlplusLine = readerSqlplus.readLine() ;
		String version =null;
		// The version needs whitespace before it, at least one dot, and end of line or whitespace
		// plus a word character after it. "SQL*Plus: Release 11.2.0.1.0 Production" yields
		// "11.2.0.1.0", while a bare "Release 11" does not match.
		String patternString = "(\\s)(\\d+(\\.\\d+)+)($|\\s+\\w)";
		while (sqlplusLine != null){
			Pattern p = Pattern.compile(patternString); 
			Matcher m = p.matcher(sqlplusLine);
			if (m.find()) {
				//get first well formed occurence of version in the line output 
				version = m.group(2);
				break;
			}
			sqlplusLine = readerSqlplus.readLine() ;
		}
		// Only the first matching line counts; when no line matches, NoSqlplusUsableResultType is
		// raised with the cleaned output attached.
		if (version == null || version.isEmpty() ){
			throw new OraDBMSVersionException(OraDBMSVersionException.ExceptionType.NoSqlplusUsableResultType,result);
		}
		logWriter.println ("Oracle DBMS Version is: " + version );
		return version;
  	}

  /*
   * Utility method wrapping a command so that the current command can execute
   * in the Oracle home environment 
   * @param command the command to wrap.
   * @param oracleHome the Oracle home directory to use to find the sqlplus path.
   * @return a string where command string is wrapped. 
   */
  protected static String commandInOracleUnixEnvironment( String command, String oracleHome ){
	  // command must be a path relative to ORACLE_HOME, for example "bin/sqlplus -V", because it
	  // is appended to "$ORACLE_HOME"/. The script ends with exit 0 whatever the command returned.
	  // A non-zero status from this wrapper therefore only means the ORACLE_HOME directory was
	  // missing, and callers must judge the wrapped command by its stderr and output.
	  command = 
      "ORACLE_HOME=" + UnixUtil.shellQuote(oracleHome) + "; " +
      "export ORACLE_HOME; " +
      "if test -d \"$ORACLE_HOME\"; then " +
      "PATH=\"$ORACLE_HOME/bin:$PATH\"; export PATH; " +
      "\"$ORACLE_HOME\"/"+command+
      "; exit 0; "+
      "else echo 'ORACLE_HOME directory does not exist:' \"$ORACLE_HOME\" 1>&2; exit 1; " +
      "fi";

	  return command;
  }
  
  /*
   * Utility method wrapping a command so that the current command can execute
   * in the Oracle home environment
   * @param command the command to wrap.
   * @param oracleHome the Oracle home directory to use to find the sqlplus path.
   * @return a string where command string is wrapped. 
   */
  protected static String commandInOracleCygwinEnvironment( String command, String oracleHome ){
	  // Same contract as commandInOracleUnixEnvironment, but the Windows path is first converted
	  // with cygpath and the tools are looked up under BIN. The result is again exit 0 whenever
	  // the directory exists.
	  command = 
      "ORACLE_HOME=" + UnixUtil.shellQuote(oracleHome) + "; " +
      "export ORACLE_HOME; " +
      "if test -d \"$ORACLE_HOME\"; then " +
      "orahomedir=`cygpath \"$ORACLE_HOME\"`; " +
      "PATH=\"$orahomedir/BIN:$PATH\"; export PATH; " +
      "\"$orahomedir\"/"+command+
      "; exit 0; "+
      "else echo 'ORACLE_HOME directory does not exist:' \"$ORACLE_HOME\" 1>&2; exit 1; " +
      "fi";
	  return command;
  }
	    
   /**
    * An exception thrown when it is not possible to determine whether a database
    * is a Container Database.
    */
   public static class IsDatabaseCDBException extends Exception {
	// Version UID for serialization
	private static final long serialVersionUID = 1L;
	
	// Exception type
	public enum ExceptionType {
		ErrorWhenExecutingSqlplusExceptionType,
		ErrorWhenExecutingScriptInSqlplusExceptionType,
		ErrorDuringParsingResultsExceptionType
	}
	
	private ExceptionType exceptionType;
	
	/**
	 * Constructor with an error message argument.
	 * @param exceptionType the exception type. 
	 * @param result the ExecResult corresponding to that type of exception. 
	 */
	public IsDatabaseCDBException (ExceptionType exceptionType, final ExecResult result){
		super(getMessage(exceptionType, result));
		setExceptionType( exceptionType);
	}
	
	/**
	 * Same rules as in OraDBMSVersionException: static for use inside super(...), stderr preferred
	 * over the exit code, output appended after a newline.
	 */
	private static String getMessage(final ExceptionType exceptionType, final ExecResult result) {
		// Concatenate error and output data to form the exception message
		String execMsg =
			(!result.error.isEmpty() ? result.error : MessageFormat.format("exit code {0}", Integer.valueOf(result.exitStatus))) +
			(!result.output.isEmpty()? "\n" + result.output : "");
		if (exceptionType == ExceptionType.ErrorWhenExecutingSqlplusExceptionType) {
			return MessageFormat.format(Messages.OracleUtil_isCDBDatabase_sqlplus_error,
					"sqlplus", execMsg);
		}
		if (exceptionType == ExceptionType.ErrorWhenExecutingScriptInSqlplusExceptionType) {
			return MessageFormat.format(Messages.OracleUtil_isCDBDatabase_sqlplus_script_error,
					"sqlplus", execMsg);
		}
		if (exceptionType == ExceptionType.ErrorDuringParsingResultsExceptionType) {
			return MessageFormat.format(Messages.OracleUtil_isCDBDatabase_parsing_results_error,
					"sqlplus", execMsg);
		}

		// we should never reach this point
		throw new IllegalArgumentException("Invalid value for exceptionType.");
	}
	
	//Getter and Setter 
	private void setExceptionType (ExceptionType exceptionType) {
		this.exceptionType = exceptionType;
	}
	
	public ExceptionType getExceptionType () {
		return this.exceptionType;
	}
  }
   
  /**
   * Checks if the specified database is a Oracle Container Database
   * (which requires a different user creation command).
   * 
   * @param session an open SSH session that is used to execute a command
   * @param databaseIdentifier the database identifier: SID or Service Name
   * @param isServiceName boolean specifying if the database identifier is a SID or a Service Name
   * @param port port used to connect to the oracle database
   * @param passwordAdmin password of SYSTEM user used in the queries
   * @param oracleHome the Oracle home directory to use to find the sqlplus path.
   * @param logWriter the logger
   * @return a boolean specifying if the database is a Container Database
   * @throws ExecException
   * @throws IsDatabaseCDBException
   */
  public static boolean isDatabaseCDB(
		Session session,
		String databaseIdentifier,
		boolean isServiceName,
		String port,
		String passwordAdmin,
		String oracleHome,
		final PrintWriter logWriter)
			throws ExecException, IsDatabaseCDBException {
	// All arguments are required; port only has to parse as a long.
	if(session == null){
		throw new IllegalArgumentException("Invalid session argument: null.");
	}
	if(databaseIdentifier == null || databaseIdentifier.isEmpty()){
		throw new IllegalArgumentException("Invalid databaseIdentifier argument: null or empty.");
	}
	if (port == null || port.isEmpty()){
		throw new IllegalArgumentException("Invalid port argument: null or empty argument.");
	}
	try {
		Long.parseLong(port);		
	}catch (NumberFormatException e){
		throw new IllegalArgumentException("Invalid port argument: argument is not a valid number format.");
	}
	if (passwordAdmin == null || passwordAdmin.isEmpty()){
		throw new IllegalArgumentException("Invalid passwordAdmin argument: null or empty.");
	}
	if (oracleHome == null || oracleHome.isEmpty()){
		throw new IllegalArgumentException("Invalid oracleHome argument: null or empty.");
	}
	if (logWriter == null){
		throw new IllegalArgumentException("Invalid logWriter argument: null or empty.");
	}
	
	if( isServiceName ){
		logWriter.println("Checking if database is a CDB with a Service Name = " + databaseIdentifier);
	} else {
		logWriter.println("Checking if database is a CDB with a Database Name (SID) = " + databaseIdentifier);
	}
    logWriter.println("Valid parameters for isDatabaseCDB function: "
			+"database identifier="+databaseIdentifier
			+", isServiceName="+isServiceName
    		+", port="+port
    		+", SYSTEM's password=********"
    		+", Oracle Home="+oracleHome);
  
    // Prepares the SQL script to execute.
    // SQLPlus commands are written to determine if the chosen database is a CDB
    String stmt1 = "SET DEFINE OFF";
    String stmt2 = null;
    // A service name is reached through an easy-connect string to localhost on the given port. A
    // SID is used as a bare connect identifier after '@'.
    if( isServiceName ){
    	stmt2 = "CONNECT SYSTEM/"+sqlQuote(passwordAdmin)+"@//localhost:"+port+"/"+databaseIdentifier; 
    } else {
    	stmt2 = "CONNECT SYSTEM/"+sqlQuote(passwordAdmin)+"@"+databaseIdentifier; 
    }
    String stmt3 = "SELECT CDB FROM V$DATABASE;";
    String stmt4 = "DISCONNECT";
    
    // SET DEFINE OFF comes first so that an '&' in the password is not read as a substitution
    // variable by the CONNECT line.
    String[] queries = {
            stmt1,
            stmt2,
            stmt3,
            stmt4
        };

    StringBuilder buffer = new StringBuilder();
    for (String statement : queries) {
        buffer.append(statement);
        buffer.append('\n');
    }
    // EXIT ends SQL*Plus after the script, so the remote command terminates instead of waiting for
    // more input.
    buffer.append("EXIT");
    buffer.append('\n');
    String inputString = buffer.toString();
    
    // Oracle is using CP1252 by default if LANG is not set. Not that one cannot use LANG in the cmd.env shell anyway...
    ByteArrayInputStream input;
	try {
		input = new ByteArrayInputStream(inputString.getBytes("windows-1252")); /* by default, Oracle says "CP1252", hence it is more correct returning the same as default is UTF8 which is no ASCII subset relevant for this code.  */
	} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
		input = null;
	} 
    
    // Prepares the command to run
    boolean isWindowsOS = session.isWindowsOS();
    boolean isWindowsCmdExe = session.isWindowsCmdExe();
	String program;
	if (isWindowsCmdExe) {
		program = oracleHome + "\\BIN\\sqlplus.exe";
	} else {
		program = "bin/sqlplus" + (isWindowsOS ? ".exe" : "");
	}
	String[] sqlplusInvocation = {
        program,
        "/nolog" // Avoids connect prompt
	};

	String sqlplusCommand = OSEnvUtil.computeInvocationCommand(sqlplusInvocation, isWindowsCmdExe);
	
    // Setup the full command. For this, we combine multiple commands if we
    // are on the Windows platform. 
	String command = sqlplusCommand;
	if( !isWindowsCmdExe ){
		// Let's set ORACLE_HOME env (as the sqlplus don't start right now if we don't set)
		if( isWindowsOS ){//Cygwin
			command = commandInOracleCygwinEnvironment( command, oracleHome );
		}else{//other Unix platform
			command = commandInOracleUnixEnvironment( command , oracleHome );
		}
	}
		
	// Execute the command
	logWriter.println("Executing command: " + command);
	
	// Unlike getOracleDBMSVersion, the script goes to sqlplus's standard input on every platform,
	// cmd.exe included.
	ExecResult result = session.execCommand(command, input);
	if (result.exception != null) {
	  	// The OO interface guarantees us that there is an exception thrown.
	   	// In this case, there is nothing to report, so we choose a more
	   	// blunt approach.
		result.exception.printStackTrace();
		throw result.exception;
	}
	logWriter.println("Output: " + result.output);
	logWriter.println("Error: " + result.error);

	// Identifies the output parts to filter
	boolean isCDB = false;
	boolean isCDBResultFound = false;
	// On Unix and Cygwin the wrapper exits 0 even when sqlplus fails. A SQL-level failure
	// therefore shows up as a missing YES/NO line rather than here.
	if (result.exitStatus == 0) {
		logWriter.println("The sqlplus command executed successfully. Now parsing the output.");
		try {
			// Creates a reader over the command output
			BufferedReader readerSqlplus = new BufferedReader(new StringReader(result.output));

			// Every line beginning with NO or YES updates the result, so the last such line
			// decides.
			for (String sqlplusLine = readerSqlplus.readLine();
					sqlplusLine != null; sqlplusLine = readerSqlplus.readLine()) {
				 
				if( sqlplusLine.startsWith("NO") ){
				 	// Database is not a CDB
					isCDB = false;
					isCDBResultFound = true;
						
				} else if( sqlplusLine.startsWith("YES") ){
					// Database is a CDB
					isCDB = true;
					isCDBResultFound = true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			logWriter.println("An error occured during the parsing of the sqlplus output. Exception message="+e.getMessage());
			throw new IsDatabaseCDBException(OracleUtil.IsDatabaseCDBException.ExceptionType.ErrorDuringParsingResultsExceptionType, result);
		}
	} else {//exitStatus != 0
		logWriter.println("The sqlplus command has failed. See the following error message for details.");
		throw new IsDatabaseCDBException(OracleUtil.IsDatabaseCDBException.ExceptionType.ErrorWhenExecutingSqlplusExceptionType, result);
	} 
	// If no result found with above filters
	if(!isCDBResultFound){
		// Sqlplus was launched correctly, but an error occured in execution of SQL script
		logWriter.println("Sqlplus reported an error during the execution of the SQL script. See the following error message for details.");
		throw new IsDatabaseCDBException(OracleUtil.IsDatabaseCDBException.ExceptionType.ErrorWhenExecutingScriptInSqlplusExceptionType, result);
	}
	
	// CDB so go check if it was a service name on the PDB and not the CDB
	if( !isCDB ){ // No need to continue, if it is not a CDB it is not a PDB
		return isCDB;
	} else {
		// A CDB reached through the service of one of its PDBs is reported as not a CDB. true thus
		// means the connection lands in the root container.
		return !checkIfPDB( session, 		// Session
							databaseIdentifier,	// Database identifier
							isServiceName, 		// Is SID or ServiceName
							port,  			// Port
							passwordAdmin, 		// SYSTEM password
							oracleHome, 		// Oracle Home in which search sqlplus
							logWriter			// Logger
							); 
	}
  }
  
  /**
   * Checks if the specified database is an Oracle Pluggable Database
   * (which requires a different user creation command).
   * 
   * @param session an open SSH session that is used to execute a command
   * @param databaseIdentifier the database identifier: SID or Service Name
   * @param isServiceName boolean specifying if the database identifier is a SID or a Service Name
   * @param port port used to connect to the oracle database
   * @param passwordAdmin password of SYSTEM user used in the queries
   * @param oracleHome the Oracle home directory to use to find the sqlplus path.
   * @param logWriter the logger
   * @return a boolean specifying if the database is a Pluggable Database
   * @throws ExecException
   * @throws IsDatabaseCDBException
   */
  private static boolean checkIfPDB(
		Session session,
		String databaseIdentifier,
		boolean isServiceName,
		String port,
		String passwordAdmin,
		String oracleHome,
		final PrintWriter logWriter)
			throws ExecException, IsDatabaseCDBException {
	
	// Generate PDB database name from Service Name
	String PDBName = extractSIDFromServiceName(databaseIdentifier);
	
	// Prepares the SQL script to execute.
    // SQLPlus commands are written to list the PDBs of the database
    String stmt1 = "SET DEFINE OFF";
    // PDBName is the text before the first dot of the identifier, upper-cased: "pdb1.localdomain"
    // gives "PDB1", and a SID without a dot is upper-cased whole.
    String stmt2 = null;
    if( isServiceName ){
    	stmt2 = "CONNECT SYSTEM/"+sqlQuote(passwordAdmin)+"@//localhost:"+port+"/"+databaseIdentifier; 
    } else {
    	stmt2 = "CONNECT SYSTEM/"+sqlQuote(passwordAdmin)+"@"+databaseIdentifier; 
    }
    String stmt3 = "SELECT NAME FROM V$PDBS;";
    String stmt4 = "DISCONNECT";
    
    String[] queries = {
            stmt1,
            stmt2,
            stmt3,
            stmt4
        };

    StringBuilder buffer = new StringBuilder();
    for (String statement : queries) {
        buffer.append(statement);
        buffer.append('\n');
    }
    buffer.append("EXIT");
    buffer.append('\n');
    String inputString = buffer.toString();
    
    // Oracle is using CP1252 by default if LANG is not set. Not that one cannot use LANG in the cmd.env shell anyway...
    ByteArrayInputStream input;
	try {
		input = new ByteArrayInputStream(inputString.getBytes("windows-1252")); /* by default, Oracle says "CP1252", hence it is more correct returning the same as default is UTF8 which is no ASCII subset relevant for this code.  */
	} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
		input = null;
	}
    
    // Prepares the command to run
    boolean isWindowsOS = session.isWindowsOS();
    boolean isWindowsCmdExe = session.isWindowsCmdExe();
	String program;
	if (isWindowsCmdExe) {
		program = oracleHome + "\\BIN\\sqlplus.exe";
	} else {
		program = "bin/sqlplus" + (isWindowsOS ? ".exe" : "");
	}
	String[] sqlplusInvocation = {
        program,
        "/nolog" // Avoids connect prompt
	};

	String sqlplusCommand = OSEnvUtil.computeInvocationCommand(sqlplusInvocation, isWindowsCmdExe);
	
    // Setup the full command. For this, we combine multiple commands if we
    // are on the Windows platform. 
	String command = sqlplusCommand;
	if( !isWindowsCmdExe ){
		//lets set ORACLE_HOME env (as the sqlplus don't start rigth now of we don't set)
		if( isWindowsOS ){//Cygwin
			command = commandInOracleCygwinEnvironment( command, oracleHome );
		}else{//other Unix platform
			command = commandInOracleUnixEnvironment( command , oracleHome );
		}
	}
		
	// Execute the command
	logWriter.println("Executing command: <" + command + ">");
	
	ExecResult result = session.execCommand(command, input);
	if (result.exception != null) {
	  	// The OO interface guarantees us that there is an exception thrown.
	   	// In this case, there is nothing to report, so we choose a more
	   	// blunt approach.
		result.exception.printStackTrace();
		throw result.exception;
	}
	logWriter.println("Output: " + result.output);
	logWriter.println("Error: " + result.error);

	// Identifies the output parts to filter
	boolean isResultsFound = false;
	boolean isPDBFound = false;
	if (result.exitStatus == 0) {
		logWriter.println("The sqlplus command executed successfully. Now parsing the output.");
		try {
			// Creates a reader over the command output
			BufferedReader readerSqlplus = new BufferedReader(new StringReader(result.output));

			for (String sqlplusLine = readerSqlplus.readLine();
					sqlplusLine != null; sqlplusLine = readerSqlplus.readLine()) {
				// Only lines after the NAME header count, and a PDB line must equal PDBName
				// exactly. Output without the header is treated as a failed script below.
				if( sqlplusLine.equals("NAME") ){
					// Checks that the result header was found in the output
					isResultsFound = true;
				} else if( isResultsFound && sqlplusLine.equals(PDBName)){
					// PDB found so it is a PDB
					isPDBFound = true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			logWriter.println("An error occured during the parsing of the sqlplus output. Exception message="+e.getMessage());
			throw new IsDatabaseCDBException(OracleUtil.IsDatabaseCDBException.ExceptionType.ErrorDuringParsingResultsExceptionType, result);
		}
	} else {//exitStatus != 0
		logWriter.println("The sqlplus command has failed. See the following error message for details.");
		throw new IsDatabaseCDBException(OracleUtil.IsDatabaseCDBException.ExceptionType.ErrorWhenExecutingSqlplusExceptionType, result);
	} 
	// If no result found with above filters
	if(!isResultsFound){
		// Sqlplus was launched correctly, but an error occured in execution of SQL script
		logWriter.println("Sqlplus reported an error during the execution of the SQL script. See the following error message for details.");
		throw new IsDatabaseCDBException(OracleUtil.IsDatabaseCDBException.ExceptionType.ErrorWhenExecutingScriptInSqlplusExceptionType, result);
	}
	
	return isPDBFound;
  }
  
  /**
   * Enumeration of types of database connection results.
   */
  public enum ConnectionResultType {
	  /**
	   * No connection error, the connection was successful.
	   */
	  NoConnectionErrorType,
	/**
	 * Type of connection error when no database is accessible.
	 */
	NoDatabaseConnectionErrorType,
	/**
	 * Type of connection error caused by a wrong user name and password.
	 */
	NoUserConnectionErrorType, 
	/**
	 * All other types of connection errors
	 * (not related to connection problem with the database).
	 */
	OtherConnectionErrorType};
  
  /**
   * Result returned by the
   * #isConnectableToDatabase(String[], Map, String, String, String, ClassLoader, String, PrintWriter)
   * method
   * 
   * Describe the result of connection to a database
   */
  public static class ConnectionResult {
	/**
	 * Holds the URL tried, its classified outcome and the exception. As built by
	 * isConnectableToDatabase, the exception is null only for NoConnectionErrorType.
	 */
	private String url; 
	private ConnectionResultType connectionResultType;
	private Exception exception;
	
	/**
	 * Constructor with arguments.
	 * @param url url used to connect to the database.
	 * @param connectionResultType connection results type of the result.
	 * @param exception the exception or null of successful connection.
	 */
	public ConnectionResult (String url, ConnectionResultType connectionResultType, Exception exception){
		setUrl(url);
		setConnectionResultType(connectionResultType);
		setSQLException(exception);
	}
	
	//getter and setter methods
	
	public void setUrl (String url){
		this.url = url;
	}
	public String getUrl (){
		return url;
	}
	
	public void setConnectionResultType (ConnectionResultType connectionResultType){
		this.connectionResultType = connectionResultType;
	}
	public ConnectionResultType getConnectionResultType (){
		return connectionResultType;
	}
	
	public void setSQLException (Exception exception){
		this.exception = exception;
	}
	public Exception getException (){
		return this.exception;
	}
  }

  /**
   * Tests the connection using the several potential jdbc Urls for Oracle ( e.g, when 
   * the Oracle listener has several SIDs associated for the same instance on Oracle)
   * @param databaseJdbcUrls all jdbc url to test
   * @param connectionProperties join info about the connection to test
   * @param user the user login name to with which to access the database
   * @param password the password to use to access the database
   * @param driverClassName the java.sql.Driver class name 
   * @param driverClassLoader the class loader of the driver
   * @param dummyQuery the query to test the connection 
   * @return An instance of ConnectionResult that helps determine the results
   * of the several connection test, whethere one is successfull or not.
   */
  public static ConnectionResult isConnectableToDatabase(
			  String[] databaseJdbcUrls,
			  Map<String, String> connectionProperties,
		      String user,
		      String password,
		      String driverClassName,
		      ClassLoader driverClassLoader,
		      String dummyQuery,
		      final PrintWriter logWriter)
  {
		// Every argument except connectionProperties and logWriter is checked, and every URL must
		// start with "jdbc:oracle:".
		if( databaseJdbcUrls == null || databaseJdbcUrls.length <= 0 ){
			throw new IllegalArgumentException("Invalid jdbcUrls argument.");
		}
		for (String jdbcUrl : databaseJdbcUrls ){
			if (jdbcUrl == null || !jdbcUrl.startsWith("jdbc:oracle:")){
				throw new IllegalArgumentException("Invalid jdbcUrls argument.");
			}
		}
		if (user == null || user.isEmpty()){
			throw new IllegalArgumentException("Invalid user argument.");
		}
		if ( password==null || password.isEmpty() ){
			throw new IllegalArgumentException("Invalid password argument.");
		}
		if ( driverClassName == null || driverClassName.isEmpty() ){
			throw new IllegalArgumentException("Invalid driverClassName argument.");
		}
		if( driverClassLoader == null ){
			throw new IllegalArgumentException("Invalid driverClassLoader argument.");
		}
		if ( dummyQuery== null || dummyQuery.isEmpty() ){
			throw new IllegalArgumentException("Invalid dummyQuery argument.");
		}
		// One slot per URL. Slots after an early stop stay null, which synthetisResult reads as
		// the end of the tried URLs.
		ConnectionResult[] connectionResultsType = new ConnectionResult[ databaseJdbcUrls.length ];
		int i = 0;
		for(String databaseURL : databaseJdbcUrls){
			logWriter.write("Trying to connect with url:" + databaseURL);
			// A failure thrown here, rather than returned, ends the method with
			// OtherConnectionErrorType for this URL. Later URLs are not tried and earlier results
			// are ignored.
			try{
				// The SQL failure comes back as a return value, with null read as success.
				SQLException result= DatabaseUtil.isConnectableToDatabase(databaseURL,
						connectionProperties, user, password, driverClassName,
						driverClassLoader, dummyQuery);

				ConnectionResultType resultType= getTypeOfResult(result);
				//trace process omly if the exception is present
				if(resultType != ConnectionResultType.NoConnectionErrorType){
					logWriter.write(result.toString());
				}else{
					logWriter.write("Connection OK");
				}
				connectionResultsType[i] = new ConnectionResult(
						databaseURL, resultType, result);

				// Stops after a success or an ORA-01017 rejection; a missing database or any other
				// SQL error moves on to the next URL.
				if( !continueConnection( connectionResultsType[i] ) ){
					//if the current connection result told us to stop connection
					//don;t try the other jdbc URLS anymore
					break;
				}
			}catch (Exception e) {
				//Other exceptions...
				return new  ConnectionResult(databaseURL, ConnectionResultType.OtherConnectionErrorType, e);
			}
			i++;
		}
		return synthetisResult(connectionResultsType);
  }
  
  /**
   * @param result to determine 
   * @return one of the defined type of connection result 
   */
  private static ConnectionResultType getTypeOfResult(SQLException result) {
  		
		if(result == null){
			return ConnectionResultType.NoConnectionErrorType;
		}
  		
		String errorMessage = result.toString();
		// Because && binds tighter than ||, ORA-12505 counts only when the text starts with
		// "java.sql.SQLException: ", while ORA-12514 counts with any prefix. Both codes must
		// follow a newline, so they are looked for on a later line of the message, never on its
		// first line.
		if (errorMessage != null&& 
				(errorMessage.startsWith("java.sql.SQLException: ") &&
		 	 	 errorMessage.contains("\nORA-12505") ||
		 	 	 errorMessage.contains("\nORA-12514") ) ){
			//no database on the listener
			return ConnectionResultType.NoDatabaseConnectionErrorType;
		}
		// ORA-01017 is recognised only as the very first code of the message, right after the
		// exception class prefix.
		if(	errorMessage!=null && 
			errorMessage.startsWith("java.sql.SQLException: ORA-01017: ")){
			//no user/password
			return ConnectionResultType.NoUserConnectionErrorType;
		}
		//other problems (e.g. no listener wrong database name)
		return ConnectionResultType.OtherConnectionErrorType;
	}
  
  /**
   * @param connectionResult the result types of process
   * @return <code>true<code> if all the test should continue 
   * (i.e. we can say that we did not find a good result)
   * <code>false<code> if all the following test will fail
   * so we can stop immediately all the tests
   */
  private static boolean continueConnection( 
  		ConnectionResult connectionResult
		){		  
	//for each potential connection result return the boolean value for the test to continue 
  	 switch (connectionResult.getConnectionResultType()){
  	 	case NoConnectionErrorType:
  	 		//one connection OK so others should not be tried
  	 		return false;
  	 	case NoDatabaseConnectionErrorType:
  	 		//the anyone has succeed now, try the others
  	 		return true;
  	 	case NoUserConnectionErrorType:
  	 		//Oracle\microsoft\IBM listener is here and the 
  	 		//wrong db/password give us the response before others connection.
  	 		//So others should not be tried and they will fail 
  	 		//(in the same way) for the listener is here
  	 		return false;
		case OtherConnectionErrorType:
			//For any other even silent exceptions let's try the other connections
		  	return true;
  	 	default:
  	 		throw new IllegalStateException("Normally should not appears.");
  	 }	 
  }
  
  /**
   * Determine the result of the whole JdbcUrl testing an consider what to report
   * for isConnectableToDatabase(String[], Map, String, String, String, ClassLoader, String, PrintWriter)
   * @param connectionResults the results of the connections tried, in order
   * @return the connection result to report
   */
  private static ConnectionResult synthetisResult (ConnectionResult connectionResults[]){
	  ConnectionResult connectionResult = null;


  	  boolean isDBOK =false;
  	  boolean isDBKO = false;
  	  boolean isUserKO = false;
  	  boolean isUnknonError = false;
  	  
  	  // The flags are reset on every pass, so after the loop they describe only the last result
  	  // examined. A null slot marks where the caller stopped trying URLs and ends the scan.
  	  // connectionResults[0] is never null here, because the caller returns directly when the
  	  // first URL throws.
  	  for (int i=0 ; i < connectionResults.length; i++  ){
  		connectionResult = connectionResults[i];
  		if (connectionResult == null){
  			//no connection was tried: end of loops
  			break;
  		}
  		 switch (connectionResult.getConnectionResultType()){
	  	 	case NoConnectionErrorType:
	  	 		//one connection OK: it will be better. say OK
	  			isDBOK =true;
	  	 	    isDBKO = false;
	  	  	    isUserKO = false;
	  	  	    isUnknonError = false;
	  	  	    break;
	  	 	case NoDatabaseConnectionErrorType:
	  	 		//the anyone has succeed now, try the others
  	 			isDBOK =false;
	  	 	    isDBKO = true;
	  	  	    isUserKO = false;
	  	  	    isUnknonError = false;
	  	 		break;
	  	 	case NoUserConnectionErrorType:
	  	 		//Oracle listener is here and the 
	  	 		//user/db give us the response in a definitive way 
  	 			isDBOK =false;
	  	   	    isDBKO = false;
	  	   	    isUserKO = true;
	  	   	    isUnknonError = false;
		  	 	break;
	  	 	case OtherConnectionErrorType:
	  	 		//very unlikely for Oracle if the listener didn't answer
  	 			isDBOK =false;
  	 	   	    isDBKO = false;
  	 	   	    isUserKO = false;
  	 	   	    isUnknonError = true;
	  	 	    break;
		 	default:
		 		break;
		}	 
  	  	// Success or a credential rejection is definitive and ends the scan; any other type moves
  	  	// on to the next slot.
  	  	if (isDBOK || isUserKO){
  	  		//the answer is definitive: don't look at other jdbcUrls
  	  		break;
  	  	}
  	  
  	  }
  	  //Now decide wich is the good correct result to report
  	  if (isDBKO){
  		//the first one deliver in connectionResults[0] is the most interresting to
  		//take into account: it's probably the most precise in SID if no others are OK 
  		return connectionResults[0];
  	  }
  	  // The last result examined is returned, e.g. [NoDatabase(url1), NoUser(url2)] reports url2's
  	  // result. When the last one examined was NoDatabase, the first result is returned above,
  	  // whatever its own type: [Other(url1), NoDatabase(url2)] reports url1's Other result.
  	  return connectionResult;
  }
  
   /**
    * Utility methods to clean the output of the cmd command executed on Windows
    * Basically cuts off the first line and the last line after the prompt.
    * @param output the output stream of the cmd command.
    * @return the output cleaned from the prompt notifications. 
	*/
   private static String  cleanCmdCommandOutput (String output){
	    // The first '>' is taken as the end of the cmd.exe prompt, and the line it ends (the
	    // echoed command) is dropped along with the banner before it. A trailing prompt is then
	    // cut. Example: "C:\\>cmd line\nSQL*Plus: Release 12.1.0.2.0 Production\nC:\\>" becomes
	    // "SQL*Plus: Release 12.1.0.2.0 Production\n".
	    int promptPosition = output.indexOf('>');
	    if( promptPosition >= 0 ) {
	        // Remove everything before and up to the newline (\n) following the first prompt
	        int newlineAfterPrompt = output.indexOf('\n', promptPosition + 1);
	        // If no newline follows the prompt, newlineAfterPrompt is -1, so substring(0) keeps
	        // the whole output.
	        output = output.substring(newlineAfterPrompt + 1);
	    }
	    
	    if( output.endsWith(">") ) {
	        // Remove everything from the last newline
	        int lastNewline = output.lastIndexOf('\n');
	        // With no newline at all, lastNewline is -1 and the result is the empty string.
	        output = output.substring(0, lastNewline + 1);
	    }
	    return output;
   }

   /**
    * Returns an "ssh connection" error message
    *
    * @param hostName    the remote host
    * @return        "ssh connection" error message for oracle database.
    */
   public static String getCannotConnectMessage(String hostName) {
       // The default ssh port is reported.
       //TODO externalize port
       int port = 22;
	   // Port 22 is always reported.
	   return MessageFormat.format(Messages.DatabaseUtil_cannot_connect_FMT,
	   		hostName, Integer.valueOf(port)) + '\n' +
	   	MessageFormat.format(Messages.OracleUtil_cannot_connect_cause_FMT,
	   			hostName, Integer.valueOf(port),
	   			"Cygwin", "sshd");
   }
   
   /**
    * Returns null on success, otherwise an error message; it does not throw for remote failures.
    * All statements run in one SQL*Plus session fed through standard input, and the user name is
    * always quoted, so the user keeps its exact case.
    */
   private static String createUser(Session session, String databaseName, boolean isDatabaseServiceName, String oracleHome, String systemPassword,
		   String userName, String userPassword, String hostName, String port, PrintWriter logWriter){
	    boolean isWindowsCmdExe = session.isWindowsCmdExe();
	    boolean isWindowsOS = session.isWindowsOS();
		
		// SQL*Plus script: connect as SYSTEM, create the user and grant its privileges
		String stmt1 = "SET DEFINE OFF";
		String stmt2 = null;
		if( isDatabaseServiceName ){
	    	// The service-name form connects to hostName, not to localhost as isDatabaseCDB does.
	    	stmt2 = "CONNECT SYSTEM/"+sqlQuote(systemPassword)+"@//"+hostName+":"+port+"/"+databaseName; 
	    } else {
	    	stmt2 = "CONNECT SYSTEM/"+sqlQuote(systemPassword)+"@"+databaseName; 
	    }
		// The user gets only session, sequence and table creation rights, with USERS as default
		// tablespace and unlimited quota on it.
		String stmt3 = "CREATE USER "+sqlQuote(userName)+" IDENTIFIED BY "+sqlQuote(userPassword)+" DEFAULT TABLESPACE USERS QUOTA UNLIMITED ON USERS;";
		String stmt4 = "GRANT CREATE SESSION, CREATE SEQUENCE, CREATE TABLE TO "+sqlQuote(userName)+";";
		String stmt5 = "DISCONNECT;";

        String[][] queries = {
                { stmt1, stmt2, stmt3, stmt4, stmt5 },
            };

        for (String[] query : queries) {
            StringBuilder buffer = new StringBuilder();
            for (String statement : query) {
                buffer.append(statement);
                buffer.append('\n');
            }
            buffer.append("EXIT");
            buffer.append('\n');
            String inputString = buffer.toString();
            
            ByteArrayInputStream input;
			try {
				input = new ByteArrayInputStream(inputString.getBytes("windows-1252")); /* by default, Oracle says "CP1252", hence it is more correct returning the same as default is UTF-8 which is no ASCII subset relevant for this code.  */
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				input = null;
			} 
            
            for (String statement : query) {
                // Hide the password
                String forLog = statement.replaceAll("IDENTIFIED BY .*;", "IDENTIFIED BY "+sqlQuote("********")+";");
                if( forLog.startsWith("CONNECT SYSTEM/") ){
                	// lastIndexOf keeps only the text from the final '@', so an '@' inside the
                	// password does not leak into the log.
                	forLog = "CONNECT SYSTEM/********"+forLog.substring(forLog.lastIndexOf("@"));
                }
                logWriter.println(forLog);
            }
            
            // Prepares the command to run
    		String program;
    		if (isWindowsCmdExe) {
    			program = oracleHome + "\\BIN\\sqlplus.exe";
    		} else {
    			program = "bin/sqlplus" + (isWindowsOS ? ".exe" : "");
    		}
    		String[] sqlplusInvocation = {
                program,
                "/nolog" // Avoids connect prompt
    		};

    		String sqlplusCommand = OSEnvUtil.computeInvocationCommand(sqlplusInvocation, isWindowsCmdExe);
    		
            // Setup the full command. For this, we combine multiple commands if we
            // are on the Windows platform. 
    		String command = sqlplusCommand;
    		if( !isWindowsCmdExe ){
    			//lets set ORACLE_HOME env (as the sqlplus don't start rigth now of we don't set)
    			if( isWindowsOS ){//Cygwin
    				command = commandInOracleCygwinEnvironment( command, oracleHome );
    			}else{//other Unix platform
    				command = commandInOracleUnixEnvironment( command , oracleHome );
    			}
    		}
    		
            ExecResult result = session.execCommand(command, input);
            if (result.exception != null) {
                result.exception.printStackTrace();
                // The OO interface guarantees us that there is an exception thrown
                return result.exception.toString();
            }
            logWriter.println("Output: " + result.output);
            logWriter.println("Error: " + result.error);
            // Any stderr output counts as failure. With the Unix and Cygwin wrappers the exit
            // status is 0 whenever ORACLE_HOME exists.
            if (result.exitStatus != 0 || !result.error.isEmpty()) {
                return MessageFormat.format(Messages.DatabaseUtil_remote_command_failure_FMT,
                        "sqlplus",
                        (!result.error.isEmpty() ? result.error : MessageFormat.format("exit code {0}", Integer.valueOf(result.exitStatus)))
                        + (!result.output.isEmpty() ? "\n" + result.output : ""));
            }
        }
        
        return null;
   }
   
   /**
    * Creates a new Oracle database, and optionally a user in it.
    *
    * @param logWriter    messages logged during creation will be written to the writer
    * @return <code>null</code> on success, or a String containing the error message
    */
   public static String createDatabase(
		   Session session,
		   String databaseName, 
		   boolean isDatabaseServiceName,
		   String oracleHome,
		   String sysPassword,
		   String systemPassword, 
		   String userName, 
		   String userPassword,
		   String hostName,
		   String port,
		   Map<String, String> connectionProperties,
		   ClassLoader driverClassLoader,
		   final PrintWriter logWriter) {
		
		// Argument errors throw IllegalArgumentException, while failures of the remote steps
		// return a message, and null means success. The database name must pass isValidSID with no
		// warning, so it is 1 to 8 letters and digits starting with a letter.
		Validity status;
		
		// Check if the database ID is correct
		status = isValidSID(databaseName);
		if (status != null) {
			if (status.isInvalid()) {
				throw new IllegalArgumentException("invalid Oracle database name: "+databaseName);
			}
			if (status.isUnsupported()) {
				throw new IllegalArgumentException("unsupported Oracle database name: "+databaseName);
			}
		}
		
        // Validate the user name and password
        if (userName != null) {
			// userName is optional. When it is null no user is created and the final connection
			// test logs in as SYSTEM.
			if (!isValidUserName(userName)) {
				//TODO externalize
                throw new IllegalArgumentException("invalid Oracle user name: "+userName);
			}
			status = isValidPassword(userPassword);
			if (status != null) {
				if (status.isInvalid()) {
					//TODO externalize
	                throw new IllegalArgumentException("invalid Oracle password for user "+userName);
				}
				if (status.isUnsupported()) {
					throw new IllegalArgumentException("unsupported Oracle password for user "+userName);
				}
			}
        }
        
        // Validate the administrator password
        status = isValidPassword(sysPassword);
        if (status != null) {
			if (status.isInvalid()) {
				//TODO externalize
				throw new IllegalArgumentException("invalid Oracle password for user SYS");
			}
			if (status.isUnsupported()) {
				throw new IllegalArgumentException("unsupported Oracle password for user SYS");
			}
        }
        
        // Validate the SYSTEM password
        status = isValidPassword(systemPassword);
        if (status != null) {
			if (status.isInvalid()) {
				//TODO externalize
                throw new IllegalArgumentException("invalid Oracle password for user SYSTEM");
			}
			if (status.isUnsupported()) {
				throw new IllegalArgumentException("unsupported Oracle password for user SYSTEM");
			}
		}
        

            // Create the Oracle database with dbca
            
		    boolean isWindowsCmdExe = session.isWindowsCmdExe();
		    boolean isWindowsOS = session.isWindowsOS();
		    
		    
			String program;
			if (isWindowsCmdExe) {
				program = oracleHome + "\\BIN\\dbca.bat";
			} else {
				program = "bin/dbca" + (isWindowsOS ? ".bat" : "");
			}
			// -gdbname joins name and host with a dot, e.g. "ORCL" on "dbhost" gives
			// "ORCL.dbhost"; -sid is the bare name.
			String[] dbcaInvocation = {
		            program,
		            "-silent",
		            "-createDatabase",
		            "-templateName",
		            "General_Purpose.dbc",
		            "-gdbname",
		            databaseName+"."+hostName,
		            "-sid",
		            databaseName,
		            "-sysPassword",
		            sysPassword,
		            "-systemPassword",
		            systemPassword,
		            "-emConfiguration",
		            "NONE",
		            // Choose the UTF8 for the character set
		            "-characterSet",
		            "AL32UTF8",
		            "-responseFile",
		            "NO_VALUE"
		        };
			// Prepare another version for logging that does not contains passwords
        	String[] dbcaInvocationForLog = new String[dbcaInvocation.length];
        	for (int i = 0; i < dbcaInvocation.length; i++) {
        		// An argument is masked when the one before it starts with '-' and ends with
        		// "Password": "-sysPassword", "secret" is logged as "-sysPassword", "********".
        		// The i > 1 test only spares the program and the first option.
        		dbcaInvocationForLog[i] = (			i > 1 &&
        										dbcaInvocation[i-1].startsWith("-") &&
        										dbcaInvocation[i-1].endsWith("Password") ?
        									"********" :
        									dbcaInvocation[i]);
        	}
        	logWriter.println(OSEnvUtil.computeInvocationCommand(dbcaInvocationForLog, isWindowsCmdExe));
        	String dbcaCommand = OSEnvUtil.computeInvocationCommand(dbcaInvocation, isWindowsCmdExe);
        	
        	
        	String command = dbcaCommand;
    		if( !isWindowsCmdExe ){
    			//lets set ORACLE_HOME env (as the dbca don't start rigth now of we don't set)
    			if( isWindowsOS ){//Cygwin
    				command = commandInOracleCygwinEnvironment( command, oracleHome );
    			}else{//other Unix platform
    				command = commandInOracleUnixEnvironment( command , oracleHome );
    			}
    		}
    		ExecResult result;
    		if( isWindowsCmdExe ){
            	// Oracle is using CP1252 by default if LANG is not set. Not that one cannot use LANG in the cmd.env shell anyway...
    			String inputString = command + "\n";
    			ByteArrayInputStream input;
				try {
					input = new ByteArrayInputStream(inputString.getBytes("windows-1252")); /* by default, Oracle says "CP1252", hence it is more correct returning the same as default is UTF8 which is no ASCII subset relevant for this code.  */
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					input = null;
				} 
				// On cmd.exe the command line goes to cmd.exe's standard input, as in
				// getOracleDBMSVersion, and the output is cleaned of prompts below.
				result = session.execCommand("cmd.exe", input);
    		}else{
                result = session.execCommand(command, null);
    		}
            
            if (result.exception != null) {
                result.exception.printStackTrace();
                // The OO interface guarantees us that there is an exception thrown
                return result.exception.toString();
            }
            if( isWindowsOS ){
            	result.output = WindowsUtil.convertWindowsNewlines(result.output);
            	result.error = WindowsUtil.convertWindowsNewlines(result.error);
            }
            
            if(isWindowsCmdExe){
    			//clean a command execution output
    			result.output = cleanCmdCommandOutput (result.output);
    		}
            logWriter.println("Output: " + result.output);
            logWriter.println("Error: " + result.error);
            if (result.exitStatus != 0 || !result.error.isEmpty()) {
                return MessageFormat.format(Messages.DatabaseUtil_remote_command_failure_FMT,
                        dbcaCommand,
                        (!result.error.isEmpty() ? result.error : MessageFormat.format("exit code {0}", Integer.valueOf(result.exitStatus)))
                        + (!result.output.isEmpty() ? "\n" + result.output : ""));
            }

            // The user is created only after dbca succeeded; a failure here returns its message
            // and leaves the new database in place.
            if(userName!=null){
	            String errorMessage = createUser( session,
	            			 						  databaseName, 
	            			 						  isDatabaseServiceName,
	            			 						  oracleHome,
	            			 						  systemPassword, 
	            			 						  userName, 
	            			 						  userPassword, 
	            			 						  hostName, 
	            			 						  port,
	            			 						  logWriter);
	            if( errorMessage != null ){
	            	return errorMessage;
	            }
            }

            // The oratab update is skipped on Windows, Cygwin included.
            if (!isWindowsOS) {
                // Set the last field of the database's oratab entry from N to Y
                // Put an Y at the end of the line that starts with the databaseName followed by a colon (':')
                // Use a full copy approach rather than sed's -i parameter
                // Note: the database ID is unlikely to contain weird characters that must be protected, but
                // let's do it anyway.
                StringBuilder databaseNameRegex = new StringBuilder();
                // Each letter becomes a two-letter class so the match ignores case: "orcl" gives
                // "[oO][rR][cC][lL]". Since the name passed isValidSID, only letters and digits
                // reach this loop.
                for (int i = 0; i < databaseName.length(); i++) {
                    char c = databaseName.charAt(i);
                    if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
                        // Alphabetical characters
                        char lowercase = Character.toLowerCase(c);
                        char uppercase = Character.toUpperCase(c);
                        databaseNameRegex.append('[');
                        databaseNameRegex.append(lowercase);
                        databaseNameRegex.append(uppercase);
                        databaseNameRegex.append(']');
                    } else if (c == '$' || c == '\\') {
                        // Characters that are special in the sed regex are escaped
                        databaseNameRegex.append('\\');
                        databaseNameRegex.append(c);
                    } else {
                        // Otherwise use the same character as a regex and hope that it
                        // belongs to the valid set and not part of a set [] or something
                        // like that
                        databaseNameRegex.append(c);
                    }
                }
                
                // The oratab file is either /etc/oratab or /var/opt/oracle/oratab; a
                // backup copy is made in the home directory and used as sed input.
                String command1 = 
                        "if test -f /etc/oratab; then " +
                        "oratab='/etc/oratab'; " +
                        "else " +
                        "oratab='/var/opt/oracle/oratab'; " +
                        "fi; " +
                        "echo \"$oratab\"; " +
                        "oratab_bak=\"$HOME/oratab.backup-\"`date +%Y-%m-%d-%H%M%S`; " +
                        "cp \"$oratab\" \"$oratab_bak\" && " +
                        "sed -e 's/^\\(" + databaseNameRegex.toString() + ":.*:\\)N$/\\1Y/' < \"$oratab_bak\" > \"$oratab\""
                        ;
                        
                // The oratab path is echoed first so a failure message can name the file. cp &&
                // sed leaves oratab untouched when the backup copy fails. sed reads the backup,
                // and only lines of the form name:...:N get their final N turned into Y. The
                // timestamped backup stays in $HOME.
                logWriter.println(command1);
                ExecResult result1 = session.execCommand(command1, null);
                if (result1.exception != null) {
                    result1.exception.printStackTrace();
                    // The OO interface guarantees us that there is an exception thrown
                    return result1.exception.toString();
                }
                if (result1.exitStatus != 0 || !result1.error.isEmpty()) {
                    String output = result1.output;
                    int firstNewline = output.indexOf('\n');
                    // The first output line is the echoed oratab path. Without any newline the
                    // label falls back to "oratab", and the whole output is kept because
                    // firstNewline + 1 is 0.
                    String oratab = firstNewline >= 0 ? output.substring(0, firstNewline) : "oratab";
                    output = output.substring(firstNewline + 1);
                    return MessageFormat.format(Messages.OracleUtil_file_update_failed_FMT,
                            oratab,
                            (!result1.error.isEmpty() ? result1.error : MessageFormat.format("exit code {0}", Integer.valueOf(result1.exitStatus)))
                            + (!output.isEmpty() ? "\n" + output : ""));
                }
                
            }

        // First determine what database URL has to be used to connect to the database
        String databaseURL = getJDBCURL(hostName, port, databaseName);

        // Now test the connection
        SQLException error;
        // The connection test always uses the SID URL built from hostName and port, even when
        // isDatabaseServiceName is true.
        String testUserName;
        if (userName != null) {
            testUserName = userName;
            // protectUserName quotes lower-case or non-letter-first names, matching the quoted
            // name createUser gave the user.
            error = DatabaseUtil.isConnectableToDatabase(databaseURL, connectionProperties, protectUserName(userName), userPassword, DriverClassName, driverClassLoader, DummyQuery);
        } else {
            testUserName = "SYSTEM";
            error = DatabaseUtil.isConnectableToDatabase(databaseURL, connectionProperties, protectUserName("SYSTEM"), systemPassword, DriverClassName, driverClassLoader, DummyQuery);
        }
        if (error != null) {
            // Display a slightly different message, considering the fact that the database name can come
            // from an external source (such as trying to recreate a database and having specified a host
            // name that does not have it).
            return MessageFormat.format(Messages.DatabaseUtil_cannot_connect_to_freshly_created_database_FMT,
                    databaseName,
                    testUserName,
                    error.toString());
        }
        
        // Finished!
        return null;
	}//createDatabase
   
   /**
    * Unlike createDatabase, the user is required here, and the database name is checked as a SID
    * or a service name according to isDatabaseServiceName. For a service name only INVALID is
    * rejected, the only status isValidServiceName returns. Returns null on success or an error
    * message.
    */
   public static String createUserInDatabase( Session session,
			   String databaseName, 
			   boolean isDatabaseServiceName,
			   String oracleHome,
			   String systemPassword, 
			   String userName, 
			   String userPassword,
			   String hostName,
			   String port, 
			   Map<String, String> connectionProperties,
			   ClassLoader driverClassLoader,
			   final PrintWriter logWriter){
		
		// Check whether the database name argument is correct.
		Validity statusValidDbName = isValidSID( databaseName );
		Validity statusServiceName = isValidServiceName( databaseName );
		
		// SID or service name, depending on isDatabaseServiceName
		if( !isDatabaseServiceName && statusValidDbName != null ){
			if (statusValidDbName.isInvalid()) {
				throw new IllegalArgumentException("invalid Oracle database name: "+databaseName);
			}
			if (statusValidDbName.isUnsupported()) {
				throw new IllegalArgumentException("unsupported Oracle database name: "+databaseName);
			}
		}
		if( isDatabaseServiceName && statusServiceName != null ){
			if (statusServiceName.isInvalid()) {
				throw new IllegalArgumentException("unsupported Oracle service name: "+databaseName);
			}
		}
		
        // Validate the user name and password
        if (!isValidUserName(userName)) {
            throw new IllegalArgumentException("invalid Oracle user name: "+userName);
        }
        Validity status;
        status = isValidPassword(userPassword);
        if (status != null) {
			if (status.isInvalid()) {
				throw new IllegalArgumentException("invalid Oracle password for user "+userName);
			}
			if (status.isUnsupported()) {
				throw new IllegalArgumentException("unsupported Oracle password for user "+userName);
			}
        }
		
        // Validate the SYSTEM password
        status = isValidPassword(systemPassword);
        if (status != null) {
			if (status.isInvalid()) {
				throw new IllegalArgumentException("invalid Oracle password for user SYSTEM");
			}
			if (status.isUnsupported()) {
				throw new IllegalArgumentException("unsupported Oracle password for user SYSTEM");
			}
		}

        // Create the user
        String errorMessage = createUser( session,
				 						  databaseName, 
				 						  isDatabaseServiceName,
				 						  oracleHome,
				 						  systemPassword, 
				 						  userName, 
				 						  userPassword, 
				 						  hostName, 
				 						  port,
				 						  logWriter);
        if( errorMessage != null ){
        	return errorMessage;
        }

        // Now verify that the user can indeed connect to the database
        // First determine what database URL has to be used to connect to the database
        String databaseURL = null;
        // The verification URL follows the same SID or service-name choice that createUser used to
        // connect.
        if( isDatabaseServiceName ){
	        databaseURL = getJDBCURLServiceName(hostName, port, databaseName);
        } else {
	        databaseURL = getJDBCURL(hostName, port, databaseName);
        }

        // Connect using the user given
        SQLException error = DatabaseUtil.isConnectableToDatabase(databaseURL, connectionProperties, protectUserName(userName), userPassword, DriverClassName, driverClassLoader, DummyQuery);
        if (error != null) {
            return MessageFormat.format(Messages.OracleUtil_cannot_connect_as_freshly_created_user_FMT, 
            		databaseName,
            		userName,
            		error.toString()
            		);
        }
        
        // If we are here, then all is fine!
        return null;

	}
}
