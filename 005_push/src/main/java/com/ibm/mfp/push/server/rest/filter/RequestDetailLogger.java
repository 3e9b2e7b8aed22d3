/*
 * Filter that, if debug logging was enabled at init, logs each request's URL, method, remote
 * address, content details and headers. It also logs the JVM thread count with a running request
 * number and the time spent in the rest of the chain. Otherwise it only forwards the request.
 */
package com.ibm.mfp.push.server.rest.filter;

import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class RequestDetailLogger implements Filter {

	private static final PushWorksLogger logger = new PushWorksLogger(RequestDetailLogger.class,
			BaseLogger.MessagesBundles.CORE);

	/**
	 * Running total of logged requests across all instances. It is incremented only under the
	 * class lock and only while logging is enabled.
	 */
	public static int requestCount = 0;

	/**
	 * Set in init from the debug level. Later level changes have no effect until the filter is
	 * initialised again.
	 */
	boolean enableFilter = false;

	@Override
	public void destroy() {
		this.enableFilter = false;
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {

		// Taken before the enable check, so the elapsed time covers this filter's own logging as
		// well as the downstream chain.
		long start = System.currentTimeMillis();
		final String SOURCEMETHOD = "doFilter()";
		logger.entering(SOURCEMETHOD);
		if (this.enableFilter) {
			int count;
			// The increment and read happen under the lock so concurrent requests each get a
			// distinct number. count keeps this request's value for the log line.
			synchronized (RequestDetailLogger.class) {
				count = ++requestCount;
			}
			ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
			logger.debug(SOURCEMETHOD, " Thread count : " + mxBean.getThreadCount() + "   Request :  " + count);
			HttpServletRequest request = (HttpServletRequest) servletRequest;
			StringBuilder reqDetails = new StringBuilder();
			if (request != null) {
				reqDetails.append("\n--------------------------\n");
				reqDetails.append("\nRequest URL" + " \t:").append(request.getRequestURL()).append("\n");
				reqDetails.append("Request Method \t:").append(request.getMethod());
				reqDetails.append("\nRemote address" + " \t:").append(request.getRemoteAddr()).append("\n");
				reqDetails.append("Request.remoteIPPort \t:").append(request.getRemotePort()).append("\n");

				reqDetails.append("Request.content-type \t:").append(request.getContentType()).append("\n");
				reqDetails.append("Request.content-length \t:").append(request.getContentLength()).append("\n");

				Enumeration<String> attrs = request.getHeaderNames();
				String attrName = null;
				reqDetails.append("Header map").append("\n");
				// getHeader returns only the first value of a header sent more than once.
				while (attrs.hasMoreElements()) {
					attrName = attrs.nextElement();
					// Credentials are not written to the log
					String headerValue = "Authorization".equalsIgnoreCase(attrName) ? "****" : request.getHeader(attrName);
					reqDetails.append(attrName).append("\t : ").append(headerValue).append("\n");
				}
				reqDetails.append("--------------------------\n");
				logger.debug(SOURCEMETHOD, reqDetails.toString());
			}

			chain.doFilter(servletRequest, servletResponse);
			long end = System.currentTimeMillis();
			// Logged only when the chain returns normally; an exception from later filters skips
			// this line.
			logger.debug(SOURCEMETHOD, " Time Elapsed : " + (end - start) + "ms");
			logger.exiting(SOURCEMETHOD);
		} else {
			chain.doFilter(servletRequest, servletResponse);
		}
	}

	@Override
	public void init(FilterConfig fConfig) throws ServletException {
		if (logger.isDebugEnabled()) {
			this.enableFilter = true;
		}

	}

}
