/*
 * Shared base for the push REST resources. It holds the PushServiceProvider used to reach a
 * PushService for each application, builds error exceptions that are logged before being returned,
 * and fills placeholders in response payloads. The provider comes either from a direct setter or
 * from the servlet context's "PushService" attribute, and one of these must run before any method
 * that calls fetchPushService. The paging helpers work out previous and next links from a total
 * count, an offset and a size. The string form embeds a {{base_url}} placeholder that
 * injectBaseUrl replaces later, while the UriBuilder form builds full URIs.
 */
package com.ibm.mfp.push.server.rest.resources;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.core.api.PushService;
import com.ibm.mfp.push.server.entities.PushApplication;
import com.ibm.mfp.push.server.exceptions.PushWorksBadRequestException;
import com.ibm.mfp.push.server.exceptions.PushWorksEntityNotFoundException;
import com.ibm.mfp.push.server.exceptions.PushWorksException;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.rest.request.PushServiceProvider;
import com.ibm.mfp.push.server.rest.response.PageInformation;

import io.swagger.annotations.Info;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;
import io.swagger.jaxrs.Reader;
import io.swagger.jaxrs.config.ReaderListener;
import io.swagger.models.Model;
import io.swagger.models.Swagger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

@SwaggerDefinition(
	info = @Info(
		description = "REST API exposed by Push Service",
		version = "1.0.0",
		title = "IBM Push Notifications REST API"
	),
	tags = {
		@Tag(name = "Applications"),
		@Tag(name = "Tags"),
		@Tag(name = "Devices"),
		@Tag(name = "Subscriptions"),
		@Tag(name = "Messages"),
		@Tag(name = "Webhooks"),
		@Tag(name = "Health")
	}
)
public abstract class Resource implements ReaderListener {

	// One logger serves all subclasses and uses the core message bundle. The exception helpers
	// below pass it message keys, not text.
	private static final PushWorksLogger logger = new PushWorksLogger(Resource.class, BaseLogger.MessagesBundles.CORE);
	protected PushServiceProvider pushServiceProvider;

