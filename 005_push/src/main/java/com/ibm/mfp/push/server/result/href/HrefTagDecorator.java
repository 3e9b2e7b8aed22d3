package com.ibm.mfp.push.server.result.href;

import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.beans.PushTagDecorator;
import com.ibm.mfp.push.server.rest.resources.PushResourceRouter;
import com.ibm.mfp.push.server.rest.resources.TagResource;

import java.net.URI;
import java.util.HashMap;

import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

public class HrefTagDecorator {
  
  private PushTagDecorator pushTag;
  private URI uri;

  public HrefTagDecorator(PushTagDecorator pushTag, UriInfo uriInfo) {
    this.pushTag = pushTag;

    HashMap<String, String> pathParams = new HashMap<String, String>();
    // The tag's application must be non-null here. Its name and the tag name fill the
    // {applicationId} and {tagName} templates.
    pathParams.put("applicationId", pushTag.getApplication().getName());
    pathParams.put("tagName", pushTag.getName());
    uri = UriBuilder
            .fromUri(uriInfo.getBaseUri())
            .path(PushResourceRouter.class, "getTagResource")
            .path(TagResource.class, "getTag")
            .buildFromMap(pathParams);
  }

  public String getName(){
    return pushTag.getName();
  }

  public String getDescription(){
    return pushTag.getDescription();
  }

  public String getCreatedTime(){
    return pushTag.getCreatedTime();
  }

  public String getLastUpdatedTime(){
    return pushTag.getLastUpdatedTime();
  }
  
  public String getCreatedMode(){
    return pushTag.getCreatedMode();
  }

  /**
   * The link reflects the tag and application names as they were when this object was built.
   */
  public String getHref(){
    return uri.toString();
  }

  public JSONObject getSubscriptionCount(){
    return pushTag.getSubscriptionCount();
  }

  public URI getUri(){
    return uri;
  }
}
