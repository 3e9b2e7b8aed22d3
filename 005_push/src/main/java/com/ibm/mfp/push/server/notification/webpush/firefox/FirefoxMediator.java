/*
 * Delivers Firefox web push notifications through the nl.martijndwars.webpush PushService, keyed
 * by a website URL and VAPID keys recorded for each application when its environment is
 * registered. registerEnvironment must run for an application before its notifications are sent,
 * because the request body, the Authorization header and isRegistered read the senderWebsiteUrls
 * map it fills. sendNotification fires a dispatch event, deletes the subscriptions of the devices
 * prepareHttpRequest marks invalid, loads the VAPID keys and then sends one request per valid
 * device. Every failure is recorded in the message context as an IOException.
 */
package com.ibm.mfp.push.server.notification.webpush.firefox;

import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.common.Utils;
import com.ibm.mfp.push.server.core.PushServiceImpl;
import com.ibm.mfp.push.server.core.api.FirefoxWebPushEnvironmentInfo;
import com.ibm.mfp.push.server.core.api.PushEnvironmentInfo;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.notification.Notification;
import com.ibm.mfp.push.server.notification.webpush.PushWebMediator;
import com.ibm.mfp.push.server.notification.webpush.WebPushNotification;
import nl.martijndwars.webpush.PushService;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.jose4j.lang.JoseException;

public final class FirefoxMediator extends PushWebMediator
{
    /**
     * Bean identifier of this mediator.
     */
    public static final String BEAN_ID = "FirefoxMediator";

    /**
     * Website URL per application id, filled by registerEnvironment and emptied by
     * unregisterEnvironment; looking up an application that was never registered yields null.
     */
    private final Map<String, String> senderWebsiteUrls = new HashMap<String, String>();
    private static final PushWorksLogger LOG = new PushWorksLogger(FirefoxMediator.class, BaseLogger.MessagesBundles.CORE);
    
    public FirefoxMediator(PushServiceImpl pushService)
    {
    	super(pushService);
    }
    
    @Override
    protected void registerEnvironment(final String environmentId, final PushEnvironmentInfo credentials, final String applicationId) {
    	// The cast requires Firefox credentials; any other PushEnvironmentInfo type throws
    	// ClassCastException before anything is stored.
    	FirefoxWebPushEnvironmentInfo firefoxWebPushEnvironmentInfo = (FirefoxWebPushEnvironmentInfo)credentials;
    	final String websiteUrl = firefoxWebPushEnvironmentInfo.getWebSiteUrl();
    	senderWebsiteUrls.put(applicationId, websiteUrl);
    	// The VAPID credentials go to the base class, and sendNotification reads them back through
    	// setVapidKeys under the same application id.
    	keepVapidKeys(applicationId, firefoxWebPushEnvironmentInfo);
    }
    
    
    @Override
    protected void unregisterEnvironment(final String applicationId) {
    	// Removes only the URL held here, so isRegistered and getRegisteredEnvironments stop
    	// reporting the application.
    	senderWebsiteUrls.remove(applicationId);
    }
    
    @Override
    public boolean isRegistered(final String applicationId, final PushEnvironmentInfo ps) {
    	final String currentWebsiteUrl = senderWebsiteUrls.get(applicationId);
    	FirefoxWebPushEnvironmentInfo firefoxWebPushCreds = (FirefoxWebPushEnvironmentInfo)ps;
    	// Compares the stored website URL with the one in the given credentials; an application
    	// never registered has a null stored URL.
    	return Utils.areSame(currentWebsiteUrl, firefoxWebPushCreds.getWebSiteUrl());
    }    
    
    /**
     * @see Platform
     */
    @Override
    public Platform getPlatform()
    {
        return Platform.WEB_FIREFOX;
    }
    
