/*
 * Exposes REST endpoints, under an application path, that create, delete and list subscriptions
 * linking a registered device to tags. A POST reads a JSON body and checks the device id, the
 * caller's device authorization and that the device exists. It then routes to a single-tag
 * subscribe, a multi-tag subscribe or a multi-tag unsubscribe. The multi-tag paths first split the
 * requested tags into those the service knows and those it does not, then answer 207 with one
 * group per outcome. A DELETE removes one device-tag subscription after rejecting unknown query
 * parameters, and a GET lists subscriptions by filters with optional paging, choosing among three
 * shared static Jackson mappers by the expand flag.
 */
package com.ibm.mfp.push.server.rest.resources;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.annotations.SwaggerMethodDoc;
import com.ibm.mfp.push.server.annotations.SwaggerMethodParam;
import com.ibm.mfp.push.server.annotations.SwaggerMethodParams;
import com.ibm.mfp.push.server.annotations.SwaggerMethodResponse;
import com.ibm.mfp.push.server.annotations.SwaggerMethodResponses;
import com.ibm.mfp.push.server.beans.PushTagDecorator;
import com.ibm.mfp.push.server.common.PushConstants;
import com.ibm.mfp.push.server.common.Utils;
import com.ibm.mfp.push.server.core.api.PushService;
import com.ibm.mfp.push.server.entities.PushDevice;
import com.ibm.mfp.push.server.entities.PushSubscription;
import com.ibm.mfp.push.server.exceptions.PushWorksBadRequestException;
import com.ibm.mfp.push.server.exceptions.PushWorksEntityExistsException;
import com.ibm.mfp.push.server.exceptions.PushWorksEntityNotFoundException;
import com.ibm.mfp.push.server.exceptions.PushWorksException;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.rest.request.PushSubscriptionRequest;
import com.ibm.mfp.push.server.rest.response.DeviceSubscriptionExpandRefMixin;
import com.ibm.mfp.push.server.rest.response.DeviceSubscriptionMixin;
import com.ibm.mfp.push.server.rest.response.DeviceSubscriptionRefMixin;
import com.ibm.mfp.push.server.rest.response.PageInformation;
import com.ibm.mfp.push.server.rest.response.PushWorksServerExceptionWriter;
import com.ibm.mfp.push.server.rest.swagger.SwaggerGetSubscriptionsResponse;
import com.ibm.mfp.push.server.result.href.HrefSubscriptionDecorator;
import com.ibm.ralsalor.rest.doc.annotations.RDAttr;
import com.ibm.ralsalor.rest.doc.annotations.RDDescription;
import com.ibm.ralsalor.rest.doc.annotations.RDError;
import com.ibm.ralsalor.rest.doc.annotations.RDErrors;
import com.ibm.ralsalor.rest.doc.annotations.RDHeaderParam;
import com.ibm.ralsalor.rest.doc.annotations.RDHeaderParams;
import com.ibm.ralsalor.rest.doc.annotations.RDObjectRule;
import com.ibm.ralsalor.rest.doc.annotations.RDPayload;
import com.ibm.ralsalor.rest.doc.annotations.RDQueryParam;
import com.ibm.ralsalor.rest.doc.annotations.RDQueryParams;
import com.ibm.ralsalor.rest.doc.annotations.RDResponse;

import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;
import io.swagger.annotations.AuthorizationScope;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

/**
 * Holds no per-request fields of its own: every handler works only from its parameters, the static
 * mappers and the pushServiceProvider and exception helpers inherited from Resource, so concurrent
 * requests share nothing mutable here.
 */
public class SubscriptionResource extends Resource {

	/**
	 * Shared static logger used for entry traces, debug counts and the message keys logged just
	 * before invalid-request exceptions are thrown.
	 */
	private static final PushWorksLogger logger = new PushWorksLogger(
			SubscriptionResource.class,
			BaseLogger.MessagesBundles.CORE);
	/**
	 * Mapper for the POST paths: it parses the request body into PushSubscriptionRequest and
	 * writes the 201 body and the 207 outcome maps. It is configured once in the static block
	 * below, before any handler can use it.
	 */
	private static ObjectMapper subscriptionMapper = new ObjectMapper();
	/**
	 * Mapper for GET responses when expand is not "true"; its mixin decides which PushSubscription
	 * fields appear in the listing.
	 */
	private static ObjectMapper subscriptionInfoMapper;
	/**
	 * Mapper for GET responses when expand is exactly "true", using the expanded reference mixin.
	 */
	private static ObjectMapper subscriptionInfoExpandMapper;
	
	static {
		// A mixin attaches Jackson annotations to PushSubscription without touching the entity
		// class, so the same entity serializes with a different field set depending on which of
		// the three mappers writes it.
		subscriptionMapper.addMixInAnnotations(PushSubscription.class, DeviceSubscriptionMixin.class);
		// NON_NULL drops null fields from the output: a subscription with no userId, for example,
		// is written with no userId key at all rather than "userId":null.
		subscriptionMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		
		subscriptionInfoMapper = new ObjectMapper();
		subscriptionInfoMapper.addMixInAnnotations(PushSubscription.class, DeviceSubscriptionRefMixin.class);
		subscriptionInfoMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		
		subscriptionInfoExpandMapper = new ObjectMapper();
		subscriptionInfoExpandMapper.addMixInAnnotations(PushSubscription.class, DeviceSubscriptionExpandRefMixin.class);
		subscriptionInfoExpandMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
	}
	
