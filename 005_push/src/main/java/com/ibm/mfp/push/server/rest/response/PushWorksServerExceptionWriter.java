/*
 * Turns a PushWorksException thrown by a REST resource into an HTTP response whose body is an
 * ErrorMessageResponse in JSON. It looks up a localized text for the exception's message id,
 * trying the request's Accept-Language locales in turn and then en-US. It then picks a status from
 * the exception's type and splits the text into a code and a message at the first colon. The
 * injected headers and servlet context are read on every call, so both must be set before
 * toResponse runs.
 */
package com.ibm.mfp.push.server.rest.response;

import com.ibm.mfp.push.server.common.Utils;
import com.ibm.mfp.push.server.exceptions.PushWorksAuthorizationException;
import com.ibm.mfp.push.server.exceptions.PushWorksBadRequestException;
import com.ibm.mfp.push.server.exceptions.PushWorksEntityExistsException;
import com.ibm.mfp.push.server.exceptions.PushWorksEntityNotFoundException;
import com.ibm.mfp.push.server.exceptions.PushWorksException;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.rest.request.PushWorksEnabledAppNotFound;
import com.ibm.mfp.push.server.result.filter.PushWorksFilterException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * The Service exception handler
 * 
 */
@Provider
public class PushWorksServerExceptionWriter implements ExceptionMapper<PushWorksException> {

	/**
	 * Name of the servlet context attribute that holds the documentation base URL; when it is
	 * absent, the response has no docUrl.
	 */
	private String DOC_URL = "mfp.push.doc.baseurl";

	@Context
	private HttpHeaders headers;

	@Context
	private ServletContext context;

	public HttpHeaders getHeaders() {
		return headers;
	}

	public void setHeaders(HttpHeaders headers) {
		this.headers = headers;
	}

	public ServletContext getContext() {
		return context;
	}

	public void setContext(ServletContext context) {
		this.context = context;
	}

	/**
	 * Path of the core message bundle, read once when the class loads and used for every lookup.
	 */
	private static String rbFileName = BaseLogger.MessagesBundles.CORE.getPathToFile();

	@Override
	public Response toResponse(PushWorksException exception) {
		
		// JAX-RS ranks these locales by quality value; with no Accept-Language header, en_US is
		// used.
		List<Locale> acceptLangs = headers.getAcceptableLanguages();
		if (acceptLangs==null || acceptLangs.isEmpty()) {
			acceptLangs = new ArrayList<Locale>();
			acceptLangs.add(new Locale("en", "US"));
		}

		// An exception without a message id falls back to a generic key. The parameter for that
		// key is the cause's localized message, or the exception's own when it has no cause.
		if (exception.getMessageId() == null) {
			exception.setMessageId("logger.resourceAPIFailed");
			exception.setMessageParams(new Object[] { (exception.getCause() == null ? exception : exception.getCause()).getLocalizedMessage() });
		}

		// Locales that Utils.parseLocale rejects are skipped; the first locale that yields a
		// non-null message wins and ends the loop.
		for (Locale locale : acceptLangs) {
			try {
				Utils.parseLocale(locale.toString());
			} catch (Exception e) {
				continue;
			}
			String restMessage = Utils.obtainMessage(rbFileName, exception.getMessageId(), exception.getMessageParams(),
					locale.toString());

			if (restMessage != null) {
				exception.setRESTResponseMessage(restMessage);
				break;
			}
		}

		// If no acceptable locale gave a message, en-US is tried last, and the message may still
		// be null after this.
		if (exception.getRESTResponseMessage() == null) {
			exception.setRESTResponseMessage(Utils.obtainMessage(rbFileName, exception.getMessageId(),
					exception.getMessageParams(), "en-US"));
		}

		String docUrl = (String) context.getAttribute(DOC_URL);

		// default Status is bad request
		Response.Status status = Response.Status.BAD_REQUEST;

		// The checks run in order and the first matching type decides, so if one listed type
		// extends another, the earlier branch takes it; unmatched types stay 400.
		if (exception instanceof PushWorksEntityNotFoundException) {
			status = Response.Status.NOT_FOUND;
		} else if (exception instanceof PushWorksBadRequestException) {
			// when user input is bad
			status = Response.Status.BAD_REQUEST;
		} else if (exception instanceof PushWorksEntityExistsException) {
			// entity already exists
			status = Response.Status.CONFLICT;
		}  else if (exception instanceof PushWorksFilterException) {
			// filter conditions could not be applied
			status = Response.Status.BAD_REQUEST;
		}  else if (exception instanceof PushWorksEnabledAppNotFound) {
			// push app is not found
			status = Response.Status.NOT_FOUND;
		} else if (exception instanceof PushWorksAuthorizationException) {
			status = Response.Status.FORBIDDEN;
		}

		String errorCode = "Bad Request";
		String errorMessage = exception.getRESTResponseMessage();
		ErrorMessageResponse emr = null;
		if (errorMessage != null) {
			// Limit 2 splits at the first colon only: "E1: Not found: app" gives code "E1" and
			// message "Not found: app" after trim. Without a colon, the code stays "Bad Request"
			// and the whole text becomes the message.
			String[] messageParts = errorMessage.split(":", 2);
			if (messageParts.length == 2) {
				errorCode = messageParts[0];
				errorMessage = messageParts[1];

				if (errorMessage != null) {
					errorMessage = errorMessage.trim();
				}
			}

			emr = new ErrorMessageResponse(errorCode, errorMessage, docUrl);
		} else {
			// With no message at all, both code and message read "Bad Request".
			emr = new ErrorMessageResponse(errorCode, errorCode, docUrl);
		}

		return Response.status(status).type("application/json").entity(emr.toString()).build();
	}
}
