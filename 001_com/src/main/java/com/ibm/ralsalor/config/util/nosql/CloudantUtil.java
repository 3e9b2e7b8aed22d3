/*
 * Helpers for Cloudant setup: they check URL and database-name formats, build runtime database
 * names, and probe an account over HTTP using executeRestRequest inherited from CommonUtil. Each
 * probe follows the same path: drop a trailing slash, rewrite the bare cloudant.com host into the
 * user's account subdomain via ensureUserNameInDefaultURL, append a REST path, convert the string
 * to a URI, issue a GET, then read the status code or JSON body. The static cloudantVerbose flag
 * controls whether URIs, statuses and stack traces are printed. The methods share no other state
 * and can be called in any order.
 */
package com.ibm.ralsalor.config.util.nosql;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpStatus;

public class CloudantUtil extends CommonUtil {
	public static final String CloudantName = "Cloudant";
	private static final String DEFAULT_URL = "https://cloudant.com";
	private static final String DEFAULT_URL_SUFFIX = ".cloudant.com";

	private static final String RUNTIME_DB_NAME_SUFFIX = "runtime_db";
	private static final String CONFIG_DB_NAME = "config_db";

	public static final String CLOUDANT_INFO_PATH = "/";
	public static final String CLOUDANT_ALL_DBS_PATH = "/_all_dbs";

	// verbose mode can be enabled by property
	// com.ibm.ralsalor.config.util.cloudant.debug or
	// MFP_CLOUDANT_DEBUG environment variable
	public static boolean cloudantVerbose = "true".equals(System
			.getProperty("com.ibm.ralsalor.config.util.cloudant.debug"))
			|| "true".equals(System.getenv("MFP_CLOUDANT_DEBUG"));

	/**
	 * Holds an error category plus the server's error and reason strings; checkAccountConnectivity
	 * returns one for failures and null for success.
	 */
	public static class CloudantError {

		public static enum Type {
			CONNECTION_ERROR, AUTHENTICATION_ERROR, OTHER_ERROR
		};

		private Type type;
		private String error;
		private String reason;

		public boolean isConnectionError() {
			return Type.CONNECTION_ERROR.equals(this.type);
		}

		public boolean isAuthenticationError() {
			return Type.AUTHENTICATION_ERROR.equals(this.type);
		}

		public boolean isUnknownError() {
			return Type.OTHER_ERROR.equals(this.type);
		}

		public String getError() {
			return error;
		}

		public String getReason() {
			return reason;
		}

		/**
		 * Builds "error: reason", adding the colon only when reason is non-empty; for example,
		 * error "unauthorized" and reason "bad password" give "unauthorized: bad password", a null
		 * error gives the reason alone, and both null give "".
		 */
		public String getErrorAndReason() {
			StringBuffer message = new StringBuffer();

			message.append(reason != null ? reason : "");
			if (error != null) {
				message.insert(
						0,
						error
								+ ((reason != null && !"".equals(reason)) ? ": "
										: ""));
			}
			return message.toString();
		}

		public CloudantError(CloudantError.Type type, String error,
				String reason) {
			this.type = type;
			this.error = error;
			this.reason = reason;
		}
	}

	public static enum DatabaseStatus {
		UNDEFINED, EXIST, NOT_EXIST, INVALID_CREDENTIALS
	};

	static public String getDefaultURL() {
		return DEFAULT_URL;
	}

	static public String getDefaultURLSuffix() {
		return DEFAULT_URL_SUFFIX;
	}

	static public String getDefaultURLRegExp() {
		return "http[s]?://cloudant\\.com(:\\d{1,5})?";
	}

	static public String getGenericURLRegExp() {
		// Anchored at both ends, so it accepts an account subdomain or the bare host with an
		// optional port, but no path.
		return "^http[s]?://(.+\\.cloudant\\.com|cloudant\\.com)(:\\d{1,5})?$";
	}

	static public String getProtocolFromURL(String urlString) {
		if (urlString == null) {
			return "";
		}

		Matcher protocolMatcher = Pattern.compile("^(http[s]?)://.*$").matcher(
				urlString);

		if (protocolMatcher != null && protocolMatcher.matches()) {
			return protocolMatcher.group(1);
		}

		return "";
	}

