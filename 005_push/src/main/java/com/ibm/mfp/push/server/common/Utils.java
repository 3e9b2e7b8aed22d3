/*
 * Static helpers used across the push server: null-or-empty checks, locale and UTC timestamp
 * parsing, platform lookup, localized message lookup, reading Cloudant credentials out of a VCAP
 * services JSON string, request-attribute based device and user authorization, short random
 * message ids, hex token checks, Safari web push URL matching, and zip packing and unpacking of
 * in-memory files. Almost everything is stateless; the one shared mutable value is the static BMS
 * flag, which every caller sees once any code sets it. The zip helpers pair up: createZip builds a
 * byte array that unpackZip turns back into BinaryFile name and data pairs, and getCertificateBlob
 * unpacks an environment's config data to pick out one entry.
 */
package com.ibm.mfp.push.server.common;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.core.api.SafariWebPushEnvironmentInfo;
import com.ibm.mfp.push.server.entities.PushDevice;
import com.ibm.mfp.push.server.exceptions.PushWorksAuthorizationException;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

public class Utils {

	public static final String DEPLOYABLE_NAME_DELIMITER = "-";

	/**
	 * True if PushServer is running on bluemix env
	 */
	private static boolean isBMSType = false;

	public static boolean isBMSType() {
		return isBMSType;
	}

	public static void setBMSType(boolean isBMS) {
		isBMSType = isBMS;
	}

	public static boolean isStringEmpty(String s) {
		return (s == null || s.isEmpty());
	}

	public static boolean isByteArrayEmpty(byte[] s) {
		return (s == null || s.length == 0);
	}

	public static boolean isEmpty(List list) {
		return (list == null || list.size() == 0);
	}

	private static final PushWorksLogger LOG = new PushWorksLogger(Utils.class, BaseLogger.MessagesBundles.CORE);

	public static boolean isCollectionEmpty(Collection<?> collection) {
		return (collection == null || collection.isEmpty());
	}

	/**
	 * Reference equality covers the case where both are null or the same object; otherwise s1 must
	 * be non-null and equal, so a null s1 with a non-null s2 gives false.
	 */
	public static boolean areSame(String s1, String s2) {
		return (s1 == s2) || ((s1 != null) && (s1.equals(s2)));
	}

	/**
	 * This method transform a ISO 639-1 string locale(for example "en")
	 * representation or ISO 639-1 + ISO 3166 locale("en_US") into a Java
	 * {@link java.util.Locale} object.
	 * 
	 * @param locale
	 * @return Locale
	 * @throws Exception
	 */
	public static Locale parseLocale(String locale) throws Exception {
		Locale loc = null;
		// Only lengths 2 and 5 are accepted; for "en_US" the parts are substring(0,2)="en" and
		// substring(3,5)="US", and the character at index 2 is never checked. A null argument
		// throws NullPointerException here.
		if (locale.length() == 2) {
			loc = new Locale(locale);
			// getISO3Language throws MissingResourceException for a code with no three-letter
			// form, which the declared Exception lets escape to the caller.
			loc.getISO3Language(); // Validate the language code
		} else if (locale.length() == 5) {
			loc = new Locale(locale.substring(0, 2), locale.substring(3, 5));
			loc.getISO3Language(); // Validate the language code
			loc.getISO3Country(); // Validate the country code
		} else {
			throw new Exception();
		}
		return loc;
	}

