/*
 * Serves the JAX-RS endpoints for push applications and their per-platform settings, handing
 * storage to pushServiceProvider and the PushService it returns. Every handler uses the same
 * frame: it logs entry, does its work inside try, and maps JSON read failures to invalid-JSON
 * errors. Every other exception becomes a PushWorksException through newPushWorksException, and
 * exit is logged in finally. The static ObjectMappers differ only in the mixin or feature set on
 * each, which decides the PushApplication fields that are read or written. SETTINGS turns a
 * settings path segment into a Platform, and the request's Content-Type chooses between the two
 * PUT handlers that share the settings path.
 */
package com.ibm.mfp.push.server.rest.resources;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.common.Utils;
import com.ibm.mfp.push.server.core.api.ChromeWebPushEnvironmentInfo;
import com.ibm.mfp.push.server.core.api.FirefoxWebPushEnvironmentInfo;
import com.ibm.mfp.push.server.core.api.PushApnsEnvironmentInfo;
import com.ibm.mfp.push.server.core.api.PushEnvironmentInfo;
import com.ibm.mfp.push.server.core.api.PushGcmEnvironmentInfo;
import com.ibm.mfp.push.server.core.api.PushService;
import com.ibm.mfp.push.server.core.api.PushSmsEnvironmentInfo;
import com.ibm.mfp.push.server.core.api.PushWnsEnvironmentInfo;
import com.ibm.mfp.push.server.core.api.SafariWebPushEnvironmentInfo;
import com.ibm.mfp.push.server.entities.PushApplication;
import com.ibm.mfp.push.server.exceptions.PushWorksEntityExistsException;
import com.ibm.mfp.push.server.exceptions.PushWorksEntityNotFoundException;
import com.ibm.mfp.push.server.exceptions.PushWorksException;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.rest.response.ApplicationExpandRefMixin;
import com.ibm.mfp.push.server.rest.response.ApplicationMixin;
import com.ibm.mfp.push.server.rest.response.ApplicationRefMixin;
import com.ibm.mfp.push.server.rest.response.ApplicationResponse;
import com.ibm.mfp.push.server.rest.response.PageInformation;
import com.ibm.mfp.push.server.rest.response.PushApplicationEnableMixin;
import com.ibm.mfp.push.server.rest.response.SettingsResponse;
import com.ibm.mfp.push.server.result.href.HrefApplicationDecorator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;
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

import org.apache.commons.io.IOUtils;

/**
 * The push applications (apps/) and the settings of each platform of an application
 * (apps/{applicationId}/settings). APNs and Safari settings carry a PKCS#12 certificate and are
 * sent as multipart/form-data; the other platforms' settings are JSON.
 */
public class ApplicationResource extends Resource {
	private static final PushWorksLogger logger = new PushWorksLogger(ApplicationResource.class, BaseLogger.MessagesBundles.CORE);

	/**
	 * There is one mapper per view of PushApplication, because a mixin registered on a mapper
	 * applies to every PushApplication it handles; one shared mapper would mix the views.
	 */
	private static final ObjectMapper applicationMapper = createResourceObjectMapper();
	private static final ObjectMapper applicationRefMapper = createResourceObjectMapper();
	private static final ObjectMapper applicationExpandRefMapper = createResourceObjectMapper();
	/**
	 * Built directly rather than through createResourceObjectMapper, so it carries only the enable
	 * mixin and none of that factory's configuration.
	 */
	private static final ObjectMapper enableMapper = new ObjectMapper();
	private static final ObjectMapper settingsMapper = createResourceObjectMapper();