	static public String authorizedDBNameRegExp() {
		// A name must start with a lowercase letter, followed by lowercase letters, digits, '_',
		// '$' or '-'.
		return "^[a-z][a-z0-9_\\$\\-]*";
	}

	/**
	 * Returns a database name for the runtime based on contextRoot and prefix
	 */
	static public String getRuntimeDBName(final String contextRoot,
			final String dbNamePrefix) {
		// A null context root gives "", which isValidDatabaseName rejects.
		if (contextRoot == null) {
			return "";
		}
		// Example: context root "/app" with prefix "dev" gives "dev_app_runtime_db"; a null or
		// empty prefix gives "app_runtime_db".
		String runtimeName = contextRoot.startsWith("/") ? contextRoot
				.substring(1) : contextRoot;
		String dbName = runtimeName + "_" + RUNTIME_DB_NAME_SUFFIX;
		if (dbNamePrefix != null && !dbNamePrefix.equals("")) {
			dbName = dbNamePrefix + "_" + dbName;
		}

		return dbName;
	}

	static public String getConfigurationDBName() {
		return CONFIG_DB_NAME;
	}

	static public boolean isValidDatabaseName(final String dbName) {
		if (dbName == null) {
			return false;
		}
		return dbName.matches(authorizedDBNameRegExp());
	}

	public static boolean isValidPassword(final String password) {
		return password != null && !"".equals(password);
	}

	static public CloudantError checkAccountConnectivity(String urlString,
			final String userName, final String password) {
		// A null URL returns null at once, without sending any request.
		if (urlString == null) {
			return null;
		}

		try {
			// The trailing slash is removed so that appending "/_all_dbs" does not produce a
			// double slash.
			if (urlString.endsWith("/")) {
				urlString = urlString.substring(0, urlString.length() - 1);
			}

			if (urlString.matches(getDefaultURLRegExp())) {
				if (userName != null && !"".equals(userName)) {
					urlString = ensureUserNameInDefaultURL(urlString, userName);
				}
			}

			final HttpRequestType reqType = HttpRequestType.GET;
			final URI connectionURI = convertURLStringToURI(urlString
					.concat(CLOUDANT_ALL_DBS_PATH));

			if (cloudantVerbose) {
				System.out.println(connectionURI.toString());
			}

			// The database listing is requested with the credentials, so the status shows whether
			// they are accepted; a null response is reported as a connection error.
			JSONResponse jsonResponse = executeRestRequest(reqType,
					connectionURI, userName, password, null);

			if (jsonResponse != null) {
				final int status = jsonResponse.getStatusCode();
				if (cloudantVerbose) {
					System.out.println(reqType + " " + status);
				}
				// 200, 202 and 204 mean success; 401 and 403 become an authentication error
				// carrying the server's messages; any other status becomes OTHER_ERROR with the
				// message "url status error".
				switch (status) {
				case HttpStatus.SC_ACCEPTED:
				case HttpStatus.SC_OK:
				case HttpStatus.SC_NO_CONTENT:
					return null;
				case HttpStatus.SC_FORBIDDEN:
				case HttpStatus.SC_UNAUTHORIZED:
					return new CloudantError(
							CloudantError.Type.AUTHENTICATION_ERROR,
							jsonResponse.getErrorMessage(),
							jsonResponse.getReasonMessage());
				default:
					return new CloudantError(
							CloudantError.Type.OTHER_ERROR,
							String.format("%s %d %s", urlString, status,
									jsonResponse.getErrorMessage()),
							jsonResponse.getReasonMessage());
				}

			} else {
				return new CloudantError(CloudantError.Type.CONNECTION_ERROR,
						"", "");
			}

		} catch (Exception e) {
			if (cloudantVerbose) {
				e.printStackTrace();
			}
			return new CloudantError(CloudantError.Type.CONNECTION_ERROR,
					e.getMessage(), "");
		}
	}

