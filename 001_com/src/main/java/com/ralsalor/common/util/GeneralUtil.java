package com.ralsalor.common.util;

import com.ralsalor.common.constants.WlPlatformVersion;
import com.ralsalor.common.lang.MapRunnable;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.shared.common.Messages;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.StringUtils;

/**
 *
 * General utilities
 *
 *
 */
public class GeneralUtil {

	private GeneralUtil() {
	}

	private static RalsalorServerLogger logger = new RalsalorServerLogger(GeneralUtil.class, RalsalorLogger.MessagesBundles.SHARED_COMMON);

	public static final String RALSALOR_PROPERTIES = "ralsalor.properties";

	public static final String IP_ADDRESS_PARAMETER = "${local.IPAddress}";

	private static final HashSet<Class<?>> WRAPPER_TYPES = getWrapperTypes();

	private static HashSet<Class<?>> getWrapperTypes() {
		HashSet<Class<?>> ret = new HashSet<Class<?>>();
		ret.add(Boolean.class);
		ret.add(Character.class);
		ret.add(Byte.class);
		ret.add(Short.class);
		ret.add(Integer.class);
		ret.add(Long.class);
		ret.add(Float.class);
		ret.add(Double.class);
		ret.add(Void.class);
		// String counts here alongside the primitive wrappers and Void. Primitive classes such as
		// int.class do not match.
		ret.add(String.class);
		return ret;
	}

	public static boolean isWrapperType(Class<?> clazz) {
		return WRAPPER_TYPES.contains(clazz);
	}

	/**
	 * Walks the cause chain down to the deepest throwable, stopping when a cause is null or points
	 * to itself. If that deepest throwable has no message, a new Throwable carrying the message of
	 * the cause one level up is returned instead, without the original stack trace. For A caused
	 * by B("x") caused by C with no message, the result is a new Throwable("x").
	 */
	public static Throwable getRealCause(Throwable e) {
		Throwable cause = e.getCause();

		if (cause == null || cause == e) {
			return e;
		}

		Throwable throwable = getRealCause(cause);

		if (StringUtils.isEmpty(throwable.getLocalizedMessage())) {
			throwable = new Throwable(cause.getLocalizedMessage());
		}

		return throwable;
	}


	/**
	 * Capitalizes the first character and puts a space before every uppercase character:
	 * "fooBarBaz" gives "Foo Bar Baz", and "getURL" gives "Get U R L".
	 */
	public static String seperateCamelCase(String camelCased) {
		StringBuilder sb = new StringBuilder();
		char[] chars = camelCased.toCharArray();

		// Iterate through the characters in the string
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];