    @Override
    public int getMaxConnections()
    {
        // The limit is 10 when the configuration key is absent; getMaxThreads returns this same
        // value.
        return pushConfig.getInt("mfp.push.queues.chrome.workers.max", 10);
    }

    
    @Override
    protected void sendNotification(Notification webNotification)
    {
        final String SOURCE_METHOD = "sendNotification";
        WebPushNotification wpNotification = (WebPushNotification) webNotification;
        final String applicationId = webNotification.getApplicationId();
        final String notificationId = webNotification.getNotificationId();
        final List<Long> deviceIds = webNotification.getDeviceIds();
        List<String> ctxMessageReceivers = new ArrayList<String>();
        
        // When Utils.isCollectionEmpty reports the device list empty, nothing happens at all: no
        // dispatch event, no deletion and no send.
        if(!Utils.isCollectionEmpty(deviceIds)) {
	        LOG.debug(SOURCE_METHOD, String.format("Attempt to deliver the notification %s of the application %s to %s devices",
	                webNotification.getNotificationId(), webNotification.getApplicationId(), webNotification.getNumDevices()));
	
	        // The event counts the endpoints rather than the device ids, and it is fired before
	        // any request is built or sent.
	        fireNotificationDispatchEvent(wpNotification.getNotificationId(), wpNotification.getBatchNumber(),
	                wpNotification.getEndpoint().size(), wpNotification.getApplicationId(), wpNotification.getTagId(),
	                wpNotification.getAlert(), wpNotification.getDeviceIds(), "Firefox");
	
	
	        WebPushBulkRequst webPushBulkRequst = prepareHttpRequest(wpNotification);
	        if (!Utils.isCollectionEmpty(webPushBulkRequst.getInvalidDeviceIds())){
	            LOG.debug(SOURCE_METHOD, String.format("Deleting %s invalid devices for the application %s", webPushBulkRequst.getInvalidDeviceIds().size(), applicationId));
	            List<Long> invalidDevices = webPushBulkRequst.getInvalidDeviceIds();
	            for (Long invalidDevice : invalidDevices){
	                // Each invalid id is mapped back to its endpoint by its position in deviceIds,
	                // so getEndpoint() must follow the order of getDeviceIds(). For example, with
	                // ids [7, 9] and endpoints [e0, e1], invalid id 9 deletes e1.
	                deleteDeviceSubscriptionByToken(wpNotification.getEndpoint().get(deviceIds.indexOf(invalidDevice)));
	            }
	        }
	
	        List<nl.martijndwars.webpush.Notification> requestList = webPushBulkRequst.getRequestList();
	        List<Long> validDevices = webPushBulkRequst.getValidDeviceIds();
	        // Requests and valid ids are consumed in step, one id per request, so the two lists
	        // must line up; with fewer ids than requests, next() throws NoSuchElementException.
	        Iterator<Long> validDeviceIterator = validDevices.iterator();
	
	        // No sender key is passed here; the only setup for each application before sending is
	        // setVapidKeys.
	        PushService pushService = new PushService();
	        try {
	        // A key loading failure ends the whole batch after the invalid devices were already
	        // deleted; nothing is sent and the error is recorded in the message context.
	        setVapidKeys(pushService, webNotification.getApplicationId());
	        } catch (NoSuchProviderException | NoSuchAlgorithmException | InvalidKeySpecException ex) {
	            LOG.error(SOURCE_METHOD, "Unable to load the VAPID keys for WebPush " + ex.getLocalizedMessage());
	            // Non-IO failures are wrapped in an IOException before they are recorded, here and
	            // in every catch block of the send loop below.
	            setMessageContextError(SOURCE_METHOD, ctxMessageReceivers, new IOException(ex));
	            return;
	        }
	
	
	        for (nl.martijndwars.webpush.Notification request : requestList)
	        {
	            Long validDeviceId = validDeviceIterator.next();

	            HttpResponse httpResponse = null;
	            try
	            {
	            	// Each send handles one device; a failure is recorded and the loop goes on
	            	// with the next request.
	            	httpResponse = pushService.send(request);
	
	                StatusLine status = httpResponse.getStatusLine();
	                int httpResponseCode = status.getStatusCode();
	                
	                LOG.debug(SOURCE_METHOD, "Response from java code call is " + httpResponseCode);
	
	                // Integer division groups codes by class: 410 / 100 is 4 and 502 / 100 is 5,
	                // so every 4xx and 5xx response goes to the error branch. Codes such as 3xx,
	                // or 2xx other than 200 and 201, are neither logged nor recorded.
	                if(httpResponseCode / 100 == 5 || httpResponseCode / 100 == 4)
	                {
	                	// the error is only recorded, no further handling per error type
	                	final String errMessage = recordErrorMessage(httpResponse, ctxMessageReceivers);
	                	if (!Utils.isStringEmpty(errMessage)) {
		                	if (isNotRegisteredHtmlError(errMessage) ) {
		                	} else if (isUnauthorizedHtmlError(errMessage)) {
		                	}
	                	}
	                } else if (httpResponseCode == HttpStatus.SC_CREATED || httpResponseCode == HttpStatus.SC_OK) {
                        LOG.debug(SOURCE_METHOD, String.format("The message %s as been delivered to the deviceId %s with response code %d using java",
                                webNotification.getNotificationId(), validDeviceId, httpResponseCode));
                    }
	                
	            }catch (IOException e){
	            	// Every caught exception is recorded in the message context.
	            	LOG.error(SOURCE_METHOD, "An IOException occurred during send of WebPush " + e.getLocalizedMessage());
	            	setMessageContextError(SOURCE_METHOD, ctxMessageReceivers, e);
	            }catch (ExecutionException e) {
					LOG.error(SOURCE_METHOD, "An error occurred during send of WebPush " + e.getLocalizedMessage());
					setMessageContextError(SOURCE_METHOD, ctxMessageReceivers, new IOException(e));
				}catch (InterruptedException e) {
					// Restores the interrupt flag that catching InterruptedException cleared, so
					// later blocking calls still see it; the loop still continues.
					Thread.currentThread().interrupt();
					LOG.error(SOURCE_METHOD, "Interrupted during send of WebPush " + e.getLocalizedMessage());
					setMessageContextError(SOURCE_METHOD, ctxMessageReceivers, new IOException(e));
				}catch (GeneralSecurityException e) {
					LOG.error(SOURCE_METHOD, "A security error occurred during send of WebPush " + e.getLocalizedMessage());
					setMessageContextError(SOURCE_METHOD, ctxMessageReceivers, new IOException(e));
				}catch (JoseException e) {
					LOG.error(SOURCE_METHOD, "A signing error occurred during send of WebPush " + e.getLocalizedMessage());
					setMessageContextError(SOURCE_METHOD, ctxMessageReceivers, new IOException(e));
				}finally{
	            	if (httpResponse != null){
	            		// Draining the entity releases the connection for reuse, whether the
	            		// status handling completed or an exception was thrown.
	            		EntityUtils.consumeQuietly(httpResponse.getEntity());
	            	}
	            }
	        }
        }
    }

