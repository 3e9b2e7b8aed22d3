/*
 * Exposes JAX-RS endpoints that create, update, read, list and delete push tags of an application.
 * Each handler logs entry and hands the work to the service returned by
 * pushServiceProvider.fetchPushService(applicationId, true). Request bodies are parsed into
 * PushTag with a shared Jackson mapper. Responses are serialized by one of three static mappers,
 * which differ only in the mix-in attached to PushTag. Create and update wrap the tag in
 * PushTagDecorator and HrefTagDecorator so its URI can be derived from the request's UriInfo. The
 * listing endpoint validates its paging and subscriptionCount parameters, wraps every result the
 * same way and, when paging is requested, adds a pageInfo block through preparePageInfo.
 */
package com.ibm.mfp.push.server.rest.resources;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.mfp.push.server.annotations.SwaggerMethodDoc;
import com.ibm.mfp.push.server.annotations.SwaggerMethodParam;
import com.ibm.mfp.push.server.annotations.SwaggerMethodParams;
import com.ibm.mfp.push.server.annotations.SwaggerMethodResponse;
import com.ibm.mfp.push.server.annotations.SwaggerMethodResponses;
import com.ibm.mfp.push.server.beans.PushTagDecorator;
import com.ibm.mfp.push.server.common.Utils;
import com.ibm.mfp.push.server.entities.PushTag;
import com.ibm.mfp.push.server.exceptions.PushWorksEntityExistsException;
import com.ibm.mfp.push.server.exceptions.PushWorksEntityNotFoundException;
import com.ibm.mfp.push.server.exceptions.PushWorksException;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.rest.response.PageInformation;
import com.ibm.mfp.push.server.rest.response.TagExpandRefMixin;
import com.ibm.mfp.push.server.rest.response.TagMixin;
import com.ibm.mfp.push.server.rest.response.TagRefMixin;
import com.ibm.mfp.push.server.rest.swagger.SwaggerGetTagsResponse;
import com.ibm.mfp.push.server.result.href.HrefTagDecorator;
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

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

/**
 * Resource handlers for tags; apart from the static mappers and logger configured at class load,
 * the handlers keep no state between requests, so every value they use comes from the request
 * parameters or the push service.
 */
public class TagResource extends Resource {

	/**
	 * Shared by all handlers; each calls entering with its own SOURCEMETHOD name, and the list
	 * handler also logs the fetched count and an invalid-offset error through it.
	 */
	private final static PushWorksLogger logger = new PushWorksLogger(TagResource.class, BaseLogger.MessagesBundles.CORE);

	/**
	 * Used both to parse request bodies in createTag and updateTag and to serialize single-tag
	 * responses in createTag, updateTag and getTag.
	 */
	private static ObjectMapper tagMapper = new ObjectMapper();
	/**
	 * Used only by getApplicationTags when the expand parameter is anything other than exactly
	 * "true", including its default "false".
	 */
	private static ObjectMapper tagRefMapper;
	/**
	 * Used only by getApplicationTags when expand equals "true" exactly, so the expanded field set
	 * follows TagExpandRefMixin's annotations.
	 */
	private static ObjectMapper tagExpandRefMapper;

	static {
		// Simple mapper
		tagMapper.addMixInAnnotations(PushTag.class, TagMixin.class);
		// NON_NULL drops null properties from the output, so for example a tag whose description
		// is null is written without a description key instead of with "description": null.
		tagMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		// Mapper with href's only
		tagRefMapper = new ObjectMapper();
		// The mix-in's annotations are applied to PushTag only when this mapper serializes, so the
		// same entity can produce a different field set than tagMapper without changing PushTag.
		tagRefMapper.addMixInAnnotations(PushTag.class, TagRefMixin.class);
		// Same null-omission rule as tagMapper, so the three mappers differ only in which mix-in
		// they carry.
		tagRefMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		// Mapper with href's and subscriptionCounts
		tagExpandRefMapper = new ObjectMapper();
		// The third mix-in variant; the three mappers are fully configured in this static block
		// before any handler can run, and no handler changes their configuration afterwards.
		tagExpandRefMapper.addMixInAnnotations(PushTag.class,
				TagExpandRefMixin.class);
		tagExpandRefMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
	}

