/*
 * Exposes REST endpoints to create, update, read, list and delete the webhooks of one application,
 * identified by the applicationId path parameter. Every handler logs its entry, gets the
 * application's push service through pushServiceProvider.fetchPushService(applicationId, true) and
 * hands the work to that service. Create and update first parse the JSON body with the shared
 * webHookFeedMapper and check its event-type list with validateEntityTypes, so a body that fails
 * these checks never reaches the service. Responses are written by the same mapper, and failures
 * are turned into error responses by the exception helpers inherited from Resource.
 */
package com.ibm.mfp.push.server.rest.resources;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.mfp.push.server.entities.PushWebhook;
import com.ibm.mfp.push.server.exceptions.PushWorksEntityExistsException;
import com.ibm.mfp.push.server.exceptions.PushWorksEntityNotFoundException;
import com.ibm.mfp.push.server.exceptions.PushWorksException;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.rest.response.PushWebhookMixin;
import com.ibm.mfp.push.server.rest.swagger.SwaggerGetWebhooksResponse;
import com.ibm.mfp.push.server.result.href.HrefWebhookDecorator;
import com.ibm.ralsalor.rest.doc.annotations.RDAttr;
import com.ibm.ralsalor.rest.doc.annotations.RDDescription;
import com.ibm.ralsalor.rest.doc.annotations.RDError;
import com.ibm.ralsalor.rest.doc.annotations.RDErrors;
import com.ibm.ralsalor.rest.doc.annotations.RDHeaderParam;
import com.ibm.ralsalor.rest.doc.annotations.RDHeaderParams;
import com.ibm.ralsalor.rest.doc.annotations.RDObjectRule;
import com.ibm.ralsalor.rest.doc.annotations.RDPayload;
import com.ibm.ralsalor.rest.doc.annotations.RDResponse;

import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;
import io.swagger.annotations.AuthorizationScope;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Relies on its superclass for pushServiceProvider and for the newBadRequestException,
 * newInvalidJsonException and newPushWorksException helpers used by every handler. No handler
 * keeps state between calls; the only shared state is the two static fields below.
 */
public class PushWebhookResource extends Resource {
	
		  /**
		   * One logger shared by all instances and threads. Each public handler calls entering
		   * with its own method label before doing any work.
		   */
		  private static final PushWorksLogger logger = new PushWorksLogger(ApplicationResource.class, BaseLogger.MessagesBundles.CORE);
		  
		  /**
		   * One mapper shared by every request. It parses request bodies and also writes response
		   * bodies, so any setting changed on it affects all five endpoints at once.
		   */
		  private static ObjectMapper webHookFeedMapper = new ObjectMapper();
		  
		  static {

			  // Attaches the Jackson annotations declared on PushWebhookMixin to PushWebhook
			  // without changing the entity class. This shapes both how request bodies are read
			  // into PushWebhook and how webhooks are written back out. It runs in the static
			  // initializer, so it is in place before any request can use the mapper.
			  webHookFeedMapper.addMixInAnnotations(PushWebhook.class,PushWebhookMixin.class);
			  // Null-valued properties are left out of the output instead of being written as
			  // null. This applies to single webhooks and to the map built in getTriggers.
			  webHookFeedMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			   
		  }
		 