    /**
     * Builds the HTTP request body for a web push notification
     *
     * @param notification payload for push message
     * @param index        index passed on to the base implementation
     */
    @Override
    public JSONObject getHttpRequestBodyJson(WebPushNotification notification, int index)
    {
    	final JSONObject requestBody = super.getHttpRequestBodyJson(notification, index);
        // the registered website URL is sent under the "gcmAPIKey" field
        requestBody.put("gcmAPIKey", senderWebsiteUrls.get(notification.getApplicationId()));
        return requestBody;
    }

    @Override
    protected String getTopicName()
    {
        // Returns the configuration key that holds the queue name, not the name itself.
        return "mfp.push.queues.chrome.name";
    }
    
    @Override
    public void setProviderHeaders(HttpPost request, WebPushNotification notification) {
    	// The header value is key= followed by the stored website URL, or key=null for an
    	// unregistered application.
    	request.addHeader("Authorization", "key=" + senderWebsiteUrls.get(notification.getApplicationId()));	
    }
                
    @Override
    public void destroy() {
    	// nothing to do
    }
        
    @Override
    public void maintain() {
    	// nothing to do
    }
    
    @Override
    public Collection<String> getRegisteredEnvironments() {
    	// Read-only view over the map's keys, so it reflects later registrations and removals
    	// rather than being a snapshot.
    	return Collections.unmodifiableCollection(senderWebsiteUrls.keySet());
    }
    
    @Override
    protected int getMaxThreads() {
    	return getMaxConnections();
    }    
}