	/**
	 * Creates a tag in the application.
	 * 
	 * @param is
	 *            The JSON request body describing the tag
	 * @throws PushWorksException
	 */
	@SuppressWarnings("nls")
	@POST
	@Produces("application/json")
	@Consumes("application/json")
	@ApiOperation(value = "Create a tag", notes = "Creates a tag with a unique name for the application, which is referenced by the applicationId parameter. The tag name cannot be updated after it is created. Protected by <b>push.application.*</b> and <b>tags.write</b> scope.", tags = "Tags", authorizations = @Authorization(value = "mfppush_oauth", scopes = {
			@AuthorizationScope(scope = "push.application.*", description = ""),
			@AuthorizationScope(scope = "tags.write", description = "") }), response = TagMixin.class, code = 201)
	@ApiImplicitParams({
			// The appSecret header appears only in the generated API description; createTag itself
			// never reads a header.
			@ApiImplicitParam(name = "appSecret", value = "The application secret", required = true, dataType = "string", paramType = "header", access = "Bluemix"),
			@ApiImplicitParam(name = "body", value = "The request payload", required = true, paramType = "body", dataType = "com.ibm.mfp.push.server.entities.PushTag") })
	@ApiResponses(value = { @ApiResponse(code = 400, message = "Bad Request"),
			@ApiResponse(code = 401, message = "Unauthorized"),
			@ApiResponse(code = 403, message = "Insufficient Scope"),
			@ApiResponse(code = 404, message = "Not Found"),
			@ApiResponse(code = 409, message = "Conflict"),
			@ApiResponse(code = 500, message = "Internal Server Error") })
	@SwaggerMethodDoc(description = "Creates a tag with the unique name in the application, which is referenced by the applicationId parameter. The tag has associated with a description about the tag. The tag name cannot be updated after it is created", summary = "Creates a tag", tag = "tags", profiles = { "BLUEMIX" })
	@SwaggerMethodParams({
			// These Swagger annotations feed documentation only; the actual bindings come from the
			// method parameters, where applicationId is the path parameter and the body arrives as
			// the InputStream.
			@SwaggerMethodParam(reference = "#/definitions/appSecretHeader"),
			@SwaggerMethodParam(in = "path", name = "applicationId", description = "Unique ID of the application using the push service", type = "string", format = "string", required = true),
			@SwaggerMethodParam(in = "body", name = "body", description = "Definition of the request to create tag", reference = "#/definitions/tagRequestObject", required = true),
			@SwaggerMethodParam(reference = "#/definitions/acceptLanguageHeader") })
	@SwaggerMethodResponses(value = {
			@SwaggerMethodResponse(description = "Successfully created tag", name = "201", reference = "#/definitions/tagSuccessfulCreateResponse"),
			@SwaggerMethodResponse(description = "Unauthorized - The application secret is incorrect", name = "401"),
			@SwaggerMethodResponse(description = "An internal server error has occurred", name = "500", reference = "#/definitions/ServerError"),
			@SwaggerMethodResponse(description = "A tag with the specified applicationId already exits", name = "409", reference = "#/definitions/409ConflictTag"),
			@SwaggerMethodResponse(name = "406", reference = "#/definitions/406_MediaTypeError"),
			@SwaggerMethodResponse(description = "Unsupported Media Type - The content type specified in Content-Type header is not application/json.", name = "415"),
			@SwaggerMethodResponse(description = "The request was not understood by the push server. An invalid JSON or an incorrect applicationId could result in this error code", name = "400", reference = "#/definitions/400BadRequestApp") })
	@RDDescription(title = "Push Tag", shortdescr = "Creates a tag.", descr = "Creates a tag with the unique name in the application, "
			+ "which is referenced by the applicationId parameter. The tag has associated with a description about the tag."
			+ " The tag name cannot be updated after it is created")
	@RDHeaderParams(values = {
			@RDHeaderParam(key = "Authorization", defaultVal = "", descr = "The token with the scope \"tags.write\" and \"push.application.<i>&lt;applicationId&gt;"
					+ "</i>\" obtained using the confidential client in the format Bearer <i>token</i>.", optional = false),
			@RDHeaderParam(key = "Accept-Language", defaultVal = "en-US", descr = "The preferred language to use for error messages", optional = true),
			@RDHeaderParam(key = "Content-Type", defaultVal = "application/json", descr = "Specify the JSON content type. For example: application/json", optional = false) })
	@RDErrors({
			// The listed error codes describe the documented contract; the method itself produces
			// errors only through the exception helpers in its catch blocks.
			@RDError(code = 400, descr = "Bad Request - The request was not understood by the push server. "
					+ "An invalid JSON could result in this error code."),
			@RDError(code = 401, descr = "Unauthorized - The caller is either not authenticated or not authorized to make this request."),
			@RDError(code = 405, descr = "Unsupported Content type - The content type specified in Content-Type header is not application/json."),
			@RDError(code = 406, descr = "Unsupported Accept type - The content type specified in Accept header is not application/json."),
			@RDError(code = 500, descr = "An internal error occurred.") })
	@RDPayload(descr = "The details of the tag.", xmlroot = "create-tag-request", grammar = @RDObjectRule(p = { @RDAttr(key = "name", type = "s", descr = "An unique name of the tag in the application", sampleval = "SampleTag"),
			@RDAttr(key = "description", type = "s", descr = "The description of the tag", sampleval = "Description about SampleTag") }))
	@RDResponse(descr = "The details of the tag.", xmlroot = "create-tag-result", grammar = @RDObjectRule(p = {
			@RDAttr(key = "name", type = "s", descr = "An unique name of the tag in the application", sampleval = "SampleTag"),
			@RDAttr(key = "description", type = "s", descr = "The description of the tag", sampleval = "Description about SampleTag"),
			@RDAttr(key = "createdTime", type = "s", descr = "The time at which the tag was created", sampleval = "2015-08-22T18:19:58Z"),
			@RDAttr(key = "lastUpdatedTime", type = "s", descr = "The time at which the tag was last updated", sampleval = "2015-08-22T18:19:58Z"),
			@RDAttr(key = "createdMode", type = "s", descr = "Defaults to API", sampleval = "API"),
			@RDAttr(key = "href", type = "s", descr = "The URL to the tag", sampleval = "https://example.com:443/imfpush/v1/apps/testApp/tags/SampleTag") }))
	public Response createTag(
			@ApiParam(hidden = true) InputStream is,
			@ApiParam("The identifier of the application") @PathParam("applicationId") String applicationId,
			@Context UriInfo uriInfo) throws PushWorksException {
		// Passed to the logger and to every error helper so that logged and returned errors name
		// the handler that failed.
		String SOURCEMETHOD = "createTag"; //$NON-NLS-1$
		logger.entering(SOURCEMETHOD);
		try {
			// Reads the whole request body; malformed JSON raises a Jackson processing exception,
			// which is an IOException and therefore lands in the invalid-JSON catch below.
			PushTag inputTag = tagMapper.readValue(is, PushTag.class);
			String tagName = inputTag.getName();
			String tagDesc = inputTag.getDescription();
			// A name of exactly 254 characters is accepted and one of 255 is rejected; a missing
			// (null) name passes this check and is handed to the service unchanged.
			if (tagName != null && tagName.length() > 254) {
				throw newBadRequestException(SOURCEMETHOD, "name");
			}
			// Same 254-character limit for the description; a null description is allowed and
			// simply omitted from the response by the NON_NULL setting.
			if (tagDesc != null && tagDesc.length() > 254) {
				throw newBadRequestException(SOURCEMETHOD, "description");
			}
			// A false result from the service's createTag is read as "a tag with this name already
			// exists"; the exception raised here is thrown inside the try and so passes through
			// the generic catch below.
			if (!pushServiceProvider.fetchPushService(applicationId, true)
					.createTag(applicationId, inputTag)) {
				throw new PushWorksEntityExistsException("PushTag",
						inputTag.getName());
			}
			// Attach href to the response
			HrefTagDecorator hrefTag = new HrefTagDecorator(
					new PushTagDecorator(inputTag), uriInfo);
			// Response.created sets status 201 and the Location header to the decorator's URI,
			// while the body is the same decorated tag serialized by tagMapper.
			return Response.created(hrefTag.getUri())
					.entity(tagMapper.writeValueAsString(hrefTag)).build();
		} catch (IOException e) {
			// Reached by a malformed body in readValue or a serialization failure in
			// writeValueAsString; both are reported through the invalid-JSON helper.
			throw newInvalidJsonException(SOURCEMETHOD, e);
		} catch (Exception e) {
			e.printStackTrace();
			// Every other failure, including the bad-request and already-exists exceptions thrown
			// above, is handed to newPushWorksException together with the handler name.
			throw newPushWorksException(SOURCEMETHOD, e);
		}
	}

