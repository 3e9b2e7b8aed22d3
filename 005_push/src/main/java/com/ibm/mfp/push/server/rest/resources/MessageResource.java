/*
 * Exposes REST endpoints that accept push-message requests as JSON, check their shape, pass them
 * to the push service for the application, and return what was sent; it also reads and deletes
 * stored messages by id. Each send endpoint reads the raw body as text and parses it. It then runs
 * one of two hand-written validators, builds a Message from the parsed object and calls the push
 * service fetched for the application id. Three static Jackson mappers, set up once in static
 * blocks, serialize the responses. An IOException goes to newInvalidJsonException; any other
 * exception, including a validation failure, goes through newPushWorksException.
 */
package com.ibm.mfp.push.server.rest.resources;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.annotations.SwaggerMethodDoc;
import com.ibm.mfp.push.server.annotations.SwaggerMethodParam;
import com.ibm.mfp.push.server.annotations.SwaggerMethodParams;
import com.ibm.mfp.push.server.annotations.SwaggerMethodResponse;
import com.ibm.mfp.push.server.annotations.SwaggerMethodResponses;
import com.ibm.mfp.push.server.beans.Message;
import com.ibm.mfp.push.server.common.Utils;
import com.ibm.mfp.push.server.entities.PushMessage;
import com.ibm.mfp.push.server.exceptions.PushWorksBadRequestException;
import com.ibm.mfp.push.server.exceptions.PushWorksEntityNotFoundException;
import com.ibm.mfp.push.server.exceptions.PushWorksException;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.rest.response.PushMessageMixin;
import com.ibm.mfp.push.server.rest.response.SendMessageMixin;
import com.ibm.mfp.push.server.rest.swagger.SwaggerSendMessageResponse;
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
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Members used here but declared nowhere in this class come from the Resource superclass chain:
 * pushServiceProvider, verifyIfApplicationExists, createResourceObjectMapper and the two exception
 * factories. This class adds the five endpoints, the two payload validators and the small key and
 * type checks they share. It keeps no per-request fields, and every piece of state it owns is
 * static.
 */
public class MessageResource extends Resource {

	/**
	 * A single static logger serves every instance and request. The send and read endpoints log
	 * entry under their METHOD name, and the bulk endpoint writes debug traces for each message
	 * and for each failed send.
	 */
	private static final PushWorksLogger logger = new PushWorksLogger(MessageResource.class, BaseLogger.MessagesBundles.CORE);

	/**
	 * In the shown code this mapper is used only by sendBulkMessages, to write the final JSONArray
	 * of sent messages. Its configuration comes from createResourceObjectMapper, and that endpoint
	 * also turns off FAIL_ON_EMPTY_BEANS on it before use.
	 */
	private static ObjectMapper mapper = createResourceObjectMapper();
	/**
	 * Serializes stored PushMessage objects for getMessageById and nothing else. The static block
	 * below configures it; static initializers run in textual order, so this field is already
	 * assigned when that block calls methods on it.
	 */
	private static ObjectMapper pushMessageMapper = new ObjectMapper();
	static {
		// Jackson applies the annotations declared on PushMessageMixin to PushMessage as if
		// PushMessage declared them itself. The JSON shape of a message returned by GET is
		// therefore controlled by the mixin, not by the entity class alone. To change that output,
		// edit the mixin.
		pushMessageMapper.addMixInAnnotations(PushMessage.class, PushMessageMixin.class);
		// Leaves out any property whose value is null instead of writing it as null. A stored
		// message with an unset field therefore has no key for that field in the GET response.
		pushMessageMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
	}

	/**
	 * Used by all three send endpoints to turn a Message into its response JSON. It starts as null
	 * and is assigned in the static block that follows, which runs before any endpoint can be
	 * called.
	 */
	private static ObjectMapper sendMessageMapper = null;
	static {
		// A separate mapper is built for Message because the mixin registered on it is specific to
		// that type. Sharing the PushMessage mapper would lose this mapping, and sharing the
		// resource mapper would change its settings for the bulk array as well.
		sendMessageMapper = new ObjectMapper();
		// SendMessageMixin decides which Message properties appear in a send response and under
		// what names. The mixin applies to every serialization through this mapper, so the single,
		// web and bulk send responses all have the same shape.
		sendMessageMapper.addMixInAnnotations(Message.class, SendMessageMixin.class);
		// As with the PushMessage mapper, null properties of a Message are omitted. Optional parts
		// of a request that were never set do not come back as explicit nulls in the 202 body.
		sendMessageMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
	}

