/*
 * Maven goal that uploads a built adapter archive to a management REST endpoint and turns the
 * server's XML reply into build log lines or a build failure. execute checks the packaging,
 * derives the adapter name, opens an HTTP client and hands it to deploy, which locates the
 * archive, posts it through sendDeployRequest and passes the reply to handleDeployResponse.
 * adapterName is shared state: execute has to set it before deploy builds the file path from it.
 * Both the client and the response are closed in finally blocks, whether the deploy succeeds or
 * throws.
 */
package com.ibm.mfp.adapter.plugin;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@SuppressWarnings("restriction")
public class MfpMavenAdapterPluginDeploy extends AbstractMojo {

	/**
	 * Server base URL, runtime name and credentials; getRESTURI and getResponse turn them into the
	 * target URI and the Basic-auth login.
	 */
	private String mfpfUrl;
	private String mfpfRuntime;
	private String mfpfUser;
	private String mfpfPassword;
	/**
	 * Source of the adapter name, e.g. "my-cool.adapter" becomes "myCoolAdapter".
	 */
	private String artifactId;
	/**
	 * Folder expected to hold the built "<adapterName>.adapter" file.
	 */
	private File buildDirectory;
	private String packaging;

	/**
	 * Set in execute and read in deploy, so it is empty if deploy runs without execute first.
	 */
	private String adapterName;
	
	/**
	 * Root element name that marks a reply as a deploy result; any other root leaves ok false and
	 * fails the build.
	 */
	private static final String DEPLOY_ADAPTER_RESULT="deploy-adapter-result";
	private static final String ADAPTER_FILE_TYPE=".adapter";

