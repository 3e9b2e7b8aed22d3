/*
 * Defines, as static constants, the password roles that configuration tasks use. Each PasswordRole
 * pairs a JVM property name, under which a password may be supplied, with a prompt text whose
 * numbered placeholders take values such as a user name, database name or server location. Roles
 * are grouped by database kind (runtime, Application Center, administration, live update, push)
 * and by account (user, superuser, administrator, SYS, SYSTEM), plus a few server and service
 * passwords. Several roles share one property name, so a single supplied value answers all of them
 * even where their prompts differ.
 */
package com.ibm.ralsalor.config.ant;

public class AntTaskConstants {

	/**
	 * Placeholder shown instead of a password.
	 */
	public static final String PASSWORD_ELIDED = "************";

	/**
	 * Immutable pair of a property name and a prompt format; its constructor is package-private,
	 * so only code in this package can define new roles.
	 */
	public static class PasswordRole {
		public final String jvmPropertyName;
		/**
		 * If formatted with java.text.MessageFormat, each doubled quote '' prints as one single
		 * quote and {n} takes the nth argument, e.g. ''{0}'' with dbuser gives 'dbuser'.
		 */
		public final String promptFMT;
	
		PasswordRole(String jvmPropertyName, String promptFMT) {
			this.jvmPropertyName = jvmPropertyName;
			this.promptFMT = promptFMT;
		}
	}

	/**
	 * Ralsalor_Database_UserPassword and WLAdmin_Database_UserPassword read the same property
	 * wladmin-database.user.password; only the product name in their prompts differs. Each prompt
	 * takes {0} as the account and {1} as the database.
	 */
	public static final AntTaskConstants.PasswordRole 

	Ralsalor_Database_UserPassword =
	new PasswordRole
			("wladmin-database.user.password",
			 "Enter the password for ''{0}'' to access the "+"MobileFirst Runtime"+" database ''{1}'':"),

	AppCenter_Database_UserPassword =
	new PasswordRole
			("appcenter-database.user.password", 
			 "Enter the password for ''{0}'' to access the Application Center database ''{1}'':"),
			 
	WLAdmin_Database_UserPassword =
	new PasswordRole
			("wladmin-database.user.password",
			 "Enter the password for ''{0}'' to access the "+"MobileFirst Administration Services"+" database ''{1}'':"),
			 
	WLConfig_Database_UserPassword =
	new PasswordRole
			("wlconfig-database.user.password",
			 "Enter the password for ''{0}'' to access the "+"MobileFirst Live Update Services"+" database ''{1}'':"),
			 
	Push_Database_UserPassword =
	new PasswordRole
			("push-database.user.password",
					 "Enter the password for ''{0}'' to access the "+"MobileFirst Push Services"+" database ''{1}'':")	; 
	
	/**
	 * {1} is used twice, so the same argument names the kind of both the superuser account and the
	 * database server; {0} is the account and {2} the server location.
	 */
	private static final String Database_SuperuserPassword_promptFMT = "Enter the password of the {1} superuser account (''{0}'') on the {1} database server at {2}:";

	/**
	 * These superuser roles reuse the *.admin.password property names of the administrator roles
	 * below, so one supplied value answers both kinds of prompt.
	 */
	public static final AntTaskConstants.PasswordRole 
	
	Ralsalor_Database_SuperuserPassword =
	new PasswordRole
			("wladmin-database.admin.password",
			  Database_SuperuserPassword_promptFMT),

	AppCenter_Database_SuperuserPassword =
	new PasswordRole
			("appcenter-database.admin.password",
			  Database_SuperuserPassword_promptFMT),
			  
	WLAdmin_Database_SuperuserPassword =
	new PasswordRole
			("wladmin-database.admin.password",
			 Database_SuperuserPassword_promptFMT),
			 
	WLConfig_Database_SuperuserPassword =
	new PasswordRole
			("wlconfig-database.admin.password",
			 Database_SuperuserPassword_promptFMT),
			 
	Push_Database_SuperuserPassword =
	new PasswordRole
			("push-database.admin.password",
			 Database_SuperuserPassword_promptFMT)
	 ;

	/**
	 * Takes {0} as the administrator account and {1} as the database server.
	 */
	private static final String Database_AdministratorPassword_promptFMT = "Enter the password of the database administrator account ''{0}'' on the database server {1}:";
	
	public static final AntTaskConstants.PasswordRole 
	
	Ralsalor_Database_AdministratorPassword =
	new PasswordRole
			("wladmin-database.admin.password",
			 Database_AdministratorPassword_promptFMT),

	AppCenter_Database_AdministratorPassword =
	new PasswordRole
			("appcenter-database.admin.password",
			  Database_AdministratorPassword_promptFMT),
			  
	WLAdmin_Database_AdministratorPassword =
	new PasswordRole
			("wladmin-database.admin.password",
			 Database_AdministratorPassword_promptFMT),
			 
	WLConfig_Database_AdministratorPassword =
	new PasswordRole
			("wlconfig-database.admin.password",
			 Database_AdministratorPassword_promptFMT),
			 