	/**
	 * Handles POST for subscribe and bulk unsubscribe. Validation runs in a fixed order: deviceId
	 * present, caller authorized for that device, at least one tag given, then device lookup. Only
	 * after the device is found does the action parameter or the tag list pick the branch. The
	 * single-tag branch answers 201 with a Location header, and both list branches answer 207.
	 */
	@SwaggerMethodDoc(
			description = "Using the deviceId and the tag name, the request creates a new subscription that subscribes the device to the specified tag. Both the device and tag resource must be created before using this API. Additionally an action=delete query parameter is provided to unsubscribe a list of tags from the specified device.",			summary = "Creates a new subscription for a tag.", 
			tag = "subscriptions",
			profiles = "BLUEMIX"
	)
	@SwaggerMethodParams({
		@SwaggerMethodParam(
				reference = "#/definitions/acceptLanguageHeader"
		),
		@SwaggerMethodParam(
				in = "path", name = "applicationId", required = true, type = "string",
				description = "Unique ID of the application using the push service" 
		),
		@SwaggerMethodParam(
				in = "body", name = "body", required = true,
				reference = "#/definitions/subcribeTag"
		),
		@SwaggerMethodParam(
				in = "query", name = "action", required = false,
				description = "When set to 'delete' it unsubscribe a device from a list of tags specfied in the tagNames field of the JSON body.",
				enumValues = "delete",
				type = "string"
		)
	})
	@SwaggerMethodResponses({
		// The documented outcomes mirror the three branches: 201 for one tag, one 207 shape for
		// subscribing a list and another for the delete action.
		@SwaggerMethodResponse(
				description = "Successfully created subscription",
				name = "201",
				reference = "#/definitions/subcribeTagResponse"
		),
		@SwaggerMethodResponse(
				description = "The result of the unsubscribe operation",
				name = "207_Subscribe",
				reference = "#/definitions/subcribeTagMultiResponse"
		),
		@SwaggerMethodResponse(
				description = "The result of the unsubscribe operation",
				name = "207_Unsubscribe",
				reference = "#/definitions/unsubcribeTagMultiResponse"
		),
		@SwaggerMethodResponse(
				description = "A device registraion with the specified deviceId is not found or the application is not found.",
				name = "404",
				reference = "#/definitions/404SubscriptionError"
		),
		@SwaggerMethodResponse(
				description = "An internal server error has occurred",
				name = "500",
				reference = "#/definitions/ServerError"
		),
		@SwaggerMethodResponse(
				name = "406",
				reference = "#/definitions/406_MediaTypeError"
		),
		@SwaggerMethodResponse(
				description = "Unsupported Media Type - The content type specified in Content-Type header is not application/json.",
				name = "415"
		)
	})
	@RDDescription(title="Push Device Subscription", 
			shortdescr="Creates a new subscription for a tag.",
			descr="Given the deviceId and the tag name, the request creates a new subscription which subscribes the device to the tag specified")
	@RDHeaderParams(values={
			@RDHeaderParam(key="Authorization", defaultVal="", descr="The token with the scope \"subscriptions.write\" and \"push.application.<i>&lt;applicationId&gt;</i>\" obtained using the confidential client in the format Bearer <i>token</i>.", optional=false),
			@RDHeaderParam(key="Accept-Language", defaultVal="en-US", descr="The preferred language to use for error messages", optional=true),
			@RDHeaderParam(key="Content-Type",defaultVal="application/json", descr="Specify the JSON content type", optional=false)	
	})
	@RDErrors({
			@RDError(code=401, descr="Unauthorized - The caller is either not authenticated or not authorized to make this request."),
			@RDError(code=404, descr="A device registraion with the specified deviceId is not found."),
			@RDError(code=400, descr="A device registraion has userId longer than 254 characters."),
			@RDError(code=406, descr="Unsupported Accept type - The content type specified in Accept header is not application/json."),
			@RDError(code=405, descr="Unsupported Content type - The content type specified in Content-Type header is not application/json."),
			@RDError(code=500, descr="An internal error occurred.")
	})
	@RDPayload(
			descr="The details of the device and the tag name to which it has to subscribe.",
			xmlroot="subscribe-tag-request",
			grammar=@RDObjectRule(
					p={
							@RDAttr(key="deviceId", type="s", descr="The unique id of the device.", sampleval="12345-6789"),
							@RDAttr(key="tagName",type="s", descr="The tag name to subscribe.", sampleval="testTag")
							}
					)
	)
	@RDResponse(
			descr="The details of the device subscription that is updated.",
			xmlroot = "subscribe-tag-result",
			grammar=@RDObjectRule(
					p={
							@RDAttr(key="deviceId", type="s", descr="The unique id of the device.", sampleval="12345-6789"),
							@RDAttr(key="userId", type="s", descr="The user id for subscription", sampleval="admin"),
							@RDAttr(key="subscriptionId", type="s", descr="The unique id of subscription", sampleval="1"),
							@RDAttr(key="href", type="s", descr="The REST URL to get subscriptions details.", 
									sampleval="http://localhost:9080/imfpush/v1/apps/appName/subscriptions?deviceId=12345-6789&tagName=testTag"),
									@RDAttr(key="tagName",type="s", descr="The tag name to subscribe.", sampleval="testTag")
							}
					)
		)
	@POST
	@Produces("application/json")
	@Consumes("application/json")
	@ApiOperation(value = "Creates a new subscription for a tag", 
		notes = "Creates a new subscription for a tag. Protected by <b>push.application.*</b> and <b>subscriptions.write</b> scope.", 
		tags={"Subscriptions"},
		authorizations = {
				@Authorization(value = "mfppush_oauth", scopes = {
						@AuthorizationScope(scope = "push.application.*", description = ""),
						@AuthorizationScope(scope = "subscriptions.write", description = "")})
		}, response = DeviceSubscriptionMixin.class, code=201)
	@ApiImplicitParams({
		@ApiImplicitParam(name = "appSecret", value = "The application secret", required = true, dataType = "string", paramType ="header", access="Bluemix"),
		@ApiImplicitParam(name = "body", value = "The request payload", required = true, paramType = "body", dataType="com.ibm.mfp.push.server.entities.PushSubscription")})
	@ApiResponses({
		@ApiResponse(code = 400, message = "Bad Request"),
		@ApiResponse(code = 401, message = "Unauthorized"),
		@ApiResponse(code = 403, message = "Insufficient Scope"),
		@ApiResponse(code = 404, message = "Not Found"),
		@ApiResponse(code = 409, message = "Conflict"),
		@ApiResponse(code = 500, message = "Internal Server Error")})
	public Response subscribeTag(@ApiParam(hidden = true) InputStream is, 
			@ApiParam("The identifier of the application") @PathParam("applicationId") String applicationId,
			@Context UriInfo uriInfo,
			@Context HttpHeaders httpHeaders, @Context ServletContext context,
			@ApiParam(hidden = true) @QueryParam("action") String action,
			@Context HttpServletRequest request)
			throws PushWorksException {
		// Label passed to the logger and to the exception helpers so log entries and errors name
		// this handler.
		String SOURCEMETHOD = "subscribeTag()";
		logger.entering(SOURCEMETHOD);
		
		try {
			// Convert the JSON to a PushSubscriptionRequest object.
			PushSubscriptionRequest inputSubscriptionRequest = subscriptionMapper.readValue(is, PushSubscriptionRequest.class);
			// Filled in only for the single-tag branch; the list branches build their own
			// PushSubscription objects per tag.
			PushSubscription inputSubscription = new PushSubscription();
			
			// Check for deviceId
			String deviceId = inputSubscriptionRequest.getDeviceId();
			// An empty deviceId is rejected before authorization or any service call, with
			// "deviceId" named in the bad-request error.
			if (Utils.isStringEmpty(deviceId)) {
				throw newBadRequestException(SOURCEMETHOD, "deviceId");
			}
			
            //Authorize the device for using its own deviceId
            if(!(Utils.authorizeDevice(request, deviceId))){
             // Authorization is checked before the device lookup, so a refused caller receives the
             // authorization error instead of a not-found result for the device.
             throw Utils.getDeviceAuthException();
            }
			
			// Check for tagName or tagNames
			String tagName = inputSubscriptionRequest.getTagName();
			List<String> tagNames = inputSubscriptionRequest.getTagNames();
			// At least one of tagName or tagNames must be supplied. When both are given, the
			// branch below tests tagNames first, so tagName="a" with tagNames=["b"] subscribes
			// only "b" and "a" is ignored.
			if (Utils.isStringEmpty(tagName) && (tagNames == null || tagNames.isEmpty())) {
				throw newBadRequestException(SOURCEMETHOD, "tagName");
			}else if(tagNames == null || tagNames.isEmpty()){
				newBadRequestException(SOURCEMETHOD, "tagNames");
			}
			// Does the device exist ?
			PushService pushService = pushServiceProvider.fetchPushService(applicationId, true);
			// The device must already be registered for this application; otherwise the request
			// ends with a not-found error for PushDevice carrying the deviceId.
			PushDevice device = pushService.getDevice(applicationId, deviceId);
			if (device == null) {
				throw new PushWorksEntityNotFoundException("PushDevice", deviceId);
			}
			inputSubscription.setDevice(device);
		    
			// If delete query parameters is true, unsubscribe the device from the list of tags
			if("delete".equals(action)){
				// The delete action works only on the tagNames list; a lone tagName is not enough
				// and yields a bad request naming "subscriptions".
				if(tagNames == null || tagNames.isEmpty()){
					throw newBadRequestException (SOURCEMETHOD, "subscriptions");
				}
				return unsubscribeToMultipleTag(pushService, applicationId, tagNames, device, uriInfo, httpHeaders, context,request);
			}
			
			if(tagNames == null || tagNames.isEmpty()){
				// We have got a valid subscription object.
				inputSubscription.setUserId(device.getUserId());
				return subscribeToSingleTag(pushService, applicationId, tagName,
						inputSubscription, uriInfo,request);
			}else{
				// A non-empty tagNames list always takes the bulk path, even when it holds a
				// single tag.
				return subscribeToMultipleTag(pushService,applicationId,tagNames,device,uriInfo,httpHeaders,context, request);
			}
		} catch (IOException e) {
			// Any IOException raised anywhere in the try, including a Jackson serialization
			// failure while writing the response, is reported as invalid JSON. This catch must
			// stay before the Exception catch, or Java rejects the later, narrower clause as
			// unreachable.
			throw newInvalidJsonException(SOURCEMETHOD, e);
		}catch(Exception e){
		    e.printStackTrace();
		    // Every other exception, including the bad-request, authorization and not-found
		    // exceptions thrown above, is passed to newPushWorksException together with the method
		    // label.
		    throw newPushWorksException(SOURCEMETHOD,e); 
		}
	}
	private static String convertInputStreamToString(InputStream inputStream) throws IOException {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length;
		while ((length = inputStream.read(buffer)) != -1) {
		    result.write(buffer, 0, length);
		}
		return result.toString("UTF-8");
	}
	