	/**
	 * Updates the description of an existing tag.
	 * 
	 * @param is
	 *            The JSON request body describing the tag
	 * @param applicationId
	 *            The identifier of the application
	 * @param tagName
	 *            The name of the tag
	 * @throws PushWorksException
	 */
	@SuppressWarnings("nls")
	@PUT
	@Path("/{tagName}")
	@Produces("application/json")
	@ApiOperation(value = "Update the tag information", notes = "Update the tag information referenced by the tagName of the application. Protected by <b>push.application.*</b> and <b>tags.write</b> scope.", tags = "Tags", authorizations = @Authorization(value = "mfppush_oauth", scopes = {
			@AuthorizationScope(scope = "push.application.*", description = ""),
			@AuthorizationScope(scope = "tags.write", description = "") }), response = TagMixin.class)
	@ApiImplicitParams({
			@ApiImplicitParam(name = "appSecret", value = "The application secret", required = true, dataType = "string", paramType = "header", access = "Bluemix"),
			@ApiImplicitParam(name = "body", value = "The request payload", required = true, paramType = "body", dataType = "com.ibm.mfp.push.server.entities.PushTag") })
	@ApiResponses(value = { @ApiResponse(code = 400, message = "Bad Request"),
			@ApiResponse(code = 401, message = "Unauthorized"),
			@ApiResponse(code = 403, message = "Insufficient Scope"),
			@ApiResponse(code = 404, message = "Not Found"),
			@ApiResponse(code = 500, message = "Internal Server Error") })
	@SwaggerMethodDoc(description = "Updates the tag referenced by the tagName of the application referenced by the applicationId.", summary = "Updates tag information", tag = "tags", profiles = { "BLUEMIX" })
	@SwaggerMethodParams({
			@SwaggerMethodParam(in = "path", name = "applicationId", description = "Unique ID of the application using the push service", type = "string", required = true),
			@SwaggerMethodParam(in = "path", name = "tagName", description = "Unique ID of the tag", type = "string", required = true),
			@SwaggerMethodParam(in = "body", name = "body", description = "Definition of the request to update the tag", reference = "#/definitions/tagRequestObject", required = true),
			@SwaggerMethodParam(reference = "#/definitions/appSecretHeader"),
			@SwaggerMethodParam(reference = "#/definitions/acceptLanguageHeader") })
	@SwaggerMethodResponses(value = {
			@SwaggerMethodResponse(description = "Successfully updated the tag", name = "200", reference = "#/definitions/tagSuccessfulCreateResponse"),
			@SwaggerMethodResponse(description = "An internal server error has occurred", name = "500", reference = "#/definitions/ServerError"),
			@SwaggerMethodResponse(description = "Application or tag does not exist", name = "404", reference = "#/definitions/404UnknownTag"),
			@SwaggerMethodResponse(name = "406", reference = "#/definitions/406_MediaTypeError"),
			@SwaggerMethodResponse(description = "Unsupported Media Type - The content type specified in Content-Type header is not application/json.", name = "415"),
			@SwaggerMethodResponse(description = "Push server did not understand request. Invalid JSON can cause this.", name = "400", reference = "#/definitions/400BadRequestApp") })
	@RDDescription(title = "Push Tag", shortdescr = "Updates tag information", descr = "Updates the tag referenced by the tagName of the application referenced by the applicationId.")
	@RDHeaderParams(values = {
			@RDHeaderParam(key = "Authorization", defaultVal = "", descr = "The token with the scope \"tags.write\" and \"push.application.<i>&lt;applicationId&gt;"
					+ "</i>\" obtained using the confidential client in the format Bearer <i>token</i>.", optional = false),
			@RDHeaderParam(key = "Accept-Language", defaultVal = "en-US", descr = "The preferred language to use for error messages", optional = true),
			@RDHeaderParam(key = "Content-Type", defaultVal = "application/json", descr = "Specify the JSON content type. For example: application/json", optional = false) })
	@RDErrors({
			@RDError(code = 400, descr = "Bad Request - The request was not understood by the push server. "
					+ "An invalid JSON could result in this error code."),
			@RDError(code = 401, descr = "Unauthorized - The caller is either not authenticated or not authorized to make this request."),
			@RDError(code = 404, descr = "The tag with the specified tagName is not found."),
			@RDError(code = 405, descr = "Unsupported Content type - The content type specified in Content-Type header is not application/json."),
			@RDError(code = 406, descr = "Unsupported Accept type - The content type specified in Accept header is not application/json."),
			@RDError(code = 500, descr = "An internal error occurred.") })
	@RDPayload(descr = "The details of the tag.", xmlroot = "update-tag-request", grammar = @RDObjectRule(p = { @RDAttr(key = "name", type = "s", descr = "An unique name of the tag in the application", sampleval = "SampleTag"),
			@RDAttr(key = "description", type = "s", descr = "The description of the tag", sampleval = "Description about SampleTag") }))
	@RDResponse(descr = "The details of the tag.", xmlroot = "update-tag-result", grammar = @RDObjectRule(p = {
			@RDAttr(key = "name", type = "s", descr = "An unique name of the tag in the application", sampleval = "SampleTag"),
			@RDAttr(key = "description", type = "s", descr = "The description of the tag", sampleval = "Description about SampleTag"),
			@RDAttr(key = "createdTime", type = "s", descr = "The time at which the tag was created", sampleval = "2015-08-22T18:19:58Z"),
			@RDAttr(key = "lastUpdatedTime", type = "s", descr = "The time at which the tag was last updated", sampleval = "2015-08-22T18:19:58Z"),
			@RDAttr(key = "createdMode", type = "s", descr = "Defaults to API", sampleval = "API"),
			@RDAttr(key = "href", type = "s", descr = "The URL to the tag", sampleval = "https://example.com:443/imfpush/v1/apps/testApp/tags/SampleTag") }))
	public Response updateTag(
			@ApiParam(hidden = true) InputStream is,
			@ApiParam("The identifier of the application") @PathParam("applicationId") String applicationId,
			@ApiParam("The name of the tag") @PathParam("tagName") String tagName,
			@Context UriInfo uriInfo) throws PushWorksException {
		// Passed to the logger and to every error helper so failures are attributed to this
		// handler.
		String SOURCEMETHOD = "updateTag"; //$NON-NLS-1$
		logger.entering(SOURCEMETHOD);
		try {
			// Parsing comes first, so a malformed body fails with an invalid-JSON error before any
			// name or description check runs.
			PushTag inputTag = tagMapper.readValue(is, PushTag.class);
			// Validate tag name and description
			String inputTagName = inputTag.getName();
			String tagDesc = inputTag.getDescription();
			// This length check applies to the tagName path parameter; the body's name is tied to
			// that value by the equality check further down.
			if (tagName != null && tagName.length() > 254) {
				throw newBadRequestException(SOURCEMETHOD, "name");
			}
			// Same 254-character limit on the description as in createTag.
			if (tagDesc != null && tagDesc.length() > 254) {
				throw newBadRequestException(SOURCEMETHOD, "description");
			}
			// If name field not present, error
			if (inputTagName == null) {
				throw newBadRequestException(SOURCEMETHOD, "name");
			}
			// Do not allow tag name updations
			if (inputTagName != null && !(inputTagName.equals(tagName))) {
				throw newBadRequestException(SOURCEMETHOD, "name");
			}
			// The service returns the stored tag after the update, and the response is built from
			// that returned object rather than from the parsed input as createTag does.
			PushTag tag = pushServiceProvider.fetchPushService(
					applicationId, true).updateTag(applicationId, inputTag);
			HrefTagDecorator hrefTag = new HrefTagDecorator(
					new PushTagDecorator(tag), uriInfo);
			// Answers 200 with the decorated tag as JSON; unlike createTag no Location header is
			// set.
			return Response.ok(tagMapper.writeValueAsString(hrefTag)).build();
		} catch (IOException e) {
			// No body was parsed successfully past this point only if readValue failed;
			// serialization failures of the response also arrive here.
			throw newInvalidJsonException(SOURCEMETHOD, e);
		} catch (Exception e) {
			// Validation exceptions thrown above, and any failure from the service, all pass
			// through this generic wrapper.
			throw newPushWorksException(SOURCEMETHOD, e);
		}
	}

