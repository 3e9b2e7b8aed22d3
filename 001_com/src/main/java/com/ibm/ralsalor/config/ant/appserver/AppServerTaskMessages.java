/*
 * Holds the message patterns for errors, warnings and progress text in this package as string
 * constants with numbered placeholders {0}, {1} and so on, which the caller fills in. The patterns
 * follow java.text.MessageFormat syntax: a doubled single quote prints as one quote, and ''{0}''
 * prints the argument inside single quotes. The class has no state and no methods. Constants
 * without the public modifier are package-private, so only classes in
 * com.ibm.ralsalor.config.ant.appserver can use them.
 */
package com.ibm.ralsalor.config.ant.appserver;

public class AppServerTaskMessages {

    /**
     * {0} is the enclosing element and {1} is the child element that is missing.
     */
    public static final String LacksElement = "The element {0} is missing an element {1}.";
    
    /**
     * Adds one enclosing level: {0} is the element, {1} is its parent and {2} is the missing
     * child.
     */
    public static final String LacksElementL2 = "The element {0} inside {1} is missing an element {2}.";
    
    /**
     * {0} is the repeated child element and {1} is its parent; the L2 form below adds the
     * grandparent as {2}.
     */
    static final String TooManyElements = "There are too many {0} elements inside {1}.";

    static final String TooManyElementsL2 = "There are too many {0} elements inside {1} inside {2}.";
    
    /**
     * {0} is the attribute name, {1} is the element and {2} is the rejected value, shown after the
     * colon.
     */
    static final String InvalidContextRoot = "The attribute ''{0}'' of element {1} is invalid because it does not start with a slash: {2}.";
    
    /**
     * Takes five arguments: the attribute, the element, its parent, the place of the earlier
     * definition ({3}) and the duplicated value ({4}).
     */
    static final String ContextRootAlreadyDefined = "The attribute ''{0}'' of element {1} in element {2} is invalid, because it is already defined in {3}: {4}.";
    
    /**
     * The argument order differs from the reading order: the attribute {1} is printed before the
     * element {0}, so callers pass the element first and the file path third.
     */
    public static final String FileDoesNotExist = "The attribute {1} inside {0}: File ''{2}'' does not exist.";
    
    /**
     * {0}, {1} and {2} are the element chain from innermost to outermost, {3} is the attribute and
     * {4} is the file path, so the attribute is passed fourth although it is printed first.
     */
    public static final String FileDoesNotExistL3 = "The attribute {3} inside {0} inside {1} inside {2}: File ''{4}'' does not exist.";
    
    /**
     * {0} names what could not be found. The L1, L2 and L3 forms differ only in how many element
     * names (one, two or three) come before the attribute name, which is always the last argument.
     */
    public static final String LacksResourceAttributeL2 = "Could not find {0}. The element {1} inside {2} is missing an attribute ''{3}''.";
    
    public static final String LacksResourceAttributeL3 = "Could not find {0}. The element {1} inside {2} inside {3} is missing an attribute ''{4}''.";

    static final String LacksResourceAttributeL1 = "Could not find {0}. The element {1} is missing an attribute ''{2}''.";
    
    /**
     * The same check as the resource forms, but without the leading "Could not find" sentence.
     */
    static final String LacksAttribute = "The element {0} is missing an attribute ''{1}''.";
    
    /**
     * {2} is what the value is used with, {3} is the required suffix and {4} is the offending
     * value.
     */
    static final String IncorrectWarSuffix = "The attribute ''{0}'' inside {1} is invalid for use with {2} because it does not end with ''{3}'': {4}.";
    
    /**
     * Unlike most patterns here, the path comes first as {0}, followed by the element and then the
     * attribute.
     */
    static final String NonExistingDir = "The directory ''{0}'' does not exist for the element {1}, attribute {2}";
    
    static final String NonExistingFile = "The file ''{0}'' does not exist for the element {1}, attribute {2}";
    
    static final String IncorrectValue = "The element {0} inside {1}, the attribute ''{2}'' should be {3}: {4}.";
    
    /**
     * Takes eight arguments: element, parent, attribute, the four allowed values {3} to {6}, then
     * the actual value {7}.
     */
    static final String IncorrectValue4 = "The element {0} inside {1}, the attribute ''{2}'' should be {3}, {4}, {5}, or {6}: {7}.";
    
    /**
     * Has no placeholder but contains doubled quotes, so it reads correctly only after
     * MessageFormat formatting; printed raw, it shows two quote characters on each side of kind.
     */
    static final String InvalidKind = "The attribute ''kind'' is not valid.";
    
    static final String JMXMismatch = "The JMX Parameter ''{0}'' is only valid for the application server ''{1}''.";

    /**
     * {0} and {1} name the two user attributes that must be given together.
     */
    static final String JMXUserMismatch = "The user attributes ''{0}'' or ''{1}'' are missing. If one attribute is defined, the other must also be defined.";
    
    public static final String LibertyHTTPSNotConfigured_FMT = "The Liberty HTTPS endpoint is not configured. An attribute ''httpsPort'' is missing in the ''httpEndPoint'' element in the file ''{0}''.";
    
    /**
     * {1} is the value the user gave and {2} is the default it replaces.
     */
    public static final String OverriddenPropertyWarning_FMT = "The JNDI property ''{0}'' is overridden : the user specified {1} instead of the default value {2}.";
    
    public static final String UserDeclaredWithDirrentPasswords_FMT = "User {0} is declared several times with different passwords.";
    
