/*
 * Serves the REST endpoints for one application's push device registrations: create, update, read
 * and delete a single registration, and list registrations with optional user filtering, search
 * filters and paging. Each handler runs in the same order. It logs entry, reads the body or path
 * identifiers, checks device and user authorization through Utils, gets the application's
 * PushService from pushServiceProvider, calls it, and wraps the resulting PushDevice in an
 * HrefDeviceDecorator. That decorator is serialized by one of three shared ObjectMappers, built
 * once in the static block, whose PushDevice mix-ins pick the JSON shape. IOExceptions, which
 * include Jackson read and write failures, become invalid-JSON errors, and other exceptions go
 * through newPushWorksException.
 */
package com.ibm.mfp.push.server.rest.resources;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.mfp.push.server.annotations.SwaggerMethodDoc;
import com.ibm.mfp.push.server.annotations.SwaggerMethodParam;
import com.ibm.mfp.push.server.annotations.SwaggerMethodParams;
import com.ibm.mfp.push.server.annotations.SwaggerMethodResponse;
import com.ibm.mfp.push.server.annotations.SwaggerMethodResponses;
import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.common.Utils;
import com.ibm.mfp.push.server.core.api.PushService;
import com.ibm.mfp.push.server.entities.PushDevice;
import com.ibm.mfp.push.server.exceptions.PushWorksEntityExistsException;
import com.ibm.mfp.push.server.exceptions.PushWorksEntityNotFoundException;
import com.ibm.mfp.push.server.exceptions.PushWorksException;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.rest.response.DeviceExpandRefMixin;
import com.ibm.mfp.push.server.rest.response.DeviceMixin;
import com.ibm.mfp.push.server.rest.response.DeviceRefMixin;
import com.ibm.mfp.push.server.rest.response.PageInformation;
import com.ibm.mfp.push.server.rest.swagger.SwaggerGetDevicesResponse;
import com.ibm.mfp.push.server.result.href.HrefDeviceDecorator;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class DeviceResource extends Resource {
	
	/**
	 * One static logger shared by every request. Error calls below pass message keys such as
	 * logger.missingCredentials plus arguments instead of literal text, next to the CORE bundle
	 * chosen here.
	 */
	private static final PushWorksLogger logger = new PushWorksLogger(DeviceResource.class, BaseLogger.MessagesBundles.CORE);

	/**
	 * Handles single-device JSON in both directions. It parses request bodies in registerDevice
	 * and updateDevice, and writes the decorated device returned by those two handlers and by
	 * getDevice. Its view of PushDevice comes from DeviceMixin.
	 */
	private static ObjectMapper deviceMapper;
	/**
	 * Writes the list response of getDevicesOfApplication whenever expand is anything other than
	 * exactly "true". For example, "TRUE" and "1" both land here. Its PushDevice view comes from
	 * DeviceRefMixin.
	 */
	private static ObjectMapper deviceRefMapper;
	/**
	 * Writes the list response of getDevicesOfApplication only when expand equals "true". Its
	 * PushDevice view comes from DeviceExpandRefMixin.
	 */
	private static ObjectMapper deviceExpandRefMapper;
	static {
		// A Jackson mapper holds one mix-in per target class, and all three views target
		// PushDevice, so each view needs its own mapper. The mix-ins are registered in this static
		// block, before any request can reach the mappers, and are not changed afterwards.
		deviceMapper = createResourceObjectMapper();
		deviceMapper.addMixInAnnotations(PushDevice.class, DeviceMixin.class);
		
		deviceRefMapper = createResourceObjectMapper();
		deviceRefMapper.addMixInAnnotations(PushDevice.class,  DeviceRefMixin.class);

		deviceExpandRefMapper = createResourceObjectMapper();
		deviceExpandRefMapper.addMixInAnnotations(PushDevice.class,  DeviceExpandRefMixin.class);
	}


	/**
	 * Creates a Device registration
	 */
	@com.ibm.ralsalor.rest.doc.annotations.RDDescription (
			title = "Push Device Registration",
			shortdescr = "Creates a device registration with the push service.",
			descr = "The device registrations happens from the device. The deviceId is the unique ID for the device for the application."
			)
	@com.ibm.ralsalor.rest.doc.annotations.RDHeaderParams (
			values = {
					@com.ibm.ralsalor.rest.doc.annotations.RDHeaderParam(key="Authorization", defaultVal="", descr="The token with the scope \"devices.write\" and \"push.application.<i>&lt;applicationId&gt;</i>\" obtained using the confidential client in the format Bearer <i>token</i>.", optional = false),
					@com.ibm.ralsalor.rest.doc.annotations.RDHeaderParam(key="Accept-Language",defaultVal="en-US",descr = "The preferred language to use for error messages", optional = true),
					@com.ibm.ralsalor.rest.doc.annotations.RDHeaderParam(key="Content-Type",  defaultVal=MediaType.APPLICATION_JSON, descr = "Specify the JSON content type. For example: application/json", optional = false),

			}
			)
	@com.ibm.ralsalor.rest.doc.annotations.RDErrors (
			value = {
					@com.ibm.ralsalor.rest.doc.annotations.RDError(code = HttpServletResponse.SC_BAD_REQUEST,descr="Bad Request - The request was not understood by the push server. An invalid JSON could result in this error code."),
					@com.ibm.ralsalor.rest.doc.annotations.RDError(code = HttpServletResponse.SC_UNAUTHORIZED,descr="Unauthorized - The caller is either not authenticated or not authorized to make this request."), 
					@com.ibm.ralsalor.rest.doc.annotations.RDError(code = HttpServletResponse.SC_METHOD_NOT_ALLOWED,descr="Unsupported Content type - The content type specified in Content-Type header is not application/json."),
					@com.ibm.ralsalor.rest.doc.annotations.RDError(code = HttpServletResponse.SC_NOT_ACCEPTABLE,descr="Unsupported Accept type - The content type specified in Accept header is not application/json."),
					@com.ibm.ralsalor.rest.doc.annotations.RDError(code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR,descr="An internal error occurred."),
			}
			)
	@com.ibm.ralsalor.rest.doc.annotations.RDPayload (
			descr = "The details of the device registration.",
			xmlroot = "create-device-request",
			grammar = @com.ibm.ralsalor.rest.doc.annotations.RDObjectRule (
					p = {
				@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "deviceId",type = "s",descr = "Unique id of the device.",sampleval = "12345-6789"),
				@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "token",	type = "s",descr = "Device token obtained via the service provider",sampleval = "xyz"),
				@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "platform",type = "s",descr = "The device platform. 'A' refers to Apple(iOS) devices, 'G' refers to Google(Android) and 'W' refers to Microsoft(Windows) devices",sampleval = "A"),
				@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "phoneNumber",type = "s",descr = "Phone number to be used for SMS based notification.",sampleval = "123456789"),
					}
					)
			)	
	@com.ibm.ralsalor.rest.doc.annotations.RDResponse (
			descr = "The details of the application.",
			xmlroot = "create-device-result",
			grammar = @com.ibm.ralsalor.rest.doc.annotations.RDObjectRule (
					p = {
							@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "deviceId",type = "s",descr = "Unique id of the device.",sampleval = "12345-6789"),
							@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "token",type = "s",descr = "Device token obtained via the service provider",sampleval = "xyz"),
							@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "userId",type = "s",descr = "The user identifier for the the device registration",sampleval = "admin"),
							@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "phoneNumber",	type = "s",descr = "Phone number to be used for SMS based notification.",sampleval ="123456789"),
							@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "userAgent",type = "s",descr = "The user agent for the the device registration",sampleval ="TestUserAgent"),
							@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "platform",type = "s",descr = "The device platform. 'A' refers to Apple(iOS) devices, 'G' refers to Google(Android) and 'W' refers to Microsoft(Windows) devices",sampleval = "A"),
							@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "createdTime",type = "s",descr = "The date and time when the push device registration was created on the server in ISO 8601 format.",sampleval = "2015-05-20T11:42:11Z"),
							@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "lastUpdatedTime",type = "s",descr = "The date and time when the push device registration was last updated on the server in ISO 8601 format.",sampleval = "2015-05-20T11:42:11Z"),
							@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "href",type = "s",descr = "The REST URL to get device details",sampleval = "http://localhost:9080/imfpush/v1/apps/appName/devices/12345-6789"),	
							@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "createdMode",type = "s",descr = "The mode of creation.",sampleval ="API"),
					}
					)
			) 
	@POST
	@Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
	@Consumes(javax.ws.rs.core.MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Creates a device registration",
				notes = "Creates a new device registration with the push service. The deviceId is the unique identifier of the device. Protected by <b>push.application.*</b> and <b>devices.write</b> scope",
				tags = "Devices", response = DeviceMixin.class, code = 201,
				authorizations = @Authorization(value = "mfppush_oauth", scopes =  { 
						@AuthorizationScope(scope = "push.application.*", description = ""),
						@AuthorizationScope(scope = "devices.write", description = "")
					}))
	@ApiImplicitParams({
	@ApiImplicitParam(name = "appSecret", value = "The application secret", required = true, dataType = "string", paramType = "header", access = "Bluemix"),
	@ApiImplicitParam(name = "body", value = "The request payload", required = true, paramType = "body", dataType = "com.ibm.mfp.push.server.entities.PushDevice")
	})
	@ApiResponses(value = {
	  @ApiResponse(code = 400, message = "Bad Request"),
	  @ApiResponse(code = 401, message = "Unauthorized"),
	  @ApiResponse(code = 403, message = "Insufficient Scope"),
	  @ApiResponse (code = 404, message = "Not Found"),
	  @ApiResponse(code = 409, message = "Conflict"), 	  
	  @ApiResponse(code = 500, message = "Internal Server Error") 
	})
	@SwaggerMethodDoc(summary = "Creates a device registration",
			description = "Creates a new device registration with the push service. The device registrations happens from the device. The deviceId is the unique ID for the device for the application.",
			tag = "devices", profiles={"BLUEMIX"})
	@SwaggerMethodParams({
		@SwaggerMethodParam(name = "mfpPushEnableBroadcast", in="query", description = "Participate in the broadcast messaging", required = false, type = "boolean", format = "boolean", defaultValue = "true"),
		@SwaggerMethodParam(name = "applicationId", in="path", description = "Application ID", required = true, type = "string"),
		@SwaggerMethodParam(name = "body",in="body",description="The device information",required=true, reference="#/definitions/DeviceRegModel"),
		@SwaggerMethodParam(reference = "#/definitions/acceptLanguageHeader"),
		@SwaggerMethodParam(reference = "#/definitions/applicationModeHeader")
		})
	@SwaggerMethodResponses({
		  @SwaggerMethodResponse(description = "Succesfully created device registration", name="201", reference = "#/definitions/DeviceRegResponseModel"),
		  @SwaggerMethodResponse(description = "The application doesn't exist", name="404", reference = "#/definitions/404RequestAppNotFound"),
		  @SwaggerMethodResponse(description = "The application doesn't exist", name="409", reference = "#/definitions/409ConflictDevice"),
		  @SwaggerMethodResponse(name="406", reference = "#/definitions/406_MediaTypeError"),
		  @SwaggerMethodResponse(description = "Unsupported Media Type - The content type specified in Content-Type header is not application/json.", name="415"),
		  @SwaggerMethodResponse(description = "An internal server error has occurred", name = "500", reference = "#/definitions/ServerError")
		})
	public Response registerDevice(
			@ApiParam(hidden = true) InputStream is,
			@ApiParam("The identifier of the application") @PathParam("applicationId") String applicationId,
			@ApiParam(hidden = true) @DefaultValue("true") @HeaderParam("mfpPushEnableBroadcast") String enableBroadcastStr,
			@Context UriInfo uriInfo,
			@Context HttpHeaders httpHeaders,
			@Context HttpServletRequest request
			) throws PushWorksException {

		// Creates a registration in a fixed order: parse the body, normalise and check the token,
		// authorize device and user, check that the application has credentials for the device's
		// platform, fill in defaults, then register. On success the 201 response carries the
		// device URI as its location and the device JSON as its entity.
		final String SOURCEMETHOD = "registerDevice";
		logger.entering(SOURCEMETHOD);
		
		// Every failure inside this block leaves through one of the two catch clauses below.
		// IOException maps to an invalid-JSON error, and everything else, including the entity and
		// authorization exceptions thrown here, goes to newPushWorksException.
		try {
			// A body that is not valid JSON for PushDevice raises an IOException here, so it ends
			// in newInvalidJsonException rather than the generic error.
			PushDevice device = deviceMapper.readValue(is, PushDevice.class);
			// A missing token is stored as the empty string and skips validation. Only a supplied
			// token on platform A goes through validateHexToken. A device with no platform also
			// skips that check, because null never equals Platform.A.
			if (device.getToken() == null) {
				device.setToken("");
			}
			else if (device.getPlatform() == Platform.A) {
				Utils.validateHexToken(device.getToken());
			}

			// Both checks use the deviceId and userId taken from the body. They run before the
			// push service is fetched, so an unauthorized caller never reaches storage. The
			// exceptions built by Utils are thrown inside the try and are therefore passed to
			// newPushWorksException below.
			if (!Utils.authorizeDevice(request, device.getDeviceId(), device)) {
				throw Utils.getDeviceAuthException();
			}			
			if (!Utils.authorizeUser(request, device.getUserId(), device)) {
				throw Utils.getUserAuthException();
			}

			// The service is fetched only after parsing and authorization have succeeded. The same
			// call with the same second argument is used by every handler in this class.
			PushService ps = this.pushServiceProvider.fetchPushService(applicationId, true);
			
			// The credentials check runs only when the body names a platform. For example, a body
			// with platform G, in an application for which environmentExists reports false for G,
			// fails with a not-found error naming that mediator's configuration. A body with no
			// platform goes straight on.
			Platform platform = device.getPlatform();
			if (platform != null) {
				if (!ps.environmentExists(applicationId, platform)) {
					logger.error(SOURCEMETHOD, "logger.missingCredentials", platform.getMediator());
					throw new PushWorksEntityNotFoundException("Push " + platform.getMediator() + " Configuration", applicationId);
				}
			}

			// The header defaults to "true" when absent. parseBoolean ignores case, so "TRUE"
			// gives true, while any other text, such as "yes", "1" or an empty value, gives false.
			boolean enableBroadcast = Boolean.parseBoolean(enableBroadcastStr);

			// The application id from the path is always written onto the device, replacing any
			// value the body may have set.
			device.setApplicationId(applicationId);
			// Null and empty user ids are treated alike. With isBMSType true the id stays "",
			// otherwise it becomes "anonymous", so a body without userId on a non-BMS server
			// registers user "anonymous".
			if (device.getUserId() == null || device.getUserId().equals("")) {
				// No user id supplied: leave it empty on BMS, otherwise default to anonymous
				logger.info(SOURCEMETHOD, "user id is " + device.getUserId());
				if (Utils.isBMSType()) {
					device.setUserId("");
				}
				else {
					logger.info(SOURCEMETHOD, "setting userid to default anonymous");
					device.setUserId("anonymous");
				}
			}
			logger.debug(SOURCEMETHOD, "user id is "+device.getUserId());
			
			// The user agent from the body is cut to at most 254 characters before storage. A null
			// agent passes through unchanged.
			String userAgent = device.getUserAgent();
			userAgent = truncateUserAgent(userAgent);
			device.setUserAgent(userAgent);
			
			logger.debug(SOURCEMETHOD, "Attempt to register a device with enableBroadcast " + enableBroadcast + 
					" for application "+ applicationId + " with platform "+device.getPlatform());
			// The service returns false when it did not register the device. That result is
			// reported as an entity-exists error for the body's deviceId. The two trailing false
			// flags are passed unchanged on this path.
			boolean deviceRegistered = ps.registerDevice(applicationId, device, enableBroadcast, false, false);
			if (!deviceRegistered) {
				// device already registered
				throw new PushWorksEntityExistsException("PushDevice", device.getDeviceId());
			}
			// The decorator pairs the stored device with request URI information. Its URI becomes
			// the Location header and its serialized form becomes the body, so both describe the
			// same device.
			HrefDeviceDecorator hrefDev = new HrefDeviceDecorator(device, uriInfo);
			logger.debug(SOURCEMETHOD, "href device ----"+hrefDev);
			logger.debug(SOURCEMETHOD, "response -----"+ReflectionToStringBuilder.toString(
											Response.created(hrefDev.getUri())
											.entity(deviceMapper.writeValueAsString(hrefDev))
											.build()));
			logger.debug(SOURCEMETHOD, "response -----"+Response.created(hrefDev.getUri())
					.entity(deviceMapper.writeValueAsString(hrefDev))
					.build().toString());
			// writeValueAsString can throw JsonProcessingException, which is an IOException, so a
			// serialization failure here is also reported through newInvalidJsonException.
			return Response.created(hrefDev.getUri())
					.entity(deviceMapper.writeValueAsString(hrefDev))
					.build();
		} catch (IOException e) {
			// Reached for parse failures of the body and for serialization failures of the
			// response alike.
			throw newInvalidJsonException(SOURCEMETHOD, e);
		} catch (Exception e) {
			// Wraps every non-IO exception, including PushWorksEntityExistsException and
			// PushWorksEntityNotFoundException raised above; registerDevice has no pass-through
			// clause like updateDevice.
			throw newPushWorksException(SOURCEMETHOD, e);
		} finally {
			// Runs on success and on every exception path, so entry and exit log lines always pair
			// up.
			logger.exiting(SOURCEMETHOD);
		}
	}

	/**
	 * Merges a JSON body into the stored registration named by the path deviceId and returns the
	 * updated device with status 200. Of the stored device, only token, userId, userAgent and
	 * platform are changed, each by its own rule in the body of the method.
	 */
	@SwaggerMethodDoc(description = "Updates push device registration with the new user ID or the specified token. In most use cases, only the userId is updated.",
			summary = "Update device registration",
			tag = "devices", profiles={"BLUEMIX"})
	@SwaggerMethodParams({
		@SwaggerMethodParam(name = "mfpPushEnableBroadcast", in="query", description = "Participate in the broadcast messaging", required = false, type = "boolean", format = "boolean"),
		@SwaggerMethodParam(name = "applicationId", in="path", description = "Application ID", required = true, type = "string", format="string"),
		@SwaggerMethodParam(name = "body",in="body",description="The device information",required=true, reference="#/definitions/DeviceRegModel"),
		@SwaggerMethodParam(name = "deviceId", in="path", description = "Unique device ID", required = true, type = "string", format="string"),
		@SwaggerMethodParam(reference = "#/definitions/acceptLanguageHeader")
		})
	@SwaggerMethodResponses({
		  @SwaggerMethodResponse(description = "Successfully updated the device registration", name="200", reference = "#/definitions/DeviceRegResponseModel"),
		  @SwaggerMethodResponse(description = "The application or the device doesn't exist", name="404", reference = "#/definitions/404RequestAppNotFound"),
		  @SwaggerMethodResponse(name="406", reference = "#/definitions/406_MediaTypeError"),
		  @SwaggerMethodResponse(description = "Unsupported Media Type - The content type specified in Content-Type header is not application/json.", name="415"),
		  @SwaggerMethodResponse(description = "An internal server error has occurred", name = "500", reference = "#/definitions/ServerError")
		})
	@com.ibm.ralsalor.rest.doc.annotations.RDDescription (
			title = "Push Device Registration",
			shortdescr = "Updates an existing device registration for the push service.",
			descr = "The push device registration is updated with the new user ID or the token specified. In most use cases this call is used to update the userId only."
			)
	@com.ibm.ralsalor.rest.doc.annotations.RDHeaderParams (
			values = {
					@com.ibm.ralsalor.rest.doc.annotations.RDHeaderParam(key="Authorization", defaultVal="", descr="The token with the scope \"devices.write\" and \"push.application.<i>&lt;applicationId&gt;</i>\" obtained using the confidential client in the format Bearer <i>token</i>.", optional = false),
					@com.ibm.ralsalor.rest.doc.annotations.RDHeaderParam(key="Accept-Language",defaultVal="en-US",descr = "The preferred language to use for error messages", optional = true),
					@com.ibm.ralsalor.rest.doc.annotations.RDHeaderParam(key="Content-Type",  defaultVal=MediaType.APPLICATION_JSON, descr = "Specify the JSON content type. For example: application/json", optional = false),
			}
			)
	@com.ibm.ralsalor.rest.doc.annotations.RDErrors (
			value = {
					@com.ibm.ralsalor.rest.doc.annotations.RDError(code = HttpServletResponse.SC_UNAUTHORIZED,descr="Unauthorized - The caller is either not authenticated or not authorized to make this request."), 
					@com.ibm.ralsalor.rest.doc.annotations.RDError(code = HttpServletResponse.SC_NOT_FOUND,descr="A device registration with the specified deviceId is not found."),
					@com.ibm.ralsalor.rest.doc.annotations.RDError(code = HttpServletResponse.SC_BAD_REQUEST,descr="A device registration has userId longer than 254 characters."),
					@com.ibm.ralsalor.rest.doc.annotations.RDError(code = HttpServletResponse.SC_NOT_ACCEPTABLE,descr="Unsupported Accept type - The content type specified in Accept header is not application/json."),
					@com.ibm.ralsalor.rest.doc.annotations.RDError(code = HttpServletResponse.SC_METHOD_NOT_ALLOWED,descr="Unsupported Content type - The content type specified in Content-Type header is not application/json."),
					@com.ibm.ralsalor.rest.doc.annotations.RDError(code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR,descr="An internal error occurred."),
			}
			)
	@com.ibm.ralsalor.rest.doc.annotations.RDPayload (
			descr = "The details of the device registration will be updated.",
			xmlroot = "update-device-request",
			grammar = @com.ibm.ralsalor.rest.doc.annotations.RDObjectRule (
					p = {
							@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "deviceId",type = "s",descr = "The unique id of the device.",sampleval = "12345-6789"),
							@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "userId",type = "s",descr = "The userId of the device. Its optional to set this.",sampleval = "admin"),
							@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "token",type = "s",descr = "The token of the device. Its optional to set this.",sampleval = "xyz"),
							@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "phoneNumber",	type = "s",descr = "Phone number to be used for SMS based notification.",sampleval ="123456789"),
				}
			)
	)	
	@com.ibm.ralsalor.rest.doc.annotations.RDResponse (
			descr = "The details of the device registration that is updated.",
			xmlroot = "update-device-result",
			grammar = @com.ibm.ralsalor.rest.doc.annotations.RDObjectRule (
					p = {
							@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "createdTime",type = "s",descr = "The date and time when the push device registration was created on the server in ISO 8601 format.",sampleval = "2015-05-20T11:42:11Z"),
							@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "lastUpdatedTime",type = "s",descr = "The date and time when the push device registration was last updated on the server in ISO 8601 format.",sampleval = "2015-05-20T11:42:11Z"),
							@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "createdMode",type = "s",descr = "The mode of creation.",sampleval ="API"),
							@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "deviceId",type = "s",descr = "The unique id of the device.",sampleval = "12345-6789"),
							@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "phoneNumber",	type = "s",descr = "Phone number to be used for SMS based notification.",sampleval ="123456789"),
							@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "userId",type = "s",descr = "The userId of the device.",sampleval = "admin"),
							@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "token",type = "s",descr = "The unique push token of the device.",sampleval = "xyz"),
							@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "href",type = "s",descr = "The REST Url to get device details",sampleval = "http://localhost:9080/imfpush/v1/apps/appName/devices/12345-6789"),	
							@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "platform",type = "s",descr = "The device platform.",sampleval = "A"),
				}
			)
	) 	
	@PUT
	@Path("/{deviceId}")
	@Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
	@Consumes(javax.ws.rs.core.MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Update device registration",
				notes = "Update device registration. Protected by <b>push.application.*</b> and <b>devices.write</b> scope.",
				tags = "Devices", response = DeviceMixin.class,
				authorizations = @Authorization(value = "mfppush_oauth", scopes =  { 
						@AuthorizationScope(scope = "push.application.*", description = ""),
						@AuthorizationScope(scope = "devices.write", description = "")
					})) 
	@ApiImplicitParams({
	@ApiImplicitParam(name = "appSecret", value = "The application secret", required = true, dataType = "string", paramType = "header", access = "Bluemix"),
	@ApiImplicitParam(name = "body", value = "The request payload", required = true, paramType = "body", dataType = "com.ibm.mfp.push.server.entities.PushDevice")
	})
	@ApiResponses(value = {
	  @ApiResponse(code = 400, message = "Bad Request"),
	  @ApiResponse(code = 401, message = "Unauthorized"),
	  @ApiResponse(code = 403, message = "Insufficient Scope"),
	  @ApiResponse (code = 404, message = "Not Found"), 	  
	  @ApiResponse(code = 500, message = "Internal Server Error") 
	})
	public Response updateDevice(
			@ApiParam(hidden = true) InputStream is,
			@ApiParam("The identifier of the application") @PathParam("applicationId") String applicationId,
			@ApiParam("The identifier of the device") @PathParam("deviceId") String deviceId,
			@Context HttpHeaders httpHeaders,
			@Context UriInfo uriInfo,
			@Context HttpServletRequest request
			) throws PushWorksException {

		// The same name is used for the entry and exit log lines and is handed to every exception
		// helper, so errors can be traced to this handler.
		final String SOURCEMETHOD = "updateDevice";
		logger.entering(SOURCEMETHOD);

		try {
			// Read the device object sent in as part of the request
			PushDevice inputDevice = deviceMapper.readValue(is, PushDevice.class);
			// The body's deviceId is read before any other change, for the comparison with the
			// path segment below.
			String inputDeviceId = inputDevice.getDeviceId();
			
			// Whether the body carried a token must be recorded before the null token is replaced
			// with "", because afterwards the two cases look the same. For example, body
			// {"token":""} gives true and clears the stored token, while a body with no token key
			// gives false and keeps the stored token.
			boolean tokenSupplied = inputDevice.getToken() != null;
			// Convert a null token to an empty string
			if (inputDevice.getToken() == null) {
				inputDevice.setToken("");
			}

			// A body without a deviceId passes this check. When a body deviceId is present it must
			// equal the path segment.
			if (inputDeviceId != null && !inputDeviceId.equals(deviceId)) {
				// Path params does not match and do not continue
				throw newBadRequestException(SOURCEMETHOD, "deviceId");
			}
			
			// The device is authorized for the path deviceId, which the lookup below uses.
			if (!Utils.authorizeDevice(request, deviceId, inputDevice)) {
				// The device check uses the path deviceId, which is the id used for the lookup,
				// while the user check below uses the userId from the body.
				throw Utils.getDeviceAuthException();
			}			
			if (!Utils.authorizeUser(request, inputDevice.getUserId(), inputDevice)) {
				throw Utils.getUserAuthException();
			}
			
			// Fetched only after both authorization checks have passed.
			PushService pushService = this.pushServiceProvider.fetchPushService(applicationId, true);
			// Fetch the existing device and update it with the given input information
			PushDevice existingDevice = pushService.getDevice(applicationId, deviceId);
			// A missing device leaves as PushWorksEntityNotFoundException. The dedicated catch
			// clause below rethrows it as it is, so it is not wrapped like other errors.
			if (existingDevice == null) {
				// The device is not found 
				throw new PushWorksEntityNotFoundException("PushDevice", deviceId);
			}
			// The stored token is replaced only when the body carried a token. A body without a
			// token keeps the stored one.
			if (tokenSupplied) {
				// A supplied token is copied as it is. Unlike registerDevice, this path performs
				// no platform-dependent validation on it.
				existingDevice.setToken(inputDevice.getToken());
			}
			// A non-empty userId replaces the stored one. Otherwise the stored id is reset rather
			// than kept: stored "alice" with body {"token":"abc"} becomes "" when isBMSType is
			// true and "anonymous" otherwise.
			if (inputDevice.getUserId() != null && !inputDevice.getUserId().equals("")) {
				existingDevice.setUserId(inputDevice.getUserId());
				logger.debug(SOURCEMETHOD, "setting existing device user id to  "+existingDevice.getUserId());
			}
			else {
				// No user id supplied: leave it empty on BMS, otherwise default to anonymous
				logger.debug(SOURCEMETHOD, "user id is "+inputDevice.getUserId());
				if (Utils.isBMSType()) {
					existingDevice.setUserId("");
				}
				else {
					logger.debug(SOURCEMETHOD, "setting userid to default  anonymous");
					existingDevice.setUserId("anonymous");
				}
			}
			logger.info(SOURCEMETHOD, "after all setting of user, user id  "+existingDevice.getUserId());

			// The user agent is always copied from the body. A body without userAgent gives null,
			// which truncateUserAgent returns unchanged, so the stored agent becomes null.
			String userAgent = inputDevice.getUserAgent();
			userAgent = truncateUserAgent(userAgent); 
			existingDevice.setUserAgent(userAgent);
			
			// The platform is replaced only when the body supplies one, so a missing platform
			// keeps the stored value.
			if (inputDevice.getPlatform() != null) {
				existingDevice.setPlatform(inputDevice.getPlatform());
			}
			// The device returned by the service is the one that gets serialized, so the response
			// shows the values the service reports after the update rather than the locally merged
			// object.
			PushDevice device = pushService.updateDevice(applicationId, existingDevice, false);

			HrefDeviceDecorator hrefDevice = new HrefDeviceDecorator(device, uriInfo);
			System.out.println("device -----"+device);
			System.out.println("hrefDevice ----"+hrefDevice);
			logger.debug(SOURCEMETHOD, "response -----"+ReflectionToStringBuilder.toString(Response.ok(deviceMapper.writeValueAsString(hrefDevice)).build()));
			logger.debug(SOURCEMETHOD, "response -----"+Response.ok(deviceMapper.writeValueAsString(hrefDevice)).build().toString());
			System.out.println("response ----"+Response.ok(deviceMapper.writeValueAsString(hrefDevice)).build());
			// Returns status 200 with the decorated device JSON. Unlike registerDevice, no
			// Location header is set.
			return Response.ok(deviceMapper.writeValueAsString(hrefDevice)).build();
		} catch (IOException e) {
			// Covers both a malformed request body and a failure in writeValueAsString, which
			// throws an IOException subtype.
			throw newInvalidJsonException(SOURCEMETHOD, e);
		} catch (PushWorksEntityNotFoundException e) {
			// Do not wrap the not found entity exception into PushWorksException
			throw e;
		} catch (Exception e) {
			// Reached by all remaining exceptions, such as the bad-request error for a mismatched
			// deviceId and the authorization exceptions. The not-found clause above it must stay
			// before this one, or Java rejects it and not-found errors would be wrapped here.
			throw newPushWorksException(SOURCEMETHOD, e);
		} finally {
			logger.exiting(SOURCEMETHOD);
		}
	}

	/**
	 * Get a specific push device registration
	 */
	@com.ibm.ralsalor.rest.doc.annotations.RDDescription (
			title = "Push Device Registration",
			shortdescr = "Retrieves an existing device registration of push",
			descr = "Device registrations for a push service that are retrieved for a specific deviceId."
			)
	@SwaggerMethodDoc(description = "Device registrations for a push service that are retrieved for a specific deviceId.",
			summary = "Retrieves an existing device registration of push", tag = "devices", profiles={"BLUEMIX"})
	@SwaggerMethodParams({
		@SwaggerMethodParam(in="path",name="deviceId",description="Device deviceId to retrieve",type="string",required=true),
		@SwaggerMethodParam(in="path",name="applicationId",description="Application unique ID for the push service",type="string",required=true),
		@SwaggerMethodParam(reference = "#/definitions/acceptLanguageHeader")
		})
	@SwaggerMethodResponses({
	  @SwaggerMethodResponse(description = "Retrieved detailed information about the device", name="200", reference = "#/definitions/DeviceRegResponseModel"),
	  @SwaggerMethodResponse(description = "The application or the device doesn't exist", name="404", reference = "#/definitions/404RequestAppNotFound"),
	  @SwaggerMethodResponse(name="406", reference = "#/definitions/406_MediaTypeError"),
	  @SwaggerMethodResponse(description = "An internal server error has occurred", name = "500", reference = "#/definitions/ServerError")
	})
	@com.ibm.ralsalor.rest.doc.annotations.RDHeaderParams (
			values = {
					@com.ibm.ralsalor.rest.doc.annotations.RDHeaderParam(key="Authorization", defaultVal="", descr="The token with the scope \"devices.read\" and \"push.application.<i>&lt;applicationId&gt;</i>\" obtained using the confidential client in the format Bearer <i>token</i>.", optional = false),
					@com.ibm.ralsalor.rest.doc.annotations.RDHeaderParam(key="Accept-Language",defaultVal="en-US",descr = "The preferred language to use for error messages", optional = true),
			}
			)
	@com.ibm.ralsalor.rest.doc.annotations.RDErrors (
			value = {
					@com.ibm.ralsalor.rest.doc.annotations.RDError(code = HttpServletResponse.SC_UNAUTHORIZED,descr="Unauthorized - The caller is either not authenticated or not authorized to make this request."), 
					@com.ibm.ralsalor.rest.doc.annotations.RDError(code = HttpServletResponse.SC_NOT_FOUND,descr="A device registration with the specified deviceId is not found."),
					@com.ibm.ralsalor.rest.doc.annotations.RDError(code = HttpServletResponse.SC_NOT_ACCEPTABLE,descr="Unsupported Accept type - The content type specified in Accept header is not application/json."),
					@com.ibm.ralsalor.rest.doc.annotations.RDError(code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR,descr="An internal error occurred."),
			}
			)
	@com.ibm.ralsalor.rest.doc.annotations.RDResponse (
			descr = "The details of the device registration that is retrieved.",
			xmlroot = "update-device-result",
			grammar = @com.ibm.ralsalor.rest.doc.annotations.RDObjectRule (
					p = {
							@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "createdTime",type = "s",descr = "The date and time when the push device registration was created on the server in ISO 8601 format.",sampleval = "2015-05-20T11:42:11Z"),
							@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "lastUpdatedTime",type = "s",descr = "The date and time when the push device registration was last updated on the server in ISO 8601 format.",sampleval = "2015-05-20T11:42:11Z"),
							@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "createdMode",type = "s",descr = "The mode of creation.",sampleval ="API"),
							@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "deviceId",type = "s",descr = "The unique id of the device.",sampleval = "12345-6789"),
							@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "phoneNumber",	type = "s",descr = "Phone number to be used for SMS based notification.",sampleval ="123456789"),
							@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "userId",type = "s",descr = "The userId of the device.",sampleval = "admin"),
							@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "token",type = "s",descr = "The unique push token of the device.",sampleval = "12345-6789"),
							@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "href",type = "s",descr = "The REST Url to get device details",sampleval = "http://localhost:9080/imfpush/v1/apps/appName/devices/12345-6789"),	
							@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "platform",type = "s",descr = "The device platform.",sampleval = "A"),
				}
			)
	)  
	@GET
	@Path("/{deviceId}")
	@Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get the device registration details",
				notes = "Get the device registration details. Protected by <b>push.application.*</b> and <b>devices.read</b> scope.",
				tags = "Devices", response = DeviceMixin.class,
				authorizations = @Authorization(value = "mfppush_oauth", scopes =  { 
						@AuthorizationScope(scope = "push.application.*", description = ""),
						@AuthorizationScope(scope = "devices.read", description = "")
					}))    
	@ApiImplicitParams({
	@ApiImplicitParam(name = "appSecret", value = "The application secret", required = true, dataType = "string", paramType = "header", access = "Bluemix")
	})
	@ApiResponses(value = {
	  @ApiResponse(code = 401, message = "Unauthorized"),
	  @ApiResponse(code = 403, message = "Insufficient Scope"),
	  @ApiResponse (code = 404, message = "Not Found"), 
	  @ApiResponse(code = 500, message = "Internal Server Error") 
	})
	public Response getDevice(
			@ApiParam("The identifier of the application") @PathParam("applicationId") String applicationId,
			@ApiParam("The identifier of the device") @PathParam("deviceId") String deviceId,
			@Context HttpHeaders httpHeaders,
			@Context UriInfo uri,
			@Context HttpServletRequest request
			) throws PushWorksException {
		
		// Runs its checks in order: the application must exist, then the caller must be authorized
		// for the path deviceId, then the device must exist. An unknown application therefore
		// yields an application not-found error before any device check.
		final String SOURCEMETHOD = "getDevice";
		logger.entering(SOURCEMETHOD);

		try {
			logger.debug(SOURCEMETHOD, "Retrieve the device "+deviceId+" and the applicationId "+applicationId);
			PushService pushService = this.pushServiceProvider.fetchPushService(applicationId, true);

			// Checked explicitly here because, unlike the other handlers, this method otherwise
			// reports a missing application and a missing device through the same kind of
			// exception.
			if (!pushService.applicationExists(applicationId)) {
				logger.debug(SOURCEMETHOD, "The application "+applicationId + " does not exist");
				throw new PushWorksEntityNotFoundException("PushApplication", applicationId);
			}

			// This two-argument overload authorizes against the path deviceId alone, since a GET
			// has no body to pass.
			if (!Utils.authorizeDevice(request, deviceId)) {
				throw Utils.getDeviceAuthException();
			}			
			
			// A null result means no such device under this application. It is reported as
			// not-found for the path deviceId.
			PushDevice device = pushService.getDevice(applicationId, deviceId);
			if (device == null) {
				logger.debug(SOURCEMETHOD, "The device "+deviceId + " does not exist");
				throw new PushWorksEntityNotFoundException("PushDevice", deviceId);
			}
			// Serialized with deviceMapper, the same single-device view used by the register and
			// update responses.
			HrefDeviceDecorator hrefDevice = new HrefDeviceDecorator(device, uri);
			return Response.ok(deviceMapper.writeValueAsString(hrefDevice)).build();
		} catch (IOException e) {
			// Nothing is parsed in this handler, so an IOException here can only come from
			// writeValueAsString.
			throw newInvalidJsonException(SOURCEMETHOD, e);
		} catch (Exception e) {
			// The not-found exceptions thrown above also pass through here and are wrapped by
			// newPushWorksException.
			throw newPushWorksException(SOURCEMETHOD, e);
		} finally {
			logger.exiting(SOURCEMETHOD);
		}
	}

	/**
	 * Deletes the registration for the path deviceId. The method returns void, and JAX-RS answers
	 * a void resource method with 204 No Content. Errors reach the client only as
	 * PushWorksException.
	 */
	@com.ibm.ralsalor.rest.doc.annotations.RDDescription (
			title = "Push Device Registration",
			shortdescr = "Deletes(unregisters) an existing device registration from the push service",
			descr = "The device registrations of push service is deleted for the given deviceId. The call returns HTTP response code 204 with no content on successful deletion of the device registration. "
			)
	@SwaggerMethodDoc(description = "Deletes device registrations for the given deviceID in the push service. When the device registration is successfully deleted, "
			+ "the call returns an HTTP response code 204 with no content. ",
			summary = "Deletes(unregisters) an existing device registration from the push service", tag = "devices", profiles={"BLUEMIX"})
	@SwaggerMethodParams({
		@SwaggerMethodParam(name = "applicationId", in="path", description = "Application ID", required = true, type = "string", format = "string"),
		@SwaggerMethodParam(name = "deviceId", in="path", description = "Unique device ID", required = true, type = "string", format = "string"),
		@SwaggerMethodParam(reference = "#/definitions/acceptLanguageHeader")
		})
	@SwaggerMethodResponses({
	  @SwaggerMethodResponse(description = "Server successfully unregistered the device", name="204"),
	  @SwaggerMethodResponse(description = "The application or the device doesn't exist", name="404", reference = "#/definitions/404RequestAppNotFound"),
	  @SwaggerMethodResponse(description = "An internal server error has occurred", name = "500", reference = "#/definitions/ServerError")
	})
	@com.ibm.ralsalor.rest.doc.annotations.RDHeaderParams (
			values = {
					@com.ibm.ralsalor.rest.doc.annotations.RDHeaderParam(key="Authorization", defaultVal="", descr="The token with the scope \"devices.write\" and \"push.application.<i>&lt;applicationId&gt;</i>\" obtained using the confidential client in the format Bearer <i>token</i>.", optional = false),
					@com.ibm.ralsalor.rest.doc.annotations.RDHeaderParam(key="Accept-Language",defaultVal="en-US",descr = "The preferred language to use for error messages.", optional = true),
			}
			)
	@com.ibm.ralsalor.rest.doc.annotations.RDErrors (
			value = {
					@com.ibm.ralsalor.rest.doc.annotations.RDError(code = HttpServletResponse.SC_UNAUTHORIZED,descr="Unauthorized - The caller is either not authenticated or not authorized to make this request."), 
					@com.ibm.ralsalor.rest.doc.annotations.RDError(code = HttpServletResponse.SC_NOT_FOUND,descr="A device registration with the specified deviceId is not found."),
					@com.ibm.ralsalor.rest.doc.annotations.RDError(code = HttpServletResponse.SC_NOT_ACCEPTABLE,descr="Unsupported Accept type - The content type specified in Accept header is not application/json."),
					@com.ibm.ralsalor.rest.doc.annotations.RDError(code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR,descr="An internal error occurred."),
			}
			)
	@DELETE
	@Path("/{deviceId}")
	@Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Delete the device registration",
	notes = "Delete the device registration. Protected by <b>push.application.*</b> and <b>devices.write</b> scope.",
	tags = "Devices",
	authorizations = @Authorization(value = "mfppush_oauth", scopes =  { 
			@AuthorizationScope(scope = "push.application.*", description = ""),
			@AuthorizationScope(scope = "devices.write", description = "")
			})) 
	@ApiImplicitParams({
	@ApiImplicitParam(name = "appSecret", value = "The application secret", required = true, dataType = "string", paramType = "header", access = "Bluemix")
	})
	@ApiResponses(value = {
	  @ApiResponse(code = 204, message = "OK"),
	  @ApiResponse(code = 401, message = "Unauthorized"),
	  @ApiResponse(code = 403, message = "Insufficient Scope"),
	  @ApiResponse(code = 404, message = "Not Found"), 
	  @ApiResponse(code = 500, message = "Internal Server Error") 
	})
	public void unregisterDevice(
			@ApiParam("The identifier of the application") @PathParam("applicationId") String applicationId,
			@ApiParam("The identifier of the device") @PathParam("deviceId") String deviceId,
			@Context HttpServletRequest request
			) throws PushWorksException {
		
		final String SOURCEMETHOD = "unregisterDevice()";
		logger.entering(SOURCEMETHOD);

		try {
			// Authorization runs before the service is fetched. The exception built here is thrown
			// inside the try, so it also reaches the catch below and goes through
			// newPushWorksException a second time.
			if (!Utils.authorizeDevice(request, deviceId)) {
				throw newPushWorksException(SOURCEMETHOD, Utils.getDeviceAuthException());
			}
			PushService pushService = this.pushServiceProvider.fetchPushService(applicationId, true);
			// This handler does no lookup of its own before deleting. Whether an unknown deviceId
			// raises an error is decided inside PushService.unregisterDevice.
			pushService.unregisterDevice(applicationId, deviceId);
			return;
		} catch (Exception e) {
			// Every failure, including any the service raises for a missing device, leaves through
			// newPushWorksException.
			throw newPushWorksException(SOURCEMETHOD, e);
		} finally {
			// Logs exit whether the deletion succeeded or failed.
			logger.exiting(SOURCEMETHOD);
		}
	}
        
	/**
	 * Get all or a subset of the device registrations of an application
	 */
	@com.ibm.ralsalor.rest.doc.annotations.RDDescription (
			title = "Push Device Registrations",
			shortdescr = "Retrieves all or a subset of existing device registration(s) of push.",
			descr = "Device registrations for the push service are retrieved for the specified criteria"
			)
	@SwaggerMethodDoc(description = "Device registrations for the push service are retrieved for the specified criteria.",
	summary = "Retrieves all or a subset of existing device registration(s) of push.", tag = "devices", profiles={"BLUEMIX"})
	@SwaggerMethodParams({
		// The code compares expand with exactly "true", so only that lowercase spelling selects
		// the expanded view.
		@SwaggerMethodParam(description = "Retrieves detailed information about the device", name = "expand", defaultValue = "false", in = "query", type = "boolean", required = false),
		@SwaggerMethodParam(description = "Pagination offset that is normally used along with the size", name = "offset", in = "query", type = "integer", format = "int32", required = false),
		@SwaggerMethodParam(description = "Pagination size that is normally used along with the offset to retrieve a subset", name = "size", in = "query", type = "integer", format = "int32", required = false),
		@SwaggerMethodParam(description = "The filter specifies the search criteria. Refer to the filter section for detailed syntax", name = "filter", in = "query", type = "array", required = false),
		@SwaggerMethodParam(description = "Retrieves device registrations only for the specified user.", name = "userId", in = "query", type = "string", required = false),
		@SwaggerMethodParam(reference = "#/definitions/acceptLanguageHeader"),
		@SwaggerMethodParam(name="applicationId", in="path", description = "Application ID", required = true, type = "string")
		})
	@SwaggerMethodResponses({
		// The 400 response corresponds to the offset and size checks in the handler. Negative or
		// non-integer values for either are rejected.
		@SwaggerMethodResponse(description = "Successfully retrieved the devices", name="200", reference = "#/definitions/DevicesArrayModel"),
		@SwaggerMethodResponse(description = "One of the parameters provided in the input is incorrect.", name="400", reference = "#/definitions/400BadRequestOffset"),
		@SwaggerMethodResponse(name="406", reference = "#/definitions/406_MediaTypeError"),
		@SwaggerMethodResponse(description = "An internal server error has occurred", name = "500", reference = "#/definitions/ServerError")
	})
	@com.ibm.ralsalor.rest.doc.annotations.RDQueryParams (
			value = {
					@com.ibm.ralsalor.rest.doc.annotations.RDQueryParam(key="expand", sampleval = "true", descr="Retrieves additional metadata for every device registration that is returned in the response."),
					@com.ibm.ralsalor.rest.doc.annotations.RDQueryParam(key="userId", sampleval = "admin", descr="Retrieves device registrations only for the specified user."),
					@com.ibm.ralsalor.rest.doc.annotations.RDQueryParam(key="offset", sampleval = "0",	descr="Pagination offset that is normally used along with the size."),
							@com.ibm.ralsalor.rest.doc.annotations.RDQueryParam(key="size", sampleval = "10",	descr="Pagination size that is normally used along with the offset to retrieve a subset."),
								@com.ibm.ralsalor.rest.doc.annotations.RDQueryParam(key="filter", sampleval = "platform==A",	descr="Search criteria filter. Refer to the filter section for detailed syntax."),
			}
			)
	@com.ibm.ralsalor.rest.doc.annotations.RDHeaderParams (
			values = {
					@com.ibm.ralsalor.rest.doc.annotations.RDHeaderParam(key="Authorization", defaultVal="", descr="The token with the scope \"devices.read\" and \"push.application.<i>&lt;applicationId&gt;</i>\" obtained using the confidential client in the format Bearer <i>token</i>.", optional = false),
					@com.ibm.ralsalor.rest.doc.annotations.RDHeaderParam(key="Accept-Language",defaultVal="en-US",descr = "The preferred language to use for error messages.", optional = true),
			}
			)
	@com.ibm.ralsalor.rest.doc.annotations.RDErrors (
			value = {
					@com.ibm.ralsalor.rest.doc.annotations.RDError(code = HttpServletResponse.SC_UNAUTHORIZED,descr="Unauthorized - The caller is either not authenticated or not authorized to make this request."), 
					@com.ibm.ralsalor.rest.doc.annotations.RDError(code = HttpServletResponse.SC_NOT_ACCEPTABLE,descr="Unsupported Accept type - The content type specified in Accept header is not application/json."),
					@com.ibm.ralsalor.rest.doc.annotations.RDError(code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR,descr="An internal error occurred."),
			}
			)	
	@com.ibm.ralsalor.rest.doc.annotations.RDResponse (
			descr = "The details of the device registration that is retrieved.",
			xmlroot = "get-devices-result",
			grammar =
			{
					@com.ibm.ralsalor.rest.doc.annotations.RDObjectRule(name = "devices", p =
							{
									@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "deviceId",type = "s",descr = "The unique id of the device.",sampleval = "12345-6789"),
									@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "userId",type = "s",descr = "The userId of the device.",sampleval = "admin"),
									@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "token",type = "s",descr = "The unique push token of the device.",sampleval = "xyz"),
									@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "phoneNumber",	type = "s",descr = "Phone number to be used for SMS based notification.",sampleval ="123456789"),
									@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "href",type = "s",descr = "The REST URL to get device details",sampleval = "http://localhost:9080/imfpush/v1/apps/appName/devices/12345-6789"),
									@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "platform",type = "s",descr = "The device platform.",sampleval = "A")
							}),
					@com.ibm.ralsalor.rest.doc.annotations.RDObjectRule(name = "pageInfo", p =
							{
									@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "totalCount",type = "s",descr = "The total number of device registration present for the given search criteria",sampleval = "10"),
									@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "previous", type = "s", descr = "A hyperlink to the previous page"),
									@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "next", type = "s", descr = "A hyperlink to the next page"),
									@com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "count", type = "s", descr = "The number of device registration that are retrieved",sampleval = "2")
							}),
					@com.ibm.ralsalor.rest.doc.annotations.RDObjectRule(o = @com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "pageInfo", reference = "pageInfo", descr = "The pagination information"),
							a = @com.ibm.ralsalor.rest.doc.annotations.RDAttr(key = "devices", descr = "The array of device registrations with Push.", reference = "devices"))
			}
			)		
	@GET
	@Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get all or subset of device registrations of the application",
			notes = "Get all or subset of device registrations of the application. Protected by <b>push.application.*</b> and <b>devices.read</b> scope.",
			tags = "Devices", response=SwaggerGetDevicesResponse.class,
			authorizations = @Authorization(value = "mfppush_oauth", scopes =  { 
					@AuthorizationScope(scope = "push.application.*", description = ""),
					@AuthorizationScope(scope = "devices.read", description = "")
				})) 
	@ApiImplicitParams({
	@ApiImplicitParam(name = "appSecret", value = "The application secret", required = true, dataType = "string", paramType = "header", access = "Bluemix")
	})
	@ApiResponses(value = {
	  @ApiResponse(code = 401, message = "Unauthorized"),
	  @ApiResponse(code = 403, message = "Insufficient Scope"),
	  @ApiResponse(code = 404, message = "Not Found"), 
	  @ApiResponse(code = 500, message = "Internal Server Error") 
	})
	public Response getDevicesOfApplication(
			@ApiParam("The identifier of the application") @PathParam("applicationId") String applicationId,
			@Context UriInfo uriInfo,
			@ApiParam("The identifier of the user") @DefaultValue("") @QueryParam("userId") String userId,
			@ApiParam("Indicates whether additional metadata is required") @DefaultValue("false") @QueryParam("expand") String expand,
			@ApiParam("Pagination offset") @DefaultValue("") @QueryParam("offset") String offset,
			@ApiParam("Pagination size") @DefaultValue("") @QueryParam("size") String size,
			@ApiParam("Search criteria filter") @QueryParam("filter") List<String> filters, 
		    @Context HttpServletRequest request
			) throws PushWorksException {
		// Lists registrations for the application, for one user if userId is non-empty, narrowed
		// by filters and optionally paged. Page information and its total count are computed only
		// when offset or size is given. The "count" header always carries the number of devices in
		// this response.
		final String SOURCEMETHOD = "getDevicesOfApplication()";
		logger.entering(SOURCEMETHOD);

		try {
			// Requests made on behalf of a single device may not list devices
			if (request != null && request.getAttribute("pushDeviceId") != null) {
				throw Utils.getDeviceAuthException();
			}				
			
			// Both values stay 0 unless the matching parameter is non-empty. pageInfoNeeded turns
			// true as soon as either parameter is given, even if it is "0".
			int intOffset = 0, intSize = 0;
			boolean pageInfoNeeded = false;
			try {
				// For example, offset "" leaves 0 with no paging, "5" gives 5 with paging, and
				// "-1" is rejected. The bad-request exception is not a NumberFormatException, so
				// it passes this inner catch and reaches the outer catch (Exception).
				if (!Utils.isStringEmpty(offset)) {
					intOffset = Integer.parseInt(offset);
					if (intOffset < 0) {
						throw newBadRequestException(SOURCEMETHOD, "offset");
					}
					pageInfoNeeded = true;
				}
			}
			catch (NumberFormatException nfe) {
				// Covers non-numeric text such as "ten" and values beyond int range such as
				// "99999999999". Both are reported as a bad offset.
				throw newBadRequestException(SOURCEMETHOD, "offset");
			}

			try {
				// Same rules as offset. Size "0" is accepted and still turns paging on, and what a
				// zero size returns is decided by PushService.
				if (!Utils.isStringEmpty(size)) {
					intSize = Integer.parseInt(size);
					if (intSize < 0) {
						throw newBadRequestException(SOURCEMETHOD, "size");
					}
					pageInfoNeeded = true;
				}
			}
			catch (NumberFormatException nfe) {
				throw newBadRequestException(SOURCEMETHOD, "size");
			}
			// Fetched only after the paging parameters have been validated, so a bad offset or
			// size never reaches the service.
			PushService pushService = this.pushServiceProvider.fetchPushService(applicationId, true);
			List<PushDevice> devices = null;
			// An empty userId, which is also the default when the parameter is absent, lists all
			// of the application's devices. Any other value restricts the list to that user. When
			// no filter is sent, JAX-RS supplies an empty list rather than null.
			if (Utils.isStringEmpty(userId)) {
					devices = pushService.getDevices(applicationId, intOffset, intSize, filters);
			}
			else {
				devices = pushService.getDevicesOfUser(applicationId, userId, intOffset, intSize, filters);
			}
			
			// Each device is wrapped in its own decorator so that every list entry can carry its
			// own href.
			List<HrefDeviceDecorator> hrefPushDevList = new ArrayList<>();
			for (PushDevice device : devices) {
                HrefDeviceDecorator hrefDecorator = new HrefDeviceDecorator(device, uriInfo); 
                hrefDecorator.getHref(); 
				hrefPushDevList.add(hrefDecorator);
			}
			// The map becomes the JSON object of the response. "devices" is always present, and
			// "pageInfo" is added only when paging was requested.
			Map<String, Object> deviceMap = new HashMap<String, Object>(1);
			deviceMap.put("devices", hrefPushDevList);

			PageInformation pageInfo = null;
			// The total is counted with the same userId and filters as the page query, so it
			// describes the same result set as the page.
			if (pageInfoNeeded) {
				Long totalCount = null;	
				if (Utils.isStringEmpty(userId)) {
					totalCount = pushService.getDevicesCount(applicationId, filters);				
				}
				else {
					totalCount = pushService.getDevicesCountOfUser(applicationId, userId, filters);				
				}
				// The offset must lie within the result set
				if ((intOffset >= totalCount && totalCount > 0) || (totalCount == 0 && intOffset > 0)) {
					// Reached when the offset lies outside the result set. With a total of 10,
					// offset 10 is rejected and offset 9 is accepted. With a total of 0, only
					// offset 0 is accepted, so an empty list can still be paged from its start.
					logger.error(SOURCEMETHOD, "logger.invalidRequest", "offset");
					// This PushWorksException is thrown inside the try, so it is also handed to
					// newPushWorksException by the catch below.
					throw new PushWorksException("logger.invalidRequest", new Object[] {"offset"});
				}
				
				// Prepare the pagination information
				pageInfo = preparePageInfo(uriInfo, applicationId, totalCount, intOffset, intSize, devices.size(), expand, userId, filters);
			}			

			// pageInfo stays null unless paging was requested and the offset check passed, so
			// unpaged responses carry only the devices key.
			if (pageInfo != null) {
				deviceMap.put("pageInfo", pageInfo);
			} 

			// The entity is written from the map built above, so only the selected mapper's
			// PushDevice mix-in changes the shape of each list entry.
			if (expand != null && expand.equals("true")) {
				// Device information is expanded to provide detailed device information.
				return Response.ok().entity(deviceExpandRefMapper.writeValueAsString(deviceMap))
						.header("count", devices.size()).build();

			} else {
				// The header value is the size of this page, not the total count, which appears
				// only inside pageInfo.
				return Response.ok().entity(deviceRefMapper.writeValueAsString(deviceMap))
						.header("count", devices.size()).build(); 

			}
								
		} catch (IOException e) {
			// Here only writeValueAsString can throw an IOException, because the request has no
			// body to parse.
			throw newInvalidJsonException(SOURCEMETHOD, e);
		} catch (Exception e) {
			// Wraps the bad-request, authorization and offset exceptions thrown above as well as
			// any service failure. This handler has no finally block.
			throw newPushWorksException(SOURCEMETHOD, e);
		}
	}
	
	/**
	 * Prepare page info
	 */
	protected PageInformation preparePageInfo(UriInfo uriInfo, String applicationId, long count, int offset, int inputSize, int pageSize, String expand, String userId, List<String> filters) {
		// Builds the URI that paging links start from and hands it to the other preparePageInfo
		// overload. The map gives that overload the applicationId value for the path.
		HashMap<String, String> pathParams = new HashMap<>();
		pathParams.put("applicationId", applicationId);
		// The base URI plus the path declared on PushResourceRouter's getDeviceResouce method
		// gives the collection URI of this resource, independent of the current request path.
		UriBuilder uriBuilder = UriBuilder.fromUri(uriInfo.getBaseUri()).path(PushResourceRouter.class, "getDeviceResouce");
		// expand defaults to "false" in the handler, so links normally carry expand=false even
		// when the client sent no expand parameter.
		if (expand != null && !expand.isEmpty()) {
			uriBuilder.queryParam("expand", expand);
		}
		// userId is carried into the links only when non-empty, so following next or previous
		// stays within the same user's devices.
		if (userId != null && !userId.isEmpty()) {
			uriBuilder.queryParam("userId", userId);
		}						
		// add multiple filter conditions, if any
		if (filters != null && filters.size() > 0) {
			// Each filter is appended as its own filter parameter, in order. For example,
			// filter=platform==A sent twice appears twice, so the links reproduce the same search.
			for (String filter : filters) {
				uriBuilder.queryParam("filter", filter);
			}
		}  
		// count is the total for the search, inputSize is the size the client asked for, and
		// pageSize is the number of devices actually returned on this page.
		return preparePageInfo(uriBuilder, count, offset, inputSize, pageSize, pathParams);
	}

	/**
	 * Truncates the user agent if its longer than 254 characters
	 */
	private String truncateUserAgent(String userAgent) {
		final String SOURCEMETHOD = "DeviceResource.truncateUserAgent";

		// Only agents longer than 254 characters are cut. A 300-character agent keeps its first
		// 254 characters, one of exactly 254 is returned unchanged, and null is returned as null.
		if (userAgent != null && userAgent.length() > 254) {
			logger.debug(SOURCEMETHOD, "Actual User Agent "+userAgent);
			// substring(0, 254) keeps the characters at indexes 0 through 253, so the result is
			// exactly 254 characters long.
			userAgent = userAgent.substring(0, 254);
			logger.debug(SOURCEMETHOD, "Truncated User Agent "+userAgent);
			return userAgent;
		}
		return userAgent;
	}
}