	/**
	 * Retrieves a tag of the application.
	 * 
	 * @param applicationId
	 *            The identifier of the application
	 * @param tagName
	 *            The name of the tag
	 * @throws PushWorksException
	 */
	@RDDescription(title = "Push Tag", shortdescr = "Retrieves an existing tag of Push")
	@RDHeaderParams(values = {
			@RDHeaderParam(key = "Authorization", defaultVal = "", descr = "The token with the scope \"tags.read\" and \"push.application.<i>&lt;applicationId&gt;"
					+ "</i>\" obtained using the confidential client in the format Bearer <i>token</i>.", optional = false),
			@RDHeaderParam(key = "Accept-Language", defaultVal = "en-US", descr = "The preferred language to use for error messages", optional = true) })
	@RDErrors({
			// These annotations document the endpoint only; getTag reads no header and takes just
			// the two path parameters.
			@RDError(code = 401, descr = "Unauthorized - The caller is either not authenticated or not authorized to make this request."),
			@RDError(code = 404, descr = "The tag with the specified tagName is not found."),
			@RDError(code = 406, descr = "Unsupported Accept type - The content type specified in Accept header is not application/json."),
			@RDError(code = 500, descr = "An internal error occurred.") })
	@RDResponse(descr = "The details of the tag that is retrieved.", xmlroot = "get-tag-result", grammar = @RDObjectRule(p = {
			@RDAttr(key = "name", type = "s", descr = "An unique name of the tag in the application", sampleval = "SampleTag"),
			@RDAttr(key = "description", type = "s", descr = "The description of the tag", sampleval = "Description about SampleTag"),
			@RDAttr(key = "createdTime", type = "s", descr = "The time at which the tag was created", sampleval = "2015-08-22T18:19:58Z"),
			@RDAttr(key = "lastUpdatedTime", type = "s", descr = "The time at which the tag was last updated", sampleval = "2015-08-22T18:19:58Z"),
			@RDAttr(key = "createdMode", type = "s", descr = "Defaults to API", sampleval = "API") }))
	@GET
	@Path("/{tagName}")
	@Produces("application/json")
	@ApiOperation(value = "Get the tag details", notes = "Get the tag details. Protected by <b>push.application.*</b> and <b>tags.read</b> scope.", tags = "Tags", authorizations = @Authorization(value = "mfppush_oauth", scopes = {
			@AuthorizationScope(scope = "push.application.*", description = ""),
			@AuthorizationScope(scope = "tags.read", description = "") }), response = TagMixin.class)
	@ApiImplicitParams({ @ApiImplicitParam(name = "appSecret", value = "The application secret", required = true, dataType = "string", paramType = "header", access = "Bluemix") })
	@ApiResponses(value = { @ApiResponse(code = 401, message = "Unauthorized"),
			@ApiResponse(code = 403, message = "Insufficient Scope"),
			@ApiResponse(code = 404, message = "Not Found"),
			@ApiResponse(code = 500, message = "Internal Server Error") })
	@SwaggerMethodDoc(description = "Retrieves spcified tag in the application", summary = "Retrieve detailed tag information", tag = "tags", profiles = { "BLUEMIX" })
	@SwaggerMethodParams({
			// Documentation only; the handler binds applicationId and tagName from the path
			// through its own @PathParam annotations.
			@SwaggerMethodParam(in = "path", name = "applicationId", description = "Unique ID of the application using the push service", type = "string", required = true),
			@SwaggerMethodParam(in = "path", name = "tagName", description = "Unique ID of the tag in application", type = "string", required = true),
			@SwaggerMethodParam(reference = "#/definitions/acceptLanguageHeader") })
	@SwaggerMethodResponses(value = {
			@SwaggerMethodResponse(description = "Successfully retrieved tag details", name = "200", reference = "#/definitions/tagRequestObject"),
			@SwaggerMethodResponse(description = "An internal server error has occurred", name = "500", reference = "#/definitions/ServerError"),
			@SwaggerMethodResponse(name = "406", reference = "#/definitions/406_MediaTypeError"),
			@SwaggerMethodResponse(description = "The request was not understood by the push server.", name = "400", reference = "#/definitions/400BadRequestApp"),
			@SwaggerMethodResponse(description = "Application or the tag was not found.", name = "404", reference = "#/definitions/404UnknownTag") })
	public Response getTag(
			@ApiParam("The identifier of the application") @PathParam("applicationId") String applicationId,
			@ApiParam("The name of the tag") @PathParam("tagName") String tagName,
			@Context UriInfo uriInfo) throws PushWorksException {
		// Passed to the logger and to the error helpers so failures name this handler.
		String SOURCEMETHOD = "getTag"; //$NON-NLS-1$
		logger.entering(SOURCEMETHOD);
		try {
			// A null result from the service is treated as "tag not found", so the service is
			// expected to signal absence by returning null here.
			PushTag tag = pushServiceProvider.fetchPushService(
					applicationId, true).getTag(applicationId, tagName);
			if (tag != null) {
				// The tag is serialized directly, without the PushTagDecorator and
				// HrefTagDecorator wrapping that createTag and updateTag apply.
				return Response.ok(tagMapper.writeValueAsString(tag)).build();
			} else {
				// Thrown inside the try, so the not-found exception also goes through the generic
				// catch below before reaching the caller.
				throw new PushWorksEntityNotFoundException("PushTag", tagName);
			}
		} catch (IOException e) {
			// No request body is parsed in this handler; an IOException here comes from the calls
			// inside the try, such as serializing the tag.
			throw newInvalidJsonException(SOURCEMETHOD, e);
		} catch (Exception e) {
			throw newPushWorksException(SOURCEMETHOD, e);
		}
	}

