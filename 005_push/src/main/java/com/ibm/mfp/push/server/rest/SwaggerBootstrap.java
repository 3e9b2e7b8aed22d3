package com.ibm.mfp.push.server.rest;

import com.ibm.mfp.push.server.common.PushJNDIUtils;

import io.swagger.jaxrs.config.ReaderConfigUtils;
import io.swagger.jaxrs.config.SwaggerContextService;
import io.swagger.models.Swagger;
import io.swagger.models.auth.OAuth2Definition;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * Its only job is init, which registers an OAuth2 implicit security definition with Swagger and
 * the listing's reader configuration. It handles no requests.
 */
public class SwaggerBootstrap extends HttpServlet {
	
	@Override
	public void init(ServletConfig config) throws ServletException {

		Swagger swagger = new Swagger();

		// The configured server URL X becomes "X/az/v1/authorization" as the implicit-flow
		// authorization endpoint.
		String authUrl = PushJNDIUtils.getContextProperty("mfp.push.authorization.server.url", config.getServletContext().getContextPath()) + "/az/v1/authorization";

		// Every scope has an empty description. A scope is listed in the generated swagger.json
		// only if it is declared here.
		swagger.securityDefinition(
				"mfppush_oauth",
				new OAuth2Definition()
					.implicit(authUrl)
						.scope("push.application.*", "")
						//APPLICATIONS
						.scope("apps.read","")
						.scope("apps.write","")
						//SYSTEM
						.scope("settings.read","")
						.scope("settings.write", "")
						//GCM
						.scope("gcmConf.read", "")
						.scope("gcmConf.write", "")
						//CHROME
						.scope("chromeWebConf.read", "")
						.scope("chromeWebConf.write", "")
						//FIREFOX
						.scope("firefoxWebConf.read", "")
						.scope("firefoxWebConf.write", "")
						//SAFARI
						.scope("safariWebConf.read", "")
						.scope("safariWebConf.write", "")
						//APNS
						.scope("apnsConf.read", "")
						.scope("apnsConf.write", "")
						//WNS
						.scope("wnsConf.read", "")
						.scope("wnsConf.write","")
						//SMS
						.scope("smsConf.read","")
						.scope("smsConf.write","")
						//DEVICES
						.scope("devices.read","")
						.scope("devices.write","")
						//TAGS
						.scope("tags.read","")
						.scope("tags.write","")
						//SUBS
						.scope("subscriptions.read","")
						.scope("subscriptions.write","")
						//MESSAGES
						.scope("messages.read","")
						.scope("messages.write","")
						//WEBHOOKS
						.scope("webhooks.read","")
						.scope("webhooks.write","")
				
				
			);

		// Attaches the definition to the Swagger context tied to this servlet config.
		new SwaggerContextService()
		    .withServletConfig(config)
		    .updateSwagger(swagger);
		    
		// scan.all.resources (web.xml) lets the listing read the resources that carry no @Api
		ReaderConfigUtils.initReaderConfig(config);

	}
}
