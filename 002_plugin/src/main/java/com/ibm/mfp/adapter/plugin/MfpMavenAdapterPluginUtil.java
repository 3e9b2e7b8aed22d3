/*
 * Shared HTTP and parsing helpers for the adapter goals: building the management REST URI, a
 * client that supports http and https, preemptive Basic-auth contexts, status checking, and
 * reading response bodies as text. A caller builds a client with createHttpClient and a URI with
 * getRESTURI, then calls getResponse, which adds credentials through createHttpClientContext and
 * turns error statuses into MojoExecutionException. Error bodies are mined for messages by
 * getErrorFromXmlResponse or getErrorFromJsonResponse. getEntityAsString checks the content type
 * through getEntityCharset, then streams the body through pipeEntityContentAsChars. The helpers
 * keep no state between calls.
 */
package com.ibm.mfp.adapter.plugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.maven.plugin.MojoExecutionException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

@SuppressWarnings("restriction")
public class MfpMavenAdapterPluginUtil {

	/**
	 * The three media types getResponse uses to choose an error-body parser; any other type adds
	 * no server detail to the message.
	 */
	static final String MEDIA_TYPE_XML = "application/xml";
	static final String MEDIA_TYPE_JSON = "application/json";
	static final String MEDIA_TYPE_XML_FORMATTED = "text/xml";
	static final String CONTENT_TYPE_HEADER = "Content-Type";
	static final String SERVER_CONFIG_PATH = "/config";
	/**
	 * Path pieces that getRESTURI joins as
	 * management-apis/2.0/runtimes/<runtime>/adapters[/postfix].
	 */
	static final String SERVER_PATH = "management-apis/2.0/runtimes/";
	static final String SERVER_ADAPTER_PATH = "/adapters";
	static final String UTF_8 = "UTF-8";

	/**
	 * Converts an artifactId to camelCase: it splits on runs of '-' or '.', capitalizes each word,
	 * then restores the original first character. Example: "my-cool.adapter" gives the words my,
	 * cool and adapter, so res is "MyCoolAdapter", and "m" + "yCoolAdapter" returns
	 * "myCoolAdapter".
	 */
	static String getAdapterNameFromArtifactId(String artifactId){
		String res="";
		for(String word: artifactId.split("[-.]+")){
			res+=word.substring(0, 1).toUpperCase()+word.substring(1);
		}
		return artifactId.substring(0, 1)+res.substring(1);
	}