	static {
		applicationMapper.addMixInAnnotations(PushApplication.class, ApplicationMixin.class);
		applicationRefMapper.addMixInAnnotations(PushApplication.class, ApplicationRefMixin.class);
		applicationExpandRefMapper.addMixInAnnotations(PushApplication.class, ApplicationExpandRefMixin.class);
		enableMapper.addMixInAnnotations(PushApplication.class, PushApplicationEnableMixin.class);
		// Unknown properties in a settings body are ignored, so a body may hold fields the target
		// environment class does not declare.
		settingsMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	/** The settings path of each platform. */
	private static final Map<String, Platform> SETTINGS = new HashMap<String, Platform>();
	static {
		SETTINGS.put("apnsConf", Platform.A);
		SETTINGS.put("gcmConf", Platform.G);
		SETTINGS.put("wnsConf", Platform.W);
		SETTINGS.put("smsConf", Platform.S);
		SETTINGS.put("safariWebConf", Platform.WEB_SAFARI);
		SETTINGS.put("chromeWebConf", Platform.WEB_CHROME);
		SETTINGS.put("firefoxWebConf", Platform.WEB_FIREFOX);
	}

	/**
	 * Lists applications, optionally paged and filtered. An empty offset or size parses to 0. The
	 * list is always fetched first with the parsed values, while paging information is built only
	 * when at least one of the two was given.
	 */
	@GET
	@Produces("application/json")
	public Response getApplications(@Context UriInfo uriInfo,
			@DefaultValue("") @QueryParam("offset") String offset,
			@DefaultValue("") @QueryParam("size") String size,
			@QueryParam("filter") List<String> filters,
			@QueryParam("expand") String expand) throws PushWorksException {
		final String SOURCEMETHOD = "getApplications";
		logger.entering(SOURCEMETHOD);
		try {
			int intOffset = parseNonNegative(SOURCEMETHOD, "offset", offset);
			int intSize = parseNonNegative(SOURCEMETHOD, "size", size);
			PushService pushService = pushServiceProvider.fetchPushService(null, false);
			List<PushApplication> applications = pushService.getAllApplications(intOffset, intSize, filters);
			List<HrefApplicationDecorator> hrefApplications = new ArrayList<HrefApplicationDecorator>();
			for (PushApplication application : applications) {
				hrefApplications.add(new HrefApplicationDecorator(application, uriInfo));
			}
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("applications", hrefApplications);
			if (!Utils.isStringEmpty(offset) || !Utils.isStringEmpty(size)) {
				long totalCount = pushService.getApplicationsCount(filters);
				// Rejects an offset past the end. With 10 applications, offset 10 fails and 9
				// passes; with none, offset 0 is allowed and any larger offset fails.
				if ((intOffset >= totalCount && totalCount > 0) || (totalCount == 0 && intOffset > 0)) {
					throw newBadRequestException(SOURCEMETHOD, "offset");
				}
				// Paging links start from the application collection path and repeat expand and
				// each filter, so following a link keeps the same query.
				UriBuilder uriBuilder = UriBuilder.fromUri(uriInfo.getBaseUri()).path(PushResourceRouter.class, "getApplicationResource");
				if (expand != null && !expand.isEmpty()) {
					uriBuilder.queryParam("expand", expand);
				}
				if (filters != null) {
					for (String filter : filters) {
						uriBuilder.queryParam("filter", filter);
					}
				}
				PageInformation pageInfo = preparePageInfo(uriBuilder, totalCount, intOffset, intSize,
						applications.size(), new HashMap<String, String>());
				result.put("pageInfo", pageInfo);
			}
			// Only the exact string true selects the expanded reference view; any other value, or
			// none, gives plain references.
			ObjectMapper mapper = "true".equals(expand) ? applicationExpandRefMapper : applicationRefMapper;
			// The count header holds the number of applications on this page, not the total.
			return Response.ok(mapper.writeValueAsString(result)).header("count", applications.size()).build();
		} catch (Exception e) {
			throw newPushWorksException(SOURCEMETHOD, e);
		} finally {
			logger.exiting(SOURCEMETHOD);
		}
	}

	@POST
	@Produces("application/json")
	@Consumes("application/json")
	public Response createApplication(InputStream is, @Context UriInfo uriInfo) throws PushWorksException {
		// Creates an application from a JSON body read with the full application mixin; the name
		// serves as the application id and must hold 1 to 254 characters.
		final String SOURCEMETHOD = "createApplication";
		logger.entering(SOURCEMETHOD);
		try {
			PushApplication application = applicationMapper.readValue(is, PushApplication.class);
			String applicationId = application.getName();
			if (Utils.isStringEmpty(applicationId) || applicationId.length() > 254) {
				throw newBadRequestException(SOURCEMETHOD, "applicationId");
			}
			// A false result means an application with that name already exists.
			if (!pushServiceProvider.createApplication(application)) {
				throw new PushWorksEntityExistsException("PushApplication", applicationId);
			}
			HrefApplicationDecorator hrefApplication = new HrefApplicationDecorator(application, uriInfo);
			// Answers 201 with the new application's URI as Location and the decorated application
			// as body.
			return Response.created(hrefApplication.getUri()).entity(applicationMapper.writeValueAsString(hrefApplication)).build();
		} catch (IOException e) {
			throw newInvalidJsonException(SOURCEMETHOD, e);
		} catch (Exception e) {
			throw newPushWorksException(SOURCEMETHOD, e);
		} finally {
			logger.exiting(SOURCEMETHOD);
		}
	}

	@GET
	@Path("{applicationId}")
	@Produces("application/json")
	public Response getApplication(@PathParam("applicationId") String applicationId, @Context UriInfo uriInfo)
			throws PushWorksException {
		final String SOURCEMETHOD = "getApplication";
		logger.entering(SOURCEMETHOD);
		try {
			PushApplication application = pushServiceProvider.fetchPushService(applicationId, false).getApplication(applicationId);
			verifyApplication(application, applicationId);
			// The response is built by hand from only the name and the enabled flag, not through a
			// mapper.
			ApplicationResponse response = new ApplicationResponse();
			response.setApplicationId(application.getName());
			response.setEnabled(application.isEnabled());
			return Response.ok(injectBaseUrl(response.toString(), uriInfo, applicationId)).build();
		} catch (Exception e) {
			throw newPushWorksException(SOURCEMETHOD, e);
		} finally {
			logger.exiting(SOURCEMETHOD);
		}
	}

	/** Enables or disables an application: {"enabled": false}. */
	@PUT
	@Path("{applicationId}")
	@Produces("application/json")
	@Consumes("application/json")
	public Response updateApplication(@PathParam("applicationId") String applicationId, InputStream is,
			@Context UriInfo uriInfo) throws PushWorksException {
		final String SOURCEMETHOD = "updateApplication";
		logger.entering(SOURCEMETHOD);
		try {
			// Only the fields the enable mixin exposes are read from the body. The name is then
			// taken from the path, so a name in the body cannot point the update at another
			// application.
			PushApplication input = enableMapper.readValue(is, PushApplication.class);
			input.setName(applicationId);
			// Existence is checked after parsing, so a malformed body is reported as invalid JSON
			// even for an unknown application.
			verifyApplication(pushServiceProvider.fetchPushService(applicationId, false).getApplication(applicationId), applicationId);
			PushApplication application = pushServiceProvider.updateApplication(input);
			// Echoes the application the provider returns, not the parsed input.
			return Response.ok(applicationMapper.writeValueAsString(new HrefApplicationDecorator(application, uriInfo))).build();
		} catch (IOException e) {
			throw newInvalidJsonException(SOURCEMETHOD, e);
		} catch (Exception e) {
			throw newPushWorksException(SOURCEMETHOD, e);
		} finally {
			logger.exiting(SOURCEMETHOD);
		}
	}

	@DELETE
	@Path("{applicationId}")
	public Response deleteApplication(@PathParam("applicationId") String applicationId) throws PushWorksException {
		final String SOURCEMETHOD = "deleteApplication";
		logger.entering(SOURCEMETHOD);
		try {
			// The existence check runs before the delete; success answers 204 with no body.
			verifyIfApplicationExists(applicationId);
			pushServiceProvider.deleteApplication(applicationId);
			return Response.noContent().build();
		} catch (Exception e) {
			throw newPushWorksException(SOURCEMETHOD, e);
		} finally {
			logger.exiting(SOURCEMETHOD);
		}
	}

	/** Links to the settings of the platforms configured for the application. */
	@GET
	@Path("{applicationId}/settings")
	@Produces("application/json")
	public Response getSettings(@PathParam("applicationId") String applicationId, @Context UriInfo uriInfo)
			throws PushWorksException {
		final String SOURCEMETHOD = "getSettings";
		logger.entering(SOURCEMETHOD);
		try {
			verifyIfApplicationExists(applicationId);
			Set<Platform> platforms = pushServiceProvider.fetchPushService(applicationId, false).getPlatforms(applicationId);
			SettingsResponse settings = new SettingsResponse();
			settings.setApplicationId(applicationId);
			// Each of the seven platforms gets an exists flag from the application's configured
			// platform set.
			settings.setAPNSExists(platforms.contains(Platform.A));
			settings.setGCMExists(platforms.contains(Platform.G));
			settings.setWNSExists(platforms.contains(Platform.W));
			settings.setSMSExists(platforms.contains(Platform.S));
			settings.setSafariWebExists(platforms.contains(Platform.WEB_SAFARI));
			settings.setChromeWebExists(platforms.contains(Platform.WEB_CHROME));
			settings.setFirefoxWebExists(platforms.contains(Platform.WEB_FIREFOX));
			return Response.ok(injectBaseUrl(settings.toString(), uriInfo, applicationId)).build();
		} catch (Exception e) {
			throw newPushWorksException(SOURCEMETHOD, e);
		} finally {
			logger.exiting(SOURCEMETHOD);
		}
	}

	@GET
	@Path("{applicationId}/settings/{platformConf}")
	@Produces("application/json")
	public Response getPlatformSettings(@PathParam("applicationId") String applicationId,
			@PathParam("platformConf") String platformConf) throws PushWorksException {
		final String SOURCEMETHOD = "getPlatformSettings";
		logger.entering(SOURCEMETHOD);
		try {
			// The path segment is resolved before the application check, so an unknown settings
			// name fails as not found even for a missing application.
			Platform platform = settingsPlatform(SOURCEMETHOD, platformConf);
			verifyIfApplicationExists(applicationId);
			PushEnvironmentInfo environment = pushServiceProvider.fetchPushService(applicationId, false).getEnvironment(applicationId, platform);
			// With no stored settings for that platform, the answer is not found, naming the
			// settings path and the application.
			if (environment == null) {
				throw new PushWorksEntityNotFoundException(platformConf, applicationId);
			}
			return Response.ok(settingsMapper.writeValueAsString(environment)).build();
		} catch (Exception e) {
			throw newPushWorksException(SOURCEMETHOD, e);
		} finally {
			logger.exiting(SOURCEMETHOD);
		}
	}

	/** Sets the JSON settings of GCM, WNS, SMS, Chrome or Firefox. */
	@PUT
	@Path("{applicationId}/settings/{platformConf}")
	@Produces("application/json")
	@Consumes("application/json")
	public Response updatePlatformSettings(@PathParam("applicationId") String applicationId,
			@PathParam("platformConf") String platformConf, InputStream is) throws PushWorksException {
		final String SOURCEMETHOD = "updatePlatformSettings";
		logger.entering(SOURCEMETHOD);
		try {
			Class<? extends PushEnvironmentInfo> type;
			// APNs and Safari fall to default and are refused here, because their settings carry a
			// certificate and arrive through the multipart handler on the same path.
			switch (settingsPlatform(SOURCEMETHOD, platformConf)) {
			case G: type = PushGcmEnvironmentInfo.class; break;
			case W: type = PushWnsEnvironmentInfo.class; break;
			case S: type = PushSmsEnvironmentInfo.class; break;
			case WEB_CHROME: type = ChromeWebPushEnvironmentInfo.class; break;
			case WEB_FIREFOX: type = FirefoxWebPushEnvironmentInfo.class; break;
			default: throw newInvalidFormInputRequestException(SOURCEMETHOD, platformConf);
			}
			// The body is parsed into the platform's own class before the application check, and
			// the response echoes that parsed object rather than a stored one.
			PushEnvironmentInfo environment = settingsMapper.readValue(is, type);
			verifyIfApplicationExists(applicationId);
			pushServiceProvider.fetchPushService(applicationId, false).updateCredentials(applicationId, environment);
			return Response.ok(settingsMapper.writeValueAsString(environment)).build();
		} catch (IOException e) {
			throw newInvalidJsonException(SOURCEMETHOD, e);
		} catch (Exception e) {
			throw newPushWorksException(SOURCEMETHOD, e);
		} finally {
			logger.exiting(SOURCEMETHOD);
		}
	}

	/**
	 * Sets the APNs or Safari settings from a form: certificate (a PKCS#12 file), password, and for
	 * APNs isSandBox, for Safari websiteName, websitePushId, urlFormatString, allowedDomains and
	 * webSiteUrl.
	 */
	@PUT
	@Path("{applicationId}/settings/{platformConf}")
	@Produces("application/json")
	@Consumes("multipart/form-data")
	public Response updateCertificateSettings(@PathParam("applicationId") String applicationId,
			@PathParam("platformConf") String platformConf, @Context HttpServletRequest request) throws PushWorksException {
		final String SOURCEMETHOD = "updateCertificateSettings";
		logger.entering(SOURCEMETHOD);
		try {
			Platform platform = settingsPlatform(SOURCEMETHOD, platformConf);
			// Part fields are collected here: the part named certificate as raw bytes with its
			// submitted file name, and each other part as UTF-8 text under its name. A repeated
			// name keeps the last part.
			Map<String, String> fields = new HashMap<String, String>();
			byte[] certificate = null;
			String certificateName = null;
			for (Part part : request.getParts()) {
				// try-with-resources closes each part's stream before the next part is read.
				try (InputStream partStream = part.getInputStream()) {
					if ("certificate".equals(part.getName())) {
						certificate = IOUtils.toByteArray(partStream);
						certificateName = part.getSubmittedFileName();
					} else {
						fields.put(part.getName(), IOUtils.toString(partStream, "UTF-8"));
					}
				}
			}
			// A missing or zero-byte certificate part is rejected before the password is looked
			// at.
			if (certificate == null || certificate.length == 0) {
				throw newInvalidFormInputRequestException(SOURCEMETHOD, "certificate");
			}
			String password = fields.get("password");
			// The certificate is opened and its expiry checked before the platform branch, so a
			// form sent to a non-certificate settings path is refused only after this check
			// passes.
			String expiryDate = certificateExpiryDate(SOURCEMETHOD, certificateName, certificate, password);
			PushEnvironmentInfo environment;
			if (platform == Platform.A) {
				PushApnsEnvironmentInfo apns = new PushApnsEnvironmentInfo();
				apns.setCertificate(certificateName);
				apns.setCertificateBlob(certificate);
				apns.setPassword(password);
				// parseBoolean gives true only for "true" in any letter case; a missing field
				// gives false, so sandbox is off unless asked for.
				apns.setIsSandBox(Boolean.parseBoolean(fields.get("isSandBox")));
				apns.setCertificateExpiryDate(expiryDate);
				environment = apns;
			} else if (platform == Platform.WEB_SAFARI) {
				SafariWebPushEnvironmentInfo safari = new SafariWebPushEnvironmentInfo();
				safari.setCertificate(certificateName);
				safari.setCertificateBlob(certificate);
				safari.setPassword(password);
				safari.setCertificateExpiryDate(expiryDate);
				safari.setWebsiteName(fields.get("websiteName"));
				safari.setWebsitePushId(fields.get("websitePushId"));
				safari.setUrlFormatString(fields.get("urlFormatString"));
				safari.setAllowedDomains(fields.get("allowedDomains"));
				safari.setWebSiteUrl(fields.get("webSiteUrl"));
				environment = safari;
			} else {
				throw newInvalidFormInputRequestException(SOURCEMETHOD, platformConf);
			}
			// The application check comes last, after the form and the certificate have been
			// validated.
			verifyIfApplicationExists(applicationId);
			pushServiceProvider.fetchPushService(applicationId, false).updateCredentials(applicationId, environment);
			return Response.ok(settingsMapper.writeValueAsString(environment)).build();
		} catch (IOException | ServletException e) {
			throw newInvalidFormInputRequestException(SOURCEMETHOD, "certificate");
		} catch (Exception e) {
			throw newPushWorksException(SOURCEMETHOD, e);
		} finally {
			logger.exiting(SOURCEMETHOD);
		}
	}

	@DELETE
	@Path("{applicationId}/settings/{platformConf}")
	public Response deletePlatformSettings(@PathParam("applicationId") String applicationId,
			@PathParam("platformConf") String platformConf) throws PushWorksException {
		final String SOURCEMETHOD = "deletePlatformSettings";
		logger.entering(SOURCEMETHOD);
		try {
			// Resolves the platform, checks that the application exists, then removes that
			// platform's credentials; success answers 204.
			Platform platform = settingsPlatform(SOURCEMETHOD, platformConf);
			verifyIfApplicationExists(applicationId);
			pushServiceProvider.fetchPushService(applicationId, false).deleteCredentials(applicationId, platform);
			return Response.noContent().build();
		} catch (Exception e) {
			throw newPushWorksException(SOURCEMETHOD, e);
		} finally {
			logger.exiting(SOURCEMETHOD);
		}
	}

	/**
	 * Maps a settings path segment to its Platform, or throws not found for a name absent from
	 * SETTINGS, for example apnsconf in lower case.
	 */
	private Platform settingsPlatform(String sourceMethod, String platformConf) {
		Platform platform = SETTINGS.get(platformConf);
		if (platform == null) {
			throw new PushWorksEntityNotFoundException("settings", platformConf);
		}
		return platform;
	}

	/**
	 * An empty or missing value gives 0. For example, "5" gives 5, while "-1", "x" and the
	 * out-of-range "2147483648" all end in a bad request naming the parameter.
	 */
	private int parseNonNegative(String sourceMethod, String name, String value) {
		if (Utils.isStringEmpty(value)) {
			return 0;
		}
		try {
			int number = Integer.parseInt(value);
			if (number >= 0) {
				return number;
			}
		} catch (NumberFormatException e) {
		}
		throw newBadRequestException(sourceMethod, name);
	}

	/**
	 * Opens the certificate with its password and answers the expiry date of its first
	 * certificate, in UTC; a wrong password or an expired certificate is a bad request.
	 */
	private String certificateExpiryDate(String sourceMethod, String name, byte[] certificate, String password) {
		// An empty password is rejected before the keystore is opened.
		if (Utils.isStringEmpty(password)) {
			throw newInvalidFormInputRequestException(sourceMethod, "password");
		}
		KeyStore keyStore;
		try {
			keyStore = KeyStore.getInstance("PKCS12");
			// KeyStore.load reports a wrong password as an IOException, which answers incorrect
			// password; other security errors mean the bytes are not a usable PKCS#12 store.
			keyStore.load(new ByteArrayInputStream(certificate), password.toCharArray());
		} catch (IOException e) {
			throw newIncorrectPasswordRequestException(sourceMethod, name);
		} catch (GeneralSecurityException e) {
			throw newInvalidFormInputRequestException(sourceMethod, "certificate");
		}
		try {
			// Walks the aliases in the keystore's order and uses the first entry whose certificate
			// is X.509. Entries with no certificate give null and are skipped.
			for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
				Certificate cert = keyStore.getCertificate(aliases.nextElement());
				if (cert instanceof X509Certificate) {
					Date notAfter = ((X509Certificate) cert).getNotAfter();
					// A new formatter per call gives each request its own SimpleDateFormat, which
					// is not thread-safe. The UTC zone makes the trailing literal Z accurate.
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
					format.setTimeZone(TimeZone.getTimeZone("UTC"));
					// Compared with the current time; an expired certificate fails with its expiry
					// date in the same format.
					if (notAfter.before(new Date())) {
						throw newExpiredCertRequestException(sourceMethod, name, format.format(notAfter));
					}
					return format.format(notAfter);
				}
			}
		} catch (GeneralSecurityException e) {
			throw newInvalidFormInputRequestException(sourceMethod, "certificate");
		}
		// Reached when no entry holds an X.509 certificate, including an empty keystore.
		throw newInvalidFormInputRequestException(sourceMethod, "certificate");
	}
}