	/**
	 * Bulk unsubscribe. The tags are first split into known and unknown. Only the known ones go to
	 * the service, and the 207 body reports three groups: "unsubscribed" holds what the service
	 * removed, "tagsNotFound" holds the unknown names, and "subscriptionNotExists" holds whatever
	 * of the request was not removed.
	 */
	private Response unsubscribeToMultipleTag(PushService pushService,String applicationId, List<String> tagNames, 
			 PushDevice device,UriInfo uriInfo,
			HttpHeaders httpHeaders, ServletContext context,HttpServletRequest request)
			throws IOException {
		
		List<String> invalidTags = new ArrayList<String>(tagNames.size());
		List<String> validTagList = new ArrayList<String>(tagNames.size());
		validateTags(pushService, applicationId, tagNames, invalidTags, validTagList);
		// The strings returned are treated as tag names, since they are removed from tagNames
		// below to find what was not unsubscribed.
		List<String> deletedSubscriptions = pushService.unsubscribe(applicationId, device.getDeviceId(), validTagList,request);
		Map<String,Object> finalMap = new HashMap<String,Object>();
		finalMap.put("unsubscribed", deletedSubscriptions);
		finalMap.put("tagsNotFound", buildTagNotFoundJSON(invalidTags,httpHeaders,context));
		// This mutates the request's own list in place. Trace: tagNames [a,b,c] with a unknown, b
		// subscribed and c known but not subscribed gives validTagList [b,c] and deleted [b]. The
		// body then has tagsNotFound [a] and subscriptionNotExists [a,c], because unknown tags are
		// never removed from this list.
		tagNames.removeAll(deletedSubscriptions);
		finalMap.put("subscriptionNotExists", buildSubscriptionNotExistsJSON(tagNames,httpHeaders,context));
		// Status 207 is used whatever the mix of outcomes, even when every tag succeeded. The map
		// is a HashMap, so the order of the top-level keys in the JSON is not fixed.
		return Response.status(207).entity(subscriptionMapper.writeValueAsString(finalMap)).build();

	}
	/**
	 * Builds one error entry for the 207 body by running a bad-request exception through the same
	 * exception writer used for error responses. The writer is given the request headers and
	 * servlet context, its String entity is parsed back into a JSONObject, and a "tags" array
	 * listing the affected tag names is added.
	 */
	private Object buildSubscriptionNotExistsJSON(List<String> tagNames,
			HttpHeaders httpHeaders, ServletContext context) throws IOException {
		PushWorksServerExceptionWriter psWriter = new PushWorksServerExceptionWriter();
		psWriter.setContext(context);
		psWriter.setHeaders(httpHeaders);
		// Message key "logger.invalidRequest" with "tagNames" as its argument supplies the error
		// text shown in this entry.
		PushWorksException ex = new PushWorksBadRequestException("logger.invalidRequest", "tagNames");
		Response r =  psWriter.toResponse(ex);
		// The writer's entity must be a JSON String; the cast and parse depend on that.
		JSONObject resp = (JSONObject) JSONObject.parse((String) r
				.getEntity());
		JSONArray tagsArr = new JSONArray();
		for (String tagObj : tagNames) {
			tagsArr.add(tagObj);
		}
		// The "tags" key is added even when the list is empty, producing an empty array rather
		// than omitting the entry.
		resp.put("tags", tagsArr);
		
		return resp;
	}
	/**
	 * Single-tag subscribe. Checking that the tag exists first turns an unknown tag into a
	 * not-found for PushTag before anything is written. The new subscription is then wrapped with
	 * its href and returned as 201.
	 */
	private Response subscribeToSingleTag(PushService pushService,String applicationId, String tagName,
			PushSubscription inputSubscription, UriInfo uriInfo,HttpServletRequest request) throws IOException,
			JsonProcessingException {
		// First check if the tag exists
		if (!pushService.tagExists(applicationId, tagName)) {
			throw new PushWorksEntityNotFoundException("PushTag", tagName);
		}
		inputSubscription.setTagName(tagName);
		PushSubscription createdPushSubscription = pushService.subscribe(
				inputSubscription,request);

		// A null result from subscribe is reported as an already-existing subscription, identified
		// by the tag name.
		if (createdPushSubscription == null) {
			// Ideally this cannot happen since we create a totally new object
			throw new PushWorksEntityExistsException("PushSubscription",
					inputSubscription.getTagName());
		}
		// The decorator combines the created subscription with the request URI. Its getUri()
		// becomes the Location header set by Response.created, and the decorator itself is
		// serialized as the body.
		HrefSubscriptionDecorator hrefSub = new HrefSubscriptionDecorator(
				createdPushSubscription, uriInfo);
		return Response.created(hrefSub.getUri()).entity(subscriptionMapper.writeValueAsString(hrefSub)).build();
	}


