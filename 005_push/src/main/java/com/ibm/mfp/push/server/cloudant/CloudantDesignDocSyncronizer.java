/*
 * Keeps the pushworks design document in a Cloudant database in step with the layout the code
 * expects. updateToLatestDesign is the entry point. It first refuses to go on while the older
 * push_type index is still present. It then fetches the stored design document over HTTP and,
 * depending on whether the document is missing or fails the index and view check of the design
 * from CloudantDesignFactory, creates it with a POST or replaces it with a PUT. The private
 * helpers share the client and database name given to the constructor, and they turn HTTP and I/O
 * failures into PushWorksException.
 */
package com.ibm.mfp.push.server.cloudant;

import com.cloudant.client.api.CloudantClient;
import com.cloudant.client.api.Database;
import com.cloudant.client.api.model.Index;
import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.exceptions.PushWorksException;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.lightcouch.CouchDbException;
import org.lightcouch.NoDocumentException;

public class CloudantDesignDocSyncronizer {
	private static final PushWorksLogger logger = new PushWorksLogger(CloudantDesignDocSyncronizer.class, BaseLogger.MessagesBundles.CORE);

	/**
	 * The client serves both for Database lookups and for the raw HTTP requests. Each helper opens
	 * dbName with create set to false, so a missing database is not created here.
	 */
	private CloudantClient cc;
	private String dbName;

	public CloudantDesignDocSyncronizer(CloudantClient cc, String dbName) {
		this.cc = cc;
		this.dbName = dbName;
	}

	// Checks whether the pushworks design doc in the database still contains the "push_type" index
	// from the former version - this means the database has been used in a lower version.
	private boolean isOldIndexPresent() {
		logger.entering("isOldIndexPresent()");
		Database db = this.cc.database(dbName, false);
		// Only indexes whose design doc id is exactly _design/pushworks are collected, and indexes
		// in other design documents are ignored. A null list counts as no indexes.
		List<Index> indices = db.listIndices();
		List<String> indexNames = new ArrayList<String>();
		if (indices != null) {
			for (Index index : indices) {
				String designDocName = index.getDesignDocId();
				if (designDocName != null && designDocName.equals("_design/pushworks")) {
					indexNames.add(index.getName());
				}
			}
		}

		if (indexNames.size() == 0) {
			logger.debug("isOldIndexPresent()", "No old indexes present size 0");
			logger.exiting("isOldIndexPresent()");
			return false;
		}
		// Other index names in that design doc give false; only the push_type name itself gives
		// true.
		if (indexNames.contains("push_type")) {
			logger.debug("isOldIndexPresent()", "Old indexes present");
			logger.exiting("isOldIndexPresent()");
			return true;
		}
		logger.debug("isOldIndexPresent()", "No old indexes present");
		logger.exiting("isOldIndexPresent()");
		return false;
	}