	public void execute()
			throws MojoExecutionException {
		
		// A wrong packaging only logs a warning and returns, so the build goes on without
		// deploying instead of failing.
		if(!"adapter".equals(packaging)){
			getLog().warn("Project packaging must be 'adapter' when deploying");
			return;
		}
		
		adapterName=MfpMavenAdapterPluginUtil.getAdapterNameFromArtifactId(artifactId);

		// The client is closed in the finally block even when deploy throws, and a close failure
		// is swallowed so it cannot hide the deploy outcome.
		CloseableHttpClient client = MfpMavenAdapterPluginUtil.createHttpClient();
		try {
			deploy(client);
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				// Ignore::there's nothing the caller can do about it.
			}
		}
		// Reached only when deploy returned without throwing, since every failure path in deploy
		// raises MojoExecutionException.
		getLog().info("Adapter deployed successfully.");
	}

	private void deploy(CloseableHttpClient client) throws MojoExecutionException {

		URI uri = MfpMavenAdapterPluginUtil.getRESTURI(mfpfUrl, mfpfRuntime);
		CloseableHttpResponse response = null;
		try {
			// For adapterName "myCoolAdapter" this posts buildDirectory/myCoolAdapter.adapter; the
			// response has to be closed here because sendDeployRequest hands over ownership of it.
			response = sendDeployRequest(uri, new File(buildDirectory, adapterName+ADAPTER_FILE_TYPE), client);
			handleDeployResponse(response, uri);
		} finally {
			if (response != null) {
				try {
					response.close();
				} catch (IOException e) {
					// Ignore::there's nothing the caller can do about it.
				}
			}
		}

	}

	/**
	 * Passes only when the root is deploy-adapter-result with ok="true"; errors and warnings are
	 * logged as they are found, and the raw body is added to the failure message only when no
	 * detailed error was logged.
	 */
	private void handleDeployResponse(CloseableHttpResponse response, URI uri) throws MojoExecutionException{
		HttpEntity entity = response.getEntity();
		// The body is read into a string before parsing so the same text can be reused in the
		// failure message.
		String entityContent = MfpMavenAdapterPluginUtil.getEntityAsString(entity, uri);
		boolean ok=false;
		boolean didLogError = false;
		try {
			DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
			// Reject DOCTYPE declarations to prevent external entity resolution
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// Together with the DOCTYPE ban, this keeps the parser from pulling in entity content
			// that is not in the response text.
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db=dbf.newDocumentBuilder();
			Document doc=db.parse(new InputSource(new StringReader(entityContent)));
			Element rootElement=doc.getDocumentElement();
			if(rootElement!=null && rootElement.getNodeName().equals(DEPLOY_ADAPTER_RESULT)){
				// Any ok value other than the exact string "true", including a missing attribute,
				// leaves the deploy marked as failed.
				if("true".equals(rootElement.getAttribute("ok")))
					ok=true;
				NodeList rootChildren=rootElement.getChildNodes();
				int rootChildrenCount=rootChildren.getLength();
				for(int i=0; i<rootChildrenCount; i++){
					Node rootChild=rootChildren.item(i);
					// Errors and warnings are collected from root/transaction/errors/error and
					// root/transaction/warnings/warning, and also from error or warning elements
					// placed directly under the root.
					if(rootChild instanceof Element && "transaction".equals(rootChild.getNodeName())){
						Element transactionElement=(Element)rootChild;
						NodeList transactionChildren=transactionElement.getChildNodes();
						int transactionChildrenCount=transactionChildren.getLength();
						for(int j=0; j<transactionChildrenCount; j++){
							Node transactionChild=transactionChildren.item(j);
							if(transactionChild instanceof Element && "errors".equals(transactionChild.getNodeName())){
								Element errorsElement=(Element)transactionChild;
								NodeList errorsChildren=errorsElement.getChildNodes();
								int errorsChildrenCount=errorsChildren.getLength();
								for(int k=0; k<errorsChildrenCount; k++){
									Node errorsChild=errorsChildren.item(k);
									if(errorsChild instanceof Element && "error".equals(errorsChild.getNodeName())){
										Element errorElement=(Element)errorsChild;
										// displayError is called before the ||, so every error
										// gets logged; with the operands swapped, short-circuiting
										// would skip logging once one error had already been
										// found.
										didLogError = displayError(errorElement) || didLogError;
									}
								}
							} else if(transactionChild instanceof Element && "warnings".equals(transactionChild.getNodeName())){
								Element warningsElement=(Element)transactionChild;
								NodeList warningsChildren=warningsElement.getChildNodes();
								int warningsChildrenCount=warningsChildren.getLength();
								for(int k=0; k<warningsChildrenCount; k++){
									Node warningsChild=warningsChildren.item(k);
									if(warningsChild instanceof Element && "warning".equals(warningsChild.getNodeName())){
										Element warningElement=(Element)warningsChild;
										displayWarning(warningElement);
									}
								}
							}
						}
					}
					if(rootChild instanceof Element && "error".equals(rootChild.getNodeName())){
						Element errorElement=(Element)rootChild;
						didLogError = displayError(errorElement) || didLogError;
					} else if(rootChild instanceof Element && "warning".equals(rootChild.getNodeName())){
						Element warningElement=(Element)rootChild;
						displayWarning(warningElement);
					}
				}
			}
		} catch (ParserConfigurationException e) {
			// A parser setup failure only prints a stack trace; ok stays false, so the build still
			// fails with the raw body below.
			e.printStackTrace();
		} catch (SAXException e) {
			//ignore - failure to parse
		} catch (IOException e) {
			throw new MojoExecutionException(e.getMessage(), e);
		}
		// A reply that could not be parsed also lands here with ok false. The raw body is appended
		// only when nothing was logged, so the user sees the server's text once.
		if(!ok){
			if(didLogError){
				throw new MojoExecutionException("Unexpected response from "+uri);
			} else {
				throw new MojoExecutionException("Unexpected response from "+uri+":\n"+entityContent);
			}
		}
	}

	private CloseableHttpResponse sendDeployRequest(URI uri, File file, CloseableHttpClient client) throws MojoExecutionException {
		MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
		
		// The archive is sent as a multipart part named "FILE".
		entityBuilder = entityBuilder.addPart("FILE", new FileBody(file));
		
		HttpEntity requestEntity = entityBuilder.build();

		HttpPost request = new HttpPost(uri);

		request.addHeader("Accept", "text/xml");


		// Must be called before getResponse sends the request, because it only adds a header.
		allowLargeEntity(request);

		request.setEntity(requestEntity);

		// getResponse has already rejected every non-2xx status and a missing body, so the caller
		// can read the returned entity directly but must close the response.
		return MfpMavenAdapterPluginUtil.getResponse(request, uri, client, mfpfUser, mfpfPassword);
	}
	
	/**
	 * Logs the "details" attribute of a warning element at warn level.
	 */
	private void displayWarning(Element warningElement){
		String warningMessage=warningElement.getAttribute("details");
		if(warningMessage!=null){
			getLog().warn(warningMessage);
		}
		
	}
	
	/**
	 * Logs every attribute of each detailedErrorMessages child as "name: value". It returns true
	 * when at least one such child exists, even one without attributes, and the caller uses that
	 * to leave the raw body out of its failure message.
	 */
	private boolean displayError(Element errorElement){
		boolean didFindError = false;
		NodeList errorsChildren=errorElement.getChildNodes();
		int errorsChildrenCount=errorsChildren.getLength();
		for(int k=0; k<errorsChildrenCount; k++){
			Node detailedErrorChild=errorsChildren.item(k);
			if(detailedErrorChild instanceof Element && "detailedErrorMessages".equals(detailedErrorChild.getNodeName())){
				didFindError = true;
				Element detailedErrorElement=(Element)detailedErrorChild;
				NamedNodeMap attributes = detailedErrorElement.getAttributes();
				for(int i=0; i<attributes.getLength(); i++){
					Attr attr=(Attr)attributes.item(i);
					getLog().error(attr.getName()+": "+attr.getValue());
				}
			}
		}

		return didFindError;
	}

	/**
	 * Allows requests that contain large entities
	 */
	private void allowLargeEntity(HttpEntityEnclosingRequestBase request){
		//we allow it, unless the mfp.allow-100-continue property is explicitly set to "false"
		if(!"false".equals(System.getProperty("mfp.allow-100-continue"))){
			// With "Expect: 100-continue" the server can refuse the request, for example with 401,
			// before the archive body is uploaded. The header is added unless the system property
			// is exactly "false".
			request.addHeader("Expect", "100-continue");
		}
	}
}