	/**
	 * Splits tagNames into known and unknown by asking the service which names exist, querying in
	 * batches. validTagList receives the names the service reports, and invalidTags then receives
	 * each requested name not found among them by exact string equality. Both output lists are
	 * appended to, so callers pass fresh empty lists.
	 */
	private void validateTags(PushService pushService, String applicationId,
			List<String> tagNames, List<String> invalidTags,
			List<String> validTagList) {
		String SOURCE_METHOD = "validateTags";
		// First build the query parameter values
		// A single filter query can at the most have 10 tags.
		for(int i=0; i < tagNames.size(); i+=10 ){
			int startIndex = i;
			int endIndex = i+10; 
			if(endIndex > tagNames.size()){
				endIndex = tagNames.size(); 
			}
			// subList is a view of tagNames, so the list must not be structurally changed while a
			// batch is in use.
			List<String >  tagsToQuery = tagNames.subList(startIndex,endIndex);
			String filterPrefix = "name==";
			StringBuilder filterStringBuilder = new StringBuilder();
			// Each name is prefixed and comma-joined, so the batch ["x","y"] becomes the single
			// filter string "name==x,name==y" after the trailing comma is removed below.
			for(String tagToQuery: tagsToQuery){
				filterStringBuilder.append(filterPrefix);
				filterStringBuilder.append(tagToQuery);
				filterStringBuilder.append(',');
			}
			// The loop always leaves a trailing comma, and this deletes it; a batch is never empty
			// here because i stays below the list size.
			if(filterStringBuilder.length() > 0){
				filterStringBuilder.deleteCharAt(filterStringBuilder.length()-1);
			}
			String filterString = filterStringBuilder.toString();
			List<String> filterList = new ArrayList<String>(1);
			filterList.add(filterString);
			// Invoke query
			List<PushTagDecorator> retrievedTags = pushService.getAllTags(applicationId,0,0,false,filterList);
			for(PushTagDecorator pushTag: retrievedTags){
				validTagList.add(pushTag.getName());
			}
		}
		// Logs the requested count against the known count, for example "The number of tags is 12
		// number of valid tags are 9".
		logger.debug(SOURCE_METHOD, "The number of tags is "+tagNames.size() + " number of valid tags are "+validTagList.size());
		// A linear contains check per requested name. A repeated unknown name is therefore listed
		// in invalidTags once per occurrence.
		for(String tagName : tagNames){
			if(!validTagList.contains(tagName)){
				invalidTags.add(tagName);
			}
		}
	}
	/**
	 * Bulk subscribe. Known tags become one PushSubscription each, carrying the device and its
	 * userId, and they are sent to the service in a single call. The 207 body groups created
	 * subscriptions under "subscribed", already-present ones under "subscriptionExists" and
	 * unknown names under "tagsNotFound".
	 */
	private Response subscribeToMultipleTag(PushService pushService,String applicationId,
			List<String>tagNames, PushDevice device, UriInfo uriInfo, 
			HttpHeaders httpHeaders, ServletContext context,HttpServletRequest request) throws IOException{
		String SOURCE_METHOD = "subscribeToMultipleTag";
		List<String> invalidTags = new ArrayList<String>(tagNames.size());
		List<String> validTagList = new ArrayList<String>(tagNames.size());
		validateTags(pushService, applicationId, tagNames, invalidTags,
				validTagList);
		List<PushSubscription> pushSubscriptions = new ArrayList<PushSubscription>(validTagList.size());
		for(String tagName : validTagList){
			PushSubscription ps = new PushSubscription();
			ps.setDevice(device);
			ps.setTagName(tagName);
			ps.setUserId(device.getUserId());
			pushSubscriptions.add(ps);
		}
		// The service answers with an array of two lists: index 0 holds newly created
		// subscriptions and index 1 holds those that already existed.
		List<PushSubscription>[] subscriptionResult = pushService.subscribe(pushSubscriptions,request);
		List<PushSubscription> createdSubscriptions = subscriptionResult[0];
		List<PushSubscription> existingSubscriptions = subscriptionResult[1];
		logger.debug(SOURCE_METHOD, "Number of subscriptions created are " + createdSubscriptions.size() + ". Number of subscriptions requested "+ pushSubscriptions.size());
		Map<String,Object> finalMap= new HashMap<String, Object>();
		// A null list leaves its key out of the response map; an empty list still produces an
		// empty array.
		if (createdSubscriptions != null) {
			finalMap.put("subscribed", wrapHref(createdSubscriptions, uriInfo));
		}
		if(existingSubscriptions != null){
			finalMap.put("subscriptionExists", wrapHref(existingSubscriptions,uriInfo));
		}
		// Unknown tags are reported even though no subscription was attempted for them; an empty
		// invalidTags list yields an entry with an empty "tags" array.
		finalMap.put("tagsNotFound", buildTagNotFoundJSON(invalidTags,httpHeaders,context));
		return Response.status(207).entity(subscriptionMapper.writeValueAsString(finalMap)).build();
	}
	/**
	 * Wraps each subscription in an HrefSubscriptionDecorator bound to the request URI, keeping
	 * input order. An empty input gives an empty list, and a null input fails in the for-each
	 * loop.
	 */
	private List<HrefSubscriptionDecorator> wrapHref(List<PushSubscription> subscriptions, UriInfo uriInfo) {
		List<HrefSubscriptionDecorator> hrefList = new ArrayList<HrefSubscriptionDecorator>();
		for(PushSubscription pushSubscription: subscriptions){
			HrefSubscriptionDecorator hrefSub = new HrefSubscriptionDecorator(
					pushSubscription, uriInfo);
			hrefList.add(hrefSub);
		}
		return hrefList;
	}
	/**
	 * Same technique as the subscription-not-exists entry but built from a not-found exception for
	 * "tagNames"/"tags": the writer's localized error JSON is parsed, and the unknown tag names
	 * are attached under "tags".
	 */
	private JSONObject buildTagNotFoundJSON(List<String> invalidTags,
			HttpHeaders httpHeaders, ServletContext context) throws IOException {
		PushWorksServerExceptionWriter psWriter = new PushWorksServerExceptionWriter();
		psWriter.setContext(context);
		psWriter.setHeaders(httpHeaders);
		PushWorksException ex = new PushWorksEntityNotFoundException("tagNames", "tags") ;
		Response r =  psWriter.toResponse(ex);
		JSONObject resp = (JSONObject) JSONObject.parse((String) r
				.getEntity());
		JSONArray tagsArr = new JSONArray();
		for (String tagObj : invalidTags) {
			tagsArr.add(tagObj);
		}
		resp.put("tags", tagsArr);
		
		return resp;
		
		
	}