	Push_Database_AdministratorPassword =
	new PasswordRole
			("push-database.admin.password",
			 Database_AdministratorPassword_promptFMT)
	;
	
	/**
	 * {0} is the user name and {1} the database URL; the text is identical to the NewSYSTEM
	 * format, and the SYSTEM format differs only in saying "of" instead of "for".
	 */
	private static final String Database_NewSYSPassword_promptFMT = "Enter the password for the user {0} in the database at URL ''{1}'':";
	
	/**
	 * As with the user roles, the Ralsalor and WLAdmin variants share the
	 * wladmin-database.SYS.password property.
	 */
	public static final AntTaskConstants.PasswordRole 

	Ralsalor_Database_NewSYSPassword =
	new PasswordRole
			("wladmin-database.SYS.password",
			Database_NewSYSPassword_promptFMT),

	AppCenter_Database_NewSYSPassword =
	new PasswordRole
			("appcenter-database.SYS.password", 
			Database_NewSYSPassword_promptFMT),
			
	WLAdmin_Database_NewSYSPassword =
	new PasswordRole
			("wladmin-database.SYS.password",
			Database_NewSYSPassword_promptFMT),
			
	WLConfig_Database_NewSYSPassword =
	new PasswordRole
			("wlconfig-database.SYS.password",
			Database_NewSYSPassword_promptFMT),
			
	Push_Database_NewSYSPassword =
			new PasswordRole
					("push-database.SYS.password",
					Database_NewSYSPassword_promptFMT)
	;
	
	private static final String Database_NewSYSTEMPassword_promptFMT = "Enter the password for the user {0} in the database at URL ''{1}'':";
	
	/**
	 * The NewSYSTEM roles use the same *.SYSTEM.password properties as the SYSTEM roles further
	 * down; only the prompt wording separates them.
	 */
	public static final AntTaskConstants.PasswordRole
	
	Ralsalor_Database_NewSYSTEMPassword =
	new PasswordRole
			("wladmin-database.SYSTEM.password",
			Database_NewSYSTEMPassword_promptFMT),

	AppCenter_Database_NewSYSTEMPassword =
	new PasswordRole
			("appcenter-database.SYSTEM.password",
			Database_NewSYSTEMPassword_promptFMT),
			
	WLAdmin_Database_NewSYSTEMPassword =
	new PasswordRole
			("wladmin-database.SYSTEM.password",
			Database_NewSYSTEMPassword_promptFMT),

	WLConfig_Database_NewSYSTEMPassword =
	new PasswordRole
			("wlconfig-database.SYSTEM.password",
			Database_NewSYSTEMPassword_promptFMT),
			
	Push_Database_NewSYSTEMPassword =
			new PasswordRole
					("push-database.SYSTEM.password",
					Database_NewSYSTEMPassword_promptFMT)
	;

	private static final String Database_SYSTEMPassword_promptFMT = "Enter the password of the user {0} in the database at URL ''{1}'':";
	
	public static final AntTaskConstants.PasswordRole 
	
	Ralsalor_Database_SYSTEMPassword =
	new PasswordRole
					("wladmin-database.SYSTEM.password",
					Database_SYSTEMPassword_promptFMT),

	AppCenter_Database_SYSTEMPassword =
	new PasswordRole
					("appcenter-database.SYSTEM.password", 
					Database_SYSTEMPassword_promptFMT),
					
	WLAdmin_Database_SYSTEMPassword =
	new PasswordRole
			("wladmin-database.SYSTEM.password",
					Database_SYSTEMPassword_promptFMT),
					
	WLConfig_Database_SYSTEMPassword =
	new PasswordRole
			("wlconfig-database.SYSTEM.password",
					Database_SYSTEMPassword_promptFMT),
					
	Push_Database_SYSTEMPassword =
	new PasswordRole
			("push-database.SYSTEM.password",
			Database_SYSTEMPassword_promptFMT)
	;
	
	/**
	 * Roles not tied to a database kind; the AES key prompt has no placeholder, so it needs no
	 * format arguments.
	 */
	public static final AntTaskConstants.PasswordRole 

	WAS_AdministratorPassword = new PasswordRole
			("was.admin.password",
			 "Enter the password of the WAS administrator ''{0}'' (for WAS installed at {1}):"),
	
	WASLibertyAESKey = new PasswordRole
			("ralsalor.liberty.aes.key",
			 "Enter the Liberty server's AES key for encoding passwords"),
	
	CloudantDBPasword = new PasswordRole
			("cloudant.user.password",
			 "Enter the Cloudant password for user {0}"),

	AnalyticsPassword = new PasswordRole
			("wl.analytics.password",
			 "Enter the password of {0} user"),
			
	ConfigurationUserPassword = new PasswordRole
			("config.admin.password",
			 "Enter the password of {0} Configuration user")
	;
			
		
	/**
	 * Private constructor, so the class cannot be instantiated from outside and serves only as a
	 * holder of constants.
	 */
	private AntTaskConstants() { }

}