	/*
	 * This methods check if it is actually necessary to change the design doc in the database. Depending what kind of
	 * design doc is in the database some action might be taken: - Create if no design doc is present in the database;
	 * - Nothing if all views and indexes in the design doc are present; - Update if not all views and indexes are
	 * present in the current design doc; - Exception if old indexes are still present (request the user to migrate
	 * existing indexes/views)
	 */
	public void updateToLatestDesign() {
		String sourceMethod = "updateToLatestDesign()";
		logger.entering(sourceMethod);

		// The migration check runs before any read or write, so a database still holding the old
		// index is left unchanged and the call ends with an exception.
		if (isOldIndexPresent()) {
			logger.error(sourceMethod, "logger.cloudantIndexMigrationRequired");
			throw new PushWorksException("logger.cloudantIndexMigrationRequired");
		}
		// A null result covers both a missing design doc and any reply other than 200, and both
		// lead to the create branch below.
		JSONObject latestDesignDoc = retrieveDesignDoc("pushworks");
		// The two flags choose the action. An absent doc gives syncLatest true and
		// createNewDesignDoc true, which means a POST. A doc that is present but fails the index
		// and view check gives true and false, which means a PUT. A doc that is present and passes
		// leaves syncLatest false, so nothing is written.
		boolean syncLatest = latestDesignDoc == null;
		boolean createNewDesignDoc = true;
		if (latestDesignDoc != null) {
			CloudantPushDesign cpd = CloudantDesignFactory.getDesign("pushworks");
			if (!cpd.checkIndexesAndViews(latestDesignDoc)) {
				syncLatest = true;
				createNewDesignDoc = false;
			}
		}
		// Sync the database structure latest version
		if (syncLatest && createNewDesignDoc) {
			CloudantPushDesign cpd = CloudantDesignFactory.getDesign("pushworks");
			try {
				// The full document is prepared from the design class each time, and
				// createDesignDoc adds the _id before sending it.
				JSONObject lastestDesignDocJSON = cpd.prepareDesignDocument();
				createDesignDoc("pushworks", lastestDesignDocJSON);

			} catch (CouchDbException e) {
				logger.error(e, sourceMethod, "logger.cloudantStoreException", e.getLocalizedMessage());
				throw new PushWorksException("logger.cloudantStoreException", new Object[] { e.getLocalizedMessage() });

			} finally {
				logger.exiting(sourceMethod);
			}
		} else if (syncLatest && !createNewDesignDoc) {
			CloudantPushDesign cpd = CloudantDesignFactory.getDesign("pushworks");
			try {
				JSONObject lastestDesignDocJSON = cpd.prepareDesignDocument();
				// The update needs the current _rev, which updateDesignDoc reads again from the
				// server rather than taking it from latestDesignDoc.
				updateDesignDoc("pushworks", lastestDesignDocJSON);

			} catch (CouchDbException e) {
				logger.error(e, sourceMethod, "logger.cloudantStoreException", e.getLocalizedMessage());
				throw new PushWorksException("logger.cloudantStoreException", new Object[] { e.getLocalizedMessage() });

			} finally {
				logger.exiting(sourceMethod);
			}
		}
	}

	private void updateDesignDoc(String cloudantDesignDocName, JSONObject designDocJSON) {
		logger.entering("updateDesignDoc()");
		HttpResponse httpResponse = null;

		Database db = cc.database(dbName, false);

		// The target URL is the database URI followed directly by _design/<name>, the same form
		// that retrieveDesignDoc reads from.
		String ddURL = db.getDBUri().toString() + "_design/" + cloudantDesignDocName;
		HttpPut httpPut = new HttpPut(ddURL);
		try {
			designDocJSON.put("_id", "_design/" + cloudantDesignDocName);
			// CouchDB-style stores reject an update of an existing document without its current
			// revision, so the _rev is copied from a fresh read just before the PUT.
			designDocJSON.put("_rev", retrieveDesignDoc(cloudantDesignDocName).get("_rev"));
			httpPut.setHeader("Content-Type", "application/json");
			httpPut.setEntity(new StringEntity(designDocJSON.serialize()));
			httpResponse = cc.executeRequest(httpPut);
			if (httpResponse == null) {
				logger.error("updateDesignDoc()", "logger.cloudantStoreException");
				throw new PushWorksException("logger.cloudantStoreException");
			}
			// Only 201 Created counts as success. Any other status is turned into an exception
			// whose message holds the response body when the reply has one.
			if (httpResponse.getStatusLine().getStatusCode() != 201) {
				HttpEntity entity = httpResponse.getEntity();
				String errMess = entity != null ? EntityUtils.toString(entity) : null;
				logger.error("updateDesignDoc()", "logger.cloudantStoreException", errMess);
				throw new PushWorksException("logger.cloudantStoreException", new Object[] { errMess });
			}
			logger.debug("updateDesignDoc()", "The design doc has been updated");
		} catch (UnsupportedEncodingException e) {
			logger.error("updateDesignDoc()", "logger.cloudantStoreException", e.getLocalizedMessage());
			throw new PushWorksException("logger.cloudantStoreException", new Object[] { e.getLocalizedMessage() });
		} catch (IOException e) {
			logger.error("updateDesignDoc()", "logger.cloudantStoreException", e.getLocalizedMessage());
			throw new PushWorksException("logger.cloudantStoreException", new Object[] { e.getLocalizedMessage() });
		} finally {
			// Closing the response in finally releases it whether the request succeeded or threw.
			if (httpResponse != null) {
				HttpClientUtils.closeQuietly(httpResponse);
			}
			logger.exiting("updateDesignDoc()");
		}
	}