	/**
	 * Handles DELETE of one device-tag subscription named by the deviceId and tagName query
	 * parameters. Because the method returns void, JAX-RS answers 204 No Content when it completes
	 * without an exception.
	 */
	@RDDescription(title="Push Device Subscription By Tag Name", 
			shortdescr="Unsubscribes the specified device from a tag.",
			descr="Given the deviceId and the tag name, the request deletes a existing subscription from a tag specified. It will " +
					"return HTTP response code 204 with no content on successfully unsubscribing")
	@RDQueryParams({
			@RDQueryParam(descr="The unique ID for the device", key="deviceId", sampleval="12345-6789"),
			@RDQueryParam(descr="The tag name to unsubscribe", key="tagName", sampleval="testTag")	
	})
	@RDHeaderParams(values={
			@RDHeaderParam(key="Authorization", defaultVal="", descr="The token with the scope \"subscriptions.write\" and \"push.application.<i>&lt;applicationId&gt;</i>\" obtained using the confidential client in the format Bearer <i>token</i>.", optional=false),
			@RDHeaderParam(key="Accept-Language", defaultVal="en-US", descr="The preferred language to use for error messages", optional=true)
	})
	@RDErrors({
			@RDError(code=401, descr="Unauthorized - The caller is either not authenticated or not authorized to make this request."),
			@RDError(code=404, descr="A device registraion with the specified deviceId is not found."),
			@RDError(code=400, descr="A device registraion has userId longer than 254 characters."),
			@RDError(code=406, descr="Unsupported Accept type - The content type specified in Accept header is not application/json."),
			@RDError(code=405, descr="Unsupported Content type - The content type specified in Content-Type header is not application/json."),
			@RDError(code=500, descr="An internal error occurred.")
	})
	@DELETE
	@Produces("application/json")
	@ApiOperation(value = "Delete the device subscription", 
		notes = "Unsubscribe the device from the tag. Protected by <b>push.application.*</b> and <b>subscriptions.write</b> scope.", 
		tags={"Subscriptions"},
		authorizations = {
				@Authorization(value = "mfppush_oauth", scopes = {
						@AuthorizationScope(scope = "push.application.*", description = ""),
						@AuthorizationScope(scope = "subscriptions.write", description = "")})
		})
	@ApiImplicitParams({
		@ApiImplicitParam(name = "appSecret", value = "The application secret", required = true, dataType = "string", paramType ="header", access="Bluemix")})
	@ApiResponses({
		@ApiResponse(code = 204, message = "OK"),
		@ApiResponse(code = 401, message = "Unauthorized"),
		@ApiResponse(code = 403, message = "Insufficient Scope"),
		@ApiResponse(code = 404, message = "Not Found"),
		@ApiResponse(code = 500, message = "Internal Server Error")})
	@SwaggerMethodDoc(
			description = "Given the deviceId and the tag name, the request deletes a existing subscription from a tag specified. It will " +
					"return HTTP response code 204 with no content on successfully unsubscribing",
			summary = "Unsubscribes the speficied device from a tag", 
			tag = "subscriptions",
			profiles = "BLUEMIX"
	)
	@SwaggerMethodParams({
		@SwaggerMethodParam(
				in = "path", name = "applicationId",  
				description = "Unique ID of the application using the push service",
				type = "string",
				required=true
		),
		@SwaggerMethodParam(
				in = "query", name = "tagName",  
				description = "The tag name in the application",
				type = "string",
				required=true
		),
		@SwaggerMethodParam(
				in = "query", name = "deviceId",  
				description = "Unique ID of the device in the application",
				type = "string",
				required=true
		),
		@SwaggerMethodParam(
			reference = "#/definitions/acceptLanguageHeader"
		)
	})
	@SwaggerMethodResponses({
		@SwaggerMethodResponse(
				description = "Successfully unsubscibed from the tag.",
				name = "204"
		),
		@SwaggerMethodResponse(
				description = "An internal server error has occurred",
				name = "500",
				reference = "#/definitions/ServerError"
		),
		@SwaggerMethodResponse(
				description = "The tag, device or the application does not exist.",
				name = "404",
				reference = "#/definitions/404UnknownTag"
		),

		@SwaggerMethodResponse(
				description = "The request was not understood by the push server. An invalid data in the input",
				name = "400",
				reference = "#/definitions/400BadRequestApp"
		)
	})
	public void unsubscribeByTagAndDevice(@ApiParam("The identifier of the application") @PathParam("applicationId") String applicationId, 
			@Context UriInfo uriInfo,
			@ApiParam("The identifier of the device") @QueryParam("deviceId") String deviceId,
			@ApiParam("The name of the tag") @QueryParam("tagName") String tagName,@Context HttpServletRequest request) throws PushWorksException {
		String SOURCEMETHOD = "unsubscribeTagByFilters()";
		logger.entering(SOURCEMETHOD);
		
        //Authorize the device for using its own deviceId
        if(!(Utils.authorizeDevice(request, deviceId))){
             throw Utils.getDeviceAuthException();
        }
		try {
			MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();

			//Check if invalid query parameter is passed
			// only allow deviceId and tagName parameter
			if(queryParams != null && !queryParams.isEmpty()){
				String key = null;
				Set<String> keySet =  queryParams.keySet();
				for(Iterator<String> it = keySet.iterator(); it.hasNext();){
					key = it.next();
					if(!key.equals("deviceId") && !key.equals("tagName")){
						logger.error(SOURCEMETHOD,"logger.invalidQueryParameters");
						throw new PushWorksBadRequestException("logger.invalidQueryParameters", "");
					}
				}
			}

			// Device and tag are not looked up here; the removal and any existence checks are left
			// to the push service call.
			pushServiceProvider.fetchPushService(applicationId, true)
				.unsubscribe(applicationId, deviceId, tagName,request);
		} catch (Exception e) {
			throw newPushWorksException(SOURCEMETHOD, e);
		}
	}
	