		  /**
		   * Creates a webhook from the JSON request body. The steps run in this order: parse,
		   * validate event types, store, then echo the stored input back. A name that already
		   * exists is reported through PushWorksEntityExistsException, and a body that cannot be
		   * parsed is reported as invalid JSON.
		   */
		  @POST
		  @Produces({"application/json"})
		  @ApiOperation(value="Create a webhook", notes="Creates a webhook with a unique name for the application, which is referenced by the applicationId parameter. Protected by <b>push.application.*</b> and <b>webhooks.write</b> scope.", tags={"Webhooks"}, authorizations={@Authorization(value="mfppush_oauth", scopes={@AuthorizationScope(scope="push.application.*", description=""), @AuthorizationScope(scope="webhooks.write", description="")})}, response=PushWebhookMixin.class, code=201)
		  @ApiImplicitParams({@ApiImplicitParam(name="appSecret", value="The application secret", required=true, dataType="string", paramType="header", access="Bluemix"), @ApiImplicitParam(name="body", value="The request payload", required=true, paramType="body", dataType="com.ibm.mfp.push.server.entities.PushWebhook")})
		  @ApiResponses({@io.swagger.annotations.ApiResponse(code=400, message="Bad Request"), @io.swagger.annotations.ApiResponse(code=401, message="Unauthorized"), @io.swagger.annotations.ApiResponse(code=403, message="Insufficient Scope"), @io.swagger.annotations.ApiResponse(code=404, message="Not Found"), @io.swagger.annotations.ApiResponse(code=409, message="Conflict"), @io.swagger.annotations.ApiResponse(code=500, message="Internal Server Error")})
		  @RDDescription(title="Push Webhooks", shortdescr="Creates a webhook.", descr="Creates a webhook with the unique name in the application, which is referenced by the applicationId parameter. The webhook has associated with a name, url and event types. The webhook name cannot be updated after it is created")
		  @RDHeaderParams(values={@com.ibm.ralsalor.rest.doc.annotations.RDHeaderParam(key="Authorization", defaultVal="", descr="The token with the scope \"webhooks.write\" and \"push.application.<i>&lt;applicationId&gt;</i>\" obtained using the confidential client in the format Bearer <i>token</i>.", optional=false), @RDHeaderParam(key="Accept-Language", defaultVal="en-US", descr="The preferred language to use for error messages", optional=true), @RDHeaderParam(key="Content-Type", defaultVal="application/json", descr="Specify the JSON content type. For example: application/json", optional=false)})
		  @RDErrors({@RDError(code=400, descr="Bad Request - The request was not understood by the push server. An invalid JSON could result in this error code."), @RDError(code=401, descr="Unauthorized - The caller is either not authenticated or not authorized to make this request."), @RDError(code=405, descr="Unsupported Content type - The content type specified in Content-Type header is not application/json."), @RDError(code=406, descr="Unsupported Accept type - The content type specified in Accept header is not application/json."), @RDError(code=500, descr="An internal error occurred.")})
		  @RDPayload(descr="The details of the webhook.", xmlroot="create-webhook-request", grammar=@RDObjectRule(p={@RDAttr(key="name", type="s", descr="An unique name of the webhook in the application", sampleval="SampleWebhook"), @RDAttr(key="url", type="s", descr="The url of the webhook", sampleval="http://samplewebhook.com"), @RDAttr(key="eventTypes", type="s", descr="The list of event types comma separated", sampleval="onDeviceRegister,onDeviceUpdate,onDeviceUnregister,onSubscribe,onUnsubscribe,onNotificationSuccess,onNotificationFailure")}))
		  @RDResponse(descr="The details of the webhook.", xmlroot="create-webhook-result", grammar=@RDObjectRule(p={@RDAttr(key="name", type="s", descr="An unique name of the webhook in the application", sampleval="SampleWebhook"), @RDAttr(key="url", type="s", descr="The description of the webhook", sampleval="http://samplewebhook.com"), @RDAttr(key="eventTypes", type="s", descr="The list of event types comma separated", sampleval="onDeviceRegister,onDeviceUpdate,onDeviceUnregister,onSubscribe,onUnsubscribe,onNotificationSuccess,onNotificationFailure")}))
		  public Response create(@io.swagger.annotations.ApiParam(hidden=true) InputStream is, @Context HttpServletRequest request, @ApiParam("The identifier of the application") @PathParam("applicationId") String applicationId, @Context UriInfo uriInfo){
			  
			  // Label passed to the logger and to every exception helper, so each log line and
			  // error can be traced back to this handler.
			  final String SOURCEMETHOD = "create";
		      logger.entering(SOURCEMETHOD);
		      
		        
		      // Every step that can fail sits inside this try. Even the bad-request and
		      // entity-exists exceptions thrown here are caught by the handlers below.
		      try 
		      {
		    	  // Reads and consumes the whole request stream. Malformed or empty JSON makes
		    	  // Jackson throw an IOException subtype, which is routed to the invalid-JSON
		    	  // handler instead of the generic one.
		    	  PushWebhook webhookTrigger = webHookFeedMapper.readValue(is, PushWebhook.class);
		       		
			      // Validate if all entity types are correct
			      boolean valid = validateEntityTypes(webhookTrigger.getEventTypes());
			      
			      // Event types are checked before the service is called, so a webhook with an
			      // unknown event type is never stored. When getEventTypes is null,
			      // validateEntityTypes throws a bad-request exception itself instead of returning
			      // false.
			      if(!valid) {
			    	  throw newBadRequestException(SOURCEMETHOD, "entityTypes");
			      }
			      
			      // The service reports a failed create only through its boolean return value.
			      // Here false is read as meaning a webhook with this name already exists in the
			      // application.
			      boolean status = pushServiceProvider.fetchPushService(applicationId, true).createWebhookFeed(applicationId, webhookTrigger);
			      if (!status) {
			    	  // The exception carries the entity kind and the requested name so the error
			    	  // can identify which webhook clashed.
			    	  throw  new PushWorksEntityExistsException("Webhook",webhookTrigger.getName());
		      } 
		      
		      // The body is built from the parsed request object, not from a record read back from
		      // the service. Response.ok sets status 200.
		      return Response.ok().entity(webHookFeedMapper.writeValueAsString(webhookTrigger.toJSON())).build();
		    } catch (IOException ioException) {
		    	// Catches parse errors from readValue and serialization errors from
		    	// writeValueAsString alike. Because it comes before the Exception handler, JSON
		    	// problems are reported as invalid JSON instead of as generic failures.
		    	throw newInvalidJsonException(SOURCEMETHOD, ioException);
		    }catch(Exception e){
		      // Any other Exception, including the bad-request and entity-exists ones thrown
		      // above, lands here. What the caller finally sees then depends on how
		      // newPushWorksException handles the exception it is given.
		      e.printStackTrace();
				throw newPushWorksException(SOURCEMETHOD, e);
			}
		 }
		  
