package com.ibm.mfp.push.server.security.plugin;

import com.ibm.mfp.java.token.validator.TokenIntrospectionData;
import com.ibm.mfp.java.token.validator.TokenValidationException;
import com.ibm.mfp.java.token.validator.utils.TokenValidationUtils;
import com.ibm.mfp.push.server.extensions.spi.PushSecurityConstants;
import com.ibm.mfp.push.server.extensions.spi.PushSecurityPluginException;
import com.ibm.mfp.push.server.extensions.spi.PushServerSecurityInterceptor;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.message.BasicNameValuePair;

/**
 * Security plug-in checking the bearer token of each request with the introspection endpoint of the
 * authorization server (mfp.push.authorization.server.url), signed in as the push server's
 * confidential client (mfp.push.authorization.client.id and .secret). An active token passes and
 * hands the resources the device and the user it was issued for: its claims device_id and sub become
 * the request attributes pushDeviceId and pushUser. A request without a token, or with an inactive
 * one, is answered 401; one whose token lacks a scope of the request's operation, 403. With
 * mfp.push.authorization.isPushAuth false no request is checked.
 */
public class OAuthSecurityPlugin implements PushServerSecurityInterceptor, PushSecurityConstants {

	private static final PushWorksLogger LOGGER = new PushWorksLogger(OAuthSecurityPlugin.class, BaseLogger.MessagesBundles.CORE);
	private static final String BEARER = "Bearer ";

	private String introspectionUrl;
	private String clientAuthorization;
	private boolean enforced;

	@Override
	public void init(ServletContext context, Properties config) throws PushSecurityPluginException {
		String serverUrl = config.getProperty(TOKEN_VALIDATION_ENDPOINT);
		if (serverUrl == null || serverUrl.isEmpty()) {
			throw new PushSecurityPluginException(TOKEN_VALIDATION_ENDPOINT + " is not set");
		}
		introspectionUrl = TokenValidationUtils.buildPath(serverUrl, "introspection");
		String client = config.getProperty(TOKEN_VALIDATION_ENDPOINT_CLIENTID) + ":" + config.getProperty(TOKEN_VALIDATION_ENDPOINT_SECRET);
		clientAuthorization = "Basic " + Base64.encodeBase64String(client.getBytes(StandardCharsets.UTF_8));
		enforced = !"false".equalsIgnoreCase(config.getProperty(TOKEN_PUSH_VALIDATION));
	}

	@Override
	public boolean verify(ServletRequest request, ServletResponse response) throws PushSecurityPluginException {
		if (!enforced) {
			return true;
		}
		String header = ((HttpServletRequest) request).getHeader("Authorization");
		if (header == null || !header.startsWith(BEARER)) {
			return refuse(response, HttpServletResponse.SC_UNAUTHORIZED, "no bearer token");
		}
		TokenIntrospectionData token;
		try {
			String answer = TokenValidationUtils.makePostRequest(introspectionUrl,
					Collections.singletonMap("Authorization", clientAuthorization),
					Collections.singletonList(new BasicNameValuePair("token", TokenValidationUtils.toggleAccessTokenAndAuthHeader(header, true))));
			token = TokenValidationUtils.toTokenIntrospectionData(answer);
		} catch (TokenValidationException | IOException e) {
			throw new PushSecurityPluginException("The token could not be checked: " + e.getMessage(), e);
		}
		if (!token.isActive()) {
			return refuse(response, HttpServletResponse.SC_UNAUTHORIZED, "inactive token");
		}
		if (!Arrays.asList(String.valueOf(token.getScope()).split(" ")).containsAll(scopesOf((HttpServletRequest) request))) {
			return refuse(response, HttpServletResponse.SC_FORBIDDEN, "insufficient scope");
		}
		Map<String, Object> claims = token.getData();
		if (claims.get("device_id") != null) {
			request.setAttribute(PUSH_DEVICEID, String.valueOf(claims.get("device_id")));
		}
		if (claims.get("sub") != null) {
			request.setAttribute(PUSH_USER, String.valueOf(claims.get("sub")));
		}
		return true;
	}

	/**
	 * The scopes the resources document for the request's operation: apps.read or apps.write for
	 * apps/, else {@code push.application.<applicationId>} and {@code <area>.read} or {@code .write},
	 * the area being apps, settings, the platformConf of {@code settings/<platformConf>}, devices,
	 * tags, subscriptions, messages or webhooks. GET reads, the other methods write.
	 */
	private static List<String> scopesOf(HttpServletRequest request) {
		String[] path = String.valueOf(request.getPathInfo()).split("/");
		String access = "GET".equals(request.getMethod()) ? ".read" : ".write";
		if (path.length < 3) {
			return Collections.singletonList("apps" + access);
		}
		String area = path.length < 4 ? "apps" : path.length > 4 && "settings".equals(path[3]) ? path[4] : path[3];
		return Arrays.asList("push.application." + path[2], area + access);
	}

	private boolean refuse(ServletResponse response, int status, String reason) throws PushSecurityPluginException {
		LOGGER.debug("verify", "Request refused: " + reason);
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		httpResponse.setHeader("WWW-Authenticate", "Bearer");
		try {
			httpResponse.sendError(status, reason);
		} catch (IOException e) {
			throw new PushSecurityPluginException(e);
		}
		return false;
	}

	@Override
	public void setParameter(String key, Object value) {
	}
}