	/**
	 * Handles GET listing of subscriptions filtered by deviceId, userId, tagName and filter
	 * expressions, with optional offset and size. A pageInfo block is added only when offset or
	 * size was supplied, and the expand flag chooses which mapper writes the list.
	 */
	@RDDescription(title="Push Device Subscriptions", 
			shortdescr="Retrieves all or a subset of existing subscriptions",
			descr="Retrieves subscriptions for the push service for the specified criteria.")
	@SwaggerMethodDoc(
			description = "Retrieves subscriptions for the push service for the specified criteria.",
			summary = "Retrieves all or a subset of existing subscriptions", 
			tag = "subscriptions",
			profiles = "BLUEMIX"
	)
	@SwaggerMethodParams({
		@SwaggerMethodParam(
				name="applicationId",
				required=true,
				type="string",
				description="Application ID",
				in="path"
		),
		@SwaggerMethodParam(
				description = "Retrieves additional subscription details",
				name = "expand",
				defaultValue = "false",
				in = "query",
				type = "boolean",
				required=false
		),
		@SwaggerMethodParam(
				description = "Retrieves subscriptions only for the specified deviceId",
				name = "deviceId",	
				in = "query",
				type = "string",
				required=false
		),
		@SwaggerMethodParam(
				description = "Retrieves subscriptions only for the specified userId",
				name = "userId",	
				in = "query",
				type = "string",
				required=false
		),
		@SwaggerMethodParam(
				description = "Retrieves subscriptions only for the specified tagName",
				name = "tagName",	
				in = "query",
				type = "string",
				required=false
		),
		@SwaggerMethodParam(
				description = "Pagination offset that is normally used along with the size",
				name = "offset",	
				in = "query",
	            type = "integer",
	            format = "int32",
				required=false
		),
		@SwaggerMethodParam(
				description = "Pagination size that is normally used along with the offset to retrieve a subset",
				name = "size",	
				in = "query",
	            type = "integer",
	            format = "int32",
				required=false
		),
		@SwaggerMethodParam(
				description = "Search criteria filter. Refer to the filter section for detailed syntax",
				name = "filter",	
				in = "query",
	            type = "array",
				required=false
		),
		@SwaggerMethodParam(
				reference = "#/definitions/acceptLanguageHeader"
		)
	})
	@SwaggerMethodResponses({
		@SwaggerMethodResponse(
				description = "Successfully retrieved the subscriptions",
				name = "200",
				reference = "#/definitions/SubscriptionsArrayModel"
		),
		@SwaggerMethodResponse(
				description = "The application or the device doesn't exist",
				name = "404",
				reference = "#/definitions/404RequestAppNotFound"
		),
		@SwaggerMethodResponse(
			name = "406",
			reference = "#/definitions/406_MediaTypeError"
	    ),
		@SwaggerMethodResponse(
				description = "An internal server error has occurred",
				name = "500",
				reference = "#/definitions/ServerError"
		)
	})
	@RDQueryParams({
			@RDQueryParam(descr="Retrieves additional metadata for every subscription that is returned in the response",key="expand",sampleval="true"),
			@RDQueryParam(descr="Retrieves subscriptions only for the specified deviceId",key="deviceId",sampleval="12345-6789"),
			@RDQueryParam(descr="Retrieves subscriptions only for the specified tagName",key="tagName",sampleval="sports"),
			@RDQueryParam(descr="Retrives subscriptions only for the specified userId",key="userId",sampleval="user1"),
			@RDQueryParam(descr="Pagination offset that is normally used along with the size",key="offset",sampleval="0"),
			@RDQueryParam(descr="Pagination size that is normally used along with the offset to retrieve a subset",key="size",sampleval="10"),
			@RDQueryParam(descr="The filter specifies the search criteria. Refer to the filter section for detailed syntax",key="filter",sampleval="tagName=@tag")
	})
	@RDHeaderParams(values={
			@RDHeaderParam(key="Authorization", defaultVal="", descr="The token with the scope \"subscriptions.read\" and \"push.application.<i>&lt;applicationId&gt;</i>\" obtained using the confidential client in the format Bearer <i>token</i>.", optional=false),
			@RDHeaderParam(key="Accept-Language", defaultVal="en-US", descr="The preferred language to use for error messages", optional=true)
	})
	@RDErrors({
			@RDError(code=401, descr="Unauthorized - The caller is either not authenticated or not authorized to make this request."),
			@RDError(code=406, descr="Unsupported Accept type - The content type specified in Accept header is not application/json."),
			@RDError(code=500, descr="An internal error occurred.")
	})
	@RDResponse(
			descr="The details of the device subscription that is retrieved.",
			xmlroot = "get-devices-result",
			grammar={
					@RDObjectRule(
							name="subscriptions",
							p={ 
									@RDAttr(key="deviceId", type="s", descr="The unique id of the device.", sampleval="12345-6789"),
									@RDAttr(key="userId", type="s", descr="The userId of the device.", sampleval="admin"),
									@RDAttr(key="tagName", type="s", descr="The tag name to subscribe", sampleval="testTag"),
									@RDAttr(key="subscriptionId",type="s", descr="The unique id of subscription", sampleval="1"),
									@RDAttr(key="href", type="s", descr="The REST URL to get subscriptions details.", sampleval="http://localhost:9080/imfpush/v1/apps/appName/subscriptions?deviceId=12345-6789&tagName=testTag")
								}
							),
					@RDObjectRule(
							name="pageInfo",
							p={
									@RDAttr(key="totalCount", type="s", descr="The total number of device registration present for the given search criteria", sampleval="10"),
									@RDAttr(key="previous", type="s", descr="A hyperlink to the previous page"),
									@RDAttr(key="next", type="s", descr="A hyperlink to the next page"),
									@RDAttr(key="count", type="s", descr="The number of device registration that are retrieved", sampleval="2")
							}),
					@RDObjectRule( 
							o=@RDAttr(key="pageInfo",reference="pageInfo",descr="The pagination information"),
							a=@RDAttr(key="subscriptions",descr="The array of device subscriptions.",reference="subscriptions"))
				}
			)		
	@GET
	@Produces("application/json")
	@ApiOperation(value = "Get the device subscription details", 
	notes = "Get the device subscription details. Protected by <b>push.application.*</b> and <b>subscriptions.read</b> scope.", 
	tags={"Subscriptions"},
	authorizations = {
			@Authorization(value = "mfppush_oauth", scopes = {
					@AuthorizationScope(scope = "push.application.*", description = ""),
					@AuthorizationScope(scope = "subscriptions.read", description = "")})
	}, response = SwaggerGetSubscriptionsResponse.class)
	@ApiImplicitParams({
		@ApiImplicitParam(name = "appSecret", value = "The application secret", required = true, dataType = "string", paramType ="header", access="Bluemix")})
	@ApiResponses({
		@ApiResponse(code = 401, message = "Unauthorized"),
		@ApiResponse(code = 403, message = "Insufficient Scope"),
		@ApiResponse(code = 404, message = "Not Found"),
		@ApiResponse(code = 500, message = "Internal Server Error")})
	public Response getSubscriptionsByFilters(@ApiParam("The identifier of the application") @PathParam("applicationId") String applicationId, 
			@Context UriInfo uriInfo,
			@ApiParam("The identifier of the device") @QueryParam("deviceId") String deviceId,
			@ApiParam("The name of the tag") @QueryParam("tagName") String tagName,
			@ApiParam("The identifier of the user") @QueryParam("userId")String userId,
			@ApiParam("Indicates whether additional metadata is required") @DefaultValue("false") @QueryParam("expand")String expand,
			@ApiParam("Pagination offset") @DefaultValue("") @QueryParam("offset")String offset,
			@ApiParam("Pagination size") @DefaultValue("") @QueryParam("size")String size,
			@ApiParam("Search criteria filter") @QueryParam("filter") List<String> filters , 
			@Context HttpServletRequest request) throws PushWorksException {
		String SOURCEMETHOD = "getSubscriptionsByFilters()";
		logger.entering(SOURCEMETHOD);
		try {
			
			// Zero offset and zero size are what the service receives when no paging is requested;
			// pageInfoNeeded turns true only if either parameter is present.
			int intOffset = 0;
			int intSize = 0;
			boolean pageInfoNeeded = false;
			//only device allowed is the owner.
			if(request != null && request.getAttribute("pushDeviceId")!= null){
			     if(deviceId != null && deviceId.length() > 0){
			         if(!(Utils.authorizeDevice(request, deviceId))){
			             throw Utils.getDeviceAuthException(); 
			         }
			     }else{
			          throw Utils.getDeviceAuthException();
			     }
			}
			
			
			// offset must parse as a non-negative int: "0" passes, while "-1" and "abc" both fail
			// with invalidRequest naming "offset".
			if (!Utils.isStringEmpty(offset)) {
				try {
					intOffset = Integer.parseInt(offset);
				} catch (NumberFormatException e) {
					throw new PushWorksException("logger.invalidRequest", new Object[]{"offset"});
				}
				if (intOffset < 0) {
					logger.error(SOURCEMETHOD,
							"logger.invalidRequest","offset");
					throw new PushWorksException("logger.invalidRequest", new Object[]{"offset"});
				}
				pageInfoNeeded=true;
			}
			// size must be a positive int: "10" passes, while "0", "-5" and "ten" fail with
			// invalidRequest naming "size".
			if (!Utils.isStringEmpty(size)) {
				try {
					intSize = Integer.parseInt(size);
				} catch (NumberFormatException e) {
					logger.error(SOURCEMETHOD,
							"logger.invalidRequest","size");
					throw new PushWorksException("logger.invalidRequest", new Object[]{"size"});
				}
				logger.debug(SOURCEMETHOD, " For the appId "+applicationId + " path "+ PushConstants.DEVICES_PATH + " Paging Size specified in query parameter : "  + intSize);
				if (intSize <= 0) {
					logger.error(SOURCEMETHOD,
							"logger.invalidRequest","size");
					throw new PushWorksException("logger.invalidRequest", new Object[]{"size"});
				}
				pageInfoNeeded=true;
			}
			PushService pushService = pushServiceProvider.fetchPushService(applicationId, true);
			List<PushSubscription> subscriptions=pushService.getSubscriptions(applicationId, deviceId, userId, tagName, intOffset, intSize,filters);
			Map<String,Object> subscriptionMap=new HashMap<String, Object>(1);
			// The list is wrapped with hrefs before serialization, so each entry carries its REST
			// URL.
			subscriptionMap.put("subscriptions", wrapHref(subscriptions,uriInfo));
			PageInformation pageInfo = null;
			if(pageInfoNeeded){
				// The total counts what deviceId, userId, tagName and filters select: the whole
				// application when none is given, else the same query without offset and size.
				Long totalCount = Utils.isStringEmpty(deviceId) && Utils.isStringEmpty(userId) && Utils.isStringEmpty(tagName) && (filters == null || filters.isEmpty())
						? pushService.getSubscriptionCount(applicationId)
						: Long.valueOf(pushService.getSubscriptions(applicationId, deviceId, userId, tagName, 0, 0, filters).size());
				// The offset is checked against that total. With a total of 5, offset 5 is rejected
				// and offset 4 passes. With a total of 0, only offset 0 passes.
				if ((intOffset >= totalCount && totalCount > 0)
						|| (totalCount == 0 && intOffset > 0)) {
					// offset cannot be greater than items returned.
					logger.error(SOURCEMETHOD,
							"logger.invalidRequest","offset" );
					throw new PushWorksException("logger.invalidRequest", new Object[]{"offset"});
				}
				// The page builder receives the total, the requested offset and size, and the
				// number of entries actually returned on this page.
				pageInfo = preparePageInfo(uriInfo, applicationId, totalCount,
						intOffset, intSize, subscriptions.size(),deviceId,tagName,expand,filters);
			}
			
			// Without paging parameters the response holds only the "subscriptions" key.
			if (pageInfo != null) {
				subscriptionMap.put("pageInfo", pageInfo);
			}
			// Only the exact string "true" selects the expanded mapper; "TRUE", "yes" or the
			// default "false" use the plain one. Both branches set a count header equal to the
			// number of subscriptions on this page.
			if(expand != null && expand.equals("true"))
				return Response.ok().entity(subscriptionInfoExpandMapper.writeValueAsString(subscriptionMap)).header("count", subscriptions.size()).build();
			else
				return Response.ok().entity(subscriptionInfoMapper.writeValueAsString(subscriptionMap)).header("count", subscriptions.size()).build();
		} catch (IOException e) {
			// IOException, including a failure while writing the JSON response, maps to the
			// invalid-JSON error; all other exceptions, including the invalidRequest ones above,
			// go to newPushWorksException.
			throw newInvalidJsonException(SOURCEMETHOD, e);
		}catch (Exception e) {
			throw newPushWorksException(SOURCEMETHOD, e);
		}
	}
	/**
	 * Builds the base URI for page links by resolving the router's getSubscriptionResource path
	 * and repeating the request's selection as query parameters, so next and previous links keep
	 * the same filters. The result is then handed to the inherited preparePageInfo overload.
	 */
	private PageInformation preparePageInfo(UriInfo uriInfo, String applicationId,
			Long count, int offset, int inputSize, int pageSize, String deviceId,
			String tagName, String expand, List<String> filters) {		
		// The path template behind getSubscriptionResource is filled from this map, so it must
		// hold applicationId.
		HashMap<String, String> pathParams = new HashMap<String, String>();
		pathParams.put("applicationId", applicationId);
		
		UriBuilder uriBuilder = UriBuilder.fromUri(uriInfo.getBaseUri()).path(
                PushResourceRouter.class, "getSubscriptionResource");

        if(deviceId !=null && !deviceId.isEmpty()){
                uriBuilder.queryParam("deviceId", deviceId);
        }
        
        if(tagName !=null && !tagName.isEmpty()){
                uriBuilder.queryParam("tagName", tagName);
        }
        
        // expand defaults to "false" through @DefaultValue, so it is normally non-empty and added
        // to every page link, for example ?deviceId=d1&expand=false.
        if(expand !=null && !expand.isEmpty()){
                uriBuilder.queryParam("expand", expand);
        }
        
        // Each filter value is added as its own repeated filter parameter, so ["a","b"] becomes
        // filter=a&filter=b.
        if (filters != null && filters.size() > 0) {
			for (String filter : filters) {
				uriBuilder.queryParam("filter", filter);
			}
		}
		
		// count is unboxed here; both sources in the caller, the count call and Long.valueOf of a
		// list size, supply the Long that is passed on.
		return preparePageInfo(uriBuilder,count.longValue(),offset,inputSize,pageSize,pathParams);
	}
}