	static public boolean isURLConnectable(String urlString) {

		boolean connectable = false;
		if (urlString == null) {
			return false;
		}
		try {

			if (urlString.endsWith("/")) {
				urlString = urlString.substring(0, urlString.length() - 1);
			}

			final HttpRequestType reqType = HttpRequestType.GET;
			final URI connectionURI = convertURLStringToURI(urlString
					.concat(CLOUDANT_INFO_PATH));

			if (cloudantVerbose) {
				System.out.println(connectionURI.toString());
			}

			// The root path is fetched without credentials, so this checks only that the server is
			// reachable, not the account.
			JSONResponse jsonResponse = executeRestRequest(reqType,
					connectionURI, null, null, null);

			if (jsonResponse != null) {
				final int status = jsonResponse.getStatusCode();
				if (cloudantVerbose) {
					System.out.println(reqType + " " + status);
				}
				if (status == HttpStatus.SC_OK) {

					if (urlString.matches(getDefaultURLRegExp())) {
						// Default URLs are reported connectable without
						// checking the response
						connectable = true;

					} else if (!jsonResponse.containsError()
							&& jsonResponse.isJSONObject()) {
						JSONObject objectResponse = jsonResponse
								.getJSONObject();
						// A "couchdb" key in the root JSON object is what marks a non-default URL
						// as a CouchDB-style server; a 200 response without it counts as not
						// connectable.
						if (objectResponse.containsKey("couchdb")) {
							connectable = true;
						}
					}
				}
			}

		} catch (Exception e) {
			if (cloudantVerbose) {
				e.printStackTrace();
			}
			// Any failure, such as a bad URI or a network error, makes the URL count as not
			// connectable.
			connectable = false;
		}
		return connectable;
	}

	static public boolean isDatabaseAlreadyCreated(String urlString,
			final String userName, final String password,
			final String databaseName) {

		boolean dbExists = false;
		if (urlString == null) {
			return false;
		}

		if (urlString.endsWith("/")) {
			urlString = urlString.substring(0, urlString.length() - 1);
		}

		if (urlString.matches(getDefaultURLRegExp())) {
			if (userName != null && !"".equals(userName)) {
				urlString = ensureUserNameInDefaultURL(urlString, userName);
			}
		}

		try {
			final HttpRequestType reqType = HttpRequestType.GET;
			final URI connectionURI = convertURLStringToURI(urlString
					.concat(CLOUDANT_ALL_DBS_PATH));

			if (cloudantVerbose) {
				System.out.println(connectionURI.toString());
			}

			JSONResponse jsonResponse = executeRestRequest(reqType,
					connectionURI, userName, password, null);

			if (jsonResponse != null) {
				if (cloudantVerbose) {
					System.out.println(reqType + " "
							+ jsonResponse.getStatusCode());
				}
				// The database counts as existing only when the listing is a JSON array that
				// contains the exact name, so an error object from bad credentials also yields
				// false.
				if (jsonResponse.isJSONArray()) {
					JSONArray respArray = jsonResponse.getJSONArray();

					if (respArray.contains(databaseName)) {
						dbExists = true;
					}

				}
			}

		} catch (Exception e) {
			if (cloudantVerbose) {
				e.printStackTrace();
			}
			dbExists = false;
		}

		return dbExists;
	}

	static public boolean isUserAndURLMatch(final String urlString,
			final String userName) {
		if (urlString == null || userName == null) {
			return false;
		}

		Matcher userMatcher = Pattern.compile(
				"^https://(.+)\\.cloudant\\.com.*$").matcher(urlString);
		if (userMatcher.matches()) {
			String candidate = userMatcher.group(1);
			return userName.equals(candidate);
		}

		return false;
	}

	static public String ensureUserNameInDefaultURL(String urlString,
			String userName) {
		if (urlString == null || userName == null) {
			return null;
		}

		if (urlString.matches(getDefaultURLRegExp())
				|| (isURLProtocolValid(urlString) && urlString
						.endsWith(getDefaultURLSuffix()))) {

			StringBuffer urlStringBuffer = new StringBuffer();

			String separator = "://";
			// The index points just past "://", where the account host is written.
			int insertIdx = urlString.indexOf(separator) + separator.length();

			if (insertIdx >= 0) {
				urlStringBuffer.append(urlString.substring(0, insertIdx));
				urlStringBuffer.append(userName);
				urlStringBuffer.append(getDefaultURLSuffix());

				Matcher portMatcher = Pattern.compile(getDefaultURLRegExp())
						.matcher(urlString);
				if (portMatcher.matches() && portMatcher.group(1) != null) {
					urlStringBuffer.append(portMatcher.group(1));
				}

				return urlStringBuffer.toString();
			}

		}
		// A URL in neither form is returned unchanged.
		return urlString;
	}

}