		  /**
		   * Replaces a webhook's data. The name in the body must be present and must equal the
		   * webhookName in the path, so this endpoint cannot rename a webhook. Unlike create, the
		   * response is built from the object the service returns.
		   */
		  @PUT
		  @Path("/{webhookName}")
		  @Produces({"application/json"})
		  @ApiOperation(value="Update the webhook information", notes="Update the webhook information referenced by the tagName of the application. Protected by <b>push.application.*</b> and <b>webhooks.write</b> scope.", tags={"Webhooks"}, authorizations={@Authorization(value="mfppush_oauth", scopes={@AuthorizationScope(scope="push.application.*", description=""), @AuthorizationScope(scope="webhooks.write", description="")})}, response=PushWebhookMixin.class)
		  @ApiImplicitParams({@ApiImplicitParam(name="appSecret", value="The application secret", required=true, dataType="string", paramType="header", access="Bluemix"), @ApiImplicitParam(name="body", value="The request payload", required=true, paramType="body", dataType="com.ibm.mfp.push.server.entities.PushWebhook")})
		  @ApiResponses({@io.swagger.annotations.ApiResponse(code=400, message="Bad Request"), @io.swagger.annotations.ApiResponse(code=401, message="Unauthorized"), @io.swagger.annotations.ApiResponse(code=403, message="Insufficient Scope"), @io.swagger.annotations.ApiResponse(code=404, message="Not Found"), @io.swagger.annotations.ApiResponse(code=500, message="Internal Server Error")})
		  @RDDescription(title="Push Webhooks", shortdescr="Updates an existing webhook.")
		  @RDHeaderParams(values={@com.ibm.ralsalor.rest.doc.annotations.RDHeaderParam(key="Authorization", defaultVal="", descr="The token with the scope \"webhooks.write\" and \"push.application.<i>&lt;applicationId&gt;</i>\" obtained using the confidential client in the format Bearer <i>token</i>.", optional=false), @RDHeaderParam(key="Accept-Language", defaultVal="en-US", descr="The preferred language to use for error messages", optional=true), @RDHeaderParam(key="Content-Type", defaultVal="application/json", descr="Specify the JSON content type. For example: application/json", optional=false)})
		  @RDErrors({@RDError(code=400, descr="Bad Request - The request was not understood by the push server. An invalid JSON could result in this error code."), @RDError(code=401, descr="Unauthorized - The caller is either not authenticated or not authorized to make this request."), @RDError(code=404, descr="The webhook does not exist."), @RDError(code=405, descr="Unsupported Content type - The content type specified in Content-Type header is not application/json."), @RDError(code=406, descr="Unsupported Accept type - The content type specified in Accept header is not application/json."), @RDError(code=500, descr="An internal error occurred.")})
		  @RDPayload(descr="The details of the webhook.", xmlroot="update-webhook-request", grammar=@RDObjectRule(p={@RDAttr(key="name", type="s", descr="An unique name of the webhook in the application", sampleval="SampleWebhook"), @RDAttr(key="url", type="s", descr="The url of the webhook", sampleval="http://samplewebhook.com"), @RDAttr(key="eventTypes", type="s", descr="The list of event types comma separated", sampleval="onDeviceRegister,onDeviceUpdate,onDeviceUnregister,onSubscribe,onUnsubscribe,onNotificationSuccess,onNotificationFailure")}))
		  @RDResponse(descr="The details of the webhook.", xmlroot="update-webhook-result", grammar=@RDObjectRule(p={@RDAttr(key="name", type="s", descr="An unique name of the webhook in the application", sampleval="SampleWebhook"), @RDAttr(key="url", type="s", descr="The description of the webhook", sampleval="http://samplewebhook.com"), @RDAttr(key="eventTypes", type="s", descr="The list of event types comma separated", sampleval="onDeviceRegister,onDeviceUpdate,onDeviceUnregister,onSubscribe,onUnsubscribe,onNotificationSuccess,onNotificationFailure")}))
		  public Response updateTrigger(@io.swagger.annotations.ApiParam(hidden=true) InputStream is, 
		                             @ApiParam("The identifier of the application") @PathParam("applicationId") String applicationId,
		                             @ApiParam("The name of the webhook")  @PathParam("webhookName") String name, @Context UriInfo uriInfo)
				throws PushWorksException {
		    // Label used for the entry log and for every exception raised by this handler.
		    final String SOURCEMETHOD = "updateTrigger";
		    logger.entering(SOURCEMETHOD);
		    
		       
		    try
		    {
		     // Same parsing as create: the body is read fully into a PushWebhook, and malformed
		     // JSON goes to the IOException handler.
		     PushWebhook webhookTrigger = webHookFeedMapper.readValue(is, PushWebhook.class);
		     // validate whether the entity types are correct
		      boolean valid = validateEntityTypes(webhookTrigger.getEventTypes());
		      
		      // The event-type check runs before the name checks. A body with both a bad event
		      // type and a missing name is therefore reported as an entityTypes error.
		      if(!valid) {
		    	  throw newBadRequestException(SOURCEMETHOD, "entityTypes");
		      }
		      
		      String inputTriggerName = webhookTrigger.getName();
		      // A body without a name is rejected, even though the path already supplies one.
		      if (inputTriggerName == null) {
		    	  throw newBadRequestException(SOURCEMETHOD, "name");
		      }
		      
		      // Example: the path names "hookA" and the body names "hookB"; equals fails, so the
		      // request is rejected with "Webhook" and nothing is updated. The match is
		      // case-sensitive, so "HookA" is rejected as well.
		      if (inputTriggerName != null && !inputTriggerName.equals(name)) {
		    	  throw newBadRequestException(SOURCEMETHOD, "Webhook");
		      }
		      
		      
		      // The service gets the whole parsed object, identified by its name, and returns the
		      // webhook it holds after the update.
		      PushWebhook pFeed = pushServiceProvider.fetchPushService(applicationId, true).updateTrigger(applicationId, webhookTrigger);
		      
		      
		      // Serialized with the shared mapper, so the mixin and null-omission rules apply to
		      // the returned webhook.
		      return Response.ok().entity(webHookFeedMapper.writeValueAsString(pFeed.toJSON())).build();
		    }
		    catch (IOException ioException) {
		    	// Covers failures both in reading the body and in writing the response.
		    	throw newInvalidJsonException(SOURCEMETHOD, ioException);
		    }catch(Exception e){
				throw newPushWorksException(SOURCEMETHOD, e);
			}
		  }
		  
