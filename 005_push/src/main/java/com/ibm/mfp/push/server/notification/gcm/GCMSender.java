/*
 * Sends push notifications to Firebase Cloud Messaging over HTTP and manages notification keys
 * that group tokens under a user name. sendAndVerify posts one notification through sendNoRetry
 * and invokeGCM, then walks the per-token results in order: it reports successes, counts failures,
 * purges dead tokens and swaps in canonical ids. invokeGCM resends tokens that failed transiently,
 * either at once up to two more times or later through the shared TimeoutQueue when the server
 * gives a Retry-After delay. A 401 sets a flag that blocks further sends until registerEnvironment
 * clears it. addTokenToAndroidKey and deleteTokenFromAndroidKey build a JSON operation and post it
 * through sendToGCM, which returns the key from the reply.
 */
package com.ibm.mfp.push.server.notification.gcm;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.exceptions.GCMException;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.notification.http.HttpMediator;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class GCMSender {

	private final GCMMediator mediator;
	private final HttpMediator httpMediator;

	private final String senderAPIKey;
	private String senderId;
	/**
	 * Set when the send endpoint answers 401; while true, sendAndVerify fails every notification
	 * without contacting the server. Only registerEnvironment resets it.
	 */
	private boolean failedAuthentication = false;
	/**
	 * Shared delay queue: deferred retries are parked here, isClear asks it whether a notification
	 * may go now, and each successful token calls manageProcessNext on it.
	 */
	private final TimeoutQueue senderQuota;

    /**
     * Environments using this sender; unregisterEnvironment reports when the last one is gone.
     */
    private Set<String> registeredEnvironments = new HashSet<String>();
    
	private final static PushWorksLogger logger = new PushWorksLogger(GCMSender.class, BaseLogger.MessagesBundles.CORE);


	public static final String FCM_SEND_ENDPOINT = "https://fcm.googleapis.com/fcm/send";

	public static final String FCM_NOTIFICATION_ENDPOINT = "https://android.googleapis.com/fcm/notification";	
	public static final String GCM_NOTIFICATION_KEY = "notification_key";

	/**
	 * Sender that reports through a GCMMediator, which sendAndVerify uses for events, counters and
	 * device updates; httpMediator stays null.
	 */
	public GCMSender(GCMMediator mediator, String senderAPIKey, String senderId, TimeoutQueue senderQuota) {
		this.mediator = mediator;
        this.httpMediator = null;
		this.senderAPIKey = senderAPIKey;
		this.senderId = senderId;
		this.senderQuota = senderQuota;
	}


    /**
     * Sender built around an HttpMediator; mediator stays null with this constructor.
     */
    public GCMSender(HttpMediator httpMediator, String senderAPIKey, String senderId, TimeoutQueue senderQuota) {
        this.mediator = null;
        this.httpMediator = httpMediator;
        this.senderAPIKey = senderAPIKey;
        this.senderId = senderId;
        this.senderQuota = senderQuota;
    }

	public void destroy() {
		senderQuota.destroy();
	}

	/**
	 * True means send now; false means the TimeoutQueue has taken the notification and its own
	 * loop will hand it to the resend action later.
	 */
	public boolean isClear(GCMNotification notification) {
		return senderQuota.isClear(notification);
	}

	/**
	 * Returns -1 when the caller has nothing to retry, or the retry delay carried by a
	 * GCMException that reports retry as possible.
	 */
	public int sendAndVerify(HttpClient client, GCMNotification notification,String gcmEndpoint) {
		logger.entering("sendAndVerify");
		// After a 401 each call ends here, counted and reported as previousAuthenticationFailed,
		// until registerEnvironment resets the flag.
		if (failedAuthentication) {
			// don't even attempt to send...
			logger.error("sendAndVerify", "logger.errorSendingGCMPushAuthError", notification.getRegistrationIds());
			mediator.incrementMessageErrorsCount(notification.getApplicationId(), notification.getTagId(),
					"previousAuthenticationFailed");
			// fire the message dispatch failure event
	        mediator.fireMsgDispatchFailureEvent(notification.getNotificationId(), notification.getBatchNumber(),
	                    "previousAuthenticationFailed");
			return -1;
		}

		try {
            logger.debug("sendAndVerify", "calling the fire notification dispatch event");
			// The dispatch event fires before the POST, with the token count of this batch.
			mediator.fireNotificationDispatchEvent(notification.getNotificationId(),
                        notification.getBatchNumber(), notification.getRegistrationIds().size(), notification.getApplicationId(),
                        notification.getTagId(), notification.getAlert(),
                        notification.getDeviceIds(), "Android");
			GCMMulticastResult gcmMulticastResult = sendNoRetry(client, notification,gcmEndpoint,0);
			// fire the notification failure event and do the invalid
			// registration processing
			for (int i = 0; i < gcmMulticastResult.getResults().size(); i++) {
				String registrationId = notification.getRegistrationIds().get(i);
				GCMResult result = gcmMulticastResult.getResults().get(i);
				GCMErrorMessage errorCode = result.getErrorCode();
				if (errorCode != null) {
					mediator.getDeviceByToken(notification.getApplicationId(), registrationId);
					mediator.incrementMessageErrorsCount(notification.getApplicationId(), notification.getTagId(),
							errorCode.toString());
					// fire the notification failure event
					mediator.fireNotificationFailureEvent(notification.getDeviceIds().get(i),
							notification.getApplicationId(), notification.getNotificationId(),
							result.getCanonicalRegistrationId(), errorCode.toString());
					// The four registration errors mark the token as dead, so it is purged and
					// marked invalid. InternalServerError and Unavailable were already retried or
					// deferred in invokeGCM, so only the counting above applies. Every other error
					// is just logged.
					switch (errorCode) {
					case InvalidRegistration:
					case NotRegistered:
					case MismatchSenderId:
					case MissingRegistration:
						logger.error("sendAndVerify", "logger.deviceRegistrationID", registrationId, errorCode);
						List<String> regIds = new ArrayList<String>();
						regIds.add(registrationId);
						mediator.fireInactiveDevicePurgeEvent(notification.getApplicationId(), regIds);
						mediator.invalidDevice(registrationId);
						break;
					case InternalServerError:
					case Unavailable:
						break;
					case MessageTooBig:
					case InvalidTtl:
					default:
						logger.error("sendAndVerify", "logger.errorSendingGCMPushToRegistrationId", registrationId,
								errorCode);
						break;
					}
				} else {
					logger.debug("sendAndVerify", "No GCM error");
					// Each successful token lets the queue resume if it had been forced to send
					// from a full queue.
					senderQuota.manageProcessNext();
					mediator.incrementMessageSentCount(notification.getApplicationId(), notification.getTagId());
					// fire the notification success event
					mediator.fireNotificationSuccessEvent(notification.getNotificationId(),
							registrationId);
					String canonicalRegistrationId = result.getCanonicalRegistrationId();
					// For example, if token a comes back with canonical id b, the subscription
					// stored under a is moved to b.
					if (StringUtils.isNotEmpty(canonicalRegistrationId)) {
						// When a canonical registration id is returned, the old
						// id is replaced with the new one.
						mediator.updateDeviceSubsciption(registrationId, canonicalRegistrationId);
					}
				}
			}
		} catch (GCMException e) {
            // fire the message dispatch failure event
            mediator.fireMsgDispatchFailureEvent(notification.getNotificationId(), notification.getBatchNumber(),
                        e.getMessage());
            // A retryable failure hands its delay to the caller; any other failure is logged and
            // falls through to -1.
            if (e.isRetryPossible()) {
                return e.getRetryAfter();
            } else {
                logger.error(e, "sendAndVerify", "logger.invokeGCMFailed");
            }
		}
		return -1;
	}


	/**
	 * Registering clears the authentication failure flag, so sends are attempted again.
	 */
	public void registerEnvironment(String environmentId){
		failedAuthentication = false;
		registeredEnvironments.add(environmentId);
	}
	
	/**
	 * Registering X and Y, then removing X, returns false; removing Y then returns true. Removing
	 * an unknown id changes nothing.
	 */
	public boolean unregisterEnvironment(String environmentId){
		registeredEnvironments.remove(environmentId);
		if(registeredEnvironments.isEmpty()){
			return true;
		}
		return false;
	}
	
	
	/**
	 * Builds a single POST for the notification's tokens. An immediate retry in invokeGCM comes
	 * back here with the failed tokens only and its retry count.
	 */
	private GCMMulticastResult sendNoRetry(HttpClient client, GCMNotification notification,String gcmEndpoint,int retryCount) throws GCMException {

        // The body is the message JSON built by GCMNotification. A retry reuses the endpoint read
        // back from the first request's URI.
        String requestBody = notification.getMessage().toJson().toString();
        logger.debug("sendNoRetry", "Sending JSON to GCM server (" + gcmEndpoint + "): " + requestBody);

        HttpPost request = null;

        request = new HttpPost(gcmEndpoint);

        HttpEntity jsonEntity = new StringEntity(requestBody,ContentType.APPLICATION_JSON);
		request.setEntity(jsonEntity);

		// Authorize the request with the sender API key
		request.setHeader(HttpHeaders.AUTHORIZATION, "key=" + senderAPIKey);

		// retryCount travels with the request, so nested retries through invokeGCM know how many
		// resends have already happened.
		return invokeGCM(client, notification, request,retryCount);
	}

    /**
     * Posts the request and turns the reply into per-token results or a GCMException; on 200 it
     * may resend transient failures, recursing through sendNoRetry.
     */
    private GCMMulticastResult invokeGCM(HttpClient client, GCMNotification notification,HttpPost request,int retryCount) throws GCMException{

		HttpResponse httpResponse = null;
		try{
	        try {
	            logger.debug("invokeGCM", "Connect to FCM endpoints " + request);
	            httpResponse = client.execute(request);
	            logger.debug("invokeGCM", "Response from FCM endpoints : "+httpResponse);
	        } catch (ClientProtocolException e) {
				// Transport failures become a GCMException with 0 as its first argument.
				throw new GCMException(0, "Error while invoking request", e);
			} catch (IOException e) {
				throw new GCMException(0, "Error while invoking request", e);
			}

	        StatusLine statusLine = httpResponse.getStatusLine();
	        int httpResponseCode = statusLine.getStatusCode();

	        // On a 5xx error the request may be retried after the time given
	        // in the Retry-After header
	        if(httpResponseCode / 100 == 5) {
	            throw new GCMException(parseRetryAfterHeader(httpResponse), statusLine.toString());
	        }

			switch (httpResponseCode) {
			case 200:
		        InputStream is = null;
                try {
                    is = httpResponse.getEntity().getContent();
                } catch (IllegalStateException e) {
                    throw new GCMException(0, "Error while retrieving server response", e);
                } catch (IOException e) {
                    throw new GCMException(0, "Error while retrieving server response", e);
                }
                // At this point the remote server returned 200, but it may still contain other errors
                GCMMulticastResult multicastResult;
                try {
                    // Even a 200 can carry per-token errors; the parsed result is read as one
                    // entry per token, along with a failure count.
                    multicastResult = GCMMulticastResult.parse(is);
                } catch (IOException e) {
                    throw new GCMException(0, "Error parsing server response json", e);
                }

                logger.debug("sendNoRetry", "result returned by GCM is " + multicastResult.getFailure());

                // If some registration tokens returned transient errors (InternalServerError or Unavailable)
                // then those registration tokens should be retried
		        if (multicastResult.getFailure() > 0) {

                    List<String> registrationIdsToRetry = new ArrayList<String>();
                    List<Integer> retryIndexes = new ArrayList<Integer>();

                    for (int i = 0; i < multicastResult.getResults().size(); i++) {

                        GCMResult result = multicastResult.getResults().get(i);
                        GCMErrorMessage errorCode = result.getErrorCode();

                        logger.debug("sendNoRetry", "errorCode returned by GCM is " + errorCode);

                        if (errorCode != null) {
                            switch (errorCode) {
                                case InternalServerError:
                                case Unavailable:
                                    String registrationId = notification.getRegistrationIds().get(i);
                                    registrationIdsToRetry.add(registrationId);
                                    retryIndexes.add(i);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    if (registrationIdsToRetry.size() > 0) {

                        int retryAfterSecs = parseRetryAfterHeader(httpResponse);
                        logger.debug("sendNoRetry", "retryAfterSecs is " + retryAfterSecs + " retryCount is " + retryCount);

                        // no Retry-After header exists or it was malformed, resend the failed tokens, at most two more times
                        if (retryAfterSecs <= 0 && retryCount < 2) {
                            retryCount++;
                            logger.debug("sendNoRetry", "retrying invokeGCM");
                            // Only the tokens to retry are sent again; their results take the places of the failed ones.
                            List<GCMResult> retryResults = sendNoRetry(client, new GCMNotification(notification, registrationIdsToRetry),
                                    request.getURI().toString(), retryCount).getResults();
                            // Retry results replace the failed entries in place. With tokens
                            // [a,b,c] and b,c failing, retryIndexes is [1,2]: retry result 0 goes
                            // to index 1 and result 1 to index 2.
                            for (int j = 0; j < retryResults.size() && j < retryIndexes.size(); j++) {
                                multicastResult.getResults().set(retryIndexes.get(j), retryResults.get(j));
                            }
                        }
                        else if (retryAfterSecs <= 0 && retryCount >= 2 ) {
                            retryCount = 0;
                            logger.debug("sendNoRetry", "retried maximum times.  returning the result");
                            return multicastResult;

                        }
                        else if (retryAfterSecs > 0) {

                            retryCount = 0;

                            logger.debug("sendNoRetry", "Need to retry ");

                            // the Retry-After value (in seconds) is treated as the minimal delay
                            // before the failed registration tokens are sent again
                            senderQuota.setTimeout(retryAfterSecs, new GCMNotification(notification, registrationIdsToRetry));
                        }
                    }
		        }
		        return multicastResult;
			case 401:
				// The flag is set before throwing, so later sendAndVerify calls stop at the guard.
				failedAuthentication = true;
				throw new GCMException(
						"Authentication has failed for sender key starting with '"
						+ senderAPIKey.substring(0, 8)
						+ "'");
			case 400:
				throw new GCMException(
						"Invalid JSON content passed when invoking the Google GCM push service.");
			default:
				throw new GCMException(
						"Unexpected response code "
						+ httpResponse.getStatusLine().toString()
						+ " when invoking Google GCM push service.");
			}
		}finally{
			if(httpResponse != null){
				HttpEntity entity = httpResponse.getEntity();
				try {
					EntityUtils.consume(entity);
				} catch (IOException e) {
					logger.error(e, "invokeGCM", "logger.errorSendingGCMPush",
							e.getLocalizedMessage());
				}
			}
		}
    }

    /**
     * Reads the first Retry-After header either as delta-seconds ("120" gives 120) or as an HTTP
     * date.
     */
    private int parseRetryAfterHeader(HttpResponse httpResponse) {
        Header[] headers = httpResponse.getHeaders(HttpHeaders.RETRY_AFTER);
        String retryAfterStr = null;
        if (headers != null && headers.length != 0) {
            Header header = headers[0];
            retryAfterStr = header.getValue();
        }
        //Get the retry-after time from the response
        if (retryAfterStr != null) {
            try {
                return Integer.parseInt(retryAfterStr);
            } catch (NumberFormatException e) {
                try {
                    Date date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(retryAfterStr);
                    // A date gives the seconds from now: a date 90 s ahead yields 90. A past date
                    // gives a negative value, which invokeGCM treats like a missing header.
                    return (int)((date.getTime() - System.currentTimeMillis()) / 1000);
                } catch (ParseException pe) {
                    logger.warn("parseRetryAfterHeader", "logger.unableParseHeader", retryAfterStr);
                }
            }
        }
        // 0 means there was no header or it could not be parsed in either form.
        return 0;
    }

    /**
     * @return the senderId
     */
    public String getSenderId() {
        return senderId;
    }

    /**
     * @param senderId the senderId to set
     */
    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

	public String addTokenToAndroidKey(HttpClient client,  String token, String userId, String androidKey) throws GCMException {

	    // Create required JSON
	    JSONObject requestBody = new JSONObject();
	    // Without an existing key the request creates one named after userId; with a key the token
	    // is added to it.
	    if (androidKey == null) {
	    	requestBody.put("operation", "create");
	    } else {
	    	requestBody.put("operation", "add");
	    	requestBody.put(GCM_NOTIFICATION_KEY, androidKey);
	    }
	    requestBody.put("notification_key_name", userId);
	    JSONArray regIds = new JSONArray();
	    regIds.add(token);
	    requestBody.put("registration_ids", regIds);
	    
	    HttpEntity jsonEntity = new StringEntity(requestBody.toString(),ContentType.APPLICATION_JSON);

	    return sendToGCM(client, jsonEntity);

	}

	/**
	 * Sends a remove operation for the token under the given key and name, returning whatever key
	 * the reply carries.
	 */
	public String deleteTokenFromAndroidKey(HttpClient client,  String token, String userId, String androidKey) throws GCMException {

	    // Create required JSON
	    JSONObject requestBody = new JSONObject();
    	requestBody.put("operation", "remove");
    	requestBody.put(GCM_NOTIFICATION_KEY, androidKey);
	    requestBody.put("notification_key_name", userId);
	    JSONArray regIds = new JSONArray();
	    regIds.add(token);
	    requestBody.put("registration_ids", regIds);
	   
	    HttpEntity jsonEntity = new StringEntity(requestBody.toString(),ContentType.APPLICATION_JSON);

	    return sendToGCM(client, jsonEntity);

	}

	/**
	 * Posts a notification-key operation to the fixed notification endpoint and returns the
	 * reply's notification_key. Any status other than 200 throws.
	 */
	private String sendToGCM(HttpClient client, HttpEntity jsonEntity)
			throws GCMException {
		HttpPost request = null;

	    request = new HttpPost(FCM_NOTIFICATION_ENDPOINT);

	    request.setEntity(jsonEntity);

	    // Authorize the request with the sender API key
	    request.setHeader(HttpHeaders.AUTHORIZATION, "key=" + senderAPIKey);
		// The sender id is passed in the project_id header
		request.setHeader("project_id", senderId);

	    HttpResponse httpResponse = null;
	    String result ;
	    try{
	    	try {
	            logger.debug("sendToGCM", "Connect to FCM endpoint " + request);
	            httpResponse = client.execute(request);
	            logger.debug("sendToGCM", "Response from FCM endpoints " + httpResponse);
	        } catch (ClientProtocolException e) {
	            throw new GCMException(0, "Error while invoking request", e);
	        } catch (IOException e) {
	            throw new GCMException(0, "Error while invoking request", e);
	        }

			StatusLine statusLine = httpResponse.getStatusLine();
	        int httpResponseCode = statusLine.getStatusCode();
	        InputStream is = null;
			switch (httpResponseCode) {
			case 200:
                try {
                    is = httpResponse.getEntity().getContent();
                } catch (IllegalStateException e) {
                    throw new GCMException(0, "Error while retrieving server response", e);
                } catch (IOException e) {
                    throw new GCMException(0, "Error while retrieving server response", e);
                }
                String notification_key = null;
                JSONObject jsonResponse;
                try {
                    jsonResponse = JSONObject.parse(is);
					// The key in the reply becomes the result, or null if the reply has no
					// notification_key.
					notification_key = (String) jsonResponse.get(GCM_NOTIFICATION_KEY);
					result = notification_key;
                } catch (IOException e) {
                    throw new GCMException(0, "Error parsing server response json", e);
                }
                break;
			// For a 400, the server's error text becomes the exception message when the reply body
			// has one; otherwise the status line is used.
			case 400:
				try {
					is = httpResponse.getEntity().getContent();
					JSONObject resp = (JSONObject) JSONObject.parse(is);
					String error = (String) resp.get("error");
					if(error != null) {
						throw new GCMException(error);
					} else {
						throw new GCMException(
								"Returned "
								+ httpResponse.getStatusLine().toString()
								+ " when invoking GCM push service to get the notification key.");
					}
	            } catch (IllegalStateException e) {
	                throw new GCMException(0, "Error while retrieving server response", e);
	            } catch (IOException e) {
	                throw new GCMException(0, "Error while retrieving/parsing server response", e);
	            }
			default:
				throw new GCMException(
						"Returned "
						+ httpResponse.getStatusLine().toString()
						+ " when invoking GCM push service to get the notification key.");
			}
		}finally{
			if(httpResponse != null){
				HttpEntity entity = httpResponse.getEntity();
				try {
					EntityUtils.consume(entity);
				} catch (IOException e) {
					logger.error(e, "sendToGCM", "logger.errorGeneratingGCMKey",
							e.getLocalizedMessage());
				}
			}
			// Unlike invokeGCM, this path also releases the request's connection after draining.
			if (request != null){
				request.releaseConnection();
			}
		}
	    return result;
	}
}
