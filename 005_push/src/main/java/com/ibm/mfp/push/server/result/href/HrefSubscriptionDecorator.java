package com.ibm.mfp.push.server.result.href;

import com.ibm.mfp.push.server.entities.PushDevice;
import com.ibm.mfp.push.server.entities.PushSubscription;
import com.ibm.mfp.push.server.rest.resources.PushResourceRouter;

import java.net.URI;
import java.util.HashMap;

import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

public class HrefSubscriptionDecorator extends PushSubscription {
  
  private static final long serialVersionUID = 1L;
  private PushSubscription pushSubscription;
  private URI uri;

  public HrefSubscriptionDecorator(PushSubscription pushSubscription, UriInfo uriInfo) {
    this.pushSubscription = pushSubscription;

    HashMap<String, String> pathParams = new HashMap<String, String>();
    PushDevice pushDevice;
    // Without a device, applicationId is absent from the map. buildFromMap then throws
    // IllegalArgumentException if the router path names that template.
    if ((pushDevice = pushSubscription.getDevice()) != null) {
      pathParams.put("applicationId", pushDevice.getApplicationId());
    }

    // Unlike the other links, device and tag go in the query rather than the path, for example
    // ...?deviceId=d1&tagName=news.
    uri = UriBuilder
            .fromUri(uriInfo.getBaseUri())
            .path(PushResourceRouter.class, "getSubscriptionResource")
            .queryParam("deviceId", pushSubscription.getDeviceId())
            .queryParam("tagName", pushSubscription.getTagName())
            .buildFromMap(pathParams);
  }
  
  @Override
  public String getSubscriptionId(){
    return pushSubscription.getSubscriptionId();
  }

  @Override
  public String getDeviceId(){
    return pushSubscription.getDeviceId();
  }

  @Override
  public String getTagName(){
    return pushSubscription.getTagName();
  }

  @Override
  public String getUserId(){
    return pushSubscription.getUserId();
  }

  public String getHref(){
    return uri.toString();
  }

  public URI getUri(){
    return uri;
  }
}
