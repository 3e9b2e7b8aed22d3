/*
 * Static helpers that subclasses chain to call the administration REST services. createHttpClient
 * builds one client from the connection parameters, and getRESTURI resolves an encoded path and
 * query against the endpoint. The get...Response methods send a request through getResponse, which
 * adds Basic credentials and turns every status outside 200–299 into a RESTException. The pipe and
 * get...AsString methods then read the successful entity as characters or bytes. A returned
 * response stays open so its entity can be read, and closeResponse releases it afterwards.
 */
package com.ibm.mfp.admin.restclient;

import com.ralsalor.common.constants.CommonConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Base of the REST client classes of the administration services: the HTTP client, request
 * URIs, the requests with preemptive Basic authentication and status checks, and the reading of
 * response entities as XML (optionally validated against a schema), plain text or bytes.
 */
public abstract class RESTClient {

    /**
     * Create the HTTP client for the given connection parameters. A timeout that is not given
     * defaults to the overall timeout. Without secure mode, any server certificate is accepted.
     */
    public static CloseableHttpClient createHttpClient(ConnectionParams cp) {
        // The connect, socket and connection-request timeouts each fall back to the overall one.
        // With an overall 2.5 s, a connect timeout of -1 becomes 2500 ms while 0.1 becomes 100 ms.
        // If the overall timeout is negative too, -1 reaches RequestConfig, which HttpClient
        // treats as its system default.
        RequestConfig.Builder config = RequestConfig.custom();
        int timeout = convertTimeoutToMilliseconds(cp.getTimeout());
        config.setConnectTimeout(timeoutOrDefault(cp.getConnectTimeout(), timeout));
        config.setSocketTimeout(timeoutOrDefault(cp.getSocketTimeout(), timeout));
        config.setConnectionRequestTimeout(timeoutOrDefault(cp.getConnectionRequestTimeout(), timeout));
        HttpClientBuilder builder = HttpClientBuilder.create().setDefaultRequestConfig(config.build());
        // NoopHostnameVerifier also skips the host name check, so a certificate issued for another
        // host is accepted as well. In secure mode the builder keeps its default socket factory.
        if (!cp.getSecure()) {
            try {
                SSLContext context = SSLContexts.custom().loadTrustMaterial(null, (chain, authType) -> true).build();
                builder.setSSLSocketFactory(new SSLConnectionSocketFactory(context, NoopHostnameVerifier.INSTANCE));
            } catch (GeneralSecurityException e) {
                // loadTrustMaterial and build declare checked security exceptions, which are
                // rethrown unchecked, so callers see a RuntimeException.
                throw new RuntimeException(e);
            }
        }
        return builder.build();
    }

    /**
     * Only a negative value counts as not given; 0 is kept and becomes 0 ms, which HttpClient
     * reads as no limit.
     */
    private static int timeoutOrDefault(double seconds, int defaultMillis) {
        return seconds >= 0 ? convertTimeoutToMilliseconds(seconds) : defaultMillis;
    }

    /**
     * Convert a timeout in seconds to milliseconds. A negative value (no timeout given) gives -1.
     */
    protected static int convertTimeoutToMilliseconds(double seconds) {
        if (seconds < 0)
            return -1;
        // Rounding up keeps a small positive value from becoming 0: 0.0004 s is 0.4 ms, and ceil
        // gives 1 ms rather than the 0 that means no limit. 1.5 s gives 1500, and values past the
        // int range end at Integer.MAX_VALUE.
        return (int) Math.min(Math.ceil(seconds * 1000), Integer.MAX_VALUE);
    }

    /**
     * Whether the tool runs in a development environment (system property wlDevEnv set).
     */
    public static boolean inDevelopmentEnvironment() {
        return CommonConstants.isRunningFromDevelopment();
    }

    /**
     * The validation mode to use: the given one, or "none" when none is given.
     */
    protected static String getDefaultedXMLValidationMode(String xmlValidation) {
        return xmlValidation != null ? xmlValidation : "none";
    }

    /** Encode a value as one segment of a URI path. */
    protected static String encodeForURLPath(String s) {
        // URLEncoder uses form encoding, where a space becomes '+', but in a path '+' is a literal
        // plus, so it is rewritten as %20. A literal '+' in the input is already %2B and stays as
        // it is. '/' becomes %2F, so the value stays one segment: 'a b/c' gives 'a%20b%2Fc'.
        return encodeForQueryParameter(s).replace("+", "%20");
    }

