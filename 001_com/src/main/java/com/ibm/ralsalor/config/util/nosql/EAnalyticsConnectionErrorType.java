package com.ibm.ralsalor.config.util.nosql;

/**
 * Why a check of the analytics servers failed.
 */
public enum EAnalyticsConnectionErrorType {
	HttpConnectionFailure,
	MalformedURLErrorType,
	InvalidCredentials,
	AuthentificationFailure
}