	static CloseableHttpClient createHttpClient() {
		HttpClientBuilder clientParams = HttpClients.custom();

		// Initialized with the default trust and key managers, so https works against servers
		// trusted by the JVM's default truststore.
		SSLContext context = createInsecureSSLContext();

		// TLS protocols are taken from getDefaultEnabledProtocols; passing null for the cipher
		// suites leaves the socket defaults in place.
		SSLConnectionSocketFactory factory = new SSLConnectionSocketFactory(
				context, getDefaultEnabledProtocols(), null,
				SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

		RegistryBuilder<ConnectionSocketFactory> schemesBuilder = RegistryBuilder.create();
		schemesBuilder = schemesBuilder.register("http",
				PlainConnectionSocketFactory.getSocketFactory());
		schemesBuilder = schemesBuilder.register("https",
				factory);
		Registry<ConnectionSocketFactory> schemes = schemesBuilder.build();
		// BasicHttpClientConnectionManager keeps a single connection; the built client takes
		// ownership, so closing the client also releases the manager.
		@SuppressWarnings("resource")
		HttpClientConnectionManager connMang = new BasicHttpClientConnectionManager(
				schemes);
		clientParams = clientParams.setConnectionManager(connMang);

		return clientParams.build();
	}
	
	/**
	 * Runs the request with preemptive Basic auth and returns the response only for a 2xx status
	 * with a body; the caller must then close it. 401 and 403 get their own messages, other
	 * statuses of 400 and above get the server's own message added when it can be parsed, and
	 * 1xx/3xx are rejected.
	 */
	static CloseableHttpResponse getResponse(HttpUriRequest request,
			URI uri, CloseableHttpClient client, String mfpfUser, String mfpfPassword)
			throws MojoExecutionException {
		
		HttpClientContext context = createHttpClientContext(mfpfUser, mfpfPassword, uri);
		
		CloseableHttpResponse response;
		try {
			response = client.execute(request, context);
		} catch (ClientProtocolException e) {
			throw new MojoExecutionException("HTTP protocol error when accessing "
					+ uri + ": " + e.getMessage(), e);
		} catch (IOException e) {
			throw new MojoExecutionException("Error accessing " + uri + ": " + e.getMessage()+". Check properties details in pom.xml", e);
		} catch (RuntimeException e) {
			throw new MojoExecutionException("Error accessing " + uri + ": " + e.toString()+". Check properties details in pom.xml", e);
		}
		
		int statusCode = response.getStatusLine().getStatusCode();
		
		
		if (statusCode >= 400){
			
			if (statusCode == 401){
				// Aborting drops the connection without reading the unread error body.
				request.abort();
				throw new MojoExecutionException("Wrong user name or password accessing "
					+ uri+". Check properties details in pom.xml");
			}else if (statusCode == 403){
				request.abort();
				throw new MojoExecutionException("User '" + mfpfUser + "' is not authorized to access " + uri);
			}
			String errorMessage = "Error accessing "
					+ uri + ": "
					+ response.getStatusLine()+". Check properties details in pom.xml";
			HttpEntity entity=response.getEntity();
			if(entity!=null){

				// getOrDefault does not throw when the Content-Type is missing, which lets an
				// error body without a type still fall through to the plain status message.
				String mediaType=ContentType.getOrDefault(entity).getMimeType();
				if(MEDIA_TYPE_XML.equals(mediaType)||MEDIA_TYPE_XML_FORMATTED.equals(mediaType)){
					errorMessage+=getErrorFromXmlResponse(getEntityAsString(entity, uri));
				} else if(MEDIA_TYPE_JSON.equals(mediaType)){
					errorMessage+=getErrorFromJsonResponse(getEntityAsString(entity, uri));
				}
			}
			request.abort();
			throw new MojoExecutionException(errorMessage);		
		}
		
		// Reached only with statuses below 400, so this rejects redirects and 1xx replies and lets
		// just 200-299 through.
		if (statusCode >= 300 && statusCode < 400 ||
			statusCode < 200) {
			request.abort();
			throw new MojoExecutionException("Unexpected response code from "
					+ uri + ": " + response.getStatusLine());
		}
		

		// Callers go on to read the entity, so an empty 2xx reply is rejected here.
		if (response.getEntity() == null) {
			throw new MojoExecutionException("Response from " + uri
					+ " contains no data");
		}
		return response;
	}
	
	/**
	 * Translates an XML response of type error into a text message.
	 * 
	 * @param response
	 *            The XML server response.
	 * @return The error message, or empty string if an error message was not
	 *         found.
	 */
	static String getErrorFromXmlResponse(String response) {
		// The result starts as "" and gains "\n"+message and then "\n"+additionalMessage only when
		// the root element is <error>; any parse failure is swallowed and returns what has been
		// built so far.
		String errorMessage="";
		try {
			DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
			// Reject DOCTYPE declarations to prevent external entity resolution
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db=dbf.newDocumentBuilder();
			Document doc=db.parse(new InputSource(new StringReader(response)));
			Element rootElement=doc.getDocumentElement();
			if(rootElement!=null && rootElement.getNodeName().equals("error")){
				Element errorElement=rootElement;
				String message=errorElement.getAttribute("message");
				String additionalMessage=errorElement.getAttribute("additionalMessage");
				if (message != null) {
					errorMessage += "\n" + message;
					if (additionalMessage != null) {
						errorMessage += "\n" + additionalMessage;
					}
				}
			}
		} catch (Exception e) {
			/*do nothing*/
		}
		return errorMessage;
	}
	
	/**
	 * Translates an JSON response of type error into a text message.
	 * 
	 * @param response
	 *            The JSON server response.
	 * @return The error message, or empty string if an error message was not
	 *         found.
	 */
	static String getErrorFromJsonResponse(String response) {
		// A simple scan, not a JSON parser: it splits on commas, then on the first colon, and
		// matches the quoted key exactly. For "a":1,"message":"Bad" it takes message as "Bad" with
		// the quotes kept. A comma inside a value cuts that value short.
		String[] responseArr = response.split(",");
		String message = null;
		String additionalMessage= null;
		String[] keyValue = new String[2];
		try {
			for(String part:responseArr){
				if (part.contains(":")){
					keyValue[0]=part.substring(0,part.indexOf(':'));
					keyValue[1]=part.substring(part.indexOf(':')+1);
					if (keyValue[0].equals("\"message\"")){
						message = keyValue[1];
					}else if (keyValue[0].equals("\"additionalMessage\"")){
						additionalMessage = keyValue[1];
					}
				}
			}
		} catch (Exception e) {
			/*do nothing*/
		}

		// additionalMessage is added only when message was found, which matches the XML variant.
		String errorMessage = "";
		if (message != null) {
			errorMessage += "\nMessage:" +  message;
			if (additionalMessage != null) {
				errorMessage += "\nAdditional message:" +  additionalMessage;
			}
		}
		return errorMessage;
	}
	
	/**
	 * Builds a context for preemptive Basic auth: placing a BasicScheme in the AuthCache for the
	 * target host sends the credentials on the first request instead of waiting for a 401
	 * challenge.
	 */
	static HttpClientContext createHttpClientContext(String mfpfUser, String mfpfPassword, URI uri){
		HttpClientContext context = HttpClientContext.create();
		//Basic authentication
		CredentialsProvider credProvider = new BasicCredentialsProvider();
		// When the URI has no explicit port, getPort() returns -1; AuthScope treats -1 as any
		// port, so the credentials still apply.
		HttpHost targetHost       = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
		AuthCache authCache = new BasicAuthCache();
		authCache.put(targetHost, new BasicScheme());
		context.setAuthCache(authCache);
					
		credProvider.setCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()),
			new UsernamePasswordCredentials(mfpfUser, mfpfPassword));
		context.setCredentialsProvider(credProvider);
		return context;
	}
	
	static URI getRESTURI(String endpoint, String mfpfRuntime) throws MojoExecutionException{
		return getRESTURI(endpoint, mfpfRuntime, null);
	}
	
	static URI getRESTURI(String endpoint, String mfpfRuntime, String postfix) throws MojoExecutionException {
		if (mfpfRuntime == null){
			mfpfRuntime = "mfp";
		}
		if(postfix==null){
			postfix="";
		}else if(!postfix.startsWith("/")){
			postfix="/"+postfix;
		}
		String path = SERVER_PATH + mfpfRuntime + SERVER_ADAPTER_PATH+postfix;
		URL url = null;
		try {
			url = new URL(endpoint
					+ (endpoint.endsWith("/") ? "" : "/") + path);
			return url.toURI();
		} catch (MalformedURLException e) {
			throw new MojoExecutionException("Invalid REST service URL: "
					+ endpoint, e);
		} catch (URISyntaxException e) {
			throw new MojoExecutionException("Invalid URI syntax: " + url, e);
		}
	}
	
	/**
	 * Copies characters in 1024-char chunks until read returns -1. A SocketException ends the copy
	 * quietly, keeping whatever arrived, while other read errors and append failures fail the
	 * build. The source is not closed here.
	 */
	static void pipeEntityContentAsChars(Appendable destination, Reader source,
			URI uri) throws MojoExecutionException {
		char[] buffer = new char[1024];
		while (true) {
			int count;
			try {
				count = source.read(buffer);
			} catch (SocketException e) {
				// Consider this the end of the content.
				break;
			} catch (IOException e) {
				throw new MojoExecutionException("Error reading from " + uri, e);
			}
			try {
				if (count >= 0) {
					destination.append(CharBuffer.wrap(buffer, 0, count));
				} else {
					break;
				}
			} catch (IOException e) {
				throw new MojoExecutionException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Creates an SSL context that uses the platform's default trust managers.
	 * 
	 * @return An SSL context.
	 */
	static SSLContext createInsecureSSLContext() {
		SSLContext context;
		try {
			// The protocol name is "TLS" when the IBM JSSE2 provider class is present and "SSL"
			// otherwise.
			final String protocol = usesIBMJSSE2() ? "TLS" : "SSL";
			context = SSLContext.getInstance(protocol);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(
					"could not allocate a new SSLContext", e);
		}
		try {
			// Passing nulls makes JSSE use the default key managers, trust managers and random
			// source.
			context.init(null, null, null);
		} catch (KeyManagementException e) {
			throw new RuntimeException(
					"could not initialize a new SSLContext", e);
		}
		return context;
	}
	
	/**
	 * @return true if and only if the current JVM runs IBM JSSE 2.0.
	 */
	static boolean usesIBMJSSE2() {
		// Decided by whether the provider class can be loaded, without instantiating it.
		boolean uses_ibmjsseprovider2;
		try {
			Class.forName("com.ibm.jsse2.IBMJSSEProvider2");
			uses_ibmjsseprovider2 = true;
		} catch (ClassNotFoundException e) {
			uses_ibmjsseprovider2 = false;
		}
		return uses_ibmjsseprovider2;
	}
	
	/**
	 * Reads the protocols that the default SSL context enables on an unconnected socket and
	 * returns a copy of them. If the protocol list is null or any step throws, the fixed pair
	 * SSLv3/TLSv1 is returned instead.
	 */
	static String[] getDefaultEnabledProtocols() {
		try {
			final SocketFactory factory = SSLContext.getDefault()
					.getSocketFactory();
			final SSLSocket socket = (SSLSocket) factory.createSocket();
			try {
				if (socket.getEnabledProtocols() == null) {
					socket.close();
					return new String[] { "SSLv3", "TLSv1" };
				}
				return socket.getEnabledProtocols().clone();
			} finally {
				socket.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new String[] { "SSLv3", "TLSv1" };
	}

	/**
	 * Retrieves the content of an entity as a String. Performs no line-break
	 * replacements.
	 * 
	 * @param entity
	 *            The entity whose content is to be retrieved.
	 * @param uri
	 *            The URI from which the entity was retrieved. Used for
	 *            diagnostic purposes only.
	 * @return The entity's content as a string.
	 * @throws MojoExecutionException
	 *             The content could not be retrieved.
	 */
	static String getEntityAsString(HttpEntity entity,
			URI uri) throws MojoExecutionException {
		final StringBuilder buf = new StringBuilder();
		// The charset is resolved before the stream is opened, so an unsupported or missing
		// content type fails the build without touching the body.
		final Charset charset = getEntityCharset(entity, uri);
		final InputStream stream;
		try {
			stream = entity.getContent();
		} catch (IOException e) {
			throw new MojoExecutionException(
					 "Error starting to read from "
							+ uri, e);
		}

		// The byte stream is decoded with the entity's charset, or the platform default when none
		// is declared, and buffered to cut down on small reads.
		final Reader reader = new InputStreamReader(new BufferedInputStream(
				stream), charset);
		try {
			MfpMavenAdapterPluginUtil.pipeEntityContentAsChars(buf, reader, uri);
		} finally {
			try {
				// Closing the underlying stream releases the entity content; the wrapping reader
				// holds only buffers.
				stream.close();
			} catch (IOException e) {
				// ignore
			}
		}
		return buf.toString();
	}
	
	/**
	 * Retrieves and verifies the character set of an entity.
	 * 
	 * @param entity
	 *            The entity whose character set is to be retrieved.
	 * @param uri
	 *            The URI from which the entity was retrieved. Used for
	 *            diagnostic purposes only.
	 * @return The character set of the entity.
	 * @throws MojoExecutionException
	 *             A character set could not be retrieved, or a supported content
	 *             type could not be detected.
	 */
	static Charset getEntityCharset(HttpEntity entity, URI uri)
			throws MojoExecutionException {
		final ContentType contentType;
		try {
			contentType = ContentType.get(entity);
		} catch (UnsupportedCharsetException e) {
			throw new MojoExecutionException("The output of "
					+ uri + " is in charset " + e.getCharsetName()
					+ ", which is unsupported.", e);
		}
		if (contentType == null) {
			throw new MojoExecutionException(
					"The output of "
							+ uri
							+ " does not specify a 'Content-Type' header.");
		}
		final String mimeType = contentType.getMimeType();
		// Accepts any MIME type ending in "/xml" or "/json". For example, "text/xml" and
		// "application/json" pass, while "text/html" fails the build with the type in the message.
		if (mimeType == null
				|| (!mimeType.endsWith("/xml") && !mimeType.endsWith("/json"))) {
			throw new MojoExecutionException("The output of "
					+ uri + " is of type " + mimeType
					+ ", which is unsupported. Expected an output of type"
							+ " text/xml or application/xml or application/json.");
		}
		Charset charset = contentType.getCharset();
		// With no charset parameter, e.g. "application/xml" alone, the text is decoded with the
		// JVM's default charset.
		if (charset == null) {
			// Fall back to the platform default charset.
			charset = Charset.defaultCharset();
		}
		return charset;
	}
	
	/**
	 * Converts the contents of a File to a String concatenating all lines after reading
	 * them with UTF-8 encoding.
	 * 
	 * @param file
	 *            The File to be read
	 * @return The whole content of the file as a String
	 * @throws IOException
	 */
	static String getFileContentAsStringUTF8(File file) throws IOException{
		Path path=Paths.get(file.getAbsolutePath());
		// Reads as UTF-8 and throws on bytes that are not valid in that encoding.
		List<String> lines=Files.readAllLines(path, Charset.forName(UTF_8));
		StringBuilder sb=new StringBuilder();
		for(String line:lines){
			// Lines are joined with no separator, so a file holding "a" and "b" on two lines
			// yields "ab".
			sb.append(line);
		}
		return sb.toString();
	}
}