	/**
	 * The annotations from here down to the method signature document sendMessage for two separate
	 * documentation generators and an io.swagger model. Only the JAX-RS annotations near the end
	 * change runtime behaviour: POST with no sub-path of its own, JSON consumed and JSON produced.
	 * The long RDPayload grammar describes the accepted body, but the acceptance rules that
	 * actually run are in validateJSON, and that is the place to change them.
	 */
	@SwaggerMethodDoc(
			description = "When the request to send the message is accepted, sends push notifications to the specified targets and returns HTTP return code 202. The sent messages are stored and would auto expire in 10 days. You would not be able to retrieve information about a message using GET, after this specified time limit.", 
			summary = "Send message with different options.", 
			tag = "messages", 
			profiles = { "BLUEMIX" }
			)
			@SwaggerMethodParams(
					{
						// The applicationId entry below documents the same path value that the
						// method binds with @PathParam("applicationId") and passes unchanged to
						// verifyIfApplicationExists and fetchPushService.
						@SwaggerMethodParam(reference = "#/definitions/appSecretHeader"),
						@SwaggerMethodParam(
								in = "body",
								name = "body",
								required = true,
								reference = "#/definitions/sendMessageBody"
								),
						@SwaggerMethodParam(
								in = "path", 
								name = "applicationId",
								required = true,
								type = "string",
								description = "Unique ID of the application using the push service"
								),
						@SwaggerMethodParam(reference = "#/definitions/acceptLanguageHeader")
					}
					)
			@SwaggerMethodResponses(
					{
						// The documented 202 matches Response.Status.ACCEPTED, which the method
						// body returns on success. Under standard JAX-RS matching, 415 and 406
						// follow from the @Consumes and @Produces media types, when the
						// Content-Type or Accept header does not allow JSON, before the method
						// runs.
						@SwaggerMethodResponse(
								description = "Accepted the request to send message",
								name = "202", 
								reference = "#/definitions/MessageResponseModel"
								),
						@SwaggerMethodResponse(
								description = "Unauthorized - The application secret is " +
										"incorrect" , 
										name = "401", 
										reference = "#/definitions/404RequestAppNotFound"
										),
										@SwaggerMethodResponse(
												description = "Application doesn't exist", 
												name = "404", 
												reference = "#/definitions/404RequestAppNotFound"
												),
												@SwaggerMethodResponse(
														name = "406", 
														reference = "#/definitions/406_MediaTypeError"
														),
														@SwaggerMethodResponse(
																description = "Unsupported Media Type - The content type " +
																		"specified in Content-Type header is not application/json.",
																		name = "415"
																		),
																		@SwaggerMethodResponse(
																				description = "An internal server error has occurred", 
																				name = "500", 
																				reference = "#/definitions/ServerError"
																				)
					}
					)
					@RDDescription(
							title = "Push Message",
							shortdescr = "Send message with different options.",
							descr = "Sends a push notifications to the specified targets and returns HTTP return code 202 when the request to send the message is accepted." 
							)
							@SuppressWarnings("unchecked")
							@RDHeaderParams(
									values = { 
											@RDHeaderParam (
													key = "Authorization", 
													defaultVal = "", 
													descr = "The token with the scope \"messages.write\" and \"push.application.<i>&lt;applicationId&gt;</i>\" obtained using the confidential client in the format Bearer <i>token</i>.", 
													optional = false
													),
													@RDHeaderParam (
															key = "Accept-Language", 
															defaultVal = "en-US", 
															descr = "The preferred language to use for error messages", 
															optional = true
															)
									}
									)
									@RDErrors(
											{
													// In the shown code, the only error that
													// sendMessage's validation raises directly with its
													// own type is PushWorksBadRequestException from the
													// gcm priority, visibility and category checks.
													// Every other failure passes through the shared
													// exception helpers, and those helpers decide the
													// status codes that reach the client.
													@RDError (
															code = 403, 
															descr = "The user is not authorized to call this service." 
															),
															@RDError (
																	code = 404, 
																	descr = "The corresponding runtime is not found or not running."
																	),
																	@RDError (
																			code = 400, 
																			descr = "Invalid JSON."
																			),
																			@RDError (
																					code = 500, 
																					descr = "An internal error occurred."
																					)
											}
											)
											@RDResponse(
													descr = "The details of the message that is retrieved.", 
													xmlroot="get-message-result",
													grammar = { 
															@RDObjectRule(
																	p=
																	@RDAttr (
																			key = "messageId", 
																			type = "s", 
																			descr = "The unique identifier of the message.", 
																			sampleval="1234"
																			),
																			o =
																			@RDAttr(
																					key = "message", 
																					descr = "The array of messages to be sent",
																					reference = "messages"
																					)
																			),
																			@RDObjectRule(
																					name = "messages",
																					o =
																					@RDAttr(
																							key = "message", 
																							descr = "The message to be sent",
																							reference = "message"
																							)
																					),
																					@RDObjectRule(
																							name = "message",
																							p =
																							@RDAttr(
																									key = "alert", 
																									type = "s",
																									descr = "The message text.",
																									sampleval = "TestMessage"
																									)
																							)
											}
											)
											@RDPayload(
													descr = "The payload in JSON format has values for message, target, and settings.",
													xmlroot="sendMessage",
													grammar = {
															@RDObjectRule(
																	o = {
																			@RDAttr(
																					key = "message", 
																					descr = "The alert message to be sent",
																					reference = "message"
																					),
																					@RDAttr(
																							key = "target", 
																							descr = "Set of targets can be user Ids, devices, platforms, or tags. Only one of the targets can be set.",
																							reference = "target"
																							),
																							@RDAttr(
																									key = "settings", 
																									type = "s", 
																									descr = "The settings are the different attributes of the notification.",
																									reference = "settings"
																									)
																			},
																			p=
																			@RDAttr(
																					key = "notificationType", 
																					type = "i", 
																					descr = "Integer value to indicate the channel (Push/SMS) used to send message. Allowed values are 1 (only Push), 2 (only SMS) and 3 (Push and SMS)",
																					sampleval = "1"
																					) 
																			),
																			@RDObjectRule(
																					name = "message",
																					p =
																					@RDAttr(
																							key = "alert",
																							type = "s",
																							descr = "A string to be displayed in the alert.",
																							sampleval = "Test message"
																							)
																					),
																					@RDObjectRule(
																							name = "target",
																							p = {
																									@RDAttr(
																											key = "userIds", 
																											type = "s[]", 
																											descr = "An array of users represented by their userIds to send the notification. This is a unicast notification.",
																											sampleval = "MyUserId"
																											),
																											@RDAttr(
																													key = "deviceIds", 
																													type = "s[]",
																													descr = "An array of the devices represented by the device identifiers. Devices with these ids receive the notification. This is a unicast notification",
																													sampleval = "MyDeviceId1"
																													),
																													@RDAttr(
																															key = "tagNames", 
																															type = "s[]",
																															descr = "An array of tags specified as tagNames. Devices that are subscribed to these tags receive the notification. Use this type of target for tag based notifications",
																															sampleval = "Gold" 
																															),
																															@RDAttr(key = "platforms", 
																															type = "s[]",
																															descr = "An array of device platforms. Devices running on these platforms receive the notification. Supported values are A (Apple/iOS), G (Google/Android) and W (Microsoft/Windows).",
																															sampleval = "A,G"
																															)
																									}
																							),
																							@RDObjectRule(
																									name = "settings",
																									o = {
																											@RDAttr(
																													key = "gcm",
																													type = "s",
																													descr = "Attributes for sending message to an Android device.",
																													reference = "gcm"
																													),
																													@RDAttr(
																															key = "apns",
																															type = "s",
																															descr = "Attributes for sending message to an iOS device.",
																															reference = "apns"
																															),
																															@RDAttr(
																																	key = "wns",
																																	type = "s",
																																	descr = "Attributes for sending message to a windows device.",
																																	reference = "wns"
																																	)
																									}
																							),
																							@RDObjectRule(
																									name = "gcm",
																									p = {
																											@RDAttr(
																													key = "type",
																													type = "s",
																													descr = "Specify the type of FCM notification. It should be either DEFAULT or SILENT",
																													sampleval = "SILENT"
																													),
																													@RDAttr(
																															key = "style",
																															type = "o",
																															descr = "Optional. A JSON object with different types of notification styles.",
																															reference = "style",
																															sampleval="{"+
														                                                                                        "\"notification_type\":\"inbox_notification\","+
														                                                                                        "\"lines\":[\"first line\",\"second line\",\"third line\"],"+
														                                                                                        "\"title\" : \"This is the title.\""+
														                                                                                        "}"
																															),
																															@RDAttr(
																																	key = "lights",
																																	type = "o",
																																	descr = "Optional. A JSON object with different color options for notification LED.",
																																	reference = "lights",
																																	sampleval="{"+
														                                                                                                      "\"ledArgb\":\"green\","+  
														                                                                                                      "\"ledOnMs\": 100,"+
														                                                                                                      "\"ledOffMs\" : 100"+
														                                                                                                      "}"
																																	),
																																	@RDAttr(
																																			key = "sound",
																																			type = "s",
																																			descr = "The name of a sound file on the device to play when the notification arrives to the device.",
																																			sampleval = "song.mp3"
																																			),
																																			@RDAttr(
																																					key = "delayWhileIdle",
																																					type = "b",
																																					descr = "A Boolean value that indicates that the message must not be sent if the device is idle. The server waits for the device to become active before the message is sent. Default value is false",
																																					sampleval = "false"
																																					),
																																					@RDAttr(
																																							key = "timeToLive",
																																							type = "i",
																																							descr = "The duration (in seconds) that the message is kept on GCM storage if the device is offline. Default value is 4 weeks, and must be set as a JSON number.",
																																							sampleval = "10"
																																							),
																																							@RDAttr(
																																									key = "payload",
																																									type = "o",
																																									descr = "A JSON block that is transferred to the application if the application is opened by the user when the notification is received, or if the application is already open.",
																																									reference = "payload",
																																									sampleval = "{\"custom\":\"data\"}"
																																									),
																																									@RDAttr(
																																											key = "priority",
																																											type = "s",
																																											descr = "A string value that indicates the priority of this notification. Allowed values are 'max', 'high', 'default', 'low' and 'min'. " +
																																													"High/Max priority notifications along with 'sound' field may be used for Heads up notification in Android 5.0 or higher.",
																																													sampleval = "low"
																																													),
																																													@RDAttr(
																																															key = "collapseKey",
																																															type = "s",
																																															descr = "A string value that indicates that the message can be replaced. " +
																																																	"When multiple messages are queued up in GCM Servers with the same key, only the last one is delivered. ",
																																																	sampleval = "testkey"
																																																	),
																																																	@RDAttr(
																																																			key = "visibility",
																																																			type = "s",
																																																			descr = "A string value that indicates the visibility level of notification content on the secured lock screen in Android L devices. Allowed values are 'public, 'private' and 'secret'. Only applies to Android 5.0 or higher.",
																																																			sampleval = "public"
																																																			),
																																																			@RDAttr(
																																																					key = "sync",
																																																					type = "b",
																																																					descr = "A Boolean value that indicates whether the notification should be sync'd between devices of the same user," +
																																																							" that is, if a notification is handled on a device it gets dismissed on the other devices of the same user",
																																																							sampleval = "false"
																																																							),
																																																							@RDAttr(
																																																									key = "category",
																																																									type = "s",
																																																									descr = "A string value that indicates the category to which this notification belongs. " +
																																																											"Allowed values are 'call', 'alarm', 'email', 'err', 'event', 'msg', 'progress', 'promo', 'recommendation', 'service', " +
																																																											"'social', 'status', and 'transport'. Only applies to Android 5.0 or higher.",
																																																											sampleval = "email"
																																																											),
																																																											@RDAttr(
																																																													key = "interactiveCategory",
																																																													type = "s",
																																																													descr = "A string value that indicates category identifier to be used for the interactive push notifications.",
																																																													sampleval = "email"
																																																													),
																																																													@RDAttr(
																																																															key = "bridge",
																																																															type = "b",
																																																															descr = "A Boolean value that indicates whether the notification should be bridged or not to other devices connected to this handheld device. " +
																																																																	"Only applies to Android 5.0 or higher.",
																																																																	sampleval = "false"
																																																																	),
																																																																	@RDAttr(
																																																																			key = "redact",
																																																																			type = "s",
																																																																			descr = "A string to be displayed in the alert as a redacted version of the original content when the visibility level is 'private'. Only applies to Android 5.0 or higher.",
																																																																			sampleval = "Test Redact Message"
																																																																			)
																																									}
																																									),
																																									@RDObjectRule(
																																											name = "apns",
																																											p = {
																																													@RDAttr(
																																															key = "type",
																																															type = "s",
																																															descr = "Specify the type of APNS notification. It should be either DEFAULT, MIXED or SILENT",
																																															sampleval = "SILENT"
																																															),
																																															@RDAttr(
																																																	key = "category",
																																																	type = "i",
																																																	descr = "(Deprecating Soon,please use interactiveCategory"+
																																	          ")Name of the category for iOS8 interactive push notifications."
																																			,
																																			sampleval = "1"
																																			),
																																			@RDAttr(
																																					key = "interactiveCategory",
																																					type = "i",
																																					descr = "Name of the category for iOS8 interactive push notifications.",
																																					sampleval = "1"
																																					),
																																					@RDAttr(
																																							key = "badge",
																																							type = "i",
																																							descr = "An integer value to be displayed in a badge on the application icon.",
																																							sampleval = "1"
																																							),
																																							@RDAttr(
																																									key = "title",
																																									type = "s",
																																									descr = "The title of Rich Push notifications (Supported only on iOS 10 and above).",
																																									sampleval = "Title"
																																									),
																																									@RDAttr(
																																											key = "subtitle",
																																											type = "s",
																																											descr = "The subtitle of the Rich Notifications.(Supported only on iOS 10 and above).",
																																											sampleval = "Sub Title"
																																											),
																																											@RDAttr(
																																													key = "attachmentUrl",
																																													type = "s",
																																													descr = "The link to the iOS notifications media (video, audio, GIF, images - Supported only on iOS 10 and above).",
																																													sampleval = "http://test.com/test.png"
																																													),

																																													@RDAttr(key = "titleLocKey",
																																															type = "s",
																																															descr = "The key to a title string in the Localizable.strings file for the current localization." +
																																																	" The key string can be formatted with %@ and %n$@ specifiers to take the variables specified in the titleLocArgs array.",
																																																	sampleval = "REQ_FORMAT"
																																																	),

																																																	@RDAttr(key = "locKey",
																																																			type = "s",
																																																			descr = "A key to an alert-message string in a Localizabl.strings file for the current localization " +
																																																					"(which is set by the user\u00c3\u00a2\u00e2\u201a\u00ac\u00e2\u201e\u00a2s language preference). The key string can be formatted " +
																																																					"with %@ and %n$@ specifiers to take the variables specified in the locArgs array.",
																																																					sampleval = "REQ_FORMAT"
																																																					),

																																																					@RDAttr(key= "locArgs",
																																																							type = "s[]",
																																																							descr = "Variable string values to appear in place of the format specifiers in locKey.",
																																																							sampleval = "[\"Shelly\"]"
																																																							),

																																																							@RDAttr(key= "titleLocArgs",
																																																									type = "s[]",
																																																									descr = "Variable string values to appear in place of the format specifiers in " +
																																																											"title-loc-key.",
																																																											sampleval = "[\"Shelly\"]"
																																																											),

																																																											@RDAttr(key = "launchImage",
																																																													type = "s",
																																																													descr = "The filename of an image file in the app bundle, with or without the filename extension. " +
																																																															"The image is used as the launch image when users tap the action button or move the action slider.",
																																																															sampleval = "test.png"
																																																															),

																																																															@RDAttr(
																																																																	key = "sound",
																																																																	type = "s",
																																																																	descr = "The name of a file to play when the notification arrives.",
																																																																	sampleval = "song.mp3"
																																																																	),
																																																																	@RDAttr(
																																																																			key = "iosActionKey",
																																																																			type = "s",
																																																																			descr = "The label of the dialog box button that allows the user to open the app upon receiving the notification.",
																																																																			sampleval = "Ok"
																																																																			),
																																																																			@RDAttr(
																																																																					key = "payload",
																																																																					type = "o",
																																																																					descr = "A JSON block that is transferred to the application if the application is opened by the user when the notification is received, or if the application is already open.",
																																																																					reference = "payload",
																																																																					sampleval = "{\"custom\":\"data\"}"
																																																																					)
																																																											}
																																																											),
																																																											@RDObjectRule(
																																																													name = "wns",
																																																													p = {
																																																															@RDAttr(
																																																																	key = "expirationTime",
																																																																	type = "i",
																																																																	descr = "Optional. Expriry time of the notification.",
																																																																	sampleval = "20"
																																																																	),
																																																																	@RDAttr(
																																																																			key = "cachePolicy",
																																																																			type = "b",
																																																																			descr = "A boolean value that indicates if the notification should be cached or not.",
																																																																			sampleval = "false"
																																																																			),
																																																																			@RDAttr(
																																																																					key = "raw",
																																																																					type = "o",
																																																																					descr = "",
																																																																					reference = "raw",
																																																																					sampleval = "{\"payload\":{\"custom\":\"data\"}}"
																																																																					),
																																																																					@RDAttr(
																																																																							key = "badge",
																																																																							type = "o",
																																																																							descr = "",
																																																																							reference = "badge",
																																																																							sampleval = "{\"value\":\"10\"}"
																																																																							),
																																																																							@RDAttr(
																																																																									key = "toast",
																																																																									type = "o",
																																																																									descr = "",
																																																																									reference = "toast",
																																																																									sampleval = "{\"launch\":{\"custom\":\"data\"}, "+
																																																																											"\"visual\":{\"binding\":{\"template\":\"ToastText04\","+
																																																																											"\"text\":[{\"content\":\"Text1\"},{\"content\":\"Text2\"},{\"content\":\"Text3\"}]"+
																																																																											"}}" 											
																																																																											),
																																																																											@RDAttr(
																																																																													key = "tile",
																																																																													type = "o",
																																																																													descr = "",
																																																																													reference = "tile",
																																																																													sampleval = "{\"visual\":{\"binding\":[{\"template\":\"TileSquareText04\", "+
																																																																															"\"text\": [{\"content\":\"Text1\"}]}, "+
																																																																															"{\"template\":\"TileWideText04\",\"text\": [{\"content\":\"Text1\"}]}]"+
																																																																															"}}"
																																																																													)
																																																													}
																																																													),
																																																													@RDObjectRule(
																																																															name = "raw",
																																																															p = {
																																																																	@RDAttr(
																																																																			key = "payload",
																																																																			type = "s",
																																																																			descr = "Optional. A JSON block that is transferred to the application only if the application is already open.",
																																																																			reference = "payload"
																																																																			)
																																																															}
																																																															),
																																																															@RDObjectRule(
																																																																	name = "badge",
																																																																	p = {
																																																																			@RDAttr(
																																																																					key = "value",
																																																																					type = "s",
																																																																					descr = "Optional. A numeric or string value that indicates a prdefined glyph to be displayed.",
																																																																					sampleval = "10"
																																																																					),
																																																																					@RDAttr(
																																																																							key = "version",
																																																																							type = "s",
																																																																							descr = "Optional. Version of the payload.",
																																																																							sampleval = "1"
																																																																							)
																																																																	}
																																																																	),					
																																																																	@RDObjectRule(
																																																																			name = "toast",
																																																																			p = {
																																																																					@RDAttr(
																																																																							key = "launch",
																																																																							type = "s",
																																																																							descr = "Optional. A string value that is passed to the application when it is launched by tapping or clicking the toast notification.",
																																																																							sampleval = "Test Message"
																																																																							),
																																																																							@RDAttr(
																																																																									key = "duration",
																																																																									type = "s",
																																																																									descr = "Optional. Notification will be displayed for the specified duration. Should be 'short' or 'long'.",
																																																																									sampleval = "short"
																																																																									),
																																																																									@RDAttr(
																																																																											key = "audio",
																																																																											type = "s",
																																																																											descr = "",
																																																																											reference = "audio"
																																																																											),
																																																																											@RDAttr(
																																																																													key = "visual",
																																																																													type = "s",
																																																																													descr = "",
																																																																													reference = "visual"
																																																																													)
																																																																			}
																																																																			),
																																																																			@RDObjectRule(
																																																																					name = "style",
																																																																					p={
																																																																							@RDAttr(
																																																																									key = "notification_type",
																																																																									type = "s",
																																																																									descr = "Type of style of notification to send. Different values are 'PICTURE_NOTIFICATION',"+
																																																																											"'INBOX_NOTIFICATION','BIGTEXT_NOTIFICATION'",
																																																																											sampleval = "PICTURE_NOTIFICATION"
																																																																											),
																																																																											@RDAttr(
																																																																													key = "title",
																																																																													type = "s",
																																																																													descr = "Title for notification.",
																																																																													sampleval = "This is title"
																																																																													),
																																																																													@RDAttr(
																																																																															key = "url",
																																																																															type = "s",
																																																																															descr = "The link to the  notifications media ( GIF, images)",
																																																																															sampleval = "http://test.com/test.png"
																																																																															),
																																																																															@RDAttr(
																																																																																	key = "lines",
																																																																																	type = "s",
																																																																																	descr = "Different lines to form inbox style notification",
																																																																																	sampleval = "[\"first line\",\"second line\",\"third line\"]"
																																																																																	),
																																																																																	@RDAttr(
																																																																																			key = "text",
																																																																																			type = "s",
																																																																																			descr = "Big text to be sent as a notification.",
																																																																																			sampleval = "Big text message"
																																																																																			)
																																																																					}),
																																																																					@RDObjectRule(
																																																																							name = "lights",
																																																																							p={
																																																																									@RDAttr(
																																																																											key = "ledArgb",
																																																																											type = "s",
																																																																											descr = "A color name to display in LED",
																																																																											sampleval = "green"
																																																																											),
																																																																											@RDAttr(
																																																																													key = "ledOnMs",
																																																																													type = "s",
																																																																													descr = "Time to keep LED on in milliseconds.",
																																																																													sampleval = "100"
																																																																													),
																																																																													@RDAttr(
																																																																															key = "ledOffMs",
																																																																															type = "s",
																																																																															descr = "Time to keep LED off in milliseconds.",
																																																																															sampleval = "100"
																																																																															)
																																																																							}),
																																																																							@RDObjectRule(
																																																																									name = "tile",
																																																																									p = {			
																																																																											@RDAttr(
																																																																													key = "tag",
																																																																													type = "s",
																																																																													descr = "Optional. A string value that is set as label for the notification. Used in notification cycling.",
																																																																													sampleval = "Test Tag"
																																																																													),
																																																																													@RDAttr(
																																																																															key = "visual",
																																																																															type = "s",
																																																																															descr = "",
																																																																															reference = "visual"
																																																																															)
																																																																									}
																																																																									),
																																																																									@RDObjectRule(
																																																																											name = "audio",
																																																																											p = {	
																																																																													@RDAttr(
																																																																															key = "src",
																																																																															type = "s",
																																																																															descr = "Optional. A string value that specifies the notification sound type or path to local audio file.",
																																																																															sampleval = "ms-winsoundevent:Notification.Default"
																																																																															),
																																																																															@RDAttr(
																																																																																	key = "loop",
																																																																																	type = "s",
																																																																																	descr = "Optional.  A boolean value to indicate if the sound should be repeated or not.",
																																																																																	sampleval = "false"
																																																																																	),
																																																																																	@RDAttr(
																																																																																			key = "silent",
																																																																																			type = "s",
																																																																																			descr = "Optional. A boolean value to indicate if the sound should be played or not.",
																																																																																			sampleval = "true"
																																																																																			)
																																																																											}
																																																																											),
																																																																											@RDObjectRule(
																																																																													name = "visual",
																																																																													p = {
																																																																															@RDAttr(
																																																																																	key = "version",
																																																																																	type = "s",
																																																																																	descr = "Optional. Version of the payload.",
																																																																																	sampleval = "1"
																																																																																	),
																																																																																	@RDAttr(
																																																																																			key = "lang",
																																																																																			type = "s",
																																																																																			descr = "Optional. Locale of the payload.",
																																																																																			sampleval = "en-US"
																																																																																			),
																																																																																			@RDAttr(
																																																																																					key = "baseUri",
																																																																																					type = "s",
																																																																																					descr = "Optional. Base URI to be combined with the relative URIs.",
																																																																																					sampleval = "ms-appx:///"
																																																																																					),
																																																																																					@RDAttr(
																																																																																							key = "branding",
																																																																																							type = "s",
																																																																																							descr = "Optional. Indicates whether logo or app's name to be shown. Default is None.",
																																																																																							sampleval = "none"
																																																																																							),
																																																																																							@RDAttr(
																																																																																									key = "addImageQuery",
																																																																																									type = "s",
																																																																																									descr = "Optional. A boolean value that indicates if the query string need to be appended to image URI.",
																																																																																									sampleval = "false"
																																																																																									),
																																																																																									@RDAttr(
																																																																																											key = "contentId",
																																																																																											type = "s",
																																																																																											descr = "Optional. A string value that identifies the notification content. Only applies to tile notifications.",
																																																																																											sampleval = "Test Message"
																																																																																											),
																																																																																											@RDAttr(
																																																																																													key = "binding",
																																																																																													type = "s",
																																																																																													descr = "For tile notifications, its a JSON array containing JSON blocks of binding attributes. For toast notification, its a JSON block of binding attributes.",
																																																																																													reference = "binding"
																																																																																													)
																																																																													}
																																																																													),
																																																																													@RDObjectRule(
																																																																															name = "binding",
																																																																															p = {
																																																																																	@RDAttr(
																																																																																			key = "template",
																																																																																			type = "s",
																																																																																			descr = "Mandatory. Template type of the notification.",
																																																																																			sampleval = "ToastImageAndText01"
																																																																																			),
																																																																																			@RDAttr(
																																																																																					key = "fallback",
																																																																																					type = "s",
																																																																																					descr = "Optional. Template to be used as a fallback.",
																																																																																					sampleval = "ToastText01"
																																																																																					),
																																																																																					@RDAttr(
																																																																																							key = "lang",
																																																																																							type = "s",
																																																																																							descr = "Optional. Locale of the payload.",
																																																																																							sampleval = "en-US"
																																																																																							),
																																																																																							@RDAttr(
																																																																																									key = "baseUri",
																																																																																									type = "s",
																																																																																									descr = "Optional. Base URI to be combined with the relative URIs.",
																																																																																									sampleval = "ms-appx:///"
																																																																																									),
																																																																																									@RDAttr(
																																																																																											key = "branding",
																																																																																											type = "s",
																																																																																											descr = "Optional. Indicates whether logo or app's name to be shown. Default is None.",
																																																																																											sampleval = "none"
																																																																																											),
																																																																																											@RDAttr(
																																																																																													key = "addImageQuery",
																																																																																													type = "s",
																																																																																													descr = "Optional. A boolean value that indicates if the query string need to be appended to image URI.",
																																																																																													sampleval = "false"
																																																																																													),
																																																																																													@RDAttr(
																																																																																															key = "contentId",
																																																																																															type = "s",
																																																																																															descr = "Optional. A string value that identifies the notification content. Only applies to tile notifications.",
																																																																																															sampleval = "Test Message"
																																																																																															),
																																																																																															@RDAttr(
																																																																																																	key = "image",
																																																																																																	type = "s",
																																																																																																	descr = "Optional. A JSON array containing JSON blocks of following image attributes.",
																																																																																																	reference = "image"
																																																																																																	),
																																																																																																	@RDAttr(
																																																																																																			key = "text",
																																																																																																			type = "s",
																																																																																																			descr = "Optional. A JSON array containing JSON blocks of following text attributes.",
																																																																																																			reference = "text"
																																																																																																			)
																																																																																															}
																																																																																															),
																																																																																															@RDObjectRule(
																																																																																																	name = "image",
																																																																																																	p = {
																																																																																																			@RDAttr(
																																																																																																					key = "src",
																																																																																																					type = "s",
																																																																																																					descr = "Mandatory. Image URI.",
																																																																																																					sampleval = "http://xyz.com/TestImg.png"
																																																																																																					),
																																																																																																					@RDAttr(
																																																																																																							key = "addImageQuery",
																																																																																																							type = "s",
																																																																																																							descr = "Optional. A boolean value that indicates if the query string need to be appended to image URI.",
																																																																																																							sampleval = "false"
																																																																																																							),
																																																																																																							@RDAttr(
																																																																																																									key = "alt",
																																																																																																									type = "s",
																																																																																																									descr = "Optional. Image description.",
																																																																																																									sampleval = "Test Image"
																																																																																																									)
																																																																																																	}
																																																																																																	),
																																																																																																	@RDObjectRule(
																																																																																																			name = "text",
																																																																																																			p = { 
																																																																																																					@RDAttr(
																																																																																																							key = "lang",
																																																																																																							type = "s",
																																																																																																							descr = "Optional. Locale of the payload.",
																																																																																																							sampleval = "en-US"
																																																																																																							),
																																																																																																							@RDAttr(
																																																																																																									key = "content",
																																																																																																									type = "s",
																																																																																																									descr = "Mandatory. A string value that is displayed in the toast.",
																																																																																																									sampleval = "Test Message"
																																																																																																									)
																																																																																																			}
																																																																																																			),
																																																																																																			@RDObjectRule(
																																																																																																					name = "payload"					    
																																																																																																					)
											}
											)
											@POST
											@Produces(MediaType.APPLICATION_JSON)
											@Consumes(MediaType.APPLICATION_JSON)
											@ApiOperation(value = "Send message with different options", 
											notes = "Send message with different options. Protected by <b>push.application.*</b> and <b>messages.write</b> scope.",
											tags = "Messages",
											authorizations = @Authorization(value = "mfppush_oauth", scopes = {
													@AuthorizationScope(scope = "push.application.*", description = ""),
													@AuthorizationScope(scope = "messages.write", description = "")}),
													response = SwaggerSendMessageResponse.class,
													code = HttpURLConnection.HTTP_ACCEPTED
													)
													@ApiImplicitParams(value = {
															@ApiImplicitParam(name = "appSecret", 
															value="The application secret", 
															required=true,
															dataType = "string", paramType = "header",
															access="Bluemix"),
															@ApiImplicitParam(name = "body", 
															value="The request payload", 
															required=true,
															paramType = "body",
															dataType = "com.ibm.mfp.push.server.rest.swagger.SwaggerSendMessage")
													})
													@ApiResponses(value= {
															@ApiResponse(code = 400, message = "Bad Request"), 
															@ApiResponse(code = 401, message = "Unauthorized"), 
															@ApiResponse(code = 403, message = "Insufficient Scope"),
															@ApiResponse(code = 404, message = "Not Found"),
															@ApiResponse(code = 500, message = "Internal Server Error")
													})
													public Response sendMessage(
															@ApiParam (hidden=true) final InputStream is,
															@ApiParam (value="The identifier of the application")
															@PathParam("applicationId") String applicationId,
															@Context UriInfo uriInfo) throws PushWorksException {

		// This name is passed to the entry log and to both exception factories, so log lines and
		// error records point to this endpoint.
		final String METHOD = "sendMessage()";
		logger.entering(METHOD);
		try {			
			// The application check runs before the body is read or validated. Any exception it
			// raises is handled by the same catch blocks as parse and validation failures below.
			verifyIfApplicationExists(applicationId);

			// Decodes the whole request body as UTF-8 into one string. The stream can be read only
			// once, so the string is the only copy of the payload from this point on.
			String payload = Utils.getRawPayload(is, "UTF-8");
			// The cast assumes the body is a JSON object. If parsing yields anything else, such as
			// a top-level array, a ClassCastException follows. It is not an IOException, so it
			// goes to the generic handler instead of newInvalidJsonException.
			JSONObject jsonObject = (JSONObject)JSON.parse(payload);
			// Validation must come before the Message is built. The constructor then sees only the
			// allowed keys, with the value types checked here. The first rule that fails throws a
			// PushWorksException, which the catch(Exception) below passes to
			// newPushWorksException.
			validateJSON(jsonObject);

			// Built from the same JSONObject that was validated, so any rule added to validateJSON
			// takes effect here without other changes.
			Message message = new Message(jsonObject);
			message.getTarget();
			// The message is sent before any response is built. If the push service lookup or the
			// send throws, nothing is serialized and the client sees only the error from the catch
			// blocks.
			pushServiceProvider.fetchPushService (applicationId,true).sendMessage(applicationId,message);

			// With FAIL_ON_EMPTY_BEANS off, Jackson writes {} for a Message that has no
			// serializable properties instead of throwing. The mapper is static and shared, so
			// this setting applies to every later call; setting it again on each request changes
			// nothing.
			sendMessageMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
			// Returns 202 Accepted, with the Message written through SendMessageMixin and nulls
			// omitted. In Jackson, JsonProcessingException extends IOException, so a failure while
			// serializing here is also handled by the invalid-JSON catch.
			return Response.status(Response.Status.ACCEPTED).entity(sendMessageMapper.writeValueAsString(message)).build();		
		} catch (IOException e) {
			// The IOException catch has to come before catch(Exception), because Java rejects a
			// narrower catch placed after a broader one. Read failures, parse failures and
			// serialization failures all arrive here.
			throw newInvalidJsonException(METHOD, e);
		} catch(Exception e) {
			// Receives everything that is not an IOException: validation PushWorksExceptions,
			// ClassCastExceptions from the casts and failures from the push service. They all pass
			// through newPushWorksException with this method's name.
			throw newPushWorksException(METHOD, e);
		}		
	}