    /** Encode a value of a query parameter. */
    protected static String encodeForQueryParameter(String s) {
        // The value is taken as UTF-8 bytes and percent-encoded; letters, digits and . - * _ stay
        // as they are, and a null value throws NullPointerException.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Join query strings, skipping null ones; null if all are null. */
    protected static String combineQueryParameters(String... queries) {
        // Nulls are skipped without leaving stray separators: ('a=1', null, 'b=2') gives
        // 'a=1&b=2'. With no arguments or only nulls the result is null, which getRESTURI reads as
        // no query.
        String result = null;
        for (String query : queries) {
            if (query != null)
                result = result == null ? query : result + "&" + query;
        }
        return result;
    }

    /**
     * The URI of a REST service: the endpoint (base URL of the administration services), the
     * service path relative to it (already encoded), and the query (already encoded), or null.
     */
    protected static URI getRESTURI(String endpoint, String path, String query) throws RESTException {
        String base = endpoint.endsWith("/") ? endpoint : endpoint + "/";
        try {
            // Path and query are resolved as they stand, and toURI keeps their escapes; a
            // character not allowed in a URI, such as a raw space, makes toURI fail.
            return new URL(new URL(base), path + (query != null ? "?" + query : "")).toURI();
        } catch (IOException | URISyntaxException e) {
            // MalformedURLException from the URL constructors is an IOException, so one catch
            // covers both a bad endpoint and bad URI syntax.
            throw new RESTException("Invalid URL " + base + path + ": " + e.getMessage(), e);
        }
    }

    /**
     * The four method helpers differ only in the request object. Each sends the optional Accept
     * media type and returns the open 2xx response from getResponse.
     */
    protected static CloseableHttpResponse getGETResponse(URI uri, String mediaType, CloseableHttpClient client, ConnectionParams cp)
            throws RESTException {
        return getResponse(new HttpGet(uri), mediaType, client, cp);
    }

    protected static CloseableHttpResponse getDELETEResponse(URI uri, String mediaType, CloseableHttpClient client, ConnectionParams cp)
            throws RESTException {
        return getResponse(new HttpDelete(uri), mediaType, client, cp);
    }

    protected static CloseableHttpResponse getPOSTResponse(URI uri, HttpEntity entity, String mediaType, CloseableHttpClient client,
            ConnectionParams cp) throws RESTException {
        return getResponse(withEntity(new HttpPost(uri), entity), mediaType, client, cp);
    }

    protected static CloseableHttpResponse getPUTResponse(URI uri, HttpEntity entity, String mediaType, CloseableHttpClient client,
            ConnectionParams cp) throws RESTException {
        return getResponse(withEntity(new HttpPut(uri), entity), mediaType, client, cp);
    }

    /** POST the contents of a file as the request body. */
    protected static CloseableHttpResponse getPOSTFileResponse(URI uri, File file, String mediaType, CloseableHttpClient client,
            ConnectionParams cp) throws RESTException {
        // mediaType is the Accept value, not the body's type, which is always
        // application/octet-stream here. FileEntity reads the file while the request is written,
        // so the file must still exist then.
        return getPOSTResponse(uri, new FileEntity(file, ContentType.APPLICATION_OCTET_STREAM), mediaType, client, cp);
    }

    /** POST a file as the multipart/form-data part partName, together with text fields. */
    protected static CloseableHttpResponse getPOSTFileResponse(URI uri, File file, String partName, Map<String, String> fields,
            String mediaType, CloseableHttpClient client, ConnectionParams cp) throws RESTException {
        // The file part takes the file's name as its filename. Each field is added as a UTF-8
        // text/plain part in the map's iteration order, and an empty map sends only the file.
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.addBinaryBody(partName, file);
        for (Map.Entry<String, String> field : fields.entrySet())
            builder.addTextBody(field.getKey(), field.getValue(), ContentType.create("text/plain", StandardCharsets.UTF_8));
        return getPOSTResponse(uri, builder.build(), mediaType, client, cp);
    }

    private static HttpRequestBase withEntity(HttpEntityEnclosingRequestBase request, HttpEntity entity) {
        request.setEntity(entity);
        return request;
    }

    /**
     * Send a request, with preemptive Basic authentication if a user is given, and check the
     * status: 401 and 403 get their own messages, other codes of 300 and above or below 200 fail
     * with the status line and the response body.
     */
    private static CloseableHttpResponse getResponse(HttpRequestBase request, String mediaType, CloseableHttpClient client,
            ConnectionParams cp) throws RESTException {
        URI uri = request.getURI();
        // With a null mediaType no Accept header is set, and the server picks the format.
        if (mediaType != null)
            request.setHeader("Accept", mediaType);
        // A new context per request keeps one call's credentials and auth cache out of later calls
        // on the same client.
        HttpClientContext context = HttpClientContext.create();
        if (cp.getUser() != null) {
            // A BasicScheme in the auth cache for the target host makes HttpClient send the
            // Authorization header with the first request instead of waiting for a 401 challenge.
            // A null password is sent as empty.
            HttpHost target = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
            CredentialsProvider credentials = new BasicCredentialsProvider();
            credentials.setCredentials(new AuthScope(target.getHostName(), target.getPort()),
                    new UsernamePasswordCredentials(cp.getUser(), cp.getPassword() != null ? cp.getPassword() : ""));
            AuthCache authCache = new BasicAuthCache();
            authCache.put(target, new BasicScheme());
            context.setCredentialsProvider(credentials);
            context.setAuthCache(authCache);
        }
        CloseableHttpResponse response;
        try {
            // Connection failures and timeouts surface as IOException; no response exists then, so
            // nothing is left to close.
            response = client.execute(request, context);
        } catch (IOException e) {
            throw new RESTException("Error accessing " + uri + ": " + e.getMessage(), e);
        }
        int status = response.getStatusLine().getStatusCode();
        // Only 200–299 returns, with the response still open. A 3xx that reaches this point counts
        // as an error.
        if (status >= 200 && status < 300)
            return response;
        String statusLine = response.getStatusLine().toString();
        String body = "";
        // The body is read before the finally closes the response, because closing releases its
        // stream. If reading fails, body stays empty.
        try {
            if (response.getEntity() != null)
                body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            // the status alone is reported
        } finally {
            closeResponse(response);
        }
        // 401 and 403 leave the body out of the message. Other codes add it on a new line after
        // the status line, e.g. 'Error accessing <uri>: HTTP/1.1 500 Internal Server Error'
        // followed by the server's text.
        if (status == 401)
            throw new RESTException("Wrong user name or password accessing " + uri, statusLine);
        if (status == 403)
            throw new RESTException("User '" + cp.getUser() + "' is not authorized to access " + uri, statusLine);
        throw new RESTException("Error accessing " + uri + ": " + statusLine + (body.isEmpty() ? "" : "\n" + body), statusLine);
    }

    /**
     * A close failure is ignored, so cleanup never replaces an exception or result already under
     * way.
     */
    protected static void closeResponse(CloseableHttpResponse response) {
        try {
            response.close();
        } catch (IOException e) {
            // nothing more to release
        }
    }

    /**
     * The charset parameter of Content-Type wins, otherwise UTF-8 is used: 'text/plain;
     * charset=ISO-8859-1' gives ISO-8859-1, while plain 'application/xml' gives UTF-8.
     */
    private static Charset getCharset(HttpEntity entity) {
        ContentType type = ContentType.get(entity);
        return type != null && type.getCharset() != null ? type.getCharset() : StandardCharsets.UTF_8;
    }

    private static Reader openEntity(HttpEntity entity, URI uri) throws RESTException {
        // A null entity, as in a response without a body, is reported as missing data instead of
        // failing later with NullPointerException. The returned reader wraps the live content
        // stream, and the caller must close it.
        if (entity == null)
            throw new RESTException("Response from " + uri + " contains no data");
        try {
            return new InputStreamReader(entity.getContent(), getCharset(entity));
        } catch (IOException e) {
            throw new RESTException("Error starting to read from " + uri, e);
        }
    }

    /**
     * Copy the XML entity to the destination. With a schema resource, the XML is validated
     * against that schema while it is copied.
     */
    protected static void pipeXMLEntity(Appendable destination, HttpEntity entity, URI uri, String schemaResource)
            throws RESTException, IOException {
        Reader reader = openEntity(entity, uri);
        try {
            if (schemaResource == null) {
                pipeChars(reader, destination, uri);
                return;
            }
            // The schema is loaded again on every call, before any character is copied, so a
            // missing or broken schema leaves the destination untouched.
            Schema schema = loadSchema(schemaResource);
            try {
                // the parser reads the entity to its end, so the tee copies all of it
                schema.newValidator().validate(new StreamSource(new TeeReader(reader, destination)));
            } catch (TeeWriteException e) {
                // This catch comes before SAXException, so the exception wrapped in
                // TeeWriteException is rethrown as itself rather than reported as a schema
                // mismatch. After any failure the destination may already hold part of the
                // document.
                throw e.getWrappedException();
            } catch (SAXException e) {
                throw new RESTException("Response from " + uri + " does not match the schema " + schemaResource + ": " + e.getMessage(), e);
            }
        } finally {
            reader.close();
        }
    }

    protected static void pipeXMLEntity(File destination, HttpEntity entity, URI uri, String schemaResource)
            throws RESTException, IOException {
        // The file is created or truncated before the response is read. It is written as UTF-8
        // whatever charset the response declared, and a partial file remains after a failure.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(destination), StandardCharsets.UTF_8)) {
            pipeXMLEntity(out, entity, uri, schemaResource);
        }
    }

