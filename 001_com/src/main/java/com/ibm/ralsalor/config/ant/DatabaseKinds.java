/*
 * Maps the string constants naming each database kind to that kind's default database name,
 * default Derby schema and user password role.
 */
package com.ibm.ralsalor.config.ant;

public class DatabaseKinds {
	
	/**
	 * DefaultOracleDatabase is not a kind: passed to the lookups below it throws, falls back to
	 * APPCENTER, or yields null respectively.
	 */
	public static final String
		MobileFirstRuntime		= "MobileFirstRuntime",
		ApplicationCenter		= "ApplicationCenter",
		MobileFirstAdmin		= "MobileFirstAdmin"	,
		MobileFirstConfig		= "MobileFirstConfig"	,
		Push					= "Push",
		DefaultOracleDatabase	= "ORCL";
	
	/**
	 * Unknown kinds raise AssertionError, and a null kind a NullPointerException from equals; e.g.
	 * MobileFirstAdmin gives MFPADM here but MFPADMINISTRATOR as its Derby schema.
	 */
	public static final String getDefaultDatabaseName(String kind) throws AssertionError {
		if (kind.equals(MobileFirstRuntime))    return "MFPDATA"; 
		if (kind.equals(ApplicationCenter))    	return "APPCNTR";
		if (kind.equals(MobileFirstAdmin))  	return "MFPADM";
		if (kind.equals(MobileFirstConfig))		return "MFPCFG";
		if (kind.equals(Push))					return "MFPPUSH";
		
		throw new AssertionError("invalid kind");
	}
	
	public static String getDefaultDerbySchema(String kind) {
		if (kind.equals(MobileFirstRuntime))    return "MFPDATA";
		if (kind.equals(MobileFirstConfig))		return "MFPCFG";
		if (kind.equals(MobileFirstAdmin)) 	    return "MFPADMINISTRATOR";
		if (kind.equals(Push))					return "MFPPUSH";
		
		
		// Reached for ApplicationCenter and also for any unrecognised string, which therefore gets
		// no error.
		return "APPCENTER";
	} 
	
	public static AntTaskConstants.PasswordRole getPasswordRole(String kind) {
		if (kind.equals(MobileFirstRuntime))    return AntTaskConstants.Ralsalor_Database_UserPassword;
		if (kind.equals(ApplicationCenter))    	return AntTaskConstants.AppCenter_Database_UserPassword;
		if (kind.equals(MobileFirstAdmin))   	return AntTaskConstants.WLAdmin_Database_UserPassword;
		if (kind.equals(MobileFirstConfig))		return AntTaskConstants.WLConfig_Database_UserPassword;
		if (kind.equals(Push))  				return AntTaskConstants.Push_Database_UserPassword;
		// Unknown kinds yield null, so callers need to check before using the role.
		return null;
	}
	
}
