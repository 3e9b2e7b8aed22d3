package com.ibm.ralsalor.config.util.nosql;

import com.ibm.ralsalor.config.util.Util;
import com.ibm.ralsalor.config.util.appserver.Endpoint;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Utility methods for analytics server checks
 */
public class AnalyticsUtil extends CommonUtil {

	/** Set this to enable verbose mode */
	static public boolean analyticsVerbose = "true"
			.equals(System
					.getProperty("com.ibm.ralsalor.config.util.analytics.debug"))
			|| "true".equals(System.getenv("MFP_ANALYTICS_DEBUG"));

	private static final String PROTOCOL_TYPE = "http";

	/**
	 * Validates the provided credentials against the console server. For this
	 * purpose the provided admin console URL is used together with the provided
	 * username and the password. To validate the credentials, a stateful
	 * connection is opened with the http client and a GET request is sent for
	 * the console URL. This request takes form&cookie-based authentication into
	 * account. And, if redirected from the URL still check if that resource is
	 * available.
	 * 
	 * @param consoleURL
	 *            The URL for the administration application
	 * @param username
	 *            The administration username to use, for example, 'admin'
	 * @param password
	 *            The administration password to use
	 * @return <code>true</code> if the credentials are valid for use with the
	 *         console, and <code>false</code> otherwise.
	 */
	static public boolean isAuthenticationValid(final URL consoleURL,
			final String username, final String password) throws IOException {

		if (consoleURL == null) {
			return false;
		}

		boolean isValid = false;
		boolean isConnectionFailure = false;
		CloseableHttpClient client = null;
		HttpResponse response = null;

		try {
			// A non-numeric port throws here; the catch below turns it into an IOException like
			// every other failure in this method.
			final Endpoint consoleEndpoint = getURLParts(consoleURL);
			final String hostname = consoleEndpoint.getHost();
			final int port = Integer.valueOf(consoleEndpoint.getPort());

			// Everything before the last "/console" is the context root, e.g.
			// "/analytics/console/" gives "/analytics". A path without "/console" makes substring
			// throw, which also ends as an IOException.
			final int consoleStart = consoleURL.getPath().lastIndexOf(
					"/console");
			final String queryPath = consoleURL.getPath().substring(0,
					consoleStart);

			int statusCode = -1;
			final HttpHost host = new HttpHost(hostname, port,
					consoleURL.getProtocol());
			// One client sends every request below, so the form login and the follow-up GET go
			// through the same client.
			client = createHttpClient(consoleEndpoint.getProtocol()
					.toLowerCase().equals("https"));

			String loginPath = queryPath + "/console";
			HttpGet get = new HttpGet(loginPath);
			get.addHeader("Accept", "*/*");
			get.addHeader("Accept-Language", Locale.getDefault().getLanguage());

			response = client.execute(host, get);
			// The body is consumed so the connection is released before the POST reuses the
			// client.
			EntityUtils.consume(response.getEntity());
			statusCode = response.getStatusLine().getStatusCode();

			// Any status other than 200 on the first GET counts as a connection failure, not as
			// bad credentials.
			if (statusCode == 200) {

				HttpPost post = new HttpPost(queryPath + "/j_security_check");
				post.addHeader("Accept", "*/*");
				post.addHeader("Accept-Language", Locale.getDefault()
						.getLanguage());
				List<NameValuePair> params = new LinkedList<NameValuePair>();
				params.add(new BasicNameValuePair("j_username", username));
				params.add(new BasicNameValuePair("j_password", password));

				UrlEncodedFormEntity form = new UrlEncodedFormEntity(params);
				post.setEntity(form);

				response = client.execute(host, post);
				statusCode = response.getStatusLine().getStatusCode();

				// This is tested before the status because a rejected login can come back as a
				// page that still holds the login form.
				boolean isFormLogin = EntityUtils.toString(response.getEntity())
						.contains("j_security_check");

				if (isFormLogin) {
					// The login form was returned again, so the credentials
					// are not accepted

				} else if (statusCode == HttpStatus.SC_OK) {
					isValid = true;
				} else if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
					// Connection failure
					isConnectionFailure = true;
				} else if (statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
					// A 302 after the POST is either a redirect to the login error page or a
					// successful login that redirects to the console.
					String locationHeader = "Location";
					if (response.containsHeader(locationHeader)) {
						Header redirectHeader = response
								.getFirstHeader(locationHeader);
						if (redirectHeader != null) {
							String redirectLocation = redirectHeader.getValue();
							// If Location finishes with loginError.jsp then
							// invalid credentials
							if (redirectLocation.endsWith("loginError.jsp")) {
								isValid = false;
							} else {
								// If redirected and not just failed form
								// log-in, check if we can still get the
								// resource with a simple GET on /console
								get = new HttpGet(queryPath + "/console/");
								get.addHeader("Accept", "*/*");
								get.addHeader("Accept-Language", Locale
										.getDefault().getLanguage());

								response = client.execute(host, get);
								EntityUtils.consume(response.getEntity());
								statusCode = response.getStatusLine()
										.getStatusCode();

								// After a successful redirect, only a 403 on "/console/" means the
								// user is not allowed in; any other status except 408 counts as
								// valid.
								if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT)
									isConnectionFailure = true;
								if (!isConnectionFailure) {
									if (statusCode == HttpStatus.SC_FORBIDDEN) {
										// 403 Forbidden
										isValid = false;

									} else {
										isValid = true;
									}
								}

							}
						}
					}
				}

				if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT)
					isConnectionFailure = true;

			} else {
				isConnectionFailure = true;
			}

			// The message shows the login URL but the status of the last response received.
			if (isConnectionFailure) {
				final URL tried = new URL(consoleURL.getProtocol(),
						consoleURL.getHost(), consoleURL.getPort(), loginPath);

				String errorMessage = String.format("%s %d %s",
						tried.toString(), response.getStatusLine()
								.getStatusCode(), response.getStatusLine()
								.getReasonPhrase());

				if (analyticsVerbose) {
					System.out.println(errorMessage);
				}
				// This is caught just below and wrapped again, so the caller gets an IOException
				// whose cause is this one.
				throw new IOException(errorMessage);
			}

		} catch (Exception t) {
			if (analyticsVerbose) {
				t.printStackTrace();
			}
			throw new IOException(t);
		} finally {
			// A failure to close is ignored so it cannot replace the result or the exception
			// already on its way out.
			try {
				if (client != null)
					client.close();
			} catch (IOException e) {
				// Do nothing
			}

		}
		return isValid;
	}

	static public boolean isValidUrl(String urlValue) {
		if (urlValue == null) {
			return false;
		}

		try {
			// The URL is built only for its parse check; a null value returns false before this.
			new URL(urlValue);
		} catch (MalformedURLException e) {
			// if we get such exception, the string cannot be parsed to URL,
			// meaning the input value is incorrect
			e.printStackTrace();
			return false;
		}
		return true;
	}

	static public boolean isValidProtocolType(String urlValue) {
		if (!isValidUrl(urlValue)) {
			return false;
		}

		URL url;
		try {
			url = new URL(urlValue);
		} catch (MalformedURLException e) {
			return false;
		}

		Endpoint urlParts = getURLParts(url);

		String protocol = urlParts.getProtocol();
		// The protocol must equal "http" exactly, so https URLs are rejected.
		if (!PROTOCOL_TYPE.equals(protocol))
			return false;

		return true;

	}

	static public boolean isValidUserLogin(String userLoginValue) {
		// Null or empty is invalid; a value made only of spaces passes.
		if (userLoginValue != null && !userLoginValue.isEmpty()) {
			return true;
		}
		return false;
	}

	static public boolean isValidUserPassword(String userPasswordValue) {
		if (userPasswordValue != null && !userPasswordValue.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if both console and data servers are the same.
	 * <p>
	 * Returns true if both servers have same host name and same port, false
	 * otherwise.
	 * <p>
	 * 
	 * @param consoleUrlValue
	 *            URL of analytics console server
	 * @param serverUrlValue
	 *            URL of analytics data server
	 * @return if server urls are identical
	 */
	static public boolean isConnectionsIdentical(String consoleUrlValue,
			String serverUrlValue) {
		if (!(isValidUrl(consoleUrlValue) && isValidUrl(serverUrlValue))) {
			return false;
		}

		URL consoleUrl, analyticsUrl;
		Endpoint consoleUrlParts, serverUrlParts;
		try {
			consoleUrl = new URL(consoleUrlValue);
			consoleUrlParts = getURLParts(consoleUrl);

			analyticsUrl = new URL(serverUrlValue);
			serverUrlParts = getURLParts(analyticsUrl);
		} catch (MalformedURLException e) {
			return false;
		}

		// Protocol and path are ignored; only host and the port from getURLParts are compared, so
		// http and https on the same host and port count as identical.
		return (consoleUrlParts.getHost().equals(serverUrlParts.getHost()) && consoleUrlParts
				.getPort().equals(serverUrlParts.getPort()));
	}

	/**
	 * Checks connection with analytics data server.
	 * <p>
	 * Returns non null result object if connection was not successfull, null
	 * result object if connection was successful.
	 * <p>
	 * 
	 * @param dataServerUrlValue
	 *            URL of analytics data server
	 * @return result object
	 */
	static public AnalyticsConnectionResult checkAnalyticsDataServerConnection(
			String dataServerUrlValue) {

		if (!isValidUrl(dataServerUrlValue)) {
			return new AnalyticsConnectionResult(
					EAnalyticsConnectionErrorType.HttpConnectionFailure, null);
		}

		String hostname, port;
		try {
			final URL url = new URL(dataServerUrlValue);
			final Endpoint urlParts = getURLParts(url);
			hostname = urlParts.getHost();
			port = urlParts.getPort();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return new AnalyticsConnectionResult(
					EAnalyticsConnectionErrorType.MalformedURLErrorType,
					e.getMessage());
		}
		// Only reaching the host and port is checked; no HTTP request is sent to the data server.
		boolean isConnectable = Util.isConnectableHostAndPort(hostname, port);

		if (isConnectable) {
			return null;
		}

		return new AnalyticsConnectionResult(
				EAnalyticsConnectionErrorType.HttpConnectionFailure, null);
	}

	/**
	 * Checks user credentials for analytics console server. The credentials
	 * are validated against the console server only if both given connection
	 * statuses are null. Returns null result object on success, else returns
	 * not null result object with description of error
	 * 
	 * @param consoleUrlValue
	 *            URL of analytics console server
	 * @param userLoginNameValue
	 * @param userPasswordValue
	 * @param consoleServerConnectionStatus
	 * @param dataServerConnectionStatus
	 * @return result object
	 */
	static public AnalyticsConnectionResult checkAnalyticsUserConnection(
			String consoleUrlValue, String userLoginNameValue,
			String userPasswordValue,
			AnalyticsConnectionResult consoleServerConnectionStatus,
			AnalyticsConnectionResult dataServerConnectionStatus) {
		// The checks run in order: URL, then non-empty credentials, then the login against the
		// server.
		if (!isValidUrl(consoleUrlValue)) {
			return new AnalyticsConnectionResult(
					EAnalyticsConnectionErrorType.HttpConnectionFailure, null);
		}

		if (!isValidUserLogin(userLoginNameValue)
				|| !isValidUserPassword(userPasswordValue)) {
			return new AnalyticsConnectionResult(
					EAnalyticsConnectionErrorType.InvalidCredentials, null);
		}

		// The login is tried only when both earlier connection checks succeeded.
		if (consoleServerConnectionStatus == null
				&& dataServerConnectionStatus == null) {
			try {
				final URL consoleUrl = new URL(consoleUrlValue);
				boolean isAuthentificationSuccess = isAuthenticationValid(
						consoleUrl, userLoginNameValue, userPasswordValue);
				if (isAuthentificationSuccess) {
					return null;
				}

				return new AnalyticsConnectionResult(
						EAnalyticsConnectionErrorType.AuthentificationFailure,
						null);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return new AnalyticsConnectionResult(
						EAnalyticsConnectionErrorType.MalformedURLErrorType,
						e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				return new AnalyticsConnectionResult(
						EAnalyticsConnectionErrorType.HttpConnectionFailure,
						e.getMessage());
			}
		}

		// If either server check already failed, null is returned without checking the
		// credentials, so the caller must report those earlier results.
		return null;
	}

	/**
	 * Only 200 counts as success, so a redirect or 204 from the console is reported as a
	 * connection failure.
	 */
	private static final int HTTP_SUCCESS_CODES[] = { HttpStatus.SC_OK, };

	/**
	 * Checks if {@code statusCode} is contained in
	 * {@link #HTTP_SUCCESS_CODES}.
	 * 
	 * @param statusCode
	 *            http code in question
	 * @return true if {@code statusCode} represents a success.
	 */
	private static boolean isSuccessHttpStatusCode(int statusCode) {
		for (int succesHttpStatusCode : HTTP_SUCCESS_CODES) {
			if (succesHttpStatusCode == statusCode) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks connection with analytics console server.
	 * <p>
	 * Returns non null result object if connection was not successful, null
	 * result object if connection was successful.
	 * <p>
	 * 
	 * @param consoleUrlValue
	 * @return result object
	 */
	static public AnalyticsConnectionResult checkAnalyticsConsoleConnection(
			String consoleUrlValue) {
		if (!isValidUrl(consoleUrlValue)) {
			return new AnalyticsConnectionResult(
					EAnalyticsConnectionErrorType.HttpConnectionFailure, null);
		}

		URI consoleURI;
		CloseableHttpResponse httpResponse;
		try {
			URL url = new URL(consoleUrlValue);
			Endpoint urlParts = getURLParts(url);
			// new Integer throws NumberFormatException for a non-numeric port; it is reported as a
			// malformed URL.
			consoleURI = makeConnectionURI(urlParts.getProtocol(),
					urlParts.getHost(), new Integer(urlParts.getPort()),
					url.getPath());
			// Starts null so the finally block only closes a response that was actually received.
			httpResponse = null;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return new AnalyticsConnectionResult(
					EAnalyticsConnectionErrorType.MalformedURLErrorType,
					e.getMessage());
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return new AnalyticsConnectionResult(
					EAnalyticsConnectionErrorType.MalformedURLErrorType,
					e.getMessage());
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return new AnalyticsConnectionResult(
					EAnalyticsConnectionErrorType.MalformedURLErrorType,
					e.getMessage());
		}

		try {
			final Map<String, String> headers = new HashMap<String, String>();
			headers.put("Accept", "*/*");
			headers.put("Accept-Language", Locale.getDefault().getLanguage());
			httpResponse = executeHttpRequest(
					HttpRequestType.GET, consoleURI, null, null, headers);

			if (isSuccessHttpStatusCode(httpResponse.getStatusLine()
					.getStatusCode())) {
				return null;
			}

			// connection is unsuccessful for any reason
			if (analyticsVerbose) {
				String errorMessage = String.format("%s %d %s",
						consoleURI.toString(), httpResponse.getStatusLine()
								.getStatusCode(), httpResponse.getStatusLine()
								.getReasonPhrase());
				System.out.println(errorMessage);
			}
			return new AnalyticsConnectionResult(
					EAnalyticsConnectionErrorType.HttpConnectionFailure, null);

		} catch (Exception e) {
			if (analyticsVerbose) {
				e.printStackTrace();
			}
			return new AnalyticsConnectionResult(
					EAnalyticsConnectionErrorType.HttpConnectionFailure,
					e.getMessage());
		} finally {
			try {
				if (httpResponse != null) {
					httpResponse.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
