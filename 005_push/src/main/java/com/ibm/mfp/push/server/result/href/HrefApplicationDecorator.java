/*
 * Wraps a PushApplication for a REST response and adds a link to that application's resource. The
 * constructor builds the link once, from the request's base URI and the @Path values of two
 * resource methods. The overridden getters pass through to the wrapped application.
 */
package com.ibm.mfp.push.server.result.href;

import com.ibm.mfp.push.server.entities.PushApplication;
import com.ibm.mfp.push.server.rest.resources.ApplicationResource;
import com.ibm.mfp.push.server.rest.resources.PushResourceRouter;

import java.net.URI;
import java.util.HashMap;

import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

public class HrefApplicationDecorator extends PushApplication
{
  
  private static final long serialVersionUID = 1L;
	private PushApplication pushApplication;
	private URI uri;

	public HrefApplicationDecorator(PushApplication pushResource, UriInfo uriInfo)
	{
		this.pushApplication = pushResource;

		HashMap<String, String> pathParams = new HashMap<String, String>();
		pathParams.put("applicationId", pushResource.getName());
		// The application name fills {applicationId} and is percent-encoded, so "my app" becomes
		// "my%20app".
		uri = UriBuilder
				.fromUri(uriInfo.getBaseUri())
				.path(PushResourceRouter.class, "getApplicationResource")
				.path(ApplicationResource.class, "getApplication")
				.buildFromMap(pathParams);
	}

	@Override
	public String getName(){
		return pushApplication.getName();
	}

	@Override
	public boolean isEnabled(){
		return pushApplication.isEnabled();
	}

	@Override
    public String getCreatedTime(){
    	return pushApplication.getCreatedTime();
    }

	@Override
    public String getLastUpdatedTime(){
    	return pushApplication.getLastUpdatedTime();
    }
	
	@Override
    public String getCreatedMode(){
    	return pushApplication.getCreatedMode();
    }

	/**
	 * The link is fixed at construction, so later changes to the wrapped application do not alter
	 * it.
	 */
	public String getHref(){
		return uri.toString();
	}

	public URI getUri(){
		return uri;
	}
}