    public static final String AddingUserDisabled_FMT = "You cannot add the ''{0}'' user for this application server configuration. The feature is disabled.";
    
    /**
     * The embedded XML snippet uses escaped double quotes, which MessageFormat leaves unchanged;
     * only {0} is substituted.
     */
    public static final String MissingLibertyAdminUserForLDAP_FMT = "The element {0}, <jmx libertyAdminUser=\"..\" libertyAdminPassword=\"...\"/> is missing. A default user cannot be created for this server.";
    
    public static final String MissingConfigAdminUser_FMT = "The element {0}, <configuration configAdminUser=\"..\" configAdminPassword=\"...\"/> is missing. A default user cannot be created for this server.";
    
    public static final String UserAlreadyDefinedInTomcatUsersXMLWarning = "The user {0} is already defined in file tomcat-users.xml. The definition for this user will not be updated in this file.";
    
    /**
     * {1} names the Ant task in which a password was expected.
     */
    public static final String InvalidUserPasswordInTomcatUsersXMLWarning = "The user {0} has no password defined in the Ant task {1} and is not defined in the file tomcat-users.xml. This user will not be added.";
    
    public static final String UserPasswordMismatchInTomcatUsersXML = "User {0} is defined in the file tomcat-users.xml but not with the password given in Ant task {1}.";
    
    public static final String ModifyingFile = "Modifying {0}.";

    public static final String SettingWorldReadableAndExecutablePermissionsOnDir = "Setting world readable and executable permissions on directory: {0}.";

    public static final String SettingWorldReadablePermissionsOnFile = "Setting world readable permissions on file: {0}.";

    public static final String AaptDirNull = "The attribute {0} inside {1} was not provided. In that case, during the upload of an apk application, Application Center will parse it using its own code that has some limitations.";

    public static final String InvalidWASUserAuthMechanism = "The active user authentication mechanism in the application server is invalid: ''{0}''. It is not supported by {1}.";
    /**
     * {2} carries the whole explanation, so the caller supplies all of the detail text.
     */
    public static final String IncompatibleLiberyEdition_FMT = "The element {0} inside {1} : {2}";
    
    public static final String IncompatibleLibertyVersion = "The element {0} inside {1}, minimum Liberty version required is {2}. Target application server version is {3}.";
    
    public static final String IncompatibleWASFullProfileVersion = "The element {0} inside {1}, minimum WebSphere Application Server version required is {2}. Target application server version is {3}.";
    
    public static final String IncompatibleTomcatVersion_FMT = "The element {0} inside {1}, Tomcat version is invalid. Only versions 7.0 and 8.0 are supported: {2}.";
    
    public static final String UndefinedTomcatVersion = "The element {0} inside {1}, Tomcat version cannot be defined.";
    
    /**
     * {1} is the port value that was rejected.
     */
    public static final String TomcatJMXRMIPortNotValid = "Element <jmx tomcatRMIPort=\"..\"/> inside {0} refers to an incorrect port value or the port is already in use: {1}";
    
    public static final String TomcatJMXDefaultRMIPortInUse = "Element <jmx /> inside {0}, default port for tomcatRMIPort ({1}) is already in use.";
    
    public static final String TomcatJMXRMIPortInUse = "Element <jmx /> inside {0}, port specified with tomcatRMIPort ({1}) is already in use.";

	public static final String TomcatJMXEnvScriptGenerationError = "Unable to generate file {0}. Check that path and permissions are correct and that there is enough space in this location.";
	
	/**
	 * {2} lists all accepted values as a single argument.
	 */
	public static final String TomcatJMXSetEnvConfigBadValue = "Element <jmx tomcatSetEnvScript=\"...\"/> inside {0} has an incorrect value : ''{1}''. Expected values are {2}";

	public static final String MissingTomcatRMIPort_FMT = "Element {0}, <jmx tomcatRMIPort=\"..\"/> is missing.";

	/**
	 * Contains no placeholders or quotes, so it reads the same whether or not it is formatted.
	 */
	public static final String SOAPPortNotFoundOnWASND = "The SOAP port could not be found. Open the SOAP port on the deployment manager to enable JMX.";

	public static final String UpgradeAuthConfigAction = "IBM migration removed  {0} {1}. It is not supported as of Ralsalor v6.2.";
	
	/**
	 * Package-private; doesn''t prints as doesn't only after formatting.
	 */
	static final String UnsupportedElement_FMT = "{0} doesn''t support the nested ''{1}'' element.";
	
	/**
	 * Three-level element chain {0} inside {1} inside {2}, with the missing attribute as {3}.
	 */
	public static final String MissingConfigUserAttribute = "The element {0} inside {1} inside {2} lacks an attribute ''{3}''";
	
	public static final String InvalidConfigSecurityRole = "The element {0} inside {1} inside {2}, the attribute ''{3}'' should be {4}: {5}.";
	
    public static final String NoWriteAccessInDir = "Cannot write in directory {0}.";
    
    /**
     * {0} is the file and {1} is the error detail; the read and update forms below take the same
     * two arguments.
     */
    public static final String ErrorWhileCreatingFile = "An error occured while creating file {0}. Error: {1}.";
    
    public static final String ErrorWhileReadingFile = "An error occured while reading file {0}. Error: {1}.";
    
    public static final String ErrorWhileUpdatingFile = "An error occured while updating file {0}. Error: {1}.";
    
}
