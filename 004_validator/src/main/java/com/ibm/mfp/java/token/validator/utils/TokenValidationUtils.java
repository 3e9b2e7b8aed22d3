package com.ibm.mfp.java.token.validator.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.mfp.java.token.validator.TokenIntrospectionData;
import com.ibm.mfp.java.token.validator.TokenValidationException;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Utility class that provide various methods such as json to map conversion, json to {@link TokenIntrospectionData}
 * conversion, etc.
 *
 */
public class TokenValidationUtils {

    private static final String BEARER = "Bearer";
    private static ObjectMapper mapper;
    private static CloseableHttpClient httpClient;
    private static final Logger logger = Logger.getLogger(TokenValidationUtils.class.getName());


    /***
     * Singleton ObjectMapper for Jackson parsing of JSON requests/responses.
     */
    public static ObjectMapper getMapper() {
        // Created on first use and then shared by every parse.
        if (mapper == null) {
            mapper = new ObjectMapper();
        }
        return mapper;
    }

    /*
     * Build HTTP Client to submit requests to authorization server APIs.
     */
    private static CloseableHttpClient buildHttpClient() throws KeyStoreException,
            NoSuchAlgorithmException,
            KeyManagementException {
        SSLContextBuilder builder = new SSLContextBuilder();
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
        cm.setMaxTotal(1000);
        // The per-route limit equals the total, so a single authorization server can use the whole
        // pool of 1000.
        cm.setDefaultMaxPerRoute(1000);
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(builder.build());
        return HttpClients.custom().setSSLSocketFactory(sslsf).setConnectionManager(cm).build();
    }

    /**
     * Helper method to communicate with OAuth server's token introspection endpoint.
     *
     * @return a {@link String} response from authorization server
     * @throws TokenValidationException
     * @throws IOException
     */
    public static String makePostRequest(String path,
                                         Map<String, String> headers,
                                         List<BasicNameValuePair> formParams) throws TokenValidationException, IOException {

        // The client is built on first use and reused after that; if building fails, the field
        // stays null and the next call tries again.
        synchronized (TokenValidationUtils.class) {
            if (httpClient == null) {
                try {
                    httpClient = buildHttpClient();
                } catch (Exception e) {
                    throw new TokenValidationException(
                            "Unable to create SSL HttpClient for sending requests to authorization server, reason : " + e.getLocalizedMessage(),
                            e);
                }
            }
        }

        HttpPost httpPost = new HttpPost(path);
        // setHeader replaces any earlier header of the same name.
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            httpPost.setHeader(key, value);
        }
        httpPost.setEntity(new UrlEncodedFormEntity(formParams));
        HttpResponse resp = httpClient.execute(httpPost);
        int status = resp.getStatusLine().getStatusCode();
        HttpEntity responseEntity = null;
        try {
            responseEntity = resp.getEntity();
            String body = (responseEntity != null) ? EntityUtils.toString(responseEntity) : null;
            // A 200 with no entity counts as a failure too, and the error keeps the status for the
            // caller.
            if ((body == null) || (status != 200)) {
                String msg = "Unsuccessful request to Authorization Server, server responded with status code: " + status
                        + " and body : " + body
                        + ", check the Authorization URL: " + path;
                logger.warning(msg);
                throw new TokenValidationException(msg, status);
            }
            return body;
        } finally {
            if (responseEntity != null) {
                EntityUtils.consume(responseEntity);
            }

        }
    }

    public static String buildPath(String root, String path) {
        // Only one trailing slash is removed: root "srv/mfp/" and path "introspection" give
        // "srv/mfp/az/v1/introspection".
        String trimmedRoot = root.endsWith("/") ? root.substring(0, root.length() - 1) : root;
        return trimmedRoot + "/az/v1/" + path;
    }

    /**
     * Provides an access token or authorization header.
     * Based on flag <a>authHeaderToToken<a> it returns the other.
     *
     * @param accessTokenOrAuthHeader <a>abc.xyz.pqr<a> or '<a>Bearer abc.xyz.pqr<a>'
     * @param authHeaderToToken       when <a>true<a> convery authorization header to access token and vice versa.
     */
    public static String toggleAccessTokenAndAuthHeader(String accessTokenOrAuthHeader, boolean authHeaderToToken) {
        if (authHeaderToToken) //Auth header to token
        {
            // This drops the first six characters, the length of "Bearer", without checking them,
            // then trims the separating space: "Bearer abc.xyz.pqr" gives "abc.xyz.pqr".
            return accessTokenOrAuthHeader.substring(BEARER.length()).trim();
        } else //token to auth header
        {
            return BEARER + " " + accessTokenOrAuthHeader;
        }
    }

    /**
     * Convert json {@link String} to {@link TokenIntrospectionData}.
     *
     * @throws IOException
     */
    public static TokenIntrospectionData toTokenIntrospectionData(String entity) throws IOException {
        Map<String, Object> map = toMap(entity);
        // Jackson reads a JSON integer as Integer when it fits in an int and as Long otherwise, so
        // 3600 arrives as Integer and 5000000000 as Long; both are widened to long here. An inactive
        // token's answer may be just {"active":false}, with no exp: it is left 0.
        Object expObject = map.remove("exp");
        long exp = 0;
        if (expObject instanceof Integer) {
            exp = new Long((Integer) expObject).longValue();
        } else if (expObject != null) {
            exp = (Long) expObject;
        }
        // Removing scope, exp and active leaves only the extra claims in the map that becomes the
        // additional data.
        String scope = (String)map.remove("scope");
        // The response must carry active as a JSON boolean.
        boolean active = (Boolean) map.remove("active");

        TokenIntrospectionData result = new TokenIntrospectionData(scope, exp, active);
        //Adds the remaining keys to additional data (note that scope, exp and active were removed)
        result.setData(map);

        return result;
    }

    /**
     * Convert json {@link String} to {@link Map}.
     *
     * @throws IOException
     */
    public static Map<String, Object> toMap(String entity) throws IOException {
        return getMapper().readValue(entity, Map.class);
    }

}