	private void createDesignDoc(String cloudantDesignDocName, JSONObject designDocJSON) {
		logger.entering("createDesignDoc()");

		HttpResponse httpResponse = null;
		Database db = cc.database(dbName, false);
		// Create posts to the database URI itself, so the _id field set below, not the URL, names
		// the new design document.
		String ddURL = db.getDBUri().toString();
		HttpPost httpPost = new HttpPost(ddURL);

		try {
			designDocJSON.put("_id", "_design/" + cloudantDesignDocName);
			httpPost.setHeader("Content-Type", "application/json");
			httpPost.setEntity(new StringEntity(designDocJSON.serialize()));
			httpResponse = cc.executeRequest(httpPost);
			if (httpResponse == null) {
				logger.error("createDesignDoc()", "logger.cloudantStoreException");
				throw new PushWorksException("logger.cloudantStoreException");
			}
			// As in updateDesignDoc, any status but 201 fails, including a conflict if a design
			// doc with this id already exists.
			if (httpResponse.getStatusLine().getStatusCode() != 201) {
				HttpEntity entity = httpResponse.getEntity();
				String errMess = entity != null ? EntityUtils.toString(entity) : null;
				logger.error("createDesignDoc()", "logger.cloudantStoreException", errMess);
				throw new PushWorksException("logger.cloudantStoreException", new Object[] { errMess });
			}
		} catch (UnsupportedEncodingException e) {
			logger.error("createDesignDoc()", "logger.cloudantStoreException", e.getLocalizedMessage());
			throw new PushWorksException("logger.cloudantStoreException", new Object[] { e.getLocalizedMessage() });
		} catch (IOException e) {
			logger.error("createDesignDoc()", "logger.cloudantStoreException", e.getLocalizedMessage());
			throw new PushWorksException("logger.cloudantStoreException", new Object[] { e.getLocalizedMessage() });
		} finally {
			if (httpResponse != null) {
				HttpClientUtils.closeQuietly(httpResponse);
			}
			logger.exiting("createDesignDoc()");
		}
	}

	// Retrieve the current design doc stored on Cloudant
	private JSONObject retrieveDesignDoc(String cloudantDesignDoc) {
		String SOURCE_METHOD = "retrieveDesignDoc()";
		logger.entering(SOURCE_METHOD);

		HttpResponse httpResponse = null;
		InputStream is = null;
		try {
			Database db = cc.database(dbName, false);
			// The URI is converted to a string implicitly, which gives the same URL shape as in
			// updateDesignDoc.
			String ddURL = db.getDBUri() + "_design/" + cloudantDesignDoc;
			HttpGet httpGet = new HttpGet(ddURL);
			httpResponse = cc.executeRequest(httpGet);

			if (httpResponse == null) {
				logger.debug(SOURCE_METHOD, "The http response is null");
				return null;
			}

			// Only status 200 yields a parsed document. A 404 for an absent design doc, like any
			// other status, returns null.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				logger.debug(SOURCE_METHOD, "The http response is OK");
				is = httpResponse.getEntity().getContent();
				return JSONObject.parse(is);
			} else {
				logger.debug(SOURCE_METHOD,
						"The http Status code is " + httpResponse.getStatusLine().getStatusCode());
				return null;
			}

		} catch (NoDocumentException e) {
			logger.debug(SOURCE_METHOD, "The design doc " + cloudantDesignDoc + " is not found");
			return null;
		} catch (IllegalStateException e) {
			logger.error(SOURCE_METHOD, "logger.cloudantStoreException", e.getLocalizedMessage());
			throw new PushWorksException("logger.cloudantStoreException", new Object[] { e.getLocalizedMessage() });

		} catch (IOException e) {
			logger.error(SOURCE_METHOD, "logger.cloudantStoreException", e.getLocalizedMessage());
			throw new PushWorksException("logger.cloudantStoreException", new Object[] { e.getLocalizedMessage() });

		} finally {
			// The content stream is closed before the response, and close failures are swallowed
			// so they cannot replace the method's result or exception.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					;
				}
			}
			if (httpResponse != null) {
				HttpClientUtils.closeQuietly(httpResponse);
			}
			logger.exiting(SOURCE_METHOD);
		}
	}

}