	// A mapper made here leaves out properties whose value is null, so absent fields do not show
	// up as JSON nulls.
	protected static ObjectMapper createResourceObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        return mapper;
    }
	
	// Whichever of this method and setServletContext runs last decides the provider.
	public void setPushServiceProvider(PushServiceProvider pushServiceProvider) {
		this.pushServiceProvider = pushServiceProvider;
	}

	@Context
	public void setServletContext(ServletContext context) {
		// JAX-RS injects the context. The PushService stored under this attribute is wrapped by a
		// new provider, which replaces any provider set earlier.
		PushService defaultPushService = (PushService) context.getAttribute("PushService");
		this.pushServiceProvider = new PushServiceProvider(defaultPushService);
	}
	
	protected void verifyIfApplicationExists(String applicationId) throws PushWorksException {
		// Throws the not-found exception instead of returning false, so callers can use this as a
		// guard before acting on the application.
		if (!pushServiceProvider.fetchPushService(applicationId, false).applicationExists(applicationId)) {
			throw new PushWorksEntityNotFoundException("PushApplication", applicationId);
		}
	}
	
	protected String injectBaseUrl(String payload, UriInfo uri, String applicationId) {
		String baseUri = uri.getBaseUri().toString();
		
		return payload.replaceAll(Pattern.quote("{applicationId}"), Matcher.quoteReplacement(applicationId)).
					   replaceAll(Pattern.quote("{{base_url}}"), baseUri);
	}
		
	protected String injectAppIDUrl(String payload, String applicationId) {
		
		String replacementStr = applicationId;
		
		// replaceAll would read a "$" in the replacement as a group reference, so it is escaped
		// first: "a$b" becomes "a\$b" and is inserted as "a$b". Only the application id
		// placeholder is filled here, not the base URL.
		if (replacementStr.contains("$")) {
			replacementStr = replacementStr.replace("$", "\\$");
		}
		
		return payload.replaceAll(Pattern.quote("{applicationId}"), replacementStr);
	}
	
	// Each new...Exception helper logs its message key at error level and returns the exception
	// instead of throwing it, so the caller decides where to throw.
	protected PushWorksBadRequestException newBadRequestException(String sourceMethod, String name) {
        logger.error(sourceMethod, "logger.invalidRequest", name);
        return new PushWorksBadRequestException("logger.invalidRequest", name);
    }
	
	protected PushWorksBadRequestException newExpiredCertRequestException(String sourceMethod, String name, String expiryDate) { 
	    logger.error(sourceMethod, "logger.expiredCertificateRequest", name);	
	    return new PushWorksBadRequestException("logger.expiredCertificateRequest", new String[] { name, expiryDate });
	}
	
	protected PushWorksBadRequestException newIncorrectPasswordRequestException(String sourceMethod, String name) { 
	    logger.error(sourceMethod, "logger.passwordInvalidRequest", name);	
	    return new PushWorksBadRequestException("logger.passwordInvalidRequest", name);
	}

	protected PushWorksBadRequestException newInvalidFormInputRequestException(String sourceMethod, String name) { 
	    logger.error(sourceMethod, "logger.invalidFormInputException", name);	
	    return new PushWorksBadRequestException("logger.invalidFormInputException", name);
	}
	
	// Same as the two-argument form, but it also logs the cause at debug level. The returned
	// exception is built without the cause.
	protected PushWorksBadRequestException newBadRequestException(String sourceMethod, String name, Exception e) {
        logger.debug(e, sourceMethod, e.getLocalizedMessage());
        logger.error(sourceMethod, "logger.invalidRequest", name);
        return new PushWorksBadRequestException("logger.invalidRequest", name);
    }
    
    protected PushWorksBadRequestException newInvalidJsonException(String sourceMethod, Exception e) {
        logger.debug(e, sourceMethod, e.getLocalizedMessage());
        logger.error(sourceMethod, "logger.invalidJson");
        return new PushWorksBadRequestException("logger.invalidJson", "");
    }
	
	// Both paths log first. A PushWorksException is then passed through unchanged, keeping its own
	// key, while any other exception is wrapped with its message as the only argument.
	protected PushWorksException newPushWorksException(String sourceMethod, Exception e) {
		logger.debug(e, sourceMethod, e.getLocalizedMessage());
		logger.error(sourceMethod, "logger.resourceAPIFailed", e.getMessage());
		if (e instanceof PushWorksException) {
			return (PushWorksException) e;
		} else {
			return new PushWorksException("logger.resourceAPIFailed", new Object[] { e.getMessage() });
		}
	}
	
	// Unlike verifyIfApplicationExists, this checks an application that was already fetched and
	// treats null as not found.
	protected void verifyApplication(PushApplication application, String applicationId) {
        if (application == null) {
            throw new PushWorksEntityNotFoundException("PushApplication", applicationId);
        }
    }
	
	// Builds a relative link such as "{{base_url}}apps/App/devices?offset=20&size=10&expand=true",
	// using the same placeholder that injectBaseUrl fills.
	private String prepareResourceURL(String path, int offset, int size, boolean expandUrl) {
		
		StringBuilder linkBuilder = new StringBuilder("{{base_url}}" + path);
		
		linkBuilder = linkBuilder.append("?offset=").append(offset).append("&size=").append(size);
		if(expandUrl) {
			linkBuilder = linkBuilder.append("&expand=true");
		}
		
		return linkBuilder.toString();
	}
	
	// Links are built only when count is positive. The next link starts right after the current
	// window if records remain. The previous link steps back one window, shrinking to start at 0
	// when fewer than inputSize records come before the offset. Example with count 25 and
	// inputSize 10: offset 10 gives next 20/10 and previous 0/10; offset 5 gives previous 0/5;
	// offset 20 gives no next link, since 30 is not below 25.
	protected PageInformation preparePageInfo(String path, long count, int offset, int inputSize, int pageSize, boolean expandUrl)
	{	
		String nextLink = null;
		String prevLink = null;;
		
		if(count > 0)
		{
			if(inputSize > 0)
			{
				//Fetching atleast one Next record
				if(offset + inputSize < count)
				{
					int nextOffset =  (offset + inputSize);
					nextLink =  prepareResourceURL(path, nextOffset, inputSize, expandUrl);
					
				}
				if(offset > 0)
				{
					if(offset - inputSize <= 0)
					{
						prevLink = prepareResourceURL(path, 0, offset, expandUrl);
					}
					else
					{
						prevLink = prepareResourceURL(path, offset - inputSize, inputSize, expandUrl);
					}
				}
			}
			else
			{
				// With an inputSize of zero there is no window to step by, so the previous link
				// covers 0 up to the offset. A negative inputSize gives no links.
				if(offset > 0 && inputSize == 0)
				{
					prevLink = prepareResourceURL(path, 0, offset, expandUrl);
				}
			}
		}
		return new PageInformation(count, pageSize, prevLink, nextLink);

	}
	
	// Adds one "&filter=value" pair per entry to each link that exists, turning spaces into %20.
	// For example, ["a b","c"] adds "&filter=a%20b&filter=c". A null list leaves the links
	// unchanged, and an empty list adds nothing.
	protected void addFiltersToPageInfo(PageInformation pageInfo, List<String> filterString) {
		
		final String AND = "&";
		final String EQUAL_TO = "=";
		
		if(pageInfo != null) {
			
			String filter = null;
			
			if(filterString != null) {
				Iterator<String> i = filterString.iterator();
				StringBuilder filterBuilder = new StringBuilder();
				
				while(i.hasNext()) {
					String val = i.next();
					filterBuilder = 
					filterBuilder.append(AND).append("filter").append(EQUAL_TO).append(val);
				}
				
				filter = filterBuilder.toString();
				filter = filter.replace(" ", "%20");
			}
			
			if(pageInfo.getPrevious() != null) {
				String previous = pageInfo.getPrevious();
				
				if(filter != null) {
					previous = previous + filter;
				}
				
				pageInfo.setPrevious(previous);
			}
			
			if(pageInfo.getNext() != null) {
				String next = pageInfo.getNext();
				
				if(filter != null) {
					next = next + filter;
				}
				
				pageInfo.setNext(next);
			}
		}
	}

	// Uses the same window arithmetic as the string form. Each link is built on a copy of the
	// builder with offset and size query parameters, then filled from pathParams by buildFromMap,
	// so the result has no placeholder and no expand parameter.
	protected PageInformation preparePageInfo(UriBuilder uriBuilder, long count, int offset, int inputSize, int pageSize,
			HashMap<String, String> pathParams) {
		String nextLink = null;
		String prevLink = null;

		if (count > 0) {
			if (inputSize > 0) {
				// Fetching atleast one Next record
				if (offset + inputSize < count) {
					int nextOffset = (offset + inputSize);
					nextLink = prepareResourceURL(uriBuilder, nextOffset, inputSize).buildFromMap(pathParams)
							.toString();
				}
				if (offset > 0) {
					if (offset - inputSize <= 0) {
						prevLink = prepareResourceURL(uriBuilder, 0, offset).buildFromMap(pathParams).toString();
					} else {
						prevLink = prepareResourceURL(uriBuilder, offset - inputSize, inputSize).buildFromMap(pathParams)
								.toString();
					}
				}
			} else {
				if (offset > 0 && inputSize == 0) {
					prevLink = prepareResourceURL(uriBuilder, 0, offset).buildFromMap(pathParams).toString();
				}
			}
		}
		return new PageInformation(count, pageSize, prevLink, nextLink);
	}

	// The given builder is copied first, so parameters added here do not remain on it for later
	// calls.
	private UriBuilder prepareResourceURL(UriBuilder uribuilder, int offset, int size) {

		uribuilder = uribuilder.clone().queryParam("offset", offset);
		uribuilder.queryParam("size", size);

		return uribuilder;
	}

	@Override
	public void beforeScan(Reader reader, Swagger swagger) {
	}

	// If Swagger defined a PushMessage model, it gets the example {"message":{"alert":"Test
	// Message"}}.
	@Override
	public void afterScan(Reader reader, Swagger swagger) {
		
		JSONObject example = new JSONObject();
		JSONObject alert = new JSONObject();
		alert.put("alert", "Test Message");
		example.put("message", alert);
		
		Map<String, Model> models = swagger.getDefinitions();
		if(models.containsKey("PushMessage")) {
			models.get("PushMessage").setExample(example);
		}
		
		swagger.setDefinitions(models);
	}
}