		  /**
		   * Returns one webhook by name. A null result from the service is turned into a not-found
		   * exception.
		   */
		  @GET
		  @Path("/{webhookName}")
		  @Produces({"application/json"})
		  @ApiOperation(value="Get the webhook details", notes="Get the webhook details. Protected by <b>push.application.*</b> and <b>webhooks.read</b> scope.", tags={"Webhooks"}, authorizations={@Authorization(value="mfppush_oauth", scopes={@AuthorizationScope(scope="push.application.*", description=""), @AuthorizationScope(scope="webhooks.read", description="")})}, response=PushWebhookMixin.class)
		  @ApiImplicitParams(@ApiImplicitParam(name="appSecret", value="The application secret", required=true, dataType="string", paramType="header", access="Bluemix"))
		  @ApiResponses({@io.swagger.annotations.ApiResponse(code=401, message="Unauthorized"), @io.swagger.annotations.ApiResponse(code=403, message="Insufficient Scope"), @io.swagger.annotations.ApiResponse(code=404, message="Not Found"), @io.swagger.annotations.ApiResponse(code=500, message="Internal Server Error")})
		  @RDDescription(title="Push Webhook", shortdescr="Get the details of a Webhook. Protected by <b>push.application.*</b> and <b>webhooks.read</b> scope.")
		  @RDHeaderParams(values={@com.ibm.ralsalor.rest.doc.annotations.RDHeaderParam(key="Authorization", defaultVal="", descr="The token with the scope \"webhooks.write\" and \"push.application.<i>&lt;applicationId&gt;</i>\" obtained using the confidential client in the format Bearer <i>token</i>.", optional=false), @RDHeaderParam(key="Accept-Language", defaultVal="en-US", descr="The preferred language to use for error messages", optional=true), @RDHeaderParam(key="Content-Type", defaultVal="application/json", descr="Specify the JSON content type. For example: application/json", optional=false)})
		  @RDErrors({@RDError(code=400, descr="Bad Request - The request was not understood by the push server. An invalid JSON could result in this error code."), @RDError(code=401, descr="Unauthorized - The caller is either not authenticated or not authorized to make this request."), @RDError(code=405, descr="Unsupported Content type - The content type specified in Content-Type header is not application/json."), @RDError(code=406, descr="Unsupported Accept type - The content type specified in Accept header is not application/json."), @RDError(code=500, descr="An internal error occurred.")})
		  @RDResponse(descr="The details of the webhook.", xmlroot="create-webhook-result", grammar=@RDObjectRule(p={@RDAttr(key="name", type="s", descr="An unique name of the webhook in the application", sampleval="SampleWebhook"), @RDAttr(key="url", type="s", descr="The description of the webhook", sampleval="http://samplewebhook.com"), @RDAttr(key="eventTypes", type="s", descr="The list of event types comma separated", sampleval="onDeviceRegister,onDeviceUpdate,onDeviceUnregister,onSubscribe,onUnsubscribe,onNotificationSuccess,onNotificationFailure")}))
		  public Response getTrigger(@ApiParam("The identifier of the application") @PathParam("applicationId") String applicationId,
		                             @ApiParam("The name of the webhook")  @PathParam("webhookName") String name)
				throws PushWorksException {
		    // Label used for logging and for the exceptions raised by this handler.
		    final String SOURCEMETHOD = "getTriggers";
		    logger.entering(SOURCEMETHOD);
		    

		    
		    try
		    {
		      // Looks up a single webhook by application and name. A null result means no match.
		      PushWebhook pFeed = pushServiceProvider.fetchPushService(applicationId, true).getFeedTrigger(applicationId, name);
		      
		      // The not-found exception is thrown inside the try, so it reaches the Exception
		      // handler and is passed on through newPushWorksException.
		      if (pFeed == null) {
		    	  throw new PushWorksEntityNotFoundException("Webhook", "Webhook Not found");
		      }
		      
		      // Writes the found webhook through the shared mapper, so its null fields are
		      // omitted.
		      return Response.ok().entity(webHookFeedMapper.writeValueAsString(pFeed.toJSON())).build();
		    }catch (IOException ioException) {
		    	throw newInvalidJsonException(SOURCEMETHOD, ioException);
		    }catch(Exception e){
				throw newPushWorksException(SOURCEMETHOD, e);
			}
		  }
		  
