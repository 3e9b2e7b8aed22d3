package com.ibm.mfp.push.server.result.href;

import com.ibm.mfp.push.server.entities.PushWebhook;
import com.ibm.mfp.push.server.rest.resources.PushResourceRouter;
import com.ibm.mfp.push.server.rest.resources.PushWebhookResource;

import java.net.URI;
import java.util.HashMap;

import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

public class HrefWebhookDecorator extends PushWebhook {
  
  private static final long serialVersionUID = 1L;
  /**
   * The overridden getters read this delegate. Any inherited getter that is not overridden reads
   * this object's own fields.
   */
  protected PushWebhook pushWebhook;
  private URI uri;

  public HrefWebhookDecorator(PushWebhook pushWebhook, UriInfo uriInfo) {
    this.pushWebhook = pushWebhook;
    
    HashMap<String, String> pathParams = new HashMap<String, String>();
    // getApplication() must be non-null here, or construction fails with a NullPointerException.
    pathParams.put("applicationId", pushWebhook.getApplication().getName());
    pathParams.put("webhookName", pushWebhook.getName());

    uri = UriBuilder
            .fromUri(uriInfo.getBaseUri())
            .path(PushResourceRouter.class, "getPushWebhookFeedResource")
            .path(PushWebhookResource.class, "getTrigger")
            .buildFromMap(pathParams);
  }


  @Override
  public String getUrl(){
    return pushWebhook.getUrl();
  }

  @Override
  public String getName(){
    return pushWebhook.getName();
  }

  @Override
  public String getEventTypes(){
    return pushWebhook.getEventTypes();
  }

  @Override
  public String getCreatedTime(){
    return pushWebhook.getCreatedTime();
  }

  @Override
  public String getLastUpdatedTime(){
    return pushWebhook.getLastUpdatedTime();
  }

  @Override
  public String getCreatedMode(){
    return pushWebhook.getCreatedMode();
  }

  /**
   * The link is built once, so a later rename of the webhook does not change it.
   */
  public String getHref(){
    return uri.toString();
  }

  public URI getUri(){
    return uri;
  }
}