	/**
	 * Retrieves all or a subset of the tags of the application.
	 * 
	 * @param applicationId
	 *            The identifier of the application
	 * @throws PushWorksException
	 */
	@RDDescription(title = "Push Tags", shortdescr = "Retrieves all tags of Push")
	@RDHeaderParams(values = {
			@RDHeaderParam(key = "Authorization", defaultVal = "", descr = "The token with the scope \"tags.read\" and \"push.application.<i>&lt;applicationId&gt;"
					+ "</i>\" obtained using the confidential client in the format Bearer <i>token</i>.", optional = false),
			@RDHeaderParam(key = "Accept-Language", defaultVal = "en-US", descr = "The preferred language to use for error messages", optional = true) })
	@RDErrors({
			// These annotations describe the documented error contract; the handler itself raises
			// errors only through the helpers and the offset check below.
			@RDError(code = 401, descr = "Unauthorized - The caller is either not authenticated or not authorized to make this request."),
			@RDError(code = 404, descr = "A tag with the specified name is not found."),
			@RDError(code = 406, descr = "Unsupported Accept type - The content type specified in Accept header is not application/json."),
			@RDError(code = 500, descr = "An internal error occurred.") })
	@RDQueryParams({
			// Documentation only; the real bindings are the @QueryParam parameters, where expand
			// and subscriptionCount default to "false" and offset and size to an empty string.
			@RDQueryParam(descr = "Retrieves detailed information about applications.", key = "expand", sampleval = "true"),
			@RDQueryParam(descr = "Pagination offset that is normally used along with the size.", key = "offset", sampleval = "0"),
			@RDQueryParam(descr = "Pagination size that is normally used along with the offset to retrieve a subset.", key = "size", sampleval = "10"),
			@RDQueryParam(descr = "Retrieves the number of tag subscriptions", key = "subscriptionCount", sampleval = "10"),
			@RDQueryParam(descr = "Search criteria filter. Refer to the filter section for detailed syntax.", key = "filter", sampleval = "platform==A"), })
	@RDResponse(descr = "The details of the tag that is retrieved.", xmlroot = "get-tag-result", grammar = {
			@RDObjectRule(name = "tagnames", p = {
					@RDAttr(key = "name", type = "s", descr = "An unique name of the tag in the application", sampleval = "SampleTag"),
					@RDAttr(key = "description", type = "s", descr = "The description of the tag", sampleval = "Description about SampleTag"),
					@RDAttr(key = "createdTime", type = "s", descr = "The time at which the tag was created", sampleval = "2015-08-22T18:19:58Z"),
					@RDAttr(key = "lastUpdatedTime", type = "s", descr = "The time at which the tag was last updated", sampleval = "2015-08-22T18:19:58Z"),
					@RDAttr(key = "createdMode", type = "s", descr = "Defaults to API", sampleval = "API"),
					@RDAttr(key = "href", type = "s", descr = "The URL to the tag", sampleval = "https://example.com:443/imfpush/v1/apps/testApp/tags/SampleTag") }),
			@RDObjectRule(name = "pageInfo", p = {
					@RDAttr(key = "totalCount", type = "s", descr = "The total number of application tags present for the given search criteria", sampleval = "10"),
					@RDAttr(key = "previous", type = "s", descr = "A hyperlink to the previous page"),
					@RDAttr(key = "next", type = "s", descr = "A hyperlink to the next page"),
					@RDAttr(key = "count", type = "s", descr = "The number of tags that are retrieved", sampleval = "2") }),

			@RDObjectRule(o = @RDAttr(key = "pageInfo", reference = "pageInfo", descr = "The pagination information"), a = @RDAttr(key = "tags", descr = "The array of applications.", reference = "tagnames")) })
	@GET
	@Produces("application/json")
	@ApiOperation(value = "Get all or subset of tags of the application", notes = "Get all or subset of tags of the application. Protected by <b>push.application.*</b> and <b>tags.read</b> scope.", tags = "Tags", authorizations = @Authorization(value = "mfppush_oauth", scopes = {
			@AuthorizationScope(scope = "push.application.*", description = ""),
			@AuthorizationScope(scope = "tags.read", description = "") }), response = SwaggerGetTagsResponse.class)
	@ApiImplicitParams({ @ApiImplicitParam(name = "appSecret", value = "The application secret", required = true, dataType = "string", paramType = "header", access = "Bluemix") })
	@ApiResponses(value = { @ApiResponse(code = 401, message = "Unauthorized"),
			@ApiResponse(code = 403, message = "Insufficient Scope"),
			@ApiResponse(code = 404, message = "Not Found"),
			@ApiResponse(code = 500, message = "Internal Server Error") })
	@SwaggerMethodDoc(description = "Retrieves all or a subset of tags in the application", summary = "Get tags", tag = "tags", profiles = { "BLUEMIX" })
	@SwaggerMethodParams({
			// Documentation only; filter is documented as an array because the handler binds every
			// filter occurrence in the query into the filters list.
			@SwaggerMethodParam(in = "path", name = "applicationId", description = "Unique ID of the application using the push service", type = "string", required = true),
			@SwaggerMethodParam(description = "Retrieves additional tag details", name = "expand", defaultValue = "false", in = "query", type = "boolean", required = false),
			@SwaggerMethodParam(description = "Pagination offset that is normally used along with the size", name = "offset", in = "query", type = "integer", format = "int32", required = false),
			@SwaggerMethodParam(description = "Pagination size that is normally used along with the offset to retrieve a subset", name = "size", in = "query", type = "integer", format = "int32", required = false),
			@SwaggerMethodParam(description = "Retrieves the number of subscriptions for each platform if set to true", name = "subscriptionCount", in = "query", type = "boolean", required = false),
			@SwaggerMethodParam(description = "Search criteria filter. Refer to the filter section for detailed syntax", name = "filter", in = "query", type = "array", required = false),
			@SwaggerMethodParam(reference = "#/definitions/acceptLanguageHeader") })
	@SwaggerMethodResponses(value = {
			@SwaggerMethodResponse(description = "Successfully retrieved tags", name = "200", reference = "#/definitions/TagsArrayModel"),
			@SwaggerMethodResponse(description = "An internal server error has occurred", name = "500", reference = "#/definitions/ServerError"),
			@SwaggerMethodResponse(name = "406", reference = "#/definitions/406_MediaTypeError"),
			@SwaggerMethodResponse(description = "The request was not understood by the push server.", name = "400", reference = "#/definitions/400BadRequestApp"),
			@SwaggerMethodResponse(description = "The APNs configuration was not found for the application in the operationMode resolved", name = "404", reference = "#/definitions/404UnknownTag") })
	public Response getApplicationTags(
			@ApiParam("The identifier of the application") @PathParam("applicationId") String applicationId,
			@Context UriInfo uriInfo,
			@ApiParam("Indicates whether additional metadata is required") @DefaultValue("false") @QueryParam("expand") String expand,
			@ApiParam("Pagination offset") @DefaultValue("") @QueryParam("offset") String offset,
			@ApiParam("Pagination size") @DefaultValue("") @QueryParam("size") String size,
			@ApiParam("Returns number of subscriptions if set to true") @DefaultValue("false") @QueryParam("subscriptionCount") String subscriptionCount,
			@ApiParam("Search criteria filter") @QueryParam("filter") List<String> filters)
			throws PushWorksException {
		// Passed to the logger and to every error helper so that failures name this handler.
		String SOURCEMETHOD = "getApplicationTags"; //$NON-NLS-1$
		logger.entering(SOURCEMETHOD);

		try {
			// The initial value is always replaced, because the subscriptionCount branch below
			// either sets it or throws.
			boolean fetchSubscriptionCount = false;
			// Runs before any parameter parsing, so if it throws, that error takes precedence over
			// an invalid offset, size or subscriptionCount.
			verifyIfApplicationExists(applicationId);
			// If the offset or size is -ve value or not integer, then throw
			// error
			int intOffset = 0;
			int intSize = 0;
			// Becomes true as soon as either offset or size is supplied, for example ?size=10
			// alone still triggers the count query and the pageInfo block.
			boolean pageInfoNeeded = false;
			try {
				// The empty default from @DefaultValue skips parsing; ?offset=20 gives 20,
				// ?offset=abc and an out-of-range value such as 99999999999 raise
				// NumberFormatException, and ?offset=-1 fails the sign check.
				if (!Utils.isStringEmpty(offset)) {
					intOffset = Integer.parseInt(offset);
					if (intOffset < 0) {
						// This exception is not a NumberFormatException, so it bypasses the inner
						// catch and leaves through the outer generic catch.
						throw newBadRequestException(SOURCEMETHOD, "offset");
					}
					pageInfoNeeded = true;
				}
			} catch (NumberFormatException e) {
				// Turns any unparseable offset, including one that overflows an int, into a bad
				// request naming the offset parameter.
				throw newBadRequestException(SOURCEMETHOD, "offset");
			}
			try {
				// Same rules as offset: empty means no value, non-numeric or overflowing text and
				// negative numbers are rejected, and size 0 is accepted.
				if (!Utils.isStringEmpty(size)) {
					intSize = Integer.parseInt(size);
					if (intSize < 0) {
						throw newBadRequestException(SOURCEMETHOD, "size");
					}
					pageInfoNeeded = true;
				}
			} catch (NumberFormatException e) {
				// Turns any unparseable size into a bad request naming the size parameter.
				throw newBadRequestException(SOURCEMETHOD, "size");
			}
			// Values other than true or false, in any case, are rejected as a bad request on
			// subscriptionCount.
			if ("true".equalsIgnoreCase(subscriptionCount)) { //$NON-NLS-1$
				fetchSubscriptionCount = true;
			} else if ("false".equalsIgnoreCase(subscriptionCount)) { //$NON-NLS-1$
				fetchSubscriptionCount = false;
			} else {
				throw newBadRequestException(SOURCEMETHOD, "subscriptionCount"); //$NON-NLS-1$
			}
			// The raw offset, size, subscription flag and filter strings are passed straight to
			// the service, which performs the paging and filtering.
			List<PushTagDecorator> tags = pushServiceProvider.fetchPushService(
					applicationId, true).getAllTags(applicationId,
					intOffset, intSize, fetchSubscriptionCount, filters);
			// The logged count is the number of tags on this page, not the total number of
			// matches.
			logger.debug(SOURCEMETHOD,
					"The number of tags fetched is " + tags.size()); //$NON-NLS-1$

			// The map becomes the top-level JSON object, holding "tags" always and "pageInfo" only
			// when paging was requested.
			Map<String, Object> tagMap = new HashMap<String, Object>(1);
			// Each tag is wrapped with its href before serialization, in the order the service
			// returned them.
			tagMap.put("tags", wrapHref(tags, uriInfo)); //$NON-NLS-1$
			// Set the page information, if required
			PageInformation pageInfo = null;
			if (pageInfoNeeded) {
				// A second service call using the same filters but no offset or size, so
				// totalCount is the number of all matching tags rather than this page's size.
				Long totalCount = pushServiceProvider.fetchPushService(
						applicationId, true).getTagsCount(applicationId,
						filters);
				/* If offset is beyond the total count then throw an error */
				if ((intOffset >= totalCount && totalCount > 0)
						|| (totalCount == 0 && intOffset > 0)) {
					logger.error(SOURCEMETHOD, "logger.invalidRequest",
							"offset");
					// Thrown directly with the message key and the parameter name; like the other
					// exceptions in the try it then passes through the generic catch below.
					throw new PushWorksException("logger.invalidRequest", //$NON-NLS-1$
							new Object[] { "offset" }); //$NON-NLS-1$
				}
				// Receives both the requested size (intSize) and the number actually returned
				// (tags.size()), together with the original query values so the page links can
				// repeat them.
				pageInfo = preparePageInfo(uriInfo, applicationId, totalCount,
						intOffset, intSize, tags.size(), expand,
						subscriptionCount, filters);
			}
			// pageInfo is still null when neither offset nor size was given, so the response then
			// has no pageInfo key.
			if (pageInfo != null) {
				tagMap.put("pageInfo", pageInfo); //$NON-NLS-1$
			}
			// Unlike subscriptionCount, expand is compared case-sensitively, so "TRUE" or "True"
			// fall back to the reference mapper.
			if (expand != null && expand.equals("true")) { //$NON-NLS-1$
				// The count header carries the number of tags on this page, not totalCount.
				return Response.ok().entity(tagExpandRefMapper.writeValueAsString(tagMap)).header("count", tags.size()).build(); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				// Default path, also taken for any expand value other than exactly "true".
				return Response.ok().entity(tagRefMapper.writeValueAsString(tagMap)).header("count", tags.size()).build(); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (IOException e) {
			// An IOException here comes from serializing the map or from the calls inside the try,
			// and is reported through the invalid-JSON helper.
			throw newInvalidJsonException(SOURCEMETHOD, e);
		} catch (Exception e) {
			// Bad-request, offset and service exceptions raised above all pass through this
			// wrapper.
			throw newPushWorksException(SOURCEMETHOD, e);
		}
	}

	/**
	 * Prepare page information for pagination support
	 */
	private PageInformation preparePageInfo(UriInfo uriInfo,
			String applicationId, long count, int offset, int inputSize,
			int pageSize, String expand, String fetchSubscriptionCount,
			List<String> filters) {
		// Holds the value for the applicationId placeholder in the tag-collection path; the
		// placeholder is resolved in the overload called at the end.
		HashMap<String, String> pathParams = new HashMap<String, String>();
		pathParams.put("applicationId", applicationId); //$NON-NLS-1$
		// UriBuilder.path(Class, String) appends the @Path of PushResourceRouter's getTagResource
		// method to the base URI, giving the collection URL the page links point at.
		UriBuilder uriBuilder = UriBuilder.fromUri(uriInfo.getBaseUri()).path(
				PushResourceRouter.class, "getTagResource"); //$NON-NLS-1$
		// expand is copied as given; since it defaults to "false", links carry expand=false even
		// when the client omitted it.
		if (expand != null && !expand.isEmpty()) {
			uriBuilder.queryParam("expand", expand); //$NON-NLS-1$
		}
		// subscriptionCount is copied the same way and also defaults to "false", so it is normally
		// present on the page links.
		if (fetchSubscriptionCount != null && !fetchSubscriptionCount.isEmpty()) {
			uriBuilder.queryParam("subscriptionCount", //$NON-NLS-1$
					fetchSubscriptionCount);
		}
		// Each filter is added as a separate filter parameter in its original order, so following
		// a page link repeats the same search.
		if (filters != null && filters.size() > 0) {
			for (String filter : filters) {
				uriBuilder.queryParam("filter", filter); //$NON-NLS-1$
			}
		}
		// prepare page info
		return preparePageInfo(uriBuilder, count, offset, inputSize, pageSize,
				pathParams);
	}

	/**
	 * Returns one HrefTagDecorator per input tag in the same order, each given the request's
	 * UriInfo so it can build its own URI; an empty input yields an empty list.
	 */
	private List<HrefTagDecorator> wrapHref(List<PushTagDecorator> tags,
			UriInfo uriInfo) {
		List<HrefTagDecorator> hrefTags = new ArrayList<HrefTagDecorator>();
		for (PushTagDecorator pushTag : tags) {
			HrefTagDecorator hrefTagDecorator = new HrefTagDecorator(pushTag,
					uriInfo);
			hrefTags.add(hrefTagDecorator);
		}
		return hrefTags;
	}

	/**
	 * A void JAX-RS method answers 204 No Content when it returns normally, so success carries no
	 * body.
	 */
	@DELETE
	@Path("/{tagName}")
	@Produces("application/json")
	@ApiOperation(value = "Delete the tag", notes = "Delete the tag. Protected by <b>push.application.*</b> and <b>tags.write</b> scope.", tags = "Tags", authorizations = @Authorization(value = "mfppush_oauth", scopes = {
			@AuthorizationScope(scope = "push.application.*", description = ""),
			@AuthorizationScope(scope = "tags.write", description = "") }))
	@ApiImplicitParams({ @ApiImplicitParam(name = "appSecret", value = "The application secret", required = true, dataType = "string", paramType = "header", access = "Bluemix") })
	@ApiResponses(value = { @ApiResponse(code = 204, message = "OK"),
			@ApiResponse(code = 401, message = "Unauthorized"),
			@ApiResponse(code = 403, message = "Insufficient Scope"),
			@ApiResponse(code = 404, message = "Not Found"),
			@ApiResponse(code = 500, message = "Internal Server Error") })
	@SwaggerMethodDoc(description = "Delete the tag in the application.", summary = "Delete tag", tag = "tags", profiles = { "BLUEMIX" })
	@SwaggerMethodParams({
			// Documentation only; deleteTag reads no header, including the documented application
			// mode header.
			@SwaggerMethodParam(in = "path", name = "applicationId", description = "Unique ID of the application using the push service", type = "string", required = true),
			@SwaggerMethodParam(in = "path", name = "tagName", description = "Unique ID of the tag for the push service", type = "string", required = true),
			@SwaggerMethodParam(reference = "#/definitions/appSecretHeader"),
			@SwaggerMethodParam(reference = "#/definitions/acceptLanguageHeader")
	,
	@SwaggerMethodParam(reference = "#/definitions/applicationModeHeader") })
	@SwaggerMethodResponses(value = {
			@SwaggerMethodResponse(description = "Successfully deleted the tag.", name = "204"),
			@SwaggerMethodResponse(description = "An internal server error has occurred", name = "500", reference = "#/definitions/ServerError"),
			@SwaggerMethodResponse(description = "The tag referenced by the tagName does not exist", name = "404", reference = "#/definitions/404UnknownTag"),
			@SwaggerMethodResponse(description = "The request was not understood by the push server. An invalid data in the input", name = "400", reference = "#/definitions/400BadRequestApp") })
	@RDDescription(title = "Push Tag", shortdescr = "Delete the tag in the application.")
	@RDHeaderParams(values = {
			@RDHeaderParam(key = "Authorization", defaultVal = "", descr = "The token with the scope \"tags.write\" and \"push.application.<i>&lt;applicationId&gt;"
					+ "</i>\" obtained using the confidential client in the format Bearer <i>token</i>.", optional = false),
			@RDHeaderParam(key = "Accept-Language", defaultVal = "en-US", descr = "The preferred language to use for error messages", optional = true) })
	@RDErrors({
			// The documented 404 can only come from the service call, since the handler makes no
			// existence check of its own.
			@RDError(code = 401, descr = "Unauthorized - The caller is either not authenticated or not authorized to make this request."),
			@RDError(code = 404, descr = "The tag with the specified tagName is not found."),
			@RDError(code = 500, descr = "An internal error occurred.") })
	public void deleteTag(
			@ApiParam("The identifier of the application") @PathParam("applicationId") String applicationId,
			@ApiParam("The name of the tag") @PathParam("tagName") String tagName)
			throws PushWorksException {
		// Passed to the logger and to the error helper so failures name this handler.
		String SOURCEMETHOD = "deleteTag"; //$NON-NLS-1$
		logger.entering(SOURCEMETHOD);
		try {
			// Existence checks and the removal are left entirely to the service; whatever it
			// throws is wrapped by newPushWorksException below.
			pushServiceProvider.fetchPushService(applicationId, true)
					.deleteTag(applicationId, tagName);
		} catch (Exception e) {
			throw newPushWorksException(SOURCEMETHOD, e);
		}
	}

}