		  /**
		   * Lists every webhook of the application. The result is wrapped as a JSON object with a
		   * single "webhooks" array, and each element is decorated with request-relative link
		   * information built from uriInfo.
		   */
		  @GET
		  @Produces({"application/json"})
		  @ApiOperation(value="Get all or subset of webhooks of the application", notes="Get all or subset of webhooks of the application. Protected by <b>push.application.*</b> and <b>webhooks.read</b> scope.", tags={"Webhooks"}, authorizations={@Authorization(value="mfppush_oauth", scopes={@AuthorizationScope(scope="push.application.*", description=""), @AuthorizationScope(scope="webhooks.read", description="")})}, response=com.ibm.mfp.push.server.rest.swagger.SwaggerGetWebhooksResponse.class)
		  @ApiImplicitParams(@ApiImplicitParam(name="appSecret", value="The application secret", required=true, dataType="string", paramType="header", access="Bluemix"))
		  @ApiResponses({@io.swagger.annotations.ApiResponse(code=401, message="Unauthorized"), @io.swagger.annotations.ApiResponse(code=403, message="Insufficient Scope"), @io.swagger.annotations.ApiResponse(code=404, message="Not Found"), @io.swagger.annotations.ApiResponse(code=500, message="Internal Server Error")})
		  @RDDescription(title="Push Webhooks", shortdescr="Get all or subset of webhooks of the application. Protected by <b>push.application.*</b> and <b>webhooks.read</b> scope.")
		  @RDHeaderParams(values={@com.ibm.ralsalor.rest.doc.annotations.RDHeaderParam(key="Authorization", defaultVal="", descr="The token with the scope \"webhooks.write\" and \"push.application.<i>&lt;applicationId&gt;</i>\" obtained using the confidential client in the format Bearer <i>token</i>.", optional=false), @RDHeaderParam(key="Accept-Language", defaultVal="en-US", descr="The preferred language to use for error messages", optional=true), @RDHeaderParam(key="Content-Type", defaultVal="application/json", descr="Specify the JSON content type. For example: application/json", optional=false)})
		  @RDErrors({@RDError(code=400, descr="Bad Request - The request was not understood by the push server. An invalid JSON could result in this error code."), @RDError(code=401, descr="Unauthorized - The caller is either not authenticated or not authorized to make this request."), @RDError(code=405, descr="Unsupported Content type - The content type specified in Content-Type header is not application/json."), @RDError(code=406, descr="Unsupported Accept type - The content type specified in Accept header is not application/json."), @RDError(code=500, descr="An internal error occurred.")})
		  @RDResponse(descr="The details of the webhook.", xmlroot="create-webhook-result", grammar=@RDObjectRule(p={@RDAttr(key="name", type="s", descr="An unique name of the webhook in the application", sampleval="SampleWebhook"), @RDAttr(key="url", type="s", descr="The description of the webhook", sampleval="http://samplewebhook.com"), @RDAttr(key="eventTypes", type="s", descr="The list of event types comma separated", sampleval="onDeviceRegister,onDeviceUpdate,onDeviceUnregister,onSubscribe,onUnsubscribe,onNotificationSuccess,onNotificationFailure")}))
		  public Response getTriggers(@ApiParam("The identifier of the application") @PathParam("applicationId") String applicationId, @Context UriInfo uriInfo)
				throws PushWorksException {
		    // Label used for logging and for the exceptions raised by this handler.
		    final String SOURCEMETHOD = "getTriggers";
		    logger.entering(SOURCEMETHOD);
		    

		    
		    try
		    {
		  
		      // The service returns the application's full webhook list. This handler does no
		      // filtering.
		      List<PushWebhook> triggers = pushServiceProvider.fetchPushService(applicationId, true).getAllTriggers(applicationId);
		      
		      // Only a null list counts as not found. An empty list passes through and produces
		      // {"webhooks":[]}.
		      if (triggers == null) {
		    	  throw new PushWorksEntityNotFoundException("Webhook", "Webhook Not found");
		      }
		      
		      // Built in the same order as the service list, so the output keeps the service's
		      // ordering.
		      List<HrefWebhookDecorator> hrefWebhookList = new ArrayList<HrefWebhookDecorator>();
		      
		      for (PushWebhook webhook : triggers) {
		    	  // Each decorator wraps one webhook together with the current request's UriInfo.
		    	  // Both are handed to HrefWebhookDecorator, which builds the link information.
		    	  HrefWebhookDecorator hrefDecorator = new HrefWebhookDecorator(webhook, uriInfo);
		    	 
		    	  hrefDecorator.getHref();
		    	  hrefWebhookList.add(hrefDecorator);
		      }
		      
		     // Holds exactly one key. The initial capacity of 1 fits that single entry.
		     Map<String,Object> webhookMap = new HashMap<String,Object>(1);
		     // The decorators are serialized instead of the bare PushWebhook objects, so each
		     // array element takes its shape from HrefWebhookDecorator.
		     webhookMap.put("webhooks", hrefWebhookList);
		      
		      // Unlike the other handlers, the JSON string is passed straight to Response.ok,
		      // which gives the same 200 response with that entity.
		      return Response.ok(webHookFeedMapper.writeValueAsString(webhookMap)).build();
		    }catch (IOException ioException) {
		    	// Only writeValueAsString can raise an IOException here, since this handler reads
		    	// no body.
		    	throw newInvalidJsonException(SOURCEMETHOD, ioException);
		    }catch(Exception e){
				throw newPushWorksException(SOURCEMETHOD, e);
			}
		  }
		  
		  
		  /**
		   * Deletes a webhook by name. The method returns void, so on success JAX-RS sends 204 No
		   * Content with an empty body.
		   */
		  @DELETE
		  @Path("/{webhookName}")
		  @Produces({"application/json"})
		  @ApiOperation(value="Delete the webhook", notes="Delete the webhook. Protected by <b>push.application.*</b> and <b>webhooks.write</b> scope.", tags={"Webhooks"}, authorizations={@Authorization(value="mfppush_oauth", scopes={@AuthorizationScope(scope="push.application.*", description=""), @AuthorizationScope(scope="webhooks.write", description="")})})
		  @ApiImplicitParams(@ApiImplicitParam(name="appSecret", value="The application secret", required=true, dataType="string", paramType="header", access="Bluemix"))
		  @ApiResponses({@io.swagger.annotations.ApiResponse(code=204, message="OK"), @io.swagger.annotations.ApiResponse(code=401, message="Unauthorized"), @io.swagger.annotations.ApiResponse(code=403, message="Insufficient Scope"), @io.swagger.annotations.ApiResponse(code=404, message="Not Found"), @io.swagger.annotations.ApiResponse(code=500, message="Internal Server Error")})
		  @RDDescription(title="Push Webhook", shortdescr="Delete the webhook in the application.")
		  @RDHeaderParams(values={@com.ibm.ralsalor.rest.doc.annotations.RDHeaderParam(key="Authorization", defaultVal="", descr="The token with the scope \"webhooks.write\" and \"push.application.<i>&lt;applicationId&gt;</i>\" obtained using the confidential client in the format Bearer <i>token</i>.", optional=false), @RDHeaderParam(key="Accept-Language", defaultVal="en-US", descr="The preferred language to use for error messages", optional=true)})
		  @RDErrors({@RDError(code=401, descr="Unauthorized - The caller is either not authenticated or not authorized to make this request."), @RDError(code=404, descr="The webhook with the specified name is not found."), @RDError(code=500, descr="An internal error occurred.")})
		  public void deleteTrigger(@ApiParam("The identifier of the application") @PathParam("applicationId") String applicationId,
		                             @ApiParam("The name of the webhook")  @PathParam("webhookName") String name)
				throws PushWorksException {
		    // Label used for the entry log and for the wrapped exception.
		    final String SOURCEMETHOD = "deleteTrigger";
		    logger.entering(SOURCEMETHOD); 
		    
		    try
		    {
		       // All outcomes, including a missing webhook, are decided by the service. This
		       // handler does no existence check of its own and wraps any Exception it throws.
		       pushServiceProvider.fetchPushService(applicationId, true).deleteTrigger(applicationId, name);
		    }catch(Exception e){
				throw newPushWorksException(SOURCEMETHOD, e);
			}
		  }
		  
		  
		   