	private static DateFormat getDateFormat() {
		// A new SimpleDateFormat is built per call because the class is not thread-safe; the
		// literal 'Z' is only text, so the UTC zone set below is what makes the output correct.
		DateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); //$NON-NLS-1$
		utcFormat.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
		return utcFormat;
	}

	/**
	 * This method generates the string representation of the current time in
	 * UTC format.
	 * 
	 * @return TimeStamp in string format
	 */
	public static String getCurrentTime_ISO8601() {
		Date now = new Date();
		return getDateFormat().format(now);
	}

	/**
	 * This method parses and builds time object out of the timestamp string in
	 * UTC format.
	 * 
	 * @return TimeStamp in Date Object format.
	 */
	public static Date parseTimeStamp(String timeStamp) {

		try {
			// Input must match the pattern exactly, for example "2020-01-02T03:04:05Z"; any other
			// form returns null instead of throwing.
			return getDateFormat().parse(timeStamp);
		} catch (ParseException e) {
			return null;
		}
	}

	public static Platform getPlatform(String platformName) {
		// Each platform accepts two spellings, for example "Apple" and "A" both give Platform.A;
		// unknown names give null, and a null name throws NullPointerException from the string
		// switch.
		switch (platformName) {
		case "A":
		case "Apple":
			return Platform.A;
		case "G":
		case "Google":
			return Platform.G;
		case "S":
		case "SMS":
			return Platform.S;
		case "W":
		case "Windows":
			return Platform.W;
		case "M":
		case "Microsoft":
			return Platform.M;
		case "ChromeWeb":
		case "WEB_CHROME":
			return Platform.WEB_CHROME;
		case "FirefoxWeb":
		case "WEB_FIREFOX":
			return Platform.WEB_FIREFOX;
		case "SafariWeb":
		case "WEB_SAFARI":
			return Platform.WEB_SAFARI;
		default:
			return null;
		}
	}

	public static Platform getPlatformFromUserAgent(String userAgent) {
		// Checks run in order and the first hit wins, so a user agent containing both "iPad" and
		// "Windows" yields Platform.A.
		if (userAgent.contains("iPhone") || userAgent.contains("iPod") || userAgent.contains("iPad"))
			return Platform.A;
		else if (userAgent.contains("Android"))
			return Platform.G;
		else if (userAgent.contains("SMS"))
			return Platform.S;
		else if (userAgent.contains("Windows"))
			return Platform.W;
		else
			return null;
	}

	/**
	 * Retrieve a localized message by it's key from the given message bundle
	 * storate.
	 * 
	 * @param bundleName
	 * @param messageID
	 * @param dataParams
	 * @param msgLocale
	 * @return The localized message.
	 */
	public static String obtainMessage(String bundleName, String messageID, Object[] dataParams, Locale msgLocale) {
		String localizedMessage = null;

		ResourceBundle messagesBundle = null;

		// Any English locale uses the root bundle, so English text comes from the base properties
		// file rather than an en-suffixed one.
		if (msgLocale.getLanguage().startsWith("en")) {
			messagesBundle = ResourceBundle.getBundle(bundleName, new Locale(""));
		} else {
			messagesBundle = ResourceBundle.getBundle(bundleName, msgLocale);
		}

		if (messagesBundle != null) {
			// ResourceBundle.getString throws MissingResourceException for an unknown key rather
			// than returning null.
			localizedMessage = messagesBundle.getString(messageID);

			if (localizedMessage != null) {
				// MessageFormat runs only when parameters are given, so messages without
				// parameters are returned as stored, with no quote or brace processing.
				if ((dataParams != null) && (dataParams.length > 0)) {
					localizedMessage = MessageFormat.format(localizedMessage, dataParams);
				}
			}
		}

		if (localizedMessage != null) {
			localizedMessage = localizedMessage.trim();
		}

		return localizedMessage;
	}

	public static String obtainMessage(String bundleName, String messageID, Object[] dataParams, String msgLocale) {

		// A null or unparseable locale string silently falls back to the JVM default locale.
		Locale msgLocaleObj = Locale.getDefault();

		if (msgLocale != null) {
			try {
				msgLocaleObj = parseLocale(msgLocale);
			} catch (Exception e) {

			}
		}
		return obtainMessage(bundleName, messageID, dataParams, msgLocaleObj);
	}

	/**
	 * read the raw payload of the given input stream.
	 * 
	 * @param is
	 * @return String The payload in string format.
	 */
	public static String getRawPayload(InputStream is, String charset) throws IOException {
		BufferedReader bufferReader = null;
		try {
			bufferReader = new BufferedReader(new InputStreamReader(is, charset));
			String temp = null;
			StringBuffer buffer = new StringBuffer();

			// readLine drops line terminators, so lines are joined with nothing between them:
			// "a\nb" becomes "ab".
			while ((temp = bufferReader.readLine()) != null) {
				buffer.append(temp);
			}
			return buffer.toString();
		} finally {
			if (bufferReader != null) {
				// Closing the reader also closes the caller's input stream.
				bufferReader.close();
			}
		}
	}

	// utils method for fetching of CloudantProperties from vcap.
	public Properties getCloudantConfigFromVCAP(String VCAPServices, boolean microServiceStore) throws IOException {

		Properties cloudantProps = new Properties();
		JSONObject servicejson = (JSONObject) JSON.parse(VCAPServices);
		JSONArray cloudantNoSQLDB_VCAP = null;
		JSONObject cloudantNoSQLDBCredentials = null;
		// Sources are tried in order: the cloudantNoSQLDB service, then cloudantNoSQLDB_Dev, then
		// a user-provided service named Cloudant-imfpushdata; only the first element of the first
		// two arrays is read.
		if (servicejson.get("cloudantNoSQLDB") != null) {

			cloudantNoSQLDB_VCAP = (JSONArray) servicejson.get("cloudantNoSQLDB");
			cloudantNoSQLDBCredentials = (JSONObject) ((JSONObject) cloudantNoSQLDB_VCAP.get(0)).get("credentials");

		} else if (servicejson.get("cloudantNoSQLDB_Dev") != null) {

			cloudantNoSQLDB_VCAP = (JSONArray) servicejson.get("cloudantNoSQLDB_Dev");
			cloudantNoSQLDBCredentials = (JSONObject) ((JSONObject) cloudantNoSQLDB_VCAP.get(0)).get("credentials");
		} else {

			cloudantNoSQLDB_VCAP = (JSONArray) servicejson.get("user-provided");

			// Every entry is scanned without breaking, so if several share the name the last one's
			// credentials win.
			for (int i = 0; cloudantNoSQLDB_VCAP != null && i < cloudantNoSQLDB_VCAP.size(); i++) {
				String name = (String) ((JSONObject) cloudantNoSQLDB_VCAP.get(i)).get("name");
				if ("Cloudant-imfpushdata".equals(name)) {
					cloudantNoSQLDBCredentials = (JSONObject) ((JSONObject) cloudantNoSQLDB_VCAP.get(i))
							.get("credentials");
				}
			}
		}

		// The key names depend on the store: the non-microservice form gets prefixed username and
		// password keys, the microservice form gets host, port, url and username. With no
		// credentials found the returned Properties is empty.
		if ((cloudantNoSQLDBCredentials != null) && !microServiceStore) {
			cloudantProps.put("mfp.push.db.cloudant.username", cloudantNoSQLDBCredentials.get("username"));
			cloudantProps.put("mfp.push.db.cloudant.password", cloudantNoSQLDBCredentials.get("password"));
		} else if ((cloudantNoSQLDBCredentials != null) && microServiceStore) {
			cloudantProps.put("host", cloudantNoSQLDBCredentials.get("host"));
			cloudantProps.put("port", cloudantNoSQLDBCredentials.get("port"));
			cloudantProps.put("url", cloudantNoSQLDBCredentials.get("url"));
			cloudantProps.put("username", cloudantNoSQLDBCredentials.get("username"));
		}

		return cloudantProps;

	}

	/**
	 * Authorize device incoming request for the given pushDeviceId.
	 * 
	 * @param request
	 * @param pushDeviceIdFromRequest
	 * @param device
	 * @return
	 */
	public static boolean authorizeDevice(HttpServletRequest request, String pushDeviceIdFromRequest,
			PushDevice device) {

		// Authorization passes whenever there is no request or the security layer set no
		// pushDeviceId attribute; only a non-empty request id that differs from that attribute
		// fails.
		if (request != null) {

			String pushDeviceIdFromSecurity = (String) request.getAttribute("pushDeviceId");
			if (pushDeviceIdFromSecurity != null) {
				if ((pushDeviceIdFromRequest != null) && (pushDeviceIdFromRequest.length() > 0)) {
					return pushDeviceIdFromRequest.equals(pushDeviceIdFromSecurity);
				} else {
					// When the request gave no id, the id from the security attribute is written
					// onto the device so later steps use the authenticated id.
					if (device != null) {
						device.setDeviceId(pushDeviceIdFromSecurity);
					}
					return true;
				}
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	public static boolean authorizeDevice(HttpServletRequest request, String pushDeviceIdFromRequest) {
		return authorizeDevice(request, pushDeviceIdFromRequest, null);
	}

	/**
	 * Authorize user incoming request for the given pushUserId.
	 * 
	 * @param request
	 * @param pushUserIdFromRequest
	 * @param requestingDevice
	 * @return
	 */
	public static boolean authorizeUser(HttpServletRequest request, String pushUserIdFromRequest,
			PushDevice requestingDevice) {
		// Mirrors authorizeDevice but reads the pushUser attribute and copies it into the device's
		// user id when the request carries none.
		if (request != null) {
			String pushUserIdFromSecurity = (String) request
					.getAttribute("pushUser");
			if (pushUserIdFromSecurity != null) {
				if ((pushUserIdFromRequest != null) && (pushUserIdFromRequest.length() > 0)) {
					return pushUserIdFromRequest.equals(pushUserIdFromSecurity);
				} else {
					if (requestingDevice != null) {
						requestingDevice.setUserId(pushUserIdFromSecurity);
					}
					return true;
				}
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	public static PushWorksAuthorizationException getDeviceAuthException() {
		return new PushWorksAuthorizationException("logger.deviceAuthError", new Object[0]);
	}

	public static PushWorksAuthorizationException getUserAuthException() {
		return new PushWorksAuthorizationException("logger.userAuthError", new Object[0]);
	}

	/**
	 * Generates a random 7-character message id.
	 * 
	 * 
	 * @return The message id as string, or null if it could not be generated.
	 */
	public static String generateUniqueMessageId() {
		String random_id = null;
		try {

			// Each UUID loses its four hyphens, leaving 32 hex characters, so the four give 128
			// characters before the time and address bytes are appended.
			String r1 = (UUID.randomUUID().toString()).replace("-", "");
			String r2 = (UUID.randomUUID().toString()).replace("-", "");
			String r3 = (UUID.randomUUID().toString()).replace("-", "");
			String r4 = (UUID.randomUUID().toString()).replace("-", "");
			String now = Long.toString(System.currentTimeMillis());
			String ip = new String(InetAddress.getLocalHost().getAddress());
			StringBuffer sb = new StringBuffer();
			sb.append(r1);
			sb.append(r2);
			sb.append(r3);
			sb.append(r4);
			sb.append(now);
			sb.append(ip);
			SecureRandom sr = new SecureRandom();
			// beginIndex is 0 to 99, so endIndex is at most 106, always inside the first 128
			// characters; the id is therefore 7 hex characters from the UUID part.
			int beginIndex = sr.nextInt(100);
			int endIndex = beginIndex + 7;
			random_id = sb.substring(beginIndex, endIndex);
		} catch (Exception e) {
			// Any failure, such as an unresolvable local host, is printed and null is returned.
			e.printStackTrace();
		}

		return random_id;

	}

	public static String getEnvironmentId(String applicationName, Platform platform) {
		StringBuilder environmentIdBuilder = new StringBuilder();
		environmentIdBuilder.append(applicationName);
		environmentIdBuilder.append(DEPLOYABLE_NAME_DELIMITER);
		// The result is the application name, a hyphen, then the platform's environment string.
		environmentIdBuilder.append(platform.getEnvironment());
		return environmentIdBuilder.toString();
	}

	public static void validateHexToken(String Token) {
		// Spaces and hyphens are stripped first, so "ab cd" and "ab-cd" are both checked as
		// "abcd".
		Pattern encodingPatt = Pattern.compile("[ -]");
		String hex = encodingPatt.matcher(Token).replaceAll("");
		byte[] bts = new byte[hex.length() / 2];
		// Each pair of characters is converted; charVal throws RuntimeException on the first
		// non-hex character, which is how an invalid token is reported.
		for (int i = 0; i < bts.length; i++) {
			bts[i] = (byte) (charVal(hex.charAt(2 * i)) * 16 + charVal(hex.charAt(2 * i + 1)));
		}
		// With an odd length the loop skips the final character, so it is checked separately: for
		// "abc" the loop covers "ab" and this covers "c".
		if (hex.length() % 2 != 0) {
			charVal(hex.charAt(hex.length() - 1));
		}
	}

	private static int charVal(char c) {
		if (('0' <= c) && (c <= '9')) {
			return c - '0';
		}
		if (('a' <= c) && (c <= 'f')) {
			return (c - 'a') + 10;
		}
		if (('A' <= c) && (c <= 'F')) {
			return (c - 'A') + 10;
		}
		throw new RuntimeException("Invalid hex character in Token received : " + c);
	}

	public static boolean isValidUrl(String url) {

		final String sourceMethod = "isValidUrl";
		try {
			URL urlObj = new URL(url);
			urlObj.toURI();
			return true;
		} catch (MalformedURLException | URISyntaxException e) {
			LOG.debug(e, sourceMethod, "Given string is not valid URL " + url);
			return false;
		}
	}

	/*
	 * Checks whether the given URI and HTTP method match one of the Safari web
	 * push URLs.
	 * 
	 */
	public static boolean checkIfSafari(String requestUri, String method) {

		// String.matches needs the whole URI to match, so "/ctx/apps/app1/v2/pushPackages/web.x"
		// with POST matches, but the same path with an extra segment does not.
		if (requestUri.matches(".*/apps/[^/]+/v2/pushPackages(/[^/]*){0,1}[/]{0,1}")
				&& "POST".equals(method)) {

			LOG.debug("checkIfSafari.checkIfSafariPushPackageURL",
					"The URI " + requestUri + " for the method " + method + " is matching a Safari URL");
			return true;
		}

		else if (requestUri.matches(".*/apps/[^/]+/v1/devices/[^/]+/registrations(/[^/]*){0,1}[/]{0,1}")
				&& ("POST".equals(method)
						|| "DELETE".equals(method))) {
			LOG.debug("checkIfSafari.checkIfSafariPushPackageURL()",
					"The URI " + requestUri + " for the method " + method + " is matching a Safari URL");
			return true;
		}

		else if (requestUri.matches(".*/apps/[^/]+/subscriptions([^/]*)")
				&& ("POST".equals(method)
						|| "DELETE".equals(method)
						|| "OPTIONS".equals(method)
						|| "GET".equals(method))) {
			LOG.debug("checkIfSafari.SubscriptionsURl()",
					"The URI " + requestUri + " for the method " + method + " is matching a Safari URL");
			return true;
		}

		else if (requestUri.matches(".*/apps/[^/]+/v1/log") && "POST".equals(method)) {
			LOG.debug("checkIfSafari.checkIfSafariLogURL()",
					"The URI " + requestUri + " for the method " + method + " is matching a Safari URL");
			return true;
		}

		else if (requestUri.matches(".*/apps/[^/]+/device/[^/]+")
				&& "DELETE".equals(method)) {
			LOG.debug("checkIfSafari.DeleteDevice()",
					"The URI " + requestUri + " for the method " + method + " is matching a Safari URL");
			return true;
		}

		else if (requestUri.matches(".*/apps/[^/]+/tags([^/]*)")
				&& "GET".equals(method)) {
			LOG.debug("checkIfSafari.getTags()",
					"The URI " + requestUri + " for the method " + method + " is matching a Safari URL");
			return true;
		}

		else {
			LOG.debug("checkIfSafari ",
					"The URI " + requestUri + " for the method " + method + " is Not matching a Safari URL");
			return false;
		}
	}

	/**
	 * Returns the bytes of the certificate
	 * 
	 * @param credentials
	 *            the credentials object which contains the configData of the
	 *            environment
	 * @return certificate blob or null in case if the certificate name does
	 *         not match any file name in the configData.
	 * @throws IOException
	 */
	public static byte[] getCertificateBlob(SafariWebPushEnvironmentInfo credentials) throws IOException {
		byte[] certficateBlob = null;
		// The whole config zip is unpacked into memory before searching.
		BinaryFile[] binaryFiles = unpackZip(credentials.getConfigData());
		for (BinaryFile binaryFile : binaryFiles) {
			String fileName = binaryFile.fileName();
			byte[] fileData = binaryFile.fileData();
			// Every entry is compared, so if names repeat the last matching entry wins; with no
			// match the result stays null.
			if (credentials.getCertificate().equals(fileName)) {
				certficateBlob = fileData;
			}
		}
		return certficateBlob;
	}

	/**
	 * De-archieving of zip files
	 * 
	 * @param configData
	 *            the zip data.
	 * @return array of files
	 * @throws IOException
	 */
	public static BinaryFile[] unpackZip(byte[] configData) throws IOException {

		List<BinaryFile> binaryFileList = new ArrayList<BinaryFile>();
		ByteArrayInputStream byteInputStream = new ByteArrayInputStream(configData);
		ZipInputStream zipInputStream = new ZipInputStream(byteInputStream);
		ZipEntry entry;
		// Entries come back in archive order; directory entries are included with empty data.
		while ((entry = zipInputStream.getNextEntry()) != null) {
			BinaryFile binaryFile = new BinaryFile(entry.getName(), extractFileAsBytes(zipInputStream));
			binaryFileList.add(binaryFile);
		}
		zipInputStream.close();
		return binaryFileList.toArray(new BinaryFile[0]);

	}

	/**
	 * Extracts the current entry from the given zip input stream
	 * 
	 * @param zipIn
	 *            the inputstream of the zip environment.
	 * @return the bytes of the extracted entry
	 * @throws IOException
	 */
	private static byte[] extractFileAsBytes(ZipInputStream zipIn) throws IOException {
		final int BUFFER_SIZE = 4096;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] bytesIn = new byte[BUFFER_SIZE];
		int read = 0;
		// On a ZipInputStream, read returns -1 at the end of the current entry, not the whole
		// archive, so this copies one entry only.
		while ((read = zipIn.read(bytesIn)) != -1) {
			bos.write(bytesIn, 0, read);
		}
		bos.flush();
		bos.close();

		return bos.toByteArray();
	}

	public static byte[] createZip(BinaryFile... binaryFiles) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zipOutputStream = new ZipOutputStream(bos);
		ZipEntry zipEntry;
		for (BinaryFile binaryFile : binaryFiles) {
			zipEntry = new ZipEntry(binaryFile.fileName());
			// putNextEntry closes the previous entry itself; writing two files with the same name
			// throws ZipException for a duplicate entry.
			zipOutputStream.putNextEntry(zipEntry);
			zipOutputStream.write(binaryFile.fileData());
		}
		// The bytes are taken only after close, because closing writes the central directory that
		// makes the archive readable.
		zipOutputStream.close();
		bos.close();
		return bos.toByteArray();
	}

	public static File createZipFile(BinaryFile... binaryFiles) throws IOException {
		File zipFile = File.createTempFile("pushPackage", ".zip");
		System.out.println("Zipfile path: " + zipFile.getAbsolutePath());
		FileOutputStream fos = new FileOutputStream(zipFile);
		ZipOutputStream zipOutputStream = new ZipOutputStream(fos);
		ZipEntry zipEntry;
		for (BinaryFile binaryFile : binaryFiles) {
			zipEntry = new ZipEntry(binaryFile.fileName());
			zipOutputStream.putNextEntry(zipEntry);
			zipOutputStream.write(binaryFile.fileData());
		}
		// The temporary file is removed when the JVM exits, so callers must read it before then.
		zipFile.deleteOnExit();
		zipOutputStream.close();
		return zipFile;
	}

}