    /**
     * Appending to a StringBuilder never throws, so an IOException caught here comes from reading
     * or closing the entity.
     */
    protected static String getXMLEntityAsString(HttpEntity entity, URI uri, String schemaResource) throws RESTException {
        StringBuilder result = new StringBuilder();
        try {
            pipeXMLEntity(result, entity, uri, schemaResource);
        } catch (IOException e) {
            throw new RESTException("Error reading from " + uri, e);
        }
        return result.toString();
    }

    private static Schema loadSchema(String schemaResource) throws RESTException {
        // getResource on the class loader takes a path from the classpath root, without a leading
        // slash, and gives null for a missing resource.
        URL url = RESTClient.class.getClassLoader().getResource(schemaResource);
        if (url == null)
            throw new RESTException("XML schema " + schemaResource + " not found");
        try {
            return SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(url);
        } catch (SAXException e) {
            throw new RESTException("Cannot load XML schema " + schemaResource + ": " + e.getMessage(), e);
        }
    }

    protected static void pipePlainTextEntity(Appendable destination, HttpEntity entity, URI uri) throws RESTException, IOException {
        try (Reader reader = openEntity(entity, uri)) {
            pipeChars(reader, destination, uri);
        }
    }

    protected static void pipePlainTextEntity(File destination, HttpEntity entity, URI uri) throws RESTException, IOException {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(destination), StandardCharsets.UTF_8)) {
            pipePlainTextEntity(out, entity, uri);
        }
    }

    protected static String getPlainTextEntityAsString(HttpEntity entity, URI uri) throws RESTException {
        StringBuilder result = new StringBuilder();
        try {
            pipePlainTextEntity(result, entity, uri);
        } catch (IOException e) {
            throw new RESTException("Error reading from " + uri, e);
        }
        return result.toString();
    }

    private static void pipeChars(Reader reader, Appendable destination, URI uri) throws RESTException, IOException {
        // Chunks of up to 4096 chars are appended until read returns -1; a return of 0 appends
        // nothing and loops again.
        char[] buffer = new char[4096];
        for (;;) {
            int n;
            try {
                // Read errors become a RESTException naming the URI, while write errors on the
                // destination stay IOException, so callers can tell which side failed.
                n = reader.read(buffer);
            } catch (IOException e) {
                throw new RESTException("Error reading from " + uri, e);
            }
            if (n < 0)
                break;
            destination.append(java.nio.CharBuffer.wrap(buffer, 0, n));
        }
        // The flush pushes buffered chars through a Writer, such as the OutputStreamWriter of the
        // file variants. A StringBuilder is not Flushable and is skipped.
        if (destination instanceof java.io.Flushable)
            ((java.io.Flushable) destination).flush();
    }

    /** Copy the bytes of an entity's content stream to the destination. */
    protected static void pipeEntityContentAsBytes(OutputStream destination, InputStream stream, URI uri)
            throws RESTException, IOException {
        // The same loop as pipeChars, but for bytes. The caller owns both streams, and the
        // destination is flushed but not closed.
        byte[] buffer = new byte[4096];
        for (;;) {
            int n;
            try {
                n = stream.read(buffer);
            } catch (IOException e) {
                throw new RESTException("Error reading from " + uri, e);
            }
            if (n < 0)
                break;
            destination.write(buffer, 0, n);
        }
        destination.flush();
    }

    /** Parse an XML document and return its root element. */
    public static Element convertStringToDOMRootElement(String xml) throws RESTException {
        try {
            // External general and parameter entities and external DTD loading are turned off, so
            // parsing uses only the given text. The factory is not namespace-aware, so element
            // names keep any prefix.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new RESTException("Invalid XML response: " + e.getMessage() + "\n" + xml, e);
        }
    }
}
