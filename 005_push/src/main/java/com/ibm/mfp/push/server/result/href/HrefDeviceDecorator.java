package com.ibm.mfp.push.server.result.href;

import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.entities.PushDevice;
import com.ibm.mfp.push.server.rest.resources.DeviceResource;
import com.ibm.mfp.push.server.rest.resources.PushResourceRouter;

import java.net.URI;
import java.util.HashMap;

import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

public class HrefDeviceDecorator extends PushDevice {
  
  private static final long serialVersionUID = 1L;
  /**
   * The getters overridden below read this delegate. Getters that are not overridden, such as
   * getApplicationId, run against this object's own inherited fields instead.
   */
  protected PushDevice pushDevice;
  private URI uri;

  public HrefDeviceDecorator(PushDevice pushResource, UriInfo uriInfo) {
    this.pushDevice = pushResource;
    
    HashMap<String, String> pathParams = new HashMap<String, String>();
    pathParams.put("applicationId", pushDevice.getApplicationId());
    pathParams.put("deviceId", pushDevice.getDeviceId());

    // path(Class, String) appends the @Path of the named method and throws
    // IllegalArgumentException if no such annotated method exists. buildFromMap throws the same
    // exception when a template variable has no entry in the map.
    uri = UriBuilder
            .fromUri(uriInfo.getBaseUri())
            .path(PushResourceRouter.class, "getDeviceResouce")
            .path(DeviceResource.class, "getDevice")
            .buildFromMap(pathParams);
  }

  @Override
  public String getDeviceId(){
    return pushDevice.getDeviceId();
  }

  @Override
  public String getPhoneNumber(){
    return pushDevice.getPhoneNumber();
  }

  @Override
  public String getUserId(){
    return pushDevice.getUserId();
  }

  @Override
  public Platform getPlatform(){
    return pushDevice.getPlatform();
  }

  @Override
  public String getLatitude(){
    return pushDevice.getLatitude();
  }

  @Override
  public String getLocale(){
    return pushDevice.getLocale();
  }

  @Override
  public String getLongitude(){
    return pushDevice.getLongitude();
  }
  
  @Override
  public String getToken(){
    return pushDevice.getToken();
  }

  @Override
    public String getCreatedTime(){
    return pushDevice.getCreatedTime();
  }

  @Override
    public String getLastUpdatedTime(){
    return pushDevice.getLastUpdatedTime();
  }

  @Override
    public String getUserAgent(){
    return pushDevice.getUserAgent();
  }
  @Override
    public String getCreatedMode(){
    return pushDevice.getCreatedMode();
  }

  public String getHref(){
    return uri.toString();
  }

  public URI getUri(){
    return uri;
  }
}
