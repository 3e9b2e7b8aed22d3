/*
 * Servlet filter that sends each request through a pluggable security interceptor obtained from
 * PushDependencyServiceFactory. init fetches the interceptor, hands it the filter config and
 * authorization properties read from JNDI, then builds the shared exclusion list. doFilter calls
 * verify only for requests that skipVerification does not exempt, either through the exclusion
 * list or the Safari check. When no interceptor is available, every request passes straight
 * through. Both static fields are written by init and read on every request.
 */
package com.ibm.mfp.push.server.rest;

import com.ibm.mfp.push.server.common.PushJNDIUtils;
import com.ibm.mfp.push.server.common.Utils;
import com.ibm.mfp.push.server.extensions.spi.PushDependencyServiceException;
import com.ibm.mfp.push.server.extensions.spi.PushDependencyServiceFactory;
import com.ibm.mfp.push.server.extensions.spi.PushSecurityConstants;
import com.ibm.mfp.push.server.extensions.spi.PushSecurityPluginException;
import com.ibm.mfp.push.server.extensions.spi.PushServerSecurityInterceptor;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityFilter implements Filter, PushSecurityConstants {

	/**
	 * Path suffixes that bypass verification. The field is static, so all instances share it. init
	 * fills it from the comma-separated JNDI property plus three built-in entries, and
	 * skipVerification reads it on each request.
	 */
	private static List<String> exclusionUris = new ArrayList<String>();

	private static String COMMA_SEPARATOR = ",";

	private static String HEALTH_CHECK_URL = "v1/health/status";

	private static String SWAGGER_URL = "v1/swagger.json";

	private static String BLUEMIX_HEALTH_CHECK_URL = "v1/health/healthcheck";

	private static PushWorksLogger logger = new PushWorksLogger(
			SecurityFilter.class, BaseLogger.MessagesBundles.CORE);

	/**
	 * Interceptor returned by PushDependencyServiceFactory in init. Null means there is no
	 * security plugin, and doFilter then forwards everything unchecked.
	 */
	private static PushServerSecurityInterceptor securityService = null;
	
	public void destroy() {
	}

	/**
	 * Security filter to intercept the requests and sends to
	 * securityInterceptor
	 * 
	 * @param request
	 * @param response
	 * @param chain
	 * @throws IOException
	 * @throws ServletException
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		final String SOURCEMETHOD = "doFilter()";
		logger.entering(SOURCEMETHOD );
		if (this.securityService == null) {
			logger.debug(SOURCEMETHOD, "security Entry point being null");
			chain.doFilter(request, response);
		} else if (!skipVerification(request)) {
			try {
				// A false result ends the request here: neither later filters nor the resource
				// run, and this filter writes no response of its own.
				if (!securityService.verify(request, response)) {
					logger.debug(SOURCEMETHOD, "Security check failed");
					return;
				}
				logger.debug(SOURCEMETHOD, "Security check passed");
				chain.doFilter(request, response);

			} catch(PushSecurityPluginException pluginEx) {
				// An error can only be sent while the response is uncommitted. If output was
				// already committed, the exception is absorbed and nothing more is sent. The cast
				// assumes an HTTP response.
				if (!response.isCommitted()) {
					HttpServletResponse httpServletResponse = (HttpServletResponse) response;
					httpServletResponse.sendError(500, pluginEx.getMessage());
				}
			}
		} else {
			chain.doFilter(request, response);
		}
		logger.exiting(SOURCEMETHOD);
	}

	/**
	 * Initializer for the security filter
	 * 
	 * @param fConfig
	 * @throws ServletException
	 */
	@Override
	public void init(FilterConfig fConfig) throws ServletException {

		final String SOURCEMETHOD = "init()";
		logger.entering(SOURCEMETHOD);

		try {
			logger.debug(SOURCEMETHOD, "Initializing the security filter");
			// This runs before the exclusion list is built. A PushDependencyServiceException
			// becomes a ServletException and aborts init, so no exclusions are added.
			this.securityService = PushDependencyServiceFactory
					.getSecurityService();
			if (this.securityService != null) {
				securityService.setParameter("pw.security.filter.config", fConfig);
				// getSecurityServiceProp may throw IllegalStateException. It is not caught here,
				// so it also aborts filter initialisation.
				securityService.init(fConfig.getServletContext(), getSecurityServiceProp(fConfig.getServletContext()));
			}
		} catch (PushDependencyServiceException e) {
			throw new ServletException(e);
		}

		// Get context path
		String pContextPath = fConfig.getServletContext().getContextPath();

		// Investigate if exclusion Uris is set in JNDI
		String excludeUrisProp = (String) PushJNDIUtils.getJNDIPropertyObject("mfp.push.authorization.exclusions", pContextPath,
				null, Logger.getLogger(PushWorksBootstrap.class.getName()));

		// Entries come from a plain comma split without trimming, so "v1/apps, v1/tags" yields
		// "v1/apps" and " v1/tags" with a leading space. A non-empty property replaces the list;
		// otherwise the existing static list is kept.
		if (excludeUrisProp != null && excludeUrisProp.length() > 0) {
			exclusionUris = new ArrayList<String>(Arrays.asList(excludeUrisProp.split(COMMA_SEPARATOR)));
		}

		// The built-in endpoints are appended after the configured ones, so they are excluded
		// whether or not the property is set.
		exclusionUris.add(HEALTH_CHECK_URL);
		exclusionUris.add(SWAGGER_URL);
		exclusionUris.add(BLUEMIX_HEALTH_CHECK_URL);

		logger.exiting(SOURCEMETHOD);
	}

	/**
	 * Returns an empty Properties when no authorization server URL is configured, and the
	 * interceptor then receives that as its configuration. The URL is looked up twice: once to
	 * test for it and once to store it.
	 */
	private Properties getSecurityServiceProp(ServletContext servletContext) {
		Properties securityServiceConf = new Properties();
		String pContextPath = servletContext.getContextPath();
		try {
			String defaultDest = (String) PushJNDIUtils.getJNDIPropertyObject("mfp.push.authorization.server.url",
					pContextPath, null, Logger.getLogger(PushWorksBootstrap.class.getName()));
			if (defaultDest != null) {
				securityServiceConf.setProperty("mfp.push.authorization.server.url",
						(String) PushJNDIUtils.getJNDIPropertyObject("mfp.push.authorization.server.url", pContextPath, null,
								Logger.getLogger(PushWorksBootstrap.class.getName())));

				// Properties rejects null values, so a missing client id or secret throws. The
				// catch below then stops the initialisation.
				securityServiceConf
						.setProperty("mfp.push.authorization.client.id",
								(String) PushJNDIUtils
										.getJNDIPropertyObject("mfp.push.authorization.client.id",
												pContextPath, null,
												Logger.getLogger(PushWorksBootstrap.class.getName())));

				securityServiceConf.setProperty("mfp.push.authorization.client.secret", PushJNDIUtils
						.decode((String) PushJNDIUtils.getJNDIPropertyObject("mfp.push.authorization.client.secret",
								pContextPath, null,
								Logger.getLogger(PushWorksBootstrap.class.getName()))));

				// isPushAuth is optional and is stored only when present, unlike the client id and
				// secret.
				String pushValidate = (String) PushJNDIUtils.getJNDIPropertyObject("mfp.push.authorization.isPushAuth",
						pContextPath, null,
						Logger.getLogger(PushWorksBootstrap.class.getName()));
				if (pushValidate != null) {
					securityServiceConf.setProperty("mfp.push.authorization.isPushAuth", pushValidate);
				}
			}
		} catch (Exception ex) {
			// A failure after the server URL is set stops init rather than continuing with
			// partial properties.
			logger.debug(ex, "getSecurityServiceProp", "failure in setting security service config properties");
			// An empty set means the failure came before anything was stored, for example when the
			// first lookup throws. In that case the error is only logged and empty properties are
			// returned.
			if (!securityServiceConf.isEmpty()) {
				throw new IllegalStateException("failure in setting security service config properties", ex);
			}
		}

		return securityServiceConf;
	}

	/**
	 * Verify if a request should be skipped from having security verification
	 * done
	 * 
	 * @return
	 */
	private boolean skipVerification(ServletRequest request) {

		HttpServletRequest httpRequest = (HttpServletRequest) request;

		String userAgent = httpRequest.getHeader("User-Agent");
		logger.debug("skipVerification", "userAgent ----" + userAgent);
		String requestPath = getRequestPath(httpRequest);
		// Safari requests get a separate bypass, decided by Utils.checkIfSafari from the path and
		// HTTP method, before the exclusion list is checked.
		if (userAgent != null && userAgent.contains("Safari")) {
			if (Utils.checkIfSafari(requestPath, httpRequest.getMethod())) {
				return true;
			}
		}

		for (String anExclusionUri : exclusionUris) {
			// Matching is by suffix. With path "/push/v1/health/status", the entry
			// "v1/health/status" matches whatever the context path prefix is.
			if (requestPath.endsWith(anExclusionUri)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the path of the request as resolved by the container, without
	 * path parameters or query string
	 */
	private String getRequestPath(HttpServletRequest httpRequest) {
		// Concatenates context path, servlet path and path info, skipping null parts. For example,
		// "/push" + "/v1" + "/health/status" gives "/push/v1/health/status".
		StringBuilder path = new StringBuilder();
		if (httpRequest.getContextPath() != null) {
			path.append(httpRequest.getContextPath());
		}
		if (httpRequest.getServletPath() != null) {
			path.append(httpRequest.getServletPath());
		}
		if (httpRequest.getPathInfo() != null) {
			path.append(httpRequest.getPathInfo());
		}
		return path.toString();
	}
}