			if (i == 0) {
				// Uppercase the first character
				sb.append(Character.toUpperCase(c));
			} else if (Character.isUpperCase(c)) {
				sb.append(" ");
				sb.append(c);
			} else {
				// Append the character onto the overall string
				sb.append(c);
			}
		}

		return sb.toString();
	}

	/**
	 * Converts a whitespace-separated String into a Camel Case String.
	 *
	 * @param seperatedNotation
	 *            A String whose words are separated by whitespace.
	 * @return A Camel Case String.
	 */
	public static String toCamelCaseNotation(String seperatedNotation) {
		// Split the seperatedString into tokens.
		return toCamelCaseNotation(StringUtils.split(seperatedNotation));
	}

	/**
	 * tokens must hold at least one element. The first token is kept exactly as given, and each
	 * later non-empty token gets an uppercased first letter: {"hello","big","world"} gives
	 * "helloBigWorld".
	 */
	public static String toCamelCaseNotation(String[] tokens) {
		String result = tokens[0];

		for (int i = 1; i < tokens.length; i++) {
			// Skip empty tokens
			if (!StringUtils.isEmpty(tokens[i])) {
				// Append the first character of the token upper-case
				result += tokens[i].substring(0, 1).toUpperCase();
				// Append the rest of the token as is
				if (tokens[i].length() > 1) {
					result += tokens[i].substring(1);
				}
			}
		}

		return result;
	}

	/**
	 * Returns the first non-null object in the list. If none of the objects are
	 * non-null then null is returned.
	 *
	 * @param ts
	 *            a list of objects.
	 * @return the first non-null object or null if all are null.
	 */
	public static <T> T coalesce(T ... ts) {
		// Called with no arguments, this returns null.
		for (T t : ts) {
			if (t != null) {
				return t;
			}
		}

		return null;
	}

	public static <T,S> Collection<S> map(Collection<T> objects, MapRunnable<T,S> runnable, MapRunnable<S,Boolean> filterMethod) {
		Collection<S> responses = new ArrayList<S>(objects.size());

		for (T t : objects) {
			// The filter is applied to the mapped result, not to the input element.
			S result = runnable.run(t);

			if (filterMethod != null) {
				if (filterMethod.run(result)) {
					responses.add(result);
				}
			} else {
				responses.add(result);
			}
		}

		return responses;
	}

	public static <T,S> Collection<S> map(Collection<T> objects, MapRunnable<T,S> runnable) {
		return map(objects, runnable, null);
	}

	public static <T> Collection<T> filter(Collection<T> objects, MapRunnable<T,Boolean> filterMethod) {
		Collection<T> responses = new ArrayList<T>();

		for (T t : objects) {
			if (filterMethod.run(t)) {
				responses.add(t);
			}
		}

		return responses;
	}

	public static Collection<File> listFiles(File root, IOFileFilter fileFilter, boolean recursive) {
		Collection<File> files = new LinkedList<File>();

		//If the root file matches the filter then add it
		if (fileFilter.accept(root)) {
			files.add(root);
		}

		if (root.isDirectory()) {
			Queue<File> queue = new LinkedList<File>();
			// Traversal is breadth-first. The root's direct children are always visited, so a
			// non-recursive call yields the root plus its immediate children.
			File[] rootChildren = root.listFiles();
			if (rootChildren != null) {
				for (File f : rootChildren) {
					queue.add(f);
				}
			}

			while (!queue.isEmpty()) {
				File file = queue.poll();

				if (fileFilter.accept(file)) {
					files.add(file);
				}

				if (file.isDirectory() && recursive) {
					File[] children = file.listFiles();
					if (children != null) {
						for (File f : children) {
							queue.add(f);
						}
					}
				}
			}
		}

		return files;
	}

	public static File getUrlAsFile(URL url){
		try{
			// Decodes percent escapes in the URL path, for example "%20" becomes a space. Every
			// Java runtime supports UTF-8, so the catch is never entered.
			return new File(URLDecoder.decode(url.getFile(), "UTF-8"));
		}catch(UnsupportedEncodingException e){
			//cannot happen
			throw new Error(e);
		}
	}

	public static String getCurrentTimeInISO8601() {
		Date date = new Date();
		Locale neutral = Locale.US;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", neutral);
		// A zero-offset calendar makes the formatted fields UTC, matching the literal 'Z'.
		// Locale.US keeps the digits ASCII.
		Calendar cal = Calendar.getInstance(new SimpleTimeZone(0, "GMT"), neutral);
		format.setCalendar(cal);
		return format.format(date);
	}

	/**
	 * Calculates the SHA1 hash of a stream.
	 * @param deployable
	 * @return The SHA1 hash of the stream content
	 * @throws IOException
	 */
	public static String calculateStreamHash(InputStream deployable) throws IOException{
		BufferedInputStream in = null;
		try{
			in = new BufferedInputStream(deployable);
			// Returns 40 hex characters. Closing the wrapper also closes the caller's stream.
			return DigestUtils.shaHex(in);
		} finally{
			IOUtils.closeQuietly(in);
		}
	}

	public static String calculateFileHash(File deployable) throws IOException{
		BufferedInputStream in = null;
		try{
			in = new BufferedInputStream(FileUtils.openInputStream(deployable));
			return DigestUtils.shaHex(in);
		} finally{
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Gets the first of the following host addresses found, in this order of preference:<ul>
	 * <li>an IPv4 address which is not loopback, link-local or site-local</li>
	 * <li>an IPv6 address which is not loopback, link-local or site-local</li>
	 * <li>a site-local IPv4 address</li>
	 * <li>a site-local IPv6 address</li>
	 * <li>a link-local IPv4 address</li>
	 * <li>a link-local IPv6 address</li>
	 * <li>an IP address with an unknown address format</li>
	 * <li>a loopback IPv4 address</li>
	 * <li>a loopback IPv6 address</li>
	 * <ul><p>
	 *
	 * Inside each category mentioned above, addresses are checked by interface, in the ascending order
	 * returned by the <code>java.net.NetworkInterface.getNetworkInterfaces()</code> API.
	 *
	 * @return some IP address, or the loop-back
	 * address if no suitable addresses are present.
	 */
	public static String getSomeLocalHostAddress() {
		final String sourceMethod = "getSomeLocalHostAddress"; //$NON-NLS-1$
		/** first in the scan order, if any */
		String publicV4Address = null;
		/** first in the scan order, if any */
		String publicV6Address = null;
		/** first in the scan order, if any */
		String siteLocalV4Address = null;
		/** first in the scan order, if any */
		String siteLocalV6Address = null;
		/** first in the scan order, if any */
		String linkLocalV4Address = null;
		/** first in the scan order, if any */
		String linkLocalV6Address = null;
		/** First address with an unknown format in the scan order, if any. */
		String otherAddress = null;
		String loopbackV4Address = null;
		String loopbackV6Address = null;
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			if (interfaces != null) {
				while (interfaces.hasMoreElements()) {
					NetworkInterface intrface = interfaces.nextElement();
					try {
						// isUp and getInetAddresses can throw per interface. The exception is
						// logged and the scan moves on to the next interface.
						if (intrface.isUp()) {
							// Do not exclude loop back
							Enumeration<InetAddress> addresses = intrface.getInetAddresses();
							if(addresses != null){
								while (addresses.hasMoreElements()) {
									InetAddress address = addresses.nextElement();
									if (address instanceof Inet4Address){
										//Ipv4 address
										if (address.isLoopbackAddress()){
											//a Loopback address
											if (loopbackV4Address == null){
												// first in the scan order
												loopbackV4Address = address.getHostAddress();
											}
										}else if (address.isLinkLocalAddress()) {
											// Link local address
											if (linkLocalV4Address == null) {
												// first in the scan order
												linkLocalV4Address = address.getHostAddress();
											}
										}else if (address.isSiteLocalAddress()){
											// Site local address
											if (siteLocalV4Address == null){
												siteLocalV4Address = address.getHostAddress();
											}
										}else {
											if (publicV4Address == null){
												publicV4Address = address.getHostAddress();
											}
										}
									} else if (address instanceof Inet6Address){
										//IPv6 address
										if (address.isLoopbackAddress()){
											//a Loopback address
											if (loopbackV6Address == null){
												// first in the scan order
												loopbackV6Address = address.getHostAddress();
											}
										}else if (address.isLinkLocalAddress()) {
											// Link local address
											if (linkLocalV6Address == null) {
												// first in the scan order
												linkLocalV6Address = address.getHostAddress();
											}
										}else if (address.isSiteLocalAddress()){
											// Site local address
											if (siteLocalV6Address == null){
												siteLocalV6Address = address.getHostAddress();
											}
										}else {
											if (publicV6Address == null){
												publicV6Address = address.getHostAddress();
											}
										}
									}else{
										//Unknown format
										if (otherAddress == null) {
											otherAddress = address.getHostAddress();
										}
									}
								}
							}
						}
					}catch (SocketException e) {
						logger.debug(sourceMethod, "Caught exception for interface " + intrface + ": " +e.getLocalizedMessage()); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
		}catch (SocketException e) {
			logger.debug(sourceMethod, "Caught exception: " + e.getLocalizedMessage()); //$NON-NLS-1$
		}

		if (publicV4Address != null)
			return publicV4Address;
		if (publicV6Address != null)
			return publicV6Address;
		if (siteLocalV4Address != null)
			return siteLocalV4Address;
		if (siteLocalV6Address != null)
			return siteLocalV6Address;
		if (linkLocalV4Address != null)
			return linkLocalV4Address;
		if (linkLocalV6Address != null)
			return linkLocalV6Address;
		if (otherAddress != null)
			return otherAddress;
		if (loopbackV4Address != null)
			return loopbackV4Address;
		if (loopbackV6Address != null){
			// Only the IPv6 loopback has its zone suffix removed, for example "::1%1" becomes
			// "::1". The other IPv6 categories keep theirs.
			int percentIndex = loopbackV6Address.indexOf('%');
			if (percentIndex >= 0){
				loopbackV6Address = loopbackV6Address.substring(0, percentIndex);
			}
			return loopbackV6Address;
		}
		// Reached only when no interface yielded any address, including when enumeration failed.
		return "127.0.0.1";
	}

	/**
	 * Get Canonical Hostname up to 20 ms.
	 *
	 * @return Canonical Host Name or this machine's best guess address if timeout short occurred.
	 * @throws Error if that was thrown while resolving a DNS name
	 */
	public static String getCanonicalHostname() {

		// Resolve the host name in a separate thread and wait up to 20 msec for it;
		// otherwise cancel it and fall back to a local address.
		ExecutorService threadPool = Executors.newSingleThreadExecutor(ThreadPoolUtil.daemonThreadFactory);
		Future<String> future = threadPool.submit(
			new Callable<String>() {
				@Override
				public String call() throws UnknownHostException {
					return InetAddress.getLocalHost().getCanonicalHostName();
				}
			});
		threadPool.shutdown();
		try {
			// Waits at most 20 ms. On timeout, the lookup is cancelled with interruption and the
			// local-address scan is used instead.
			return future.get(20, TimeUnit.MILLISECONDS);

		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			// Errors from the lookup thread propagate to the caller. Other failures are logged and
			// fall through to the local-address scan.
			if (cause instanceof Error)
				throw (Error)cause;
			logger.debug(cause, "getCanonicalHostname", cause.getMessage());

		} catch (InterruptedException e) {
			// Converts the checked interrupt into an unchecked exception, so callers need not
			// declare it.
			throw new RejectedExecutionException(e);

		} catch (TimeoutException e) {
			future.cancel(true);
		}

		return getSomeLocalHostAddress();
	}

	/**
	 * selection of possible IP Address scan results
	 */
	public static enum IPSearchState {
		/** no nonLoopback IP found */
		NETWORK_DOWN,
		/** multiple IPv4 addresses found */
		MULTI_IPv4_MACHINE,
		/** IPv4 address changed since the last scan */
		WIFI_ROAMING,
		/** one and only IPv4 address found */
		IPv4_MACHINE
	}

	/**
	 * Result including the search state and the IP address found (if any)
	 */
	public static class IPSearchResult {
		public IPSearchState state;
		//can be null
		public String ipFound = null;
		IPSearchResult(IPSearchState newstate,String dottedIP) {
			state = newstate;
			ipFound = dottedIP;
		}
	}

	/**
	 * Shared by all callers for the life of the process. Each scan replaces it.
	 */
	private static IPSearchResult lastIPsearchResult = null;

	/**
	 * list all InetAddresses of all IPv4 alive non loopback network interfaces
	 * and check if this machine has exactly one of it.
	 *
	 * @return a dotted IP String or Loop back address, search result enumeration value
	 */
	public static IPSearchResult scanIPAddresses() {
		List<InetAddress> allIPs = scanAllIPv4Interfaces();
		return scanIPAddresses(allIPs);
	}

	/**
	 * get all InetAddresses of all IPv4 alive non loopback network interfaces
	 */
	private static List<InetAddress> scanAllIPv4Interfaces() {

		List<InetAddress> allIPs = new ArrayList<InetAddress>();
		try {
			Enumeration<NetworkInterface> found = NetworkInterface.getNetworkInterfaces();

			if (found != null) {
		        while (found.hasMoreElements()) {

		            NetworkInterface next = found.nextElement();

		            // Whole loopback interfaces and down interfaces are skipped. Every address is
		            // logged, but only IPv4 ones are kept.
		            if (! next.isLoopback() && next.isUp()) {

		                Enumeration<InetAddress> addresses = next.getInetAddresses();
		                while (addresses.hasMoreElements()) {
	                		InetAddress addr = addresses.nextElement();
	                		logger.debug("scanAllIPv4Interfaces","found IP address:"+addr.toString());
		                    if (addr instanceof Inet4Address) {
		                        allIPs.add(addr);
		                    }
		                }
		            }
		        }
			}
		} catch (SocketException e) {
			// On failure, the addresses collected so far are still returned, possibly none.
			logger.errorNoExternalization("scanAllIPv4Interfaces", e.getLocalizedMessage());
		}
		return allIPs;
	}

	/**
	 * check source list of InetAddresses to see if it indicate
	 * a single non loopback IP (or none at all), and returns the IP address and the search result enumeration type.
	 * when the list contains no usable IP address, some local host address is returned instead
	 *
	 * @param allIPs List of IPv4 addresses
	 *
	 * @return a dotted IP string or some local host address, and the search result enumeration value
	 */
	static IPSearchResult scanIPAddresses(List<InetAddress> allIPs) {
		// Counts loopback entries too, so a list holding two loopback addresses takes the
		// multi-address branch with a fallback address.
		int numOfIPv4Address = allIPs.size();

		String resultIP = null;
		String preferredSubNet = System.getenv("WL_PREFERRED_IP_PREFIX");
		boolean preferredIPFound = false;
		for (InetAddress addr: allIPs) {
			if (addr.isLoopbackAddress()) {
				continue;
			}

			resultIP = addr.getHostAddress();//a dotted IP address

			// when WL_PREFERRED_IP_PREFIX env var is present, try to return this interface".
			if (preferredSubNet != null && ! preferredIPFound && resultIP.startsWith(preferredSubNet)) {
				preferredIPFound = true;
				break;
			}
		}


		IPSearchResult scanResult;

		// two decisions here:
		// 1- make sure resultIP has an IPv4
		// 2- scanResult is set accordingly.
		if (numOfIPv4Address == 0) {

			assert(resultIP == null);
			resultIP = getSomeLocalHostAddress();
			scanResult = new IPSearchResult(IPSearchState.NETWORK_DOWN,resultIP);

		} else if (numOfIPv4Address == 1) {

			if (resultIP == null) {
				// the only IPv4 address was loop back address
				resultIP = getSomeLocalHostAddress();
				scanResult = new IPSearchResult(IPSearchState.NETWORK_DOWN,resultIP);
			} else {
				scanResult = new IPSearchResult(IPSearchState.IPv4_MACHINE,resultIP);

			}

		} else {
			// multiple IPv4 IPs, use the one of found or get some address

			if (resultIP == null) {
				resultIP = getSomeLocalHostAddress();
			}

			scanResult = new IPSearchResult(IPSearchState.MULTI_IPv4_MACHINE,resultIP);
		}

		// Reference comparison holds because the same String object was passed into
		// IPSearchResult.
		assert (resultIP != null && scanResult.ipFound == resultIP);

		// check whether the IP changed since the last scan
		if (lastIPsearchResult != null && ! resultIP.equals(lastIPsearchResult.ipFound)) {
			scanResult.state = IPSearchState.WIFI_ROAMING;
		}
		lastIPsearchResult = scanResult;

		return scanResult;

	}

	/** once the no active IP message has been logged once, do not log it again in that java process */
	private static boolean loggedMultipleIPMessage = false;

	/**
	 * check if this machine has exactly one non loopback IP and return the result and the IP value
	 * check returned state and print appropriate ralsalor.log messages
	 *
	 * @param printMultiIPwarning the multiple IP message will be logged only if this parameter set to true.
	 *
	 * @param descriptorFileAlias the alias of either ".appdesc" or the applicative project to indicate
	 * in which file the IP values is placed
	 *
	 * @return a non loop back IP String or loop back address, and search result enumeration value.
	 *
	 * @see GeneralUtil#scanIPAddresses()
	 */
	public static IPSearchResult getIPscanResults(boolean printMultiIPwarning, String descriptorFileAlias) {

		// retrieve IP or else use loop back address
		IPSearchResult scanResult = scanIPAddresses();
		String result = scanResult.ipFound;

		switch (scanResult.state) {
			case MULTI_IPv4_MACHINE:
					if (printMultiIPwarning) {
						logger.info("getIPscanResults",Messages.logger.IPScanResults, result, descriptorFileAlias, "MobileFirst Server");
					}
					break;

			case NETWORK_DOWN:

				// just issue useful feedback to avoid multiple and excessive warning
				if (!loggedMultipleIPMessage) {
					// no IPv4 address found, issue a warning message
					logger.warn("getIPscanResults", Messages.logger.noActiveIPv4Found, result, "MobileFirst Server");
					loggedMultipleIPMessage = true;
				}
				break;

			case IPv4_MACHINE:
				break;

			case WIFI_ROAMING:

				logger.info("getIPscanResults", Messages.logger.ipChanged, result,
							descriptorFileAlias, "MobileFirst Server");
				break;

			default:
				// not suppose to get here.
				logger.warn("getIPscanResults", Messages.logger.unhandledIpState);
		}

		return scanResult;
	}


    
    /**
     * Get UTC date as string
     * @param date - the date
     * @return UTC date as string yyyy-MM-dd HH:mm:ss zzz
     */
    public static String getDateAsUTCString(Date date) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
        // The pattern letters zzz print the zone name, "UTC" here. Month and day names are not
        // used, so the default locale only affects digits.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }
    
    
	public static Manifest getJarManifest(InputStream is) throws IOException {
		JarInputStream jarIS = new JarInputStream(is);
		// Returns null when the archive has no manifest. The stream is not closed here.
		return jarIS.getManifest();
	}

	public static File getWLBuildResourcesFolder() {
		// Yields <java.io.tmpdir>/wlBuildResources/<platform version>. The directory is not
		// created.
		File result = new File(System.getProperty("java.io.tmpdir"), "wlBuildResources");
		result = new File(result, WlPlatformVersion.getInstance().getVersion().toString());
		return result;
	}

	public static Locale parseLocale(String localeString) throws Exception {
		Locale locale = null;
		if (localeString.length() == 2) {
			locale = new Locale(localeString);
			// getISO3Language throws MissingResourceException for an unknown code, which serves as
			// validation.
			locale.getISO3Language();
		} else if (localeString.length() == 5) {
			// Accepts five-character forms such as "en_US" or "en-US". The character at index 2 is
			// ignored.
			locale = new Locale(localeString.substring(0, 2), localeString.substring(3, 5));
			locale.getISO3Language();
			locale.getISO3Country();
		} else {
			// Other lengths are not validated. "es_419" gives language "es" and country "419".
			// Strings shorter than 3 characters throw StringIndexOutOfBoundsException.
			locale = new Locale(localeString.substring(0, 2), localeString.substring(3));
		}
		return locale;
	}

	public static Collection<String> listZipFiles(byte[] pResource) throws IOException{
		ByteArrayInputStream is = new ByteArrayInputStream(pResource);
		ZipInputStream zipinputstream = new ZipInputStream(is);
		// Lists entry names in stream order, directory entries included.
		ZipEntry zipentry = zipinputstream.getNextEntry();

		Collection<String> entries = new ArrayList<String>();
		while (zipentry != null) {
			entries.add(zipentry.getName());
			zipinputstream.closeEntry();
			zipentry = zipinputstream.getNextEntry();
		} // while
		zipinputstream.close();
		return entries;
	}

	public static byte[] getFileContentFromZipFile(byte[] pResource, String entryName) throws IOException{

		ByteArrayInputStream is = new ByteArrayInputStream(pResource);
		ZipInputStream zipinputstream = new ZipInputStream(is);
		ZipEntry zipentry = zipinputstream.getNextEntry();
		byte[] content = null;
		while (zipentry != null) {
			// If the name appears more than once, the last match wins. Null is returned when there
			// is no match.
			if (zipentry.getName().equals(entryName)) {
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				byte[] buf = new byte[2048];
				int n = 0;
				// read returns -1 at the end of the current entry, which ends the copy.
				while ((n = zipinputstream.read(buf)) >= 0) {
					output.write(buf, 0, n);
				}
				output.close();
				content = output.toByteArray();
			}
			zipinputstream.closeEntry();
			zipentry = zipinputstream.getNextEntry();
		} // while
		zipinputstream.close();
		return content;
	}


	public static byte[] getFileBlobForPush(Collection<InputStream> resources) {

		InputStream is = null;
		byte[] fileBlob = null;
		try {
			Iterator<InputStream> iter = resources.iterator();
			// Only the first stream is read and closed. The rest are left untouched, and an empty
			// collection yields null.
			if (iter.hasNext()) {
				is = iter.next();
				fileBlob = IOUtils.toByteArray(is);
			}
		} catch (IOException e) {
			throw new RuntimeException("Failed to convert the file resource to bytes");
		} finally {
			if (is != null) IOUtils.closeQuietly(is);
		}

		return fileBlob;
	}

	public static String fileExtensionForBlackBerry(){

		String operatingSystem = System.getProperty("os.name").toLowerCase();
		if (operatingSystem.toLowerCase().indexOf("windows") != -1) {
			return ".bat";
		}else if(operatingSystem.toLowerCase().indexOf("linux") != -1) {
			return ".sh";
		}
		//any other operating system
		else {
			// For operating systems other than Windows and Linux the name has no extension.
			return "";
		}
	}

	public static boolean isEnvironmentPathSetToSDK22(){
		String webWorksSDKHome = System.getenv("WEBWORKS_HOME");
		String extension = fileExtensionForBlackBerry();
		// With WEBWORKS_HOME unset, the parent is null and the file is looked up relative to the
		// working directory.
		File webWorksBat = new File(webWorksSDKHome, "webworks" + extension);
		if (webWorksBat.exists()){
			return true;
		}
		return false;
	}
}