		  /**
		   * Checks a comma-separated event-type list. It returns true only when every token is "*"
		   * or one of the seven names matched below, and false as soon as one token is not. A null
		   * list throws a bad-request exception instead of returning. Example: "onSubscribe,
		   * onUnsubscribe" splits into two known names and gives true, while "onSubscribe,onFoo"
		   * stops at "onFoo" and gives false.
		   */
		  private boolean validateEntityTypes(String entityTypes) throws PushWorksException {
			  final String SOURCE_METHOD = "validateEntityTypes";
			  // Starts false, becomes true on each accepted token and is reset to false when the
			  // loop breaks. Its final value is therefore true only if the loop finished without
			  // breaking.
			  boolean valid = false;
			  
			  // A null list is handled in the else branch, which throws. Callers therefore only
			  // ever receive a boolean for a non-null string.
			  if (entityTypes != null) {
				  // The pattern eats whitespace on both sides of each comma, so "onSubscribe ,
				  // onUnsubscribe" yields clean names. Whitespace at the very start or end of the
				  // whole string is not removed: " onSubscribe" stays one token with a leading
				  // space and is rejected. Trailing empty tokens are dropped, so "onSubscribe,"
				  // yields only "onSubscribe".
				  List<String> eventTypeRegistered = Arrays.asList(entityTypes.split("\\s*,\\s*")); 
				  
				  logger.debug(SOURCE_METHOD, "entity types is not null");
				  
				  // Tokens are checked in order, and the first rejected one ends the loop. An
				  // empty token from "a,,b", or from an empty input string, matches no branch and
				  // makes the result false.
				  for(String eventType : eventTypeRegistered) {
					  logger.debug(SOURCE_METHOD,"entity type is "+eventType);
					  if (eventType == null) {
						  valid = false;
						  break;
					  } else if (eventType.equals("*")) {
						  valid = true;
					  } else if (eventType.equals("onDeviceRegister"))  {
						  valid = true;
					  } else if (eventType.equals("onDeviceUnregister")) {
						  valid = true;
					  } else if (eventType.equals("onSubscribe")) {
						  valid = true;
					  } else if (eventType.equals("onUnsubscribe")) {
						  valid = true;
					  } else if (eventType.equals("onDeviceUpdate")) {
						  valid = true;
					  }
					  else if (eventType.equals("onNotificationSuccess")) {
						  valid = true;
					  }
					  else if (eventType.equals("onNotificationFailure")) {
						  valid = true;
					  } else {
						  // Any token outside the accepted set, including a case variant such as
						  // "onsubscribe", makes the whole list invalid, so no later token is
						  // examined.
						  valid = false;
						  break;
					  }
					  
				  }
				  
				  logger.debug(SOURCE_METHOD, "entity types are valid? "+valid);
				  // Reached only for a non-null input. The value is false if any token was
				  // rejected and true otherwise.
				  return valid;
				  
			  } else {
				  valid = false;
				  logger.debug(SOURCE_METHOD, "entity types is null - will default it to *");
				  // Throws instead of returning false, so for a null list the caller's own
				  // bad-request branch is never reached. The exception propagates to the caller's
				  // Exception handler.
				  throw newBadRequestException(SOURCE_METHOD, "entityTypes");
				
			  }
			  
			  
		  }
		  

}