	/**
	 * Handles POST on the /web sub-path with the same sequence as sendMessage: application check,
	 * UTF-8 read, parse, validate, build Message, send, return 202. Only the validator differs.
	 * validateWebJSON accepts only safari, chrome and firefox settings blocks and no
	 * notificationType. The documented request model is the same as for the general endpoint.
	 */
	@SuppressWarnings("unchecked")
	@POST
	@Path("/web")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Send message to Web devices", 
	notes = "Send message to Web devices. Protected by <b>push.application.*</b> and <b>messages.write</b> scope.",
	tags = "Messages",
	authorizations = @Authorization(value = "mfppush_oauth", scopes = {
			@AuthorizationScope(scope = "push.application.*", description = ""),
			@AuthorizationScope(scope = "messages.write", description = "")}),
			response = SwaggerSendMessageResponse.class,
			code =  HttpURLConnection.HTTP_ACCEPTED
			)
			@ApiImplicitParams(value = {
					@ApiImplicitParam(name = "appSecret", 
					value="The application secret", 
					required=true,
					dataType = "string", paramType = "header",
					access="Bluemix"),
					@ApiImplicitParam(name = "body", 
					value="The request payload", 
					required=true,
					paramType = "body",
					dataType = "com.ibm.mfp.push.server.rest.swagger.SwaggerSendMessage")
			})
			@ApiResponses(value= {
					@ApiResponse(code = 400, message = "Bad Request"), 
					@ApiResponse(code = 401, message = "Unauthorized"), 
					@ApiResponse(code = 403, message = "Insufficient Scope"),
					@ApiResponse(code = 404, message = "Not Found"),
					@ApiResponse(code = 500, message = "Internal Server Error")
			})
			public Response sendWebMessage (
					@ApiParam (hidden=true) final InputStream is,
					@ApiParam (value="The identifier of the application")
					@PathParam("applicationId") String applicationId,
					@Context UriInfo uriInfo) throws PushWorksException {

		// Log lines and exception records for this endpoint carry this name, which keeps them
		// apart from those of sendMessage.
		final String METHOD = "sendWebMessage()";
		logger.entering(METHOD);
		try {			
			// As in sendMessage, the application check comes first, so an unknown application is
			// reported without any payload being parsed.
			verifyIfApplicationExists(applicationId);

			String payload = Utils.getRawPayload(is, "UTF-8");
			// A body that does not parse to a JSONObject fails at this cast and goes to the
			// generic handler, not to the invalid-JSON handler.
			JSONObject jsonWebObject = (JSONObject)JSON.parse(payload);
			// Web payloads follow different rules than general ones. Safari needs title, body and
			// urlArgs, chrome and firefox need title and iconUrl, and no alert-or-type rule
			// applies.
			validateWebJSON(jsonWebObject);

			// The same Message type carries web and general payloads. Only the validator run
			// before it limits which keys it can receive.
			Message message = new Message(jsonWebObject);
			message.getTarget();
			// The push service gets the application id and the message, exactly as in the general
			// endpoint. Any routing of web settings happens inside that service.
			pushServiceProvider.fetchPushService (applicationId,true).sendMessage(applicationId,message);

			// The same shared mapper setting as in sendMessage. Repeating it keeps this endpoint
			// correct even if it is the first to serialize through the mapper.
			sendMessageMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
			// The 202 body has the same mixin-based shape as the general send response.
			return Response.status(Response.Status.ACCEPTED).entity(sendMessageMapper.writeValueAsString(message)).build();		
		} catch (IOException e) {
			// IOException from reading, parsing or serializing ends up here, under this endpoint's
			// name.
			throw newInvalidJsonException(METHOD, e);
		} catch(Exception e) {
			// Validation failures, casting failures and push service errors are all handed to
			// newPushWorksException here.
			throw newPushWorksException(METHOD, e);
		}		
	}

	/**
	 * Handles POST on the /bulk sub-path. The body is a JSON array of messages in the general
	 * format. The swagger metadata sets responseContainer to List, matching the JSON array
	 * returned. Unlike the single-send endpoints, each message is sent independently: a failed
	 * send drops only that message, while an invalid message ends the request midway.
	 */
	@SwaggerMethodDoc(
			description = "Send bulk messages with different options to be specified. " +
					"The sent messages are stored and would auto expire in 10 days. You would not be able to retrieve information about a message using GET, after this specified time limit. ", 
					summary = "Send Bulk Messages", 
					tag = "messages", 
					profiles = { "BLUEMIX" }
					)
					@SwaggerMethodParams({
						// The body reference documents an array payload. The method body enforces
						// this through the JSONArray cast on the parsed result.
						@SwaggerMethodParam(
								in = "body",
								name = "body",
								required = true,
								reference = "#/definitions/sendMessageBulk"
								),
						@SwaggerMethodParam(
								in = "path", 
								name = "applicationId",
								required = true,
								type = "string",
								description = "Application ID"
								),
						@SwaggerMethodParam(reference = "#/definitions/acceptLanguageHeader"),
						@SwaggerMethodParam(reference = "#/definitions/appSecretHeader")
					}
					)
					@SwaggerMethodResponses({
						// The 202 is returned whenever the loop finishes, even if some messages
						// were not sent. The response array lists only the messages that were
						// sent, so its length can be smaller than the request's.
						@SwaggerMethodResponse(
								description = "Accepted the request to send message", name = "202"),
								@SwaggerMethodResponse(
										description = "Application does not exist", 
										name = "404", 
										reference = "#/definitions/404RequestAppNotFound"
										),
										@SwaggerMethodResponse(
												name = "406", 
												reference = "#/definitions/406_MediaTypeError"
												),
												@SwaggerMethodResponse(
														description = "Unsupported Media Type - The content type " +
																"specified in Content-Type header is not application/json.", 
																name = "415"),
																@SwaggerMethodResponse(
																		description = "An internal server error has occurred", 
																		name = "500", 
																		reference = "#/definitions/ServerError"
																		)
					}
					)
					@RDDescription(
							title = "Bulk Push Messages",
							shortdescr = "Send bulk messages with different options that you can specify."
							)
							@RDHeaderParams (
									values = {
											@RDHeaderParam (
													key = "Authorization", defaultVal = "",
													descr = "The token with the scope \"messages.write\" and \"push.application.<i>&lt;applicationId&gt;</i>\" obtained using the confidential client in the format Bearer <i>token</i>.", 
													optional = false
													)
									}
									)
									@RDErrors(
											{
													// A payload that fails parsing leads to
													// newInvalidJsonException. A payload that parses but
													// breaks a validation rule leads to
													// newPushWorksException, so the two cases reach the
													// client through different helpers.
													@RDError (
															code = 400, 
															descr = "Bad Request - The request was not understood by the push server. An invalid JSON could result in this error code."
															), 
															@RDError (
																	code = 401, 
																	descr = "Unauthorized - The caller is either not authenticated or not authorized to make this request."
																	), 
																	@RDError (
																			code = 404, 
																			descr = "The application does not exist."
																			),
																			@RDError(
																					code = 500, 
																					descr = "An internal error occurred."
																					)
											}
											)
											@SuppressWarnings("unchecked") 
											@RDPayload(
													descr = "The payload in JSON format has values for array of messages, target, and settings.", 
													xmlroot="sendMessages",
													grammar = {				    							    
															@RDObjectRule(
																	a = @RDAttr (
																			key = "//ArrayOfMessageBody", 
																			type = "s[]", 
																			descr = "The array of message",
																			reference = "bulk-messages"
																			)
																			),
																			@RDObjectRule(
																					name = "bulk-messages",
																					o = {
																							@RDAttr(
																									key = "messages", 
																									descr = "The array of message",
																									reference = "message"
																									),
																									@RDAttr(
																											key = "target", 
																											descr = "Set of targets can be userIds, devices, platforms, or tags.",
																											reference = "target"
																											),
																											@RDAttr(
																													key = "settings", 
																													type = "s", 
																													descr = "The settings are the different attributes of the notification.",
																													reference = "settings"
																													)
																					},
																					p =
																					@RDAttr(
																							key = "notificationType", 
																							type = "i", 
																							descr = "Integer value to indicate the channel (Push/SMS) used to send message. Allowed values are 1 (only Push), 2 (only SMS) and 3 (Push and SMS)",
																							sampleval = "1"
																							)
																					),
																					@RDObjectRule(
																							name = "message",
																							p = @RDAttr(
																									key = "alert", 
																									type = "s",
																									descr = "A string to be displayed in the alert.",
																									sampleval = "Test message"
																									)
																							),
																							@RDObjectRule(
																									name = "target",
																									p = {
																											@RDAttr(
																													key = "userIds", 
																													type = "s[]", 
																													descr = "An array of users represented by their userIds to send the notification. This is a unicast notification.",
																													sampleval = "MyUserId"
																													),
																													@RDAttr(
																															key = "deviceIds", 
																															type = "s[]", 
																															descr = "An array of the devices represented by the device identifiers. Devices with these ids receive the notification. This is a unicast notification",
																															sampleval = "MyDeviceId1"
																															),
																															@RDAttr(
																																	key = "tagNames", 
																																	type = "s[]",
																																	descr = "An array of tags specified as tagNames. Devices that are subscribed to these tags receive the notification. Use this type of target for tag based notifications",
																																	sampleval = "Gold"
																																	),
																																	@RDAttr(
																																			key = "platforms", 
																																			type = "s[]",
																																			descr = "An array of device platforms. Devices running on these platforms receive the notification. Supported values are A (Apple/iOS), G (Google/Android) and W (Microsoft/Windows).",
																																			sampleval = "A,G"
																																			)
																									}
																							),
																							@RDObjectRule(
																									name = "settings",
																									o = {
																											@RDAttr(
																													key = "gcm",
																													type = "s",
																													descr = "Attributes for sending message to an Android device.",
																													reference = "gcm"
																													),
																													@RDAttr(
																															key = "apns",
																															type = "s",
																															descr = "Attributes for sending message to an iOS device.",
																															reference = "apns"
																															),
																															@RDAttr(
																																	key = "wns",
																																	type = "s",
																																	descr = "Attributes for sending message to a windows device.",
																																	reference = "wns"
																																	)
																									}
																							),
																							@RDObjectRule(
																									name = "gcm",
																									p = {
																											@RDAttr(
																													key = "sound",
																													type = "s",
																													descr = "The name of a sound file on the device to play when the notification arrives to the device.",
																													sampleval = "song.mp3"
																													),
																													@RDAttr(
																															key = "delayWhileIdle",
																															type = "b",
																															descr = "A Boolean value that indicates that the message must not be sent if the device is idle. The server waits for the device to become active before the message is sent.",
																															sampleval = "false"
																															),
																															@RDAttr(
																																	key = "timeToLive",
																																	type = "i",
																																	descr = "The duration (in seconds) that the message is kept on GCM storage if the device is offline. Default value is 4 weeks, and must be set as a JSON number.",
																																	sampleval = "10"
																																	),
																																	@RDAttr(
																																			key = "payload",
																																			type = "o",
																																			descr = "A JSON block that is transferred to the application if the application is opened by the user when the notification is received, or if the application is already open.",
																																			reference = "payload",
																																			sampleval = "{\"custom\":\"data\"}"
																																			)
																									}
																									),
																									@RDObjectRule(
																											name = "apns",
																											p = {
																													@RDAttr(
																															key = "type",
																															type = "s",
																															descr = "Specify the type of APNS notification. It should be either DEFAULT, MIXED or SILENT",
																															sampleval = "SILENT"
																															),
																															@RDAttr(
																																	key = "badge",
																																	type = "i",
																																	descr = "An integer value to be displayed in a badge on the application icon.",
																																	sampleval = "1"
																																	),
																																	@RDAttr(
																																			key = "sound",
																																			type = "s",
																																			descr = "The name of a file to play when the notification arrives.",
																																			sampleval = "song.mp3"
																																			),
																																			@RDAttr(
																																					key = "iosActionKey",
																																					type = "s",
																																					descr = "The label of the dialog box button that allows the user to open the app upon receiving the notification.",
																																					sampleval = "Ok"
																																					),
																																					@RDAttr(
																																							key = "payload",
																																							type = "o",
																																							descr = "A JSON block that is transferred to the application if the application is opened by the user when the notification is received, or if the application is already open.",
																																							reference = "payload",
																																							sampleval = "{\"custom\":\"data\"}"
																																							)
																											}
																											),
																											@RDObjectRule(
																													name = "wns",
																													p = {
																															@RDAttr(
																																	key = "expirationTime",
																																	type = "i",
																																	descr = "Optional. Expriry time of the notification.",
																																	sampleval = "20"
																																	),
																																	@RDAttr(
																																			key = "cachePolicy",
																																			type = "b",
																																			descr = "A boolean value that indicates if the notification should be cached or not.",
																																			sampleval = "false"
																																			),
																																			@RDAttr(
																																					key = "raw",
																																					type = "o",
																																					descr = "",
																																					reference = "raw",
																																					sampleval = "{\"payload\":{\"custom\":\"data\"}}"
																																					),
																																					@RDAttr(
																																							key = "badge",
																																							type = "o",
																																							descr = "",
																																							reference = "badge",
																																							sampleval = "{\"value\":\"10\"}"
																																							),
																																							@RDAttr(
																																									key = "toast",
																																									type = "o",
																																									descr = "",
																																									reference = "toast",
																																									sampleval = "{\"launch\":{\"custom\":\"data\"}, "+
																																											"\"visual\":{\"binding\":{\"template\":\"ToastText04\","+
																																											"\"text\":[{\"content\":\"Text1\"},{\"content\":\"Text2\"},{\"content\":\"Text3\"}]"+
																																											"}}"											
																																											),
																																											@RDAttr(
																																													key = "tile",
																																													type = "o",
																																													descr = "",
																																													reference = "tile",
																																													sampleval = "{\"visual\":{\"binding\":[{\"template\":\"TileSquareText04\", "+
																																															"\"text\": [{\"content\":\"Text1\"}]}, "+
																																															"{\"template\":\"TileWideText04\",\"text\": [{\"content\":\"Text1\"}]}]"+
																																															"}}"
																																													)
																													}
																													),
																													@RDObjectRule(
																															name = "raw",
																															p = {
																																	@RDAttr(
																																			key = "payload",
																																			type = "s",
																																			descr = "Optional. A JSON block that is transferred to the application only if the application is already open.",
																																			reference = "payload"
																																			)
																															}
																															),
																															@RDObjectRule(
																																	name = "badge",
																																	p = {
																																			@RDAttr(
																																					key = "value",
																																					type = "s",
																																					descr = "Optional. A numeric or string value that indicates a prdefined glyph to be displayed.",
																																					sampleval = "10"
																																					),
																																					@RDAttr(
																																							key = "version",
																																							type = "s",
																																							descr = "Optional. Version of the payload.",
																																							sampleval = "1"
																																							)
																																	}
																																	),					
																																	@RDObjectRule(
																																			name = "toast",
																																			p = {
																																					@RDAttr(
																																							key = "launch",
																																							type = "s",
																																							descr = "Optional. A string value that is passed to the application when it is launched by tapping or clicking the toast notification.",
																																							sampleval = "Test Message"
																																							),
																																							@RDAttr(
																																									key = "duration",
																																									type = "s",
																																									descr = "Optional. Notification will be displayed for the specified duration. Should be 'short' or 'long'.",
																																									sampleval = "short"
																																									),
																																									@RDAttr(
																																											key = "audio",
																																											type = "s",
																																											descr = "",
																																											reference = "audio"
																																											),
																																											@RDAttr(
																																													key = "visual",
																																													type = "s",
																																													descr = "",
																																													reference = "visual"
																																													)
																																			}
																																			),
																																			@RDObjectRule(
																																					name = "tile",
																																					p = {			
																																							@RDAttr(
																																									key = "tag",
																																									type = "s",
																																									descr = "Optional. A string value that is set as label for the notification. Used in notification cycling.",
																																									sampleval = "Test Tag"
																																									),
																																									@RDAttr(
																																											key = "visual",
																																											type = "s",
																																											descr = "",
																																											reference = "visual"
																																											)
																																					}
																																					),
																																					@RDObjectRule(
																																							name = "audio",
																																							p = {	
																																									@RDAttr(
																																											key = "src",
																																											type = "s",
																																											descr = "Optional. A string value that specifies the notification sound type or path to local audio file.",
																																											sampleval = "ms-winsoundevent:Notification.Default"
																																											),
																																											@RDAttr(
																																													key = "loop",
																																													type = "s",
																																													descr = "Optional.  A boolean value to indicate if the sound should be repeated or not.",
																																													sampleval = "false"
																																													),
																																													@RDAttr(
																																															key = "silent",
																																															type = "s",
																																															descr = "Optional. A boolean value to indicate if the sound should be played or not.",
																																															sampleval = "true"
																																															)
																																							}
																																							),
																																							@RDObjectRule(
																																									name = "visual",
																																									p = {
																																											@RDAttr(
																																													key = "version",
																																													type = "s",
																																													descr = "Optional. Version of the payload.",
																																													sampleval = "1"
																																													),
																																													@RDAttr(
																																															key = "lang",
																																															type = "s",
																																															descr = "Optional. Locale of the payload.",
																																															sampleval = "en-US"
																																															),
																																															@RDAttr(
																																																	key = "baseUri",
																																																	type = "s",
																																																	descr = "Optional. Base URI to be combined with the relative URIs.",
																																																	sampleval = "ms-appx:///"
																																																	),
																																																	@RDAttr(
																																																			key = "branding",
																																																			type = "s",
																																																			descr = "Optional. Indicates whether logo or app's name to be shown. Default is None.",
																																																			sampleval = "none"
																																																			),
																																																			@RDAttr(
																																																					key = "addImageQuery",
																																																					type = "s",
																																																					descr = "Optional. A boolean value that indicates if the query string need to be appended to image URI.",
																																																					sampleval = "false"
																																																					),
																																																					@RDAttr(
																																																							key = "contentId",
																																																							type = "s",
																																																							descr = "Optional. A string value that identifies the notification content. Only applies to tile notifications.",
																																																							sampleval = "Test Message"
																																																							),
																																																							@RDAttr(
																																																									key = "binding",
																																																									type = "s",
																																																									descr = "For tile notifications, its a JSON array containing JSON blocks of binding attributes. For toast notification, its a JSON block of binding attributes.",
																																																									reference = "binding"
																																																									)
																																									}
																																									),
																																									@RDObjectRule(
																																											name = "binding",
																																											p = {
																																													@RDAttr(
																																															key = "template",
																																															type = "s",
																																															descr = "Mandatory. Template type of the notification.",
																																															sampleval = "ToastImageAndText01"
																																															),
																																															@RDAttr(
																																																	key = "fallback",
																																																	type = "s",
																																																	descr = "Optional. Template to be used as a fallback.",
																																																	sampleval = "ToastText01"
																																																	),
																																																	@RDAttr(
																																																			key = "lang",
																																																			type = "s",
																																																			descr = "Optional. Locale of the payload.",
																																																			sampleval = "en-US"
																																																			),
																																																			@RDAttr(
																																																					key = "baseUri",
																																																					type = "s",
																																																					descr = "Optional. Base URI to be combined with the relative URIs.",
																																																					sampleval = "ms-appx:///"
																																																					),
																																																					@RDAttr(
																																																							key = "branding",
																																																							type = "s",
																																																							descr = "Optional. Indicates whether logo or app's name to be shown. Default is None.",
																																																							sampleval = "none"
																																																							),
																																																							@RDAttr(
																																																									key = "addImageQuery",
																																																									type = "s",
																																																									descr = "Optional. A boolean value that indicates if the query string need to be appended to image URI.",
																																																									sampleval = "false"
																																																									),
																																																									@RDAttr(
																																																											key = "contentId",
																																																											type = "s",
																																																											descr = "Optional. A string value that identifies the notification content. Only applies to tile notifications.",
																																																											sampleval = "Test Message"
																																																											),
																																																											@RDAttr(
																																																													key = "image",
																																																													type = "s",
																																																													descr = "Optional. A JSON array containing JSON blocks of following image attributes.",
																																																													reference = "image"
																																																													),
																																																													@RDAttr(
																																																															key = "text",
																																																															type = "s",
																																																															descr = "Optional. A JSON array containing JSON blocks of following text attributes.",
																																																															reference = "text"
																																																															)
																																											}
																																											),
																																											@RDObjectRule(
																																													name = "image",
																																													p = {
																																															@RDAttr(
																																																	key = "src",
																																																	type = "s",
																																																	descr = "Mandatory. Image URI.",
																																																	sampleval = "http://xyz.com/TestImg.png"
																																																	),
																																																	@RDAttr(
																																																			key = "addImageQuery",
																																																			type = "s",
																																																			descr = "Optional. A boolean value that indicates if the query string need to be appended to image URI.",
																																																			sampleval = "false"
																																																			),
																																																			@RDAttr(
																																																					key = "alt",
																																																					type = "s",
																																																					descr = "Optional. Image description.",
																																																					sampleval = "Test Image"
																																																					)
																																													}
																																													),
																																													@RDObjectRule(
																																															name = "text",
																																															p = { 
																																																	@RDAttr(
																																																			key = "lang",
																																																			type = "s",
																																																			descr = "Optional. Locale of the payload.",
																																																			sampleval = "en-US"
																																																			),
																																																			@RDAttr(
																																																					key = "content",
																																																					type = "s",
																																																					descr = "Mandatory. A string value that is displayed in the toast.",
																																																					sampleval = "Test Message"
																																																					)
																																															}
																																															),
																																															@RDObjectRule(
																																																	name = "payload"					    
																																																	)
											}
											)
											@POST
											@Path ("/bulk")
											@Consumes(MediaType.APPLICATION_JSON)
											@Produces(MediaType.APPLICATION_JSON)
											@ApiOperation(value = "Send bulk messages with different options", 
											notes = "Send bulk messages with different options. Protected by <b>push.application.*</b> and <b>messages.write</b> scope.",
											tags = "Messages",
											authorizations = @Authorization(value = "mfppush_oauth", scopes = {
													@AuthorizationScope(scope = "push.application.*", description = ""),
													@AuthorizationScope(scope = "messages.write", description = "")}),
													response = SwaggerSendMessageResponse.class,
													responseContainer = "List",
													code = HttpURLConnection.HTTP_ACCEPTED)
													@ApiImplicitParams(value = {
															@ApiImplicitParam(name = "appSecret", 
															value="The application secret", 
															required=true,
															dataType = "string", paramType = "header",
															access="Bluemix"),
															@ApiImplicitParam(name = "body", 
															value="The request payload", 
															required=true,
															paramType = "body",
															dataType = "[Lcom.ibm.mfp.push.server.rest.swagger.SwaggerSendMessage;")
													})
													@ApiResponses(value= {
															@ApiResponse(code = 400, message = "Bad Request"), 
															@ApiResponse(code = 401, message = "Unauthorized"), 
															@ApiResponse(code = 403, message = "Insufficient Scope"),
															@ApiResponse(code = 404, message = "Not Found"),
															@ApiResponse(code = 500, message = "Internal Server Error")
													})
													public Response sendBulkMessages(
															@ApiParam (hidden=true)final InputStream is,
															@ApiParam(value="The identifier of the application")
															@PathParam("applicationId") String applicationId,
															@Context UriInfo uriInfo) {

		// Unlike the single-send endpoints, this one logs no entry and does not check the
		// application before parsing. The application id is first used by fetchPushService inside
		// the loop, once per message.
		final String METHOD = "sendBulkMessage()";		
		try {					

			// The whole array is read and parsed in one step before any message is sent, so a
			// syntax error anywhere in the body sends nothing.
			String payload = Utils.getRawPayload(is, "UTF-8");
			// The cast requires the top-level value to be an array. A single object body fails
			// here with a ClassCastException, which goes to the generic handler.
			JSONArray messages = (JSONArray)JSONArray.parse(payload);

			// This is set once before the loop because every successful message is serialized
			// through this mapper inside it.
			sendMessageMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
			// Collects the JSON of each message whose send succeeded, in request order. It becomes
			// the response body.
			JSONArray sentMessage = new JSONArray();

			// A raw Iterator is used because JSONArray is not generic here. Messages are handled
			// one at a time, with validation, build and send for each, so a slow send delays all
			// the messages after it.
			for (Iterator messagesItr = messages.iterator(); messagesItr.hasNext();) {
				// Each element must be a JSON object. A string or number in the array raises a
				// ClassCastException that ends the request at that point, and any earlier messages
				// have already been sent.
				JSONObject messageJsonObject = (JSONObject) messagesItr.next();

				// Validation happens inside the loop, not in a separate pass. For [A, B, C] where
				// B breaks a rule, A is sent, B throws and ends the request, and C is never tried.
				// The client then gets an error and not the list that includes A.
				validateJSON(messageJsonObject);

				// The method name in this debug line differs from METHOD, so search for both names
				// when you trace bulk requests in the logs.
				logger.debug("sendMessages()", "Request to send message to applicationId " + applicationId);
				// Built only after the element has passed validateJSON, as in sendMessage.
				Message mess = new Message(messageJsonObject);

				// Only PushWorksException is caught here. An IOException from serializing or
				// re-parsing one message is not caught, so it ends the whole request through the
				// outer handlers.
				try {
					// The push service is fetched again for every message and not once before the
					// loop.
					pushServiceProvider.fetchPushService (applicationId,true).sendMessage(applicationId,mess);
					// The Message is first written through sendMessageMapper and then parsed back
					// into a JSONObject. That lets it sit in a JSONArray and keeps each entry in
					// the same mixin-based shape as a single-send response.
					sentMessage.add(JSONObject.parse(sendMessageMapper.writeValueAsString(mess)));
				} catch (PushWorksException ex) {
					// A failed send is logged at debug with the message's full JSON and then
					// skipped. For three messages where only the second send fails, the response
					// is 202 with two entries, for the first and third.
					logger.debug("sendMessages()","Failed to send message: " + messageJsonObject);
					//Do not fail the entire list because of one message error.
				}
			}
			// The collected array is written with the resource mapper, not sendMessageMapper,
			// after FAIL_ON_EMPTY_BEANS is turned off on it. An empty request array, or one where
			// every send failed, yields 202 with an empty array.
			mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
			return Response.status(Response.Status.ACCEPTED).entity(mapper.writeValueAsString(sentMessage)).build();		
		} catch (IOException e) {
			// Covers read, parse and serialization failures outside the inner try, plus an
			// IOException thrown inside it, which that try does not catch.
			throw newInvalidJsonException(METHOD, e);
		} catch(Exception e) {
			// A validation failure on any element, a casting failure, or an exception other than a
			// PushWorksException from the push service lands here and ends the request. Any
			// messages sent before the failure stay sent.
			throw newPushWorksException(METHOD, e);
		}
	}

	/**
	 * Handles GET on /{messageId} and returns one stored message as JSON. The application id and
	 * message id from the path are passed unchanged to the push service. The documented scope for
	 * reading is messages.read, while the send and delete endpoints list messages.write.
	 */
	@SwaggerMethodDoc(
			description = "Retrieves information about a message identified by its messageId.", 
			summary = "Get Message", 
			tag = "messages", 
			profiles = { "BLUEMIX" }
			)
			@SwaggerMethodParams(
					{
						// The two path parameters documented here are the same two that the method
						// binds with @PathParam and passes to getMessageById.
						@SwaggerMethodParam (
								in = "path", 
								name = "applicationId",
								required = true,
								type = "string",
								description = "Application ID"
								), 
								@SwaggerMethodParam (
										in = "path", 
										name = "messageId",
										required = true,
										type = "string",
										description = "Message ID"
										),
										@SwaggerMethodParam(reference = "#/definitions/acceptLanguageHeader")
					}
					)
					@SwaggerMethodResponses(
							{
								// The documented 200 matches Response.ok in the method. The
								// not-found case is the null check in the body, which throws
								// PushWorksEntityNotFoundException.
								@SwaggerMethodResponse(
										description = "Information about the message that is retrieved", 
										name = "200"
										), 
										@SwaggerMethodResponse(
												description = "Application does not exist", 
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
							}
							)
							@RDDescription(
									title = "Push Message",
									shortdescr = "Retrieves the message details by messageId",
									descr="Requires below JNDI properties to be set for the MobileFirst Push."+
		"<ui>\t<li>imfpush/mfp.push.messages.persist.size (Queue size to store messages before writing to Database).</li>"+
		"\t<li>imfpush/mfp.push.messages.persist.delay.mins (Delay in minitues to write sent messages in Database).</li></ui>"
									)
									@RDHeaderParams(
											values = { 
													@RDHeaderParam (
															key = "Authorization", defaultVal = "",
															descr = "The token with the scope \"messages.read\" and \"push.application.<i>&lt;applicationId&gt;</i>\" obtained using the confidential client in the format Bearer <i>token</i>.", 
															optional = false
															), 
															@RDHeaderParam (
																	key = "Accept-Language", 
																	defaultVal = "en-US", 
																	descr = "The preferred language to use for error messages", 
																	optional = true
																	)
											}
											)
											@RDErrors(
													{ 
															// The documented 404 for an unknown message id comes
															// from a null result from the push service. That
															// null is turned into
															// PushWorksEntityNotFoundException, and
															// newPushWorksException then passes it on.
															@RDError (
																	code = 401, 
																	descr = "Unauthorized - The caller is either not authenticated or not authorized to make this request."
																	), 
																	@RDError (
																			code = 404, 
																			descr = "The message with the specified messageId is not found." 
																			),
																			@RDError (
																					code = 406, 
																					descr = "Unsupported Accept type - The content type specified in Accept header is not application/json."
																					),
																					@RDError (
																							code = 500, 
																							descr = "An internal error occurred."
																							)
													}
													)
													@RDResponse(
															descr = "The details of the message that is retrieved.", 
															xmlroot="get-message-result",
															grammar = @RDObjectRule( 
																	p ={
																			@RDAttr (
																					key = "messageId", 
																					type = "s", 
																					descr = "The unique identifier of the message.", 
																					sampleval="1234"
																					), 
																					@RDAttr (
																							key = "alert",
																							type = "s", 
																							descr = "The message text.",
																							sampleval = "TestMessage"
																							)
																	}
																	)
															)
															@GET
															@Path("/{messageId}")
															@Produces(MediaType.APPLICATION_JSON)
															@ApiOperation(value = "Get the message details", 
															notes = "Get the message details referenced by messageId. Protected by <b>push.application.*</b> and <b>messages.read</b> scope." +
																	" For more info <a href=\"https://docs.example/push/message-get.html\">click here </a>",
																	tags = "Messages",
																	authorizations = @Authorization(value = "mfppush_oauth", scopes = {
																			@AuthorizationScope(scope = "push.application.*", description = ""),
																			@AuthorizationScope(scope = "messages.read", description = "")}),
																			response = SwaggerSendMessageResponse.class)
																			@ApiImplicitParams(value = {
																					@ApiImplicitParam(name = "appSecret", 
																					value="The application secret", 
																					required=true,
																					dataType = "string", paramType = "header",
																					access="Bluemix")
																			})
																			@ApiResponses(value= {

																					@ApiResponse(code = 401, message = "Unauthorized"), 
																					@ApiResponse(code = 403, message = "Insufficient Scope"),
																					@ApiResponse(code = 404, message = "Not Found"),
																					@ApiResponse(code = 500, message = "Internal Server Error")
																			})
																			public Response getMessageById(
																					@ApiParam (value="The identifier of the application")
																					@PathParam("applicationId") String applicationId,
																					@ApiParam (value="The identifier of the message")
																					@PathParam(value = "messageId") String messageId) throws PushWorksException {

		// This name tags the entry log line and any exception built by the helpers for this
		// endpoint.
		final String METHOD ="getMessageById";
		logger.entering(METHOD);
		try {
			// The push service signals a missing message by returning null, not by throwing, so
			// the check that follows is the only not-found handling here.
			PushMessage pm = pushServiceProvider.fetchPushService (applicationId,true).getMessageById(applicationId, messageId);
			if(pm == null){
				// This is thrown inside the try, so the catch(Exception) below catches it and
				// passes it to newPushWorksException with this method's name.
				throw new PushWorksEntityNotFoundException("PushMessage", messageId);
			}

			// Returns 200 with the message written by pushMessageMapper: PushMessageMixin decides
			// the shape and null fields are left out. The entity is a String, and @Produces marks
			// it as JSON.
			return Response.ok(pushMessageMapper.writeValueAsString(pm)).build();
		} catch (IOException e) {
			// Only a serialization failure from writeValueAsString can reach this handler, since
			// no other IOException source exists in this method.
			throw newInvalidJsonException(METHOD, e);
		} catch (Exception e) {
			//If database or service threw an exception, translate it to this one.
			throw newPushWorksException(METHOD, e);
		}
	}

	@SwaggerMethodDoc(
			description = "Deletes a message identified by its messageId.", 
			summary = "Delete Message", 
			tag = "messages", 
			profiles = { "BLUEMIX" }
			)
			@SwaggerMethodParams(
					{
						// The applicationId and messageId documented here are passed unchanged to
						// deleteMessageById in the body.
						@SwaggerMethodParam (
								in = "path", 
								name = "applicationId",
								required = true,
								type = "string",
								description = "Application ID"
								), 
								@SwaggerMethodParam (
										in = "path", 
										name = "messageId",
										required = true,
										type = "string",
										description = "Message ID"
										),
										@SwaggerMethodParam(reference = "#/definitions/acceptLanguageHeader")
					}
					)
					@SwaggerMethodResponses(
							{
								// A void JAX-RS resource method that returns normally produces 204
								// No Content, which is the success status documented here.
								@SwaggerMethodResponse(
										description = "The message has been deleted successfully", 
										name = "204"
										), 
										@SwaggerMethodResponse(
												description = "Application does not exist", 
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
							}
							)
							@RDDescription(
									title = "Push Message",
									shortdescr = "Deletes the message details by messageId"
									)
									@RDHeaderParams(
											values = {
													@RDHeaderParam (
															key = "Authorization", defaultVal = "", 
															descr = "The token with the scope \"messages.write\" and \"push.application.<i>&lt;applicationId&gt;</i>\" obtained using the confidential client in the format Bearer <i>token</i>.", 
															optional = false
															),
															@RDHeaderParam (
																	key = "Accept-Language", 
																	defaultVal = "en-US", 
																	descr = "The preferred language to use for error messages", 
																	optional = true
																	)
											}
											)
											@RDErrors(
													{
															// The documented 404 for an unknown message has no
															// matching check in this method. Any such error has
															// to come from the push service's delete call and
															// then pass through newPushWorksException.
															@RDError (
																	code = 401, 
																	descr = "Unauthorized - The caller is either not authenticated or not authorized to make this request."
																	),
																	@RDError (
																			code = 404, 
																			descr = "The message with the specified messageId is not found."
																			),
																			@RDError (
																					code = 406, 
																					descr = "Unsupported Accept type - The content type specified in Accept header is not application/json."
																					),
																					@RDError (
																							code = 500, 
																							descr = "An internal error occurred."
																							)
													}
													)
													@DELETE
													@Path("/{messageId}")
													@ApiOperation(value = "Delete message", 
													notes = "Delete message details referenced by messageId. Protected by <b>push.application.*</b> and <b>messages.write</b> scope.",
													tags = "Messages",
													authorizations = @Authorization(value = "mfppush_oauth", scopes = {
															@AuthorizationScope(scope = "push.application.*", description = ""),
															@AuthorizationScope(scope = "messages.write", description = "")}))
															@ApiImplicitParams(value = {
																	@ApiImplicitParam(name = "appSecret", 
																	value="The application secret", 
																	required=true,
																	dataType = "string", paramType = "header",
																	access="Bluemix")

															})
															@ApiResponses(value= {
																	@ApiResponse(code = 204, message = "OK"), 
																	@ApiResponse(code = 401, message = "Unauthorized"), 
																	@ApiResponse(code = 403, message = "Insufficient Scope"),
																	@ApiResponse(code = 404, message = "Not Found"),
																	@ApiResponse(code = 500, message = "Internal Server Error")
															})
															public void deleteMessageById(
																	@ApiParam (value="The identifier of the application")
																	@PathParam("applicationId") String applicationId,
																	@ApiParam (value="The identifier of the message")
																	@PathParam(value = "messageId") String messageId) throws PushWorksException {

		// This name goes into the entry log and into any exception built in the catch below.
		final String METHOD ="deleteMessageById";
		logger.entering(METHOD);
		try {
			// Deletes through the same push service lookup as the other endpoints. Returning
			// normally means success and yields 204.
			pushServiceProvider.fetchPushService (applicationId,true).deleteMessageById(applicationId, messageId);
		} catch (Exception e) {
			//If database or service threw an exception, translate it to this one.
			throw newPushWorksException(METHOD, e);
		}
	}

	/**
	 * Always throws, with the message key logger.messageObjectInvalid and the given text as its
	 * only argument. It returns void, so the compiler treats each call as one that can return.
	 * Every check in the validators still stops at the first failed rule, because control never
	 * comes back.
	 */
	private void throwMessageInvalidException(String key) throws PushWorksException {
		throw new PushWorksException("logger.messageObjectInvalid", new Object[] {key});
	}

	/**
	 * Checks the general send payload from the outside in: top-level keys first, then message,
	 * target and settings, then each platform block. Each value's type is checked before the cast
	 * that relies on it. The method returns normally only if every rule passes. Mixed-case key
	 * matching is used for the platform blocks only; the top-level, message, target and settings
	 * key lists are matched exactly.
	 */
	private void validateJSON(JSONObject jsonObject) throws PushWorksException {

		// message is the only top-level key that is required. The allow-list runs only in the else
		// branch, which is enough because a missing message already throws. For example,
		// {"message":{},"Target":{}} fails because the top-level list is case-sensitive.
		if(jsonObject.get("message") == null){
			throwMessageInvalidException("message");
		}else if (jsonHasObjectsOtherThan(jsonObject, "message", "target", "settings", "notificationType") ) {
			// notificationType is allowed at this level, but its value is not checked anywhere in
			// this validator.
			throwMessageInvalidException("message");
		}

		// Null is already ruled out above, so this rejects only a non-object message such as
		// "message":"hi". That keeps the cast that follows from failing.
		if(!checkIfJSONOrNull(jsonObject.get("message"))){
			throwMessageInvalidException("message");
		}

		
		JSONObject msgObj = (JSONObject) jsonObject.get("message");
		// Only alert and url may appear in the message object, matched exactly. An empty message
		// {} passes this and the string checks that follow.
		if (jsonHasObjectsOtherThan(msgObj, "alert", "url")){
			throwMessageInvalidException("message");
		}

		// alert may be absent or a string. Whether it is required depends on the apns type rules
		// further down.
		if(!checkIfStringOrNull(msgObj.get("alert"))){
			throwMessageInvalidException("alert");
		}
		if(!checkIfStringOrNull(msgObj.get("url"))){
			throwMessageInvalidException("url");
		}
		// target is optional, but when it is present it has to be a JSON object.
		if(!checkIfJSONOrNull(jsonObject.get("target"))){
			throwMessageInvalidException("target");
		}
		if(jsonObject.get("target") != null){
			JSONObject targetJSON = (JSONObject) jsonObject.get("target");
			// The four target list names are matched exactly. For example, a "deviceId" key
			// without the s is rejected.
			if (jsonHasObjectsOtherThan(targetJSON, "deviceIds", "userIds", "tagNames", "platforms") ){
				throwMessageInvalidException("target");
			}

			// Each target list, when present, must be a JSON array, but its elements are not
			// checked here. This validator lets several lists appear together.
			if(!checkIfArrayOrNull(targetJSON.get("deviceIds"))){
				throwMessageInvalidException("deviceIds");
			}
			if(!checkIfArrayOrNull(targetJSON.get("userIds"))){
				throwMessageInvalidException("userIds");
			}
			if(!checkIfArrayOrNull(targetJSON.get("tagNames"))){
				throwMessageInvalidException("tagNames");
			}
			if(!checkIfArrayOrNull(targetJSON.get("platforms"))){
				throwMessageInvalidException("platforms");
			}
		}
		// settings is optional. When present, it must be an object.
		if(!checkIfJSONOrNull(jsonObject.get("settings"))){
			throwMessageInvalidException("settings");
		}
		if(jsonObject.get("settings") != null){
			JSONObject settingsJSON = (JSONObject) jsonObject.get("settings");
			// The top-level settings keys are matched exactly: apns, gcm, mpns, sms and wns. For
			// example, "APNS" or "safari" fails here.
			if (jsonHasObjectsOtherThan(settingsJSON, "apns", "gcm", "mpns", "sms", "wns")){
				throwMessageInvalidException("settings");
			}
			// Each platform block, when present, must be an object, so that the casts in the
			// per-platform checks below cannot fail.
			if(!checkIfJSONOrNull(settingsJSON.get("apns"))){
				throwMessageInvalidException("apns");
			}
			if(!checkIfJSONOrNull(settingsJSON.get("gcm"))){
				throwMessageInvalidException("gcm");
			}
			if(!checkIfJSONOrNull(settingsJSON.get("mpns"))){
				throwMessageInvalidException("mpns");
			}
			if(!checkIfJSONOrNull(settingsJSON.get("wns"))){
				throwMessageInvalidException("wns");
			}
			if(!checkIfJSONOrNull(settingsJSON.get("sms"))){
				throwMessageInvalidException("sms");
			}
			if(settingsJSON.get("apns") !=  null){
				JSONObject apnsJSON = (JSONObject) settingsJSON.get("apns");
				// Keys in the apns block are matched case-insensitively against the list, so
				// "Badge" passes and "alert" fails. badge and payload are allowed, but their value
				// types are not checked here.
				if (jsonHasObjectsOtherThan(apnsJSON, true, "badge", "sound", "type", "category", "interactiveCategory", "iosActionKey", "payload", "title", "subtitle", "attachmentUrl", "locKey", "locArgs", "titleLocKey", "titleLocArgs", "launchImage")){
					throwMessageInvalidException("apns");	
				}
				// The value checks below look up each field by its exact name. A string field must
				// be a string or absent, and an array field must be an array or absent.
				if(!checkIfStringOrNull(apnsJSON.get("sound"))){
					throwMessageInvalidException("sound");
				}
				if(!checkIfStringOrNull(apnsJSON.get("type"))){
					throwMessageInvalidException("type");
				}
				if(!checkIfStringOrNull(apnsJSON.get("category"))){
					throwMessageInvalidException("category");
				}
				if(!checkIfStringOrNull(apnsJSON.get("interactiveCategory"))){
					throwMessageInvalidException("interactiveCategory");
				}
				if(!checkIfStringOrNull(apnsJSON.get("iosActionKey"))){
					throwMessageInvalidException("iosActionKey");
				}
				if(!checkIfStringOrNull(apnsJSON.get("title"))){
					throwMessageInvalidException("title");
				}

				if(!checkIfStringOrNull(apnsJSON.get("subtitle"))){
					throwMessageInvalidException("subtitle");
				}
				if(!checkIfStringOrNull(apnsJSON.get("attachmentUrl"))){
					throwMessageInvalidException("attachmentUrl");
				}
				if(!checkIfStringOrNull(apnsJSON.get("locKey"))){
					throwMessageInvalidException("locKey");
				}
				// locArgs must be a JSON array, unlike the string fields around it.
				if(!checkIfArrayOrNull(apnsJSON.get("locArgs"))){
					throwMessageInvalidException("locArgs");
				}
				if(!checkIfStringOrNull(apnsJSON.get("titleLocKey"))){
					throwMessageInvalidException("titleLocKey");
				}
				// titleLocArgs, like locArgs, must be an array.
				if(!checkIfArrayOrNull(apnsJSON.get("titleLocArgs"))){
					throwMessageInvalidException("titleLocArgs");
				}
				if(!checkIfStringOrNull(apnsJSON.get("launchImage"))){
					throwMessageInvalidException("launchImage");
				}
				
				// The type value is known to be a string or null at this point, because the string
				// check above has already run, so this cast is safe.
				if(apnsJSON.get("type")!=null){
					String typeStr = (String)apnsJSON.get("type");
					// A DEFAULT message needs an alert
					if(typeStr.equalsIgnoreCase("DEFAULT") && msgObj.get("alert")==null ){
						throwMessageInvalidException("type");
					}
					// The comparison ignores case, so "Mixed" passes and "Loud" fails. An empty
					// string also fails, since it matches none of the three names.
					if(!typeStr.equalsIgnoreCase("DEFAULT") && !typeStr.equalsIgnoreCase("SILENT") && !typeStr.equalsIgnoreCase("MIXED") ){
						throwMessageInvalidException("type");
					}		
				}
				// Either a type or an alert has to be set
				if(apnsJSON.get("type")==null && msgObj.get("alert")==null ){
					throwMessageInvalidException("type");
				}
			}
			if(settingsJSON.get("gcm") !=  null){
				JSONObject gcmJSON = (JSONObject) settingsJSON.get("gcm");
				// Keys in the gcm block are matched case-insensitively. For example, "TimeToLive"
				// passes this check, and "title" fails.
				if (jsonHasObjectsOtherThan(gcmJSON, true, "style", "delayWhileIdle", "sound", "timeToLive", "priority", "visibility", "redact", "category", "interactiveCategory", "bridge", "payload", "type", "collapseKey", "sync", "lights")){
					throwMessageInvalidException("gcm");
				}
				// sound and redact may be strings or absent; numbers and booleans are rejected.
				if(!checkIfStringOrNull(gcmJSON.get("sound"))){
					throwMessageInvalidException("sound");
				}
				if(!checkIfStringOrNull(gcmJSON.get("redact"))){
					throwMessageInvalidException("redact");
				}
				
				// bridge may be absent, a string or a JSON boolean. For example, true and "true"
				// both pass, and 1 fails.
				if(!checkIfStringOrNull(gcmJSON.get("bridge")) && !(gcmJSON.get("bridge") instanceof Boolean)){
					throwMessageInvalidException("bridge");
				}

				// Here the test is containsKey, not a null check, so "timeToLive":null is rejected
				// while the string fields accept null. For example, 10 and 2.5 pass, and "10"
				// fails.
				if(gcmJSON.containsKey("timeToLive")){
					Object value = gcmJSON.get("timeToLive");
					if(!(value instanceof Number)){
						throwMessageInvalidException("timeToLive");
					}
				}
				if(gcmJSON.containsKey("priority")){
					// The cast assumes a string. Any non-string value leaves the validator as a
					// ClassCastException instead of PushWorksBadRequestException, and the
					// endpoint's generic catch handles it.
					String value = (String)gcmJSON.get("priority");
					try {
						// The value is upper-cased before valueOf, so matching ignores case. For
						// example, "High" becomes HIGH and passes, while "urgent" throws
						// IllegalArgumentException, which becomes the bad-request error naming the
						// value.
						Priority.valueOf(value.toUpperCase());
					} catch (IllegalArgumentException e) {
						throw new PushWorksBadRequestException("'"+ value +"' is invalid value for priority. Allowed values are 'default', 'high', 'max', 'low', and 'min'.");
					}
				}
				if(gcmJSON.containsKey("visibility")){
					// The same string-cast and case-folding pattern as priority, checked against
					// the Visibility constants.
					String value = (String)gcmJSON.get("visibility");
					try {
						Visibility.valueOf(value.toUpperCase());
					} catch (IllegalArgumentException e) {
						// The allowed values listed in this message match the Visibility
						// constants. Keep both in step if one changes.
						throw new PushWorksBadRequestException("'"+ value +"' is invalid value for visibility. Allowed values are 'public', 'private', and 'secret'.");
					}
				}

				if(gcmJSON.containsKey("category")){
					// Checked against the Category constants after upper-casing. For example,
					// "email" passes as EMAIL, and so does "sys", which is in the enum.
					String value = (String)gcmJSON.get("category");
					try {
						Category.valueOf(value.toUpperCase());
					} catch (IllegalArgumentException e) {
						throw new PushWorksBadRequestException("'"+ value +"' is invalid value for category. It is not one of the predefined notification categories.");
					}
				}
				// interactiveCategory in the gcm block is a free string; no enum restricts it.
				if(!checkIfStringOrNull(gcmJSON.get("interactiveCategory"))){
					throwMessageInvalidException("interactiveCategory");
				}

				if(!checkIfStringOrNull(gcmJSON.get("bridge")) && !(gcmJSON.get("bridge") instanceof Boolean)){
					throwMessageInvalidException("bridge");
				}
			}
			if(settingsJSON.get("mpns") !=  null){
				JSONObject mpnsJSON = (JSONObject)settingsJSON.get("mpns");
				// Only the key names in the mpns block are checked, case-insensitively; their
				// values can be anything.
				if (jsonHasObjectsOtherThan(mpnsJSON, true, "raw", "title", "toast" )){
					throwMessageInvalidException("mpns");
				}
			}
			if(settingsJSON.get("sms") !=  null){
				JSONObject smsJSON = (JSONObject)settingsJSON.get("sms");
				// Keys in the sms block are matched case-insensitively. text and from, when
				// present, must be strings.
				if (jsonHasObjectsOtherThan(smsJSON, true, "text", "from")){
					throwMessageInvalidException("sms");
				}
				if(!checkIfStringOrNull(smsJSON.get("text"))){
					throwMessageInvalidException("text");
				}
				if(!checkIfStringOrNull(smsJSON.get("from"))){
					throwMessageInvalidException("from");
				}
			}
			if(settingsJSON.get("wns") !=  null){
				JSONObject wnsJSON = (JSONObject)settingsJSON.get("wns");
				// The wns block is checked only for its key names. The nested badge, raw, tile and
				// toast objects are not inspected here.
				if (jsonHasObjectsOtherThan(wnsJSON, true, "expirationTime", "cachePolicy", "badge", "raw", "tile", "toast" ))
				{
					throwMessageInvalidException("wns");
				}
			}
		}
	}

	/**
	 * Checks the web send payload with the same message and target rules as validateJSON. It
	 * allows no notificationType and accepts only safari, chrome and firefox settings. Unlike the
	 * general validator, each browser block has required keys. No rule links alert to any type, so
	 * an empty message object is valid here.
	 */
	@SuppressWarnings("unchecked")
	private void validateWebJSON(JSONObject jsonObject) throws PushWorksException {

		// The top-level allow-list leaves out notificationType. For example, a payload with
		// "notificationType":1 passes validateJSON but fails here.
		if(jsonObject.get("message") == null){
			throwMessageInvalidException("message");
		}else if (jsonHasObjectsOtherThan(jsonObject, "message", "target", "settings") ) {
			throwMessageInvalidException("message");
		}

		// This type check comes before the cast below, as in the general validator, so the cast
		// cannot fail.
		if(!checkIfJSONOrNull(jsonObject.get("message"))){
			throwMessageInvalidException("message");
		}
		
		JSONObject msgObj = (JSONObject) jsonObject.get("message");
		// The message keys are limited to alert and url, matched exactly, the same as in the
		// general format.
		if (jsonHasObjectsOtherThan(msgObj, "alert", "url")){
			throwMessageInvalidException("message");
		}
		
		if(!checkIfStringOrNull(msgObj.get("alert"))){
			throwMessageInvalidException("alert");
		}
		
		if(!checkIfStringOrNull(msgObj.get("url"))){
			throwMessageInvalidException("url");
		}
		
		// target is optional here too, and when present it is checked key by key as in the general
		// format.
		if(!checkIfJSONOrNull(jsonObject.get("target"))){
			throwMessageInvalidException("target");
		}
		
		if(jsonObject.get("target") != null){
			JSONObject targetJSON = (JSONObject) jsonObject.get("target");
			// The target list names are the same exact-match set as for the general endpoint.
			if (jsonHasObjectsOtherThan(targetJSON, "deviceIds", "userIds", "tagNames", "platforms") ){
				throwMessageInvalidException("target");
			}

			// Each list must be an array or absent; its elements are not checked here.
			if(!checkIfArrayOrNull(targetJSON.get("deviceIds"))){
				throwMessageInvalidException("deviceIds");
			}
			if(!checkIfArrayOrNull(targetJSON.get("userIds"))){
				throwMessageInvalidException("userIds");
			}
			if(!checkIfArrayOrNull(targetJSON.get("tagNames"))){
				throwMessageInvalidException("tagNames");
			}
			if(!checkIfArrayOrNull(targetJSON.get("platforms"))){
				throwMessageInvalidException("platforms");
			}

		}
		// settings, when present, must be an object before it is cast below.
		if(!checkIfJSONOrNull(jsonObject.get("settings"))){
			throwMessageInvalidException("settings");
		}
		if(jsonObject.get("settings") != null){
			JSONObject settingsJSON = (JSONObject) jsonObject.get("settings");
			// The top-level settings keys are matched exactly. A general-format block such as apns
			// fails here.
			if (jsonHasObjectsOtherThan(settingsJSON, "safari", "chrome", "firefox")){
				throwMessageInvalidException("settings");
			}
			// Each browser block, when present, must be an object, so the casts below are safe.
			if(!checkIfJSONOrNull(settingsJSON.get("safari"))){
				throwMessageInvalidException("safari");
			}

			if(!checkIfJSONOrNull(settingsJSON.get("chrome"))){
				throwMessageInvalidException("chrome");
			}

			if(!checkIfJSONOrNull(settingsJSON.get("firefox"))){
				throwMessageInvalidException("firefox");
			}

			if(settingsJSON.get("safari") != null){
				JSONObject safariWebJSON = (JSONObject) settingsJSON.get("safari");
				// Keys in the safari block are matched case-insensitively against title, body,
				// action and urlArgs.
				if (jsonHasObjectsOtherThan(safariWebJSON, true, "title", "body", "action", "urlArgs")) {
					throwMessageInvalidException("safari");
				}
				
				// Presence is tested with containsKey and exact names. A key holding JSON null
				// counts as present, and the string checks below also accept null. A key such as
				// "Title" passes the allow-list above but fails here.
				if (!safariWebJSON.containsKey("title") || !safariWebJSON.containsKey("body") || !safariWebJSON.containsKey("urlArgs")) {
					// The argument here is a whole sentence, not a field name, so the resulting
					// error carries this text in place of a key.
					throwMessageInvalidException("safari : one of the required parameters 'title','body','urlArgs' missing");
				}
				
				// title, body and action must be strings, or null if the key holds null.
				if(!checkIfStringOrNull(safariWebJSON.get("title"))){
					throwMessageInvalidException("title");
				}

				if(!checkIfStringOrNull(safariWebJSON.get("body"))){
					throwMessageInvalidException("body");
				}

				if(!checkIfStringOrNull(safariWebJSON.get("action"))){
					throwMessageInvalidException("action");
				}

				// urlArgs must be a JSON array, and its elements are not checked.
				if(!checkIfArrayOrNull(safariWebJSON.get("urlArgs"))){
					throwMessageInvalidException("urlArgs");
				}
			}
			if(settingsJSON.get("chrome")!=null){
				JSONObject chromeWebJSON = (JSONObject) settingsJSON.get("chrome");
				// Keys in the chrome block are matched case-insensitively. timeToLive is allowed,
				// but its value is not checked.
				if (jsonHasObjectsOtherThan(chromeWebJSON, true, "timeToLive", "iconUrl", "title")) {
					throwMessageInvalidException("chrome");
				}
				
				// Both title and iconUrl must be present, matched exactly. For example, a chrome
				// block with only a title fails.
				if (!chromeWebJSON.containsKey("title") || !chromeWebJSON.containsKey("iconUrl")) {
					throwMessageInvalidException("chrome : one of the required parameters 'title','iconUrl' missing");
				}
				
				// The two required chrome fields must be strings or null.
				if(!checkIfStringOrNull(chromeWebJSON.get("title"))){
					throwMessageInvalidException("title");
				}

				if(!checkIfStringOrNull(chromeWebJSON.get("iconUrl"))){
					throwMessageInvalidException("iconUrl");
				}
			}
			if(settingsJSON.get("firefox")!=null){
				JSONObject firefoxWebJSON = (JSONObject) settingsJSON.get("firefox");
				// The firefox block allows only iconUrl and title, matched case-insensitively.
				if (jsonHasObjectsOtherThan(firefoxWebJSON, true, "iconUrl", "title")) {
					throwMessageInvalidException("firefox");
				}
				// Both keys are required, just as in the chrome block.
				if (!firefoxWebJSON.containsKey("title") || !firefoxWebJSON.containsKey("iconUrl")) {
					throwMessageInvalidException("firefox : one of the required parameters 'title','iconUrl' missing");
				}
									
				// The two required firefox fields must be strings or null.
				if(!checkIfStringOrNull(firefoxWebJSON.get("title"))){
					throwMessageInvalidException("title");
				}

				if(!checkIfStringOrNull(firefoxWebJSON.get("iconUrl"))){
					throwMessageInvalidException("iconUrl");
				}
			}
		}
	}

	/**
	 * Returns true as soon as any key in the object is missing from knowKeys, and false for an
	 * empty object. With ignoreCase set, "Sound" matches "sound". Overload resolution sends calls
	 * that pass true here, while calls whose second argument is a string go to the exact-match
	 * version below.
	 */
	private boolean jsonHasObjectsOtherThan(JSONObject jsonObject,boolean ignoreCase, String... knowKeys) {
		boolean hasUnknown = false;
		// The JSONObject here is raw, so keySet is assigned to Set<String> without a checked
		// conversion; the surrounding code treats every key as a String.
		Set<String> keyList = jsonObject.keySet();

		// The loop stops at the first unknown key, so only that key's presence decides the result.
		// The error raised by callers does not say which key it was.
		for (String key : keyList) {
			if (ignoreCase){
				// The set is rebuilt for every key. With k keys and n allowed names, a check costs
				// about k times n string comparisons, which is small for these short lists.
				Set<String> setKeys = new HashSet<String>(Arrays.asList(knowKeys));
				if(!arrContainsIngoreCase(setKeys, key)){ 
					hasUnknown = true;
					break;
				}
			} else {
				// The exact-match branch uses a list view of the varargs array. Case and spelling
				// must match exactly.
				if(!Arrays.asList(knowKeys).contains(key)){ 
					hasUnknown = true;
					break;
				}
			}
		}
		return hasUnknown;
	}

	/**
	 * A linear search using equalsIgnoreCase. The set is only iterated, so whether it is a set or
	 * a list makes no difference to the result.
	 */
	private boolean arrContainsIngoreCase(Set<String> keyList, String key) {
		boolean found = false;
		for (String str : keyList) {
			if (str.equalsIgnoreCase(key)) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * A null value is treated as absent and passes. Any non-null value must be a JSONObject;
	 * strings, numbers and arrays fail.
	 */
	private boolean checkIfJSONOrNull(Object obj){
		if(obj == null){
			return true;
		}else{
			if(obj instanceof JSONObject)
				return true;
		}

		return false;
	}
	/**
	 * Null passes; otherwise the value must be a JSONArray. For example, "tagNames":"Gold" fails,
	 * while "tagNames":["Gold"] passes.
	 */
	private boolean checkIfArrayOrNull(Object obj){
		if(obj == null){
			return true;
		}else{
			if(obj instanceof JSONArray)
				return true;
		}
		return false;
	}




	/**
	 * Only a Java String passes. JSON numbers and booleans are rejected, so "sound":1 fails the
	 * string checks above.
	 */
	private boolean checkIfStringOrNull(Object obj){
		// Null passes, so a missing key and a key whose value parsed to null are treated the same
		// by every string check.
		if(obj == null){
			return true;
		}else{
			if(obj instanceof String)
				return true;
		}
		return false;
	}

	/**
	 * The exact-match form used for the top-level, message, target and settings allow-lists. It
	 * returns true at the first key that is not in knowKeys, and false for an empty object.
	 */
	private boolean jsonHasObjectsOtherThan(JSONObject jsonObject, String... knowKeys) {
		boolean hasUnknown = false;
		Set<String> keyList = jsonObject.keySet();

		for (String key : keyList) {
			// The list view is built again for each key. The match is case-sensitive, so "Message"
			// is not the same as "message".
			if(!Arrays.asList(knowKeys).contains(key)){ 
				hasUnknown = true;
				break;
			}
		}
		return hasUnknown;
	}

	/**
	 * The constant names are the accepted priority values in upper case. The validator upper-cases
	 * the input before valueOf, so adding a constant widens what is accepted, and the error text
	 * in validateJSON lists the same values separately.
	 */
	private enum Priority {MAX, HIGH , DEFAULT, LOW , MIN} 
	/**
	 * The validator checks gcm visibility against these constants after upper-casing the input;
	 * the bad-request message in validateJSON spells out the same three values.
	 */
	private enum Visibility {PUBLIC, PRIVATE, SECRET}
	/**
	 * These constants are the gcm category values that validateJSON accepts, compared after
	 * upper-casing. SYS is included, so "sys" passes even though the bad-request message for
	 * category lists no values.
	 */
	private enum Category {ALARM, CALL, EMAIL, ERR, EVENT, MSG, PROGRESS, PROMO, RECOMMENDATION, SERVICE, SOCIAL, STATUS, SYS, TRANSPORT}
}
