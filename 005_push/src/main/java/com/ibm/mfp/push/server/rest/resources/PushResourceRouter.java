package com.ibm.mfp.push.server.rest.resources;

import com.ibm.mfp.push.server.annotations.SwaggerBaseUrl;
import com.ibm.mfp.push.server.annotations.SwaggerTag;
import com.ibm.mfp.push.server.annotations.SwaggerTags;
import com.ibm.ralsalor.rest.doc.annotations.RDBaseURL;

import javax.ws.rs.Path;

@Path("/")
/**
 * JAX-RS Resource for Application Push Registration Endpoints.
 *
 */
@RDBaseURL(
	baseURL = "https://example.com:443/imfpush/v1")
@SwaggerBaseUrl(
    baseURL="/imfpush/v1",
    title = "IBM Push Notifications REST API",
    version= "1.0")
@SwaggerTags(
    {
        @SwaggerTag(
            descriptions="Push Device Registrations",
            name = "devices"),
        @SwaggerTag(
            descriptions="Push Application",
            name = "applications"),
        @SwaggerTag(
            descriptions="Push Subscriptions",
            name = "subscriptions"),
        @SwaggerTag(
            descriptions="Push Tags",
            name = "tags"),
        @SwaggerTag(
            descriptions="Push Messages",
            name = "messages")
    })
public class PushResourceRouter extends Resource {

	/**
	 * Rest facade to handle the Device registration.
	 */
	private DeviceResource dr;

	/**
	 * Rest facade to handle the message operations.
	 */
	private MessageResource mr;
	
	/**
	 * Rest facade to handle the tag operations
	 */
	private TagResource tr;
	
	/**
	 * Rest facade to handle the subscription operations
	 */
	private SubscriptionResource sr;
	
	/**
	 * Rest facade to handle the application operations
	 */
	private ApplicationResource ar;
	
	/**
	 * Rest facade to handle the Health checker.
	 */
	private PushHealthChecker phc;
	
	/**
	 * Rest facade to handle the Bluemix Health checker.
	 */
	private BluemixPushServiceMonitor bpsm;
	
	/**
     * Rest facade to handle the WebHook Feeds operation.
     */
    private PushWebhookResource pwhr;

	/**
	 * Returns the Device Resource
	 */
	@Path("apps/{applicationId}/devices")
	public DeviceResource getDeviceResouce(){
		if (dr == null){
			dr = new DeviceResource();
			dr.setPushServiceProvider(pushServiceProvider);
		}
		return dr;
	}
	/**
     * Returns the webhook Resource
     */
    @Path("apps/{applicationId}/webhooks")
    public PushWebhookResource getPushWebhookFeedResource(){
      if(pwhr==null){
        pwhr=new PushWebhookResource();
        pwhr.setPushServiceProvider(pushServiceProvider);
      }
      return pwhr;
    }

	/**
	 * Returns the Message Resource
	 */
	@Path("apps/{applicationId}/messages")
	public MessageResource geMessageResouce(){
		if (mr == null){
			mr = new MessageResource();
			mr.setPushServiceProvider(pushServiceProvider);
		}
		return mr;
	}
	
	/**
	 * Returns the TagResource
	 * @return
	 */
	@Path("apps/{applicationId}/tags")
	public TagResource getTagResource(){
		if (tr == null){
			tr = new TagResource();
			tr.setPushServiceProvider(pushServiceProvider);
		}
		return tr;
	}
	
	/**
	 * Returns the subscriptions resource
	 * @return
	 */
	@Path("apps/{applicationId}/subscriptions")
	public SubscriptionResource getSubscriptionResource(){
		if (sr == null){
			sr = new SubscriptionResource();
			sr.setPushServiceProvider(pushServiceProvider);
		}
		return sr;
	}
	
	/**
	 * Returns the application resource
	 * @return
	 */
	@Path("apps/")
	public ApplicationResource getApplicationResource(){
		if (ar == null){
			ar = new ApplicationResource();
			ar.setPushServiceProvider(pushServiceProvider);
		}
		return ar;
	}

	/**
	 * Returns the Push Server Health Checker Resource
	 */
	@Path("health/status")
	public PushHealthChecker getHealthChecker(){
		if(phc == null){
			phc = new PushHealthChecker();
			phc.setPushServiceProvider(pushServiceProvider);
		}
		return phc;
	}
	
	/**
	 * Returns the Bluemix monitoring , Push Server Heart beat Monitor Resource
	 */
	@Path("health/healthcheck")
	public BluemixPushServiceMonitor getPushServiceMonitor(){
		if(bpsm == null){
			bpsm = new BluemixPushServiceMonitor();
			bpsm.setPushServiceProvider(pushServiceProvider);
		}
		return bpsm;
	}
	

}
