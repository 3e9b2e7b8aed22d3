/*
 * Stores the push service's applications, devices, subscriptions, environments, webhooks and
 * billing markers as Cloudant documents, and answers the service's lookups, counts and paged
 * searches against them. The constructor reads connection settings from PushConfig, opens the
 * client and database, syncs the design document and makes sure the device sequence document
 * exists; every later call goes through the db handle it sets. Keyed lookups and statistics build
 * JSON array keys for the map/reduce views of the "pushworks" design document. Free-form queries
 * run against that document's "fields" search index and are read in bookmarked pages of 200. Each
 * new PushDevice takes its numeric id from a shared sequence document that is updated with
 * revision checks and retried on conflict.
 */
package com.ibm.mfp.push.server.core;

import com.cloudant.client.api.CloudantClient;
import com.cloudant.client.api.Database;
import com.cloudant.client.api.Search;
import com.cloudant.client.api.View;
import com.cloudant.client.api.model.ConnectOptions;
import com.cloudant.client.api.model.Response;
import com.cloudant.client.api.model.SearchResult;
import com.cloudant.client.api.model.ViewResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.ibm.mfp.push.server.beans.NotificationDevice;
import com.ibm.mfp.push.server.beans.PushTagDecorator;
import com.ibm.mfp.push.server.billing.AppNotificationCount;
import com.ibm.mfp.push.server.cloudant.CloudantDesignDocSyncronizer;
import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.common.Utils;
import com.ibm.mfp.push.server.core.api.PushConfig;
import com.ibm.mfp.push.server.entities.PushApplication;
import com.ibm.mfp.push.server.entities.PushDevice;
import com.ibm.mfp.push.server.entities.PushEnvironment;
import com.ibm.mfp.push.server.entities.PushResource;
import com.ibm.mfp.push.server.entities.PushSubscription;
import com.ibm.mfp.push.server.entities.PushWebhook;
import com.ibm.mfp.push.server.exceptions.PushWorksDataStoreException;
import com.ibm.mfp.push.server.exceptions.PushWorksException;
import com.ibm.mfp.push.server.logger.BaseLogger;
import com.ibm.mfp.push.server.logger.PushWorksLogger;
import com.ibm.mfp.push.server.result.filter.ANDSearchFilter;
import com.ibm.mfp.push.server.result.filter.PredicateBuilder;
import com.ibm.mfp.push.server.result.filter.cloudant.ApplicationPredicateCloudantBuilder;
import com.ibm.mfp.push.server.result.filter.cloudant.DevicePredicateCloudantBuilder;
import com.ibm.mfp.push.server.result.filter.cloudant.SubscriptionPredicateCloudantBuilder;
import com.ibm.mfp.push.server.result.filter.cloudant.TagPredicateCloudantBuilder;
import com.ralsalor.common.httpclient.HttpsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.http.conn.HttpHostConnectException;
import org.lightcouch.CouchDbException;
import org.lightcouch.DocumentConflictException;
import org.lightcouch.NoDocumentException;

/**
 * Cloudant-backed PushServiceStore: overrides the base class's create, update, delete, query and
 * count hooks, and adds view and search helpers used only by this store.
 */
public class PushServiceCloudantStore extends PushServiceStore {

	// Push service logger
	private static final PushWorksLogger logger = new PushWorksLogger(PushServiceCloudantStore.class, BaseLogger.MessagesBundles.CORE);

	
	/**
	 * Appended to the derived database name in BMS mode, after an underscore.
	 */
	private static final String DB_NAME_SUFFIX = "runtime_db";
	/**
	 * Used when the configured database name is null or empty after any BMS rewrite.
	 */
	private static final String DEFAULT_DB_NAME = "mfp_push_db";
	/**
	 * The design document ID used to host all the map reduce view of the cloudant plug-in and
	 * define the search indexes.
	 */
	private static final String DESIGN_DOC_NAME = "pushworks";
	/**
	 * Search index name inside the design document; queryIndexWithBookmarkAndLimit, getNumRows and
	 * queryIndexGroupedCount all query it.
	 */
	private static final String SEARCH_BY_FIELDS = "fields";
	/**
	 * Map reduce view to query and group subscriptions by tag names
	 */
	private static final String MAP_SUBSCRIPTIONS = "subscriptions";
	/**
	 * Map reduce view to query subscriptions by tagName and userId
	 */
	private static final String MAP_USERID_SUBSCRIPTIONS = "subscriptions_userid";
	/**
	 * Map reduce view to query and group devices by their applicationIds
	 * and platforms
	 */
	private static final String MAP_DEVICES = "devices";
	/**
	 * Map reduce vieww to query and group devices by userId -- applicationId
	 */
	private static final String MAP_USERID_DEVICES = "devices_userid";
	/**
	 * Map reduce view to query and group devices by userId--applicationId--platform
	 */
	private static final String MAP_USERID_DEVICES_BY_PLATFORM = "devices_userid_platform";
	/**
	 * Map reduce function to query by deviceid and application
	 */
	private static final String MAP_DEVICEID_VIEW = "deviceid_view";
	/**
	 * Map reduce function to query by webhook and applicationId
	 */
	private static final String MAP_WEBHOOK_VIEW = "webhook_view";
	/**
	 * Map reduce function to query by userid and application
	 */
	private static final String MAP_USERID_VIEW = "userid_view";
	/**
	 * Map reduce function to query by id --> applications
	 */
	private static final String MAP_APPID_VIEW = "appid_view";
	/**
	 * Reduced view keyed [type, appId, platform, tagName], read with grouping by
	 * getTagSubscriptionCount.
	 */
	private static final String TAG_SUBSCRIPTIONS_VIEW = "tag_subscriptions";
	
	/**
	 * Searches sort on this field as a string, so the order of rows across bookmarked pages is
	 * fixed.
	 */
	private static final String _ID = "_id";
	
	/**
	 * Set in the constructor; left null when unit test mode returns early.
	 */
	private CloudantClient client = null;
	private Database db = null;
	private Gson gson = null;
	/**
	 * Written into every created resource by prepareForCreate.
	 */
	private String docVersion = null;
	/**
	 * Database name chosen by the constructor; passed to both the client and the design-document
	 * syncer.
	 */
	private String cloudantPath;

	/**
	 * View keyed [type, appId, platform name], read by getEnvironment.
	 */
	private static final String MAP_ENVID_VIEW = "envid_view";

	/**
	 * Page size for index searches and the group limit for grouped counts.
	 */
	private static final int CLOUDANT_RESULT_LIMIT = 200;
	@Override
	public PushEnvironment getEnvironment(String appId, Platform platform) {
		JsonArray appIdKey = new JsonArray();
		appIdKey.add( new JsonPrimitive("PushEnvironment") );
		appIdKey.add( new JsonPrimitive(appId) );
		appIdKey.add( new JsonPrimitive(platform.name()));
		List<PushEnvironment> results = db.view(DESIGN_DOC_NAME + "/"+MAP_ENVID_VIEW).key(appIdKey).reduce(false).includeDocs(true).query(PushEnvironment.class);
		return (results==null || results.isEmpty()) ? null : results.get(0);
	}
	
	/**
	 * Init the connection to the Cloudant DB
	 * @param config
	 */
	PushServiceCloudantStore(PushConfig config) {
		String SOURCEMETHOD = "PushServiceCloudantStore";
		logger.entering(SOURCEMETHOD);
		
		// When the URL property is empty, the username is passed as the URL to the client instead
		// (see the selection below).
		String cloudantAccount = config.getProperty("mfp.push.db.cloudant.url");
		String cloudantUser = config.getProperty("mfp.push.db.cloudant.username");
		String cloudantPassword = config.getProperty("mfp.push.db.cloudant.password");

		String cloudantSocketTimeout = config.getProperty("mfp.push.db.cloudant.socketTimeout");
		String cloudantConnectionTimeout = config.getProperty("mfp.push.db.cloudant.connectionTimeout");
		String cloudantMaxConnections = config.getProperty("mfp.push.db.cloudant.maxConnections");
		String cloudantSSLAuthentication = config.getProperty("mfp.push.db.cloudant.ssl.authentication");
		String cloudantSSLConfiguration = config.getProperty("mfp.push.db.cloudant.ssl.configuration");
		String cloudantProxyHost = config.getProperty("mfp.push.db.cloudant.proxyHost");
		String cloudantProxyPort = config.getProperty("mfp.push.db.cloudant.proxyPort");
		
		logger.debug(SOURCEMETHOD, "Connecting to cloudant account '" + cloudantAccount + "' with username '" + cloudantUser + "'");
		logger.debug(SOURCEMETHOD, "The connect options are socketTimeout = " + cloudantSocketTimeout + " connectionTimeout = " + cloudantConnectionTimeout + 
					" maxConnections = " + cloudantMaxConnections + " SSLAuthentication = " + cloudantSSLAuthentication + " SSLConfiguration = " +
					cloudantSSLConfiguration + " proxyHost = " + cloudantProxyHost + " proxyPort = " + cloudantProxyPort);

		// Initialize connection parameters
		ConnectOptions connectOptions = new ConnectOptions();
		// Each option is applied only when its property is non-empty. Integer.parseInt throws
		// NumberFormatException on non-numeric text, which aborts construction.
		if(isPropertySet(cloudantSocketTimeout)) {
			connectOptions.setSocketTimeout(Integer.parseInt(cloudantSocketTimeout));
		}
		if(isPropertySet(cloudantConnectionTimeout)) {
			connectOptions.setConnectionTimeout(Integer.parseInt(cloudantConnectionTimeout));
		}
		if(isPropertySet(cloudantMaxConnections)) {
			connectOptions.setMaxConnections(Integer.parseInt(cloudantMaxConnections));
		}
		if(isPropertySet(cloudantSSLAuthentication)) {
			// The property says whether authentication is on, so its inverse is stored.
			// Boolean.parseBoolean is true only for "true" in any case, so "yes" or "1" turn
			// authentication off.
			connectOptions.setSSLAuthenticationDisabled(!Boolean.parseBoolean(cloudantSSLAuthentication));
		}
		// Whenever the options report authentication enabled, a socket factory is installed; a
		// non-empty SSL configuration property is passed to the factory helper, otherwise null.
		if(!connectOptions.isSSLAuthenticationDisabled()) {
			connectOptions.setAuthenticatedModeSSLSocketFactory(HttpsUtil.getNormalSSLFactory(isPropertySet(cloudantSSLConfiguration) ? cloudantSSLConfiguration : null));
		}
		if (isPropertySet(cloudantProxyHost)) {
			connectOptions.setProxyHost(cloudantProxyHost);
		}
		if (isPropertySet(cloudantProxyPort)) {
			connectOptions.setProxyPort(Integer.parseInt(cloudantProxyPort));
		}
		
		String url;
		 if(isPropertySet(cloudantAccount))
	    {	
		 	url = cloudantAccount;
	    }
	    else
	    {	
	    	url = cloudantUser;
	    }
		// In unit test mode no connection to Cloudant is made
		String unitTestMode = config.getProperty("mfp.push.db.cloudant.unittestmode");
		// Only the exact lowercase "true" enables unit test mode. The constructor then returns
		// before creating the client, so client, db, gson, docVersion and cloudantPath all stay
		// null.
		if(isPropertySet(unitTestMode) && "true".equals(unitTestMode)) {
			return;
		}
		// Goes through the protected factory so a subclass can supply its own client.
		client = createCloudantInstance(url, cloudantUser, cloudantPassword, connectOptions); 

		docVersion = config.getProperty("mfp.push.db.cloudant.doc.version");
		logger.debug(SOURCEMETHOD, "The doc version is " + docVersion);

		String currentDbName = config.getProperty("mfp.push.db.cloudant.dbName");
		// In BMS mode the configured name is rewritten, e.g. "XMyApp" becomes "myapp_runtime_db".
		// The name must then be non-null and at least one character long, or substring throws.
		if(Utils.isBMSType()) {
			// Drop the first character of the configured name, lowercase the rest and append the suffix
			currentDbName = currentDbName.substring(1).toLowerCase()+ "_"  + DB_NAME_SUFFIX;
		}
		
		// Checked after the BMS rewrite, so the default applies only when no name was configured
		// outside BMS mode.
		if(!isPropertySet(currentDbName)){
			
				currentDbName = DEFAULT_DB_NAME; 
			
		}
		
		cloudantPath = currentDbName;
		logger.debug(SOURCEMETHOD, "The doc version is " + docVersion + " and the cloudant path is " + cloudantPath);
		// The true argument asks the client to create the database if it is missing. cloudantPath
		// must be assigned before this line and before setupIndexes.
		db = client.database(cloudantPath, true);
		// The order matters: the design document is synced before anything queries views, and
		// initSequenceGenerators needs db to be open already.
		setupIndexes();
		setUpGson();
		initSequenceGenerators();
		logger.exiting(SOURCEMETHOD);
	}
	
	/**
	 * Overridable factory for the Cloudant client; the constructor's only path to a connection.
	 */
	protected CloudantClient createCloudantInstance(String url, String cloudantUser, String cloudantPassword, ConnectOptions connectOptions)
	{
		return new CloudantClient(url, cloudantUser, cloudantPassword, connectOptions);
	}
	
	/**
	 * False for null or empty; a string of blanks counts as set.
	 */
	private boolean isPropertySet(String value)
	{
		if(value==null||value.isEmpty())
			return false;
		return true;
	}
	
	
	@Override
	public void create(final PushResource entity) {
		
		prepareForCreate(entity);
		Response response = db.post(entity);
		String error = response.getError();
		if(error != null) {
			throw new PushWorksDataStoreException(error);
		}
	}

	
	@Override
	public PushResource createAndGetEntity(final PushResource entity) {
		
		prepareForCreate(entity);
		Response response = db.post(entity);
		String error = response.getError();
		if(error != null) {
			throw new PushWorksDataStoreException(error);
		}
		entity.setDocId(response.getId());
		entity.setDocRev(response.getRev());
		return entity;
	}

	@Override
	public <T> T update(T entity, T existing) {
		prepareForUpdate((PushResource) entity, (PushResource) existing);
		Response response = db.update(entity);
		String error = response.getError();
		if(error != null) {
			throw new PushWorksDataStoreException(error);
		}
		return entity;
	}

	@Override
	<T> List<T> update(List<T> entities) {
		List<Response> responses = db.bulk(entities);
		for (Response response : responses) {
			String error = response.getError();
			if(error != null) {
				throw new PushWorksDataStoreException(error);
			}
		}
		return entities;
	}

	@Override
	void delete(final PushResource entity) {
		db.remove(entity.getDocId(), entity.getDocRev());
	}

	@Override
	void delete(List<? extends PushResource> entities) {
		for (PushResource entity : entities) {
			entity.setDeleted(true);
		}
		List<Response> responses = db.bulk(entities);
		for (Response response : responses) {
			String error = response.getError();
			if(error != null) {
				throw new PushWorksDataStoreException(error);
			}
		}

	}
	
	@Override
	void clear() {
	}

	@Override
	void destroy() {
		client.shutdown();
	}
	
	/**
	 * Create Map Reduce functions
	 */
	private void setupIndexes() {
		final String sourceMethod ="setupIndexes";
		logger.entering(sourceMethod);	
		//Validating the existence and version of design document. This will create the new design docs, update the existing one or do nothing.
	     CloudantDesignDocSyncronizer cdd= new CloudantDesignDocSyncronizer(client,cloudantPath);
	     // Creates, updates or leaves the design document unchanged, as the syncer decides from
	     // its version.
	     cdd.updateToLatestDesign();
		logger.exiting(sourceMethod);		
	}
	
	/**
	 * gson is the instance handed to each query builder; the client gets its own default
	 * GsonBuilder.
	 */
	private void setUpGson() {


		gson = new GsonBuilder().create();
		
		GsonBuilder gsonBuilder = new GsonBuilder();
		client.setGsonBuilder(gsonBuilder);
	}

	@Override
	public <F> PushServiceQueryBuilder<F> queryBuilder(Class<F> findType) {
		return new PushServiceCloudantQueryBuilder<F>(gson).find(findType);
	}
	
	/**
	 * Characters with meaning in Lucene query syntax; replaceEach swaps each one for the entry at
	 * the same index in the next array, so both arrays must stay the same length and order (19
	 * entries each).
	 */
	protected static final String[] CLOUDANT_ESCAPED_SEARCH_CHARS = new String[]{"+", "-", "&", "|", "!", "(", ")", "{", "}", "[", "]", "^", "\"", "~", "*", "?", ":", "\\", "/"};
	/**
	 * The escaped forms. replaceEach makes a single pass, so the backslash added for one character
	 * is not escaped again: "a:b" becomes "a\:b".
	 */
	protected static final String[] CLOUDANT_ESCAPED_SEARCH_CHARS_TO_REPLACE = new String[]{"\\+", "\\-", "\\&", "\\|", "\\!", "\\(", "\\)", "\\{", "\\}", "\\[", "\\]", "\\^", "\\\"", "\\~", "\\*", "\\?", "\\:", "\\\\", "\\/"};
	
	/**
	 * Lucene query templates: the first %s is the index field and the second is the escaped value.
	 * For example, EQUAL_STRING with field tagName and value sale+1 gives (tagName:"sale\+1").
	 * LESS_THAN uses "}" to exclude the upper bound, while LESS_THAN_EQUAL uses "]" to include it.
	 */
	public enum IndexOperator {
		EQUAL_STRING("(%s:\"%s\")"), EQUAL_NUMBER_BOOLEAN("(%s:%s)"), LESS_THAN("(%s:[-Infinity TO %s})"), LESS_THAN_EQUAL("(%s:[-Infinity TO %s])"), GREATER_THAN("(%s:{%s TO Infinity])"), GREATER_THAN_EQUAL("(%s:[%s TO Infinity])"), LIKE("(%s:/.*%s.*/)"), SUB_STRING("(%s:%s*)");
		
		private String formatStr;
		
		IndexOperator(String formatStr){
			this.formatStr = formatStr;
		}
		
		/**
		 * Escapes the value before formatting, so user text cannot add operators to the query. The
		 * field name is inserted unescaped.
		 */
		public String getFormatString(String indexName, String val){
			String encodedVal = StringUtils.replaceEach(val, CLOUDANT_ESCAPED_SEARCH_CHARS, CLOUDANT_ESCAPED_SEARCH_CHARS_TO_REPLACE);
			return String.format(formatStr, indexName, encodedVal);
		}
	}
	
	/**
	 * Joins terms in buildQueryString; the enum name itself is written into the query text.
	 */
	public enum CombinationOperator{ AND, OR }
	
	/**
	 * One term of a search query: either a ready-made query string or a field, operator and value
	 * to format. When the raw string is set, it wins.
	 */
	public static class CloudantQueryIndexOperation {
		private String indexField;
		private String val;
		private IndexOperator operation;
		private String queryString = null;
		
		public CloudantQueryIndexOperation(String indexField, IndexOperator operation, String val)
		{
			this.indexField = indexField;
			this.val = val;
			this.operation = operation;
		}
		
		public CloudantQueryIndexOperation(String queryString)
		{
			this.queryString = queryString;
		}
		
		public String getQueryString(){
			// A term built with the one-argument constructor returns its raw text; one built with
			// the three-argument constructor is formatted on each call.
			if(queryString != null)
			{
				return queryString;
			}
			else
			{
				return this.operation.getFormatString(indexField, val);
			}
		}
	}
	
	/**
	 * Joins terms with the operator and wraps them in parentheses only when there are two or more.
	 * For example, terms A, B and C with AND give "(A AND B AND C)"; a single term gives "A"; an
	 * empty list gives "".
	 */
	public static String buildQueryString(List<CloudantQueryIndexOperation> queryVals, CombinationOperator combinationOperator)
	{
		String operatorString = " " +  combinationOperator + " ";
		
		StringBuilder sb = new StringBuilder();
		if(queryVals.size() > 1)
		{
			sb.append("(");
			for(int i = 0; i < queryVals.size() - 1; i++)
			{
				sb.append(queryVals.get(i).getQueryString() + operatorString);
			}
		}
		if(queryVals.size() > 0)
		{
			sb.append(queryVals.get(queryVals.size() - 1).getQueryString());
		}
		if(queryVals.size() > 1)
		{
			sb.append(")");
		}
		
		return sb.toString();
	}
	
	
	/**
	 * One search page: the documents, plus the bookmark that points to the page after it.
	 */
	private static class CloudantSearchResult<S>{
		private List<S> resList;
		private String bookmark;
		
		public CloudantSearchResult(List<S> resList, String bookmark) {
			this.resList = resList;
			this.bookmark = bookmark;
		}
		
		public List<S> getResList() {
			return resList;
		}
		
		public String getBookmark() {
			return bookmark;
		}
	}
	
	/**
	 * Runs one search request. A null bookmark starts at the first page. includeDocs(true) is
	 * needed because the documents are read from each row and deserialized into resClass.
	 */
	private <S> CloudantSearchResult<S> queryIndexWithBookmarkAndLimit(String queryString, String bookmark, int limit, Class<S> resClass){
		Search search = db.search(DESIGN_DOC_NAME + "/" + SEARCH_BY_FIELDS);
		if(bookmark != null) {
			search = search.bookmark(bookmark);
		}
		// The sort value is the quoted field with a type suffix, "_id<string>", which sorts on _id
		// as a string.
		SearchResult<S> res = search.sort("\"" + _ID + "<string>\"").limit(limit).includeDocs(true).querySearchResult(queryString, resClass);
		List<S> resList = new ArrayList<S>();
		for(SearchResult<S>.SearchResultRows row : res.getRows()) {
			resList.add(row.getDoc());
		}
		return new CloudantSearchResult<S>(resList, res.getBookmark());
	}
	
	/**
	 * Gathers pages of 200 while the last page was full and fewer than limit documents are held.
	 * For example, with limit 450 it fetches 200, then 400, then 600, and stops; the result can
	 * therefore exceed limit, and getResult trims it. A total that is an exact multiple of 200
	 * costs one extra, empty request.
	 */
	private <S> List<S> queryIndex(String queryString, Class<S> resClass, int limit){
		CloudantSearchResult<S> res = queryIndexWithBookmarkAndLimit(queryString, null, CLOUDANT_RESULT_LIMIT, resClass);
		List<S> resList = res.getResList();
		while(res.getResList().size() == CLOUDANT_RESULT_LIMIT && resList.size() < limit){
		    res = queryIndexWithBookmarkAndLimit(queryString, res.getBookmark(), CLOUDANT_RESULT_LIMIT, resClass);
		    resList.addAll(res.getResList());
		}
		return resList;
	}
	
	//helper for key value pair in search result <K, V>
	private static class CloudantStatsQueryResult {
		private CloudantStatsObject value;

		public CloudantStatsObject getValue() {
			return value;
		}
	}
	//helper for webhook result
	private static class PushWebhookQueryResult {
		private PushWebhook value;

		public PushWebhook getValue() {
			return value;
		}
	}
	//helper for values in a cloudant reduce result
	public static class CloudantStatsObject {
		private double sum;
		private double count;
		private double min;
		private double max;
		private double sumsqr;
		
		public double getSum() {
			return sum;
		}
		
		public double getCount() {
			return count;
		}
		
		public double getMin() {
			return min;
		}
		
		public double getMax() {
			return max;
		}
		
		public double getSumSqr() {
			return sumsqr;
		}
		
	}

	@Override
	public CloudantStatsObject getTagStats(String appId, String tagName) {
		
		JsonArray startKey = new JsonArray();
		startKey.add( new JsonPrimitive("PushSubscription") );
		startKey.add( new JsonPrimitive(appId) );
		startKey.add( new JsonPrimitive(tagName) );
		
		JsonArray endKey = new JsonArray();
		endKey.add( new JsonPrimitive("PushSubscription") );
		endKey.add( new JsonPrimitive(appId) );
		endKey.add( new JsonPrimitive(tagName) );
		endKey.add( new JsonPrimitive("{}") );
		
		List<CloudantStatsQueryResult> statsList = db.view(DESIGN_DOC_NAME + "/"+MAP_SUBSCRIPTIONS).groupLevel(3).startKey(startKey).endKey(endKey).query(CloudantStatsQueryResult.class);
		if(statsList.size()==0) {
			CloudantStatsObject cso = new CloudantStatsObject();
			cso.count=0;
			return cso;
		}
		
		return statsList.get(0).getValue();			
		
	}
	
	@Override
	public CloudantStatsObject getPlatformStats(String appId, Platform platform) {
		JsonArray startKey = new JsonArray();
		startKey.add( new JsonPrimitive("PushDevice") );
		startKey.add( new JsonPrimitive(appId) );
		startKey.add( new JsonPrimitive(platform.name()) );
		
		JsonArray endKey = new JsonArray();
		endKey.add( new JsonPrimitive("PushDevice") );
		endKey.add( new JsonPrimitive(appId) );
		endKey.add( new JsonPrimitive(platform.name()) );
		endKey.add( new JsonPrimitive("{}") );
		
		List<CloudantStatsQueryResult> statsList = db.view(DESIGN_DOC_NAME + "/"+MAP_DEVICES).groupLevel(3).startKey(startKey).endKey(endKey).query(CloudantStatsQueryResult.class);//returns object with all stats of values in the column
		if(statsList.size()==0){
			CloudantStatsObject cso = new CloudantStatsObject();
			cso.count=0;
			return cso;
		}
		return statsList.get(0).getValue();	
	
	}

	@Override
	public List<NotificationDevice> getNotificationDevices(String appId, String tagName, long startId, long endId) {

		JsonArray startKey = new JsonArray();
		startKey.add(new JsonPrimitive("PushSubscription"));
		startKey.add(new JsonPrimitive(appId));
		startKey.add(new JsonPrimitive(tagName));
		startKey.add(new JsonPrimitive(startId));

		JsonArray endKey = new JsonArray();
		endKey.add( new JsonPrimitive("PushSubscription"));
		endKey.add( new JsonPrimitive(appId));
		endKey.add( new JsonPrimitive(tagName));
		endKey.add( new JsonPrimitive(endId));

		List<PushSubscription> subscriptions = db.view(DESIGN_DOC_NAME + "/"+ MAP_SUBSCRIPTIONS).startKey(startKey).endKey(endKey).reduce(false).includeDocs(true).query(PushSubscription.class);
		ArrayList<NotificationDevice> notificationDevices = new ArrayList<NotificationDevice>();
		for (PushSubscription subscription : subscriptions) {
			notificationDevices.add( createNotificationDevice(subscription) );
		}
		
		return notificationDevices;
	}
	
	@Override
	public List<NotificationDevice> getNotificationDevices(String appId, Platform platform, long startId, long endId) {

		JsonArray startKey = new JsonArray();
		startKey.add(new JsonPrimitive("PushDevice"));
		startKey.add(new JsonPrimitive(appId));
		startKey.add(new JsonPrimitive(platform.name()));
		startKey.add(new JsonPrimitive(startId));

		JsonArray endKey = new JsonArray();
		endKey.add( new JsonPrimitive("PushDevice"));
		endKey.add( new JsonPrimitive(appId));
		endKey.add( new JsonPrimitive(platform.name()));
		endKey.add( new JsonPrimitive(endId));
		
		List<PushDevice> devices = db.view(DESIGN_DOC_NAME + "/"+ MAP_DEVICES).startKey(startKey).endKey(endKey).reduce(false).includeDocs(true).query(PushDevice.class);
		ArrayList<NotificationDevice> notificationDevices = new ArrayList<NotificationDevice>();
		for (PushDevice device : devices) {
			if (device.getStatus()==0)
				notificationDevices.add( createNotificationDevice(device) );
		}
		
		return notificationDevices;
	}

	@Override
	<F> List<F> getResult(PushServiceQuery<F> pushServiceQuery) {
		return getResult(pushServiceQuery, pushServiceQuery.offset(), pushServiceQuery.size());
	}

	@SuppressWarnings("unchecked")
	@Override
	<F> List<F> getResult(PushServiceQuery<F> pushServiceQuery, long _offset, int size) {
		final String sourceMethod = "getResult";
		int offset = (int)_offset;
		int limit = Integer.MAX_VALUE;
		if(size>0) {
		    limit = offset + size;		
		}
		List<F> results = null;
		Set<String> params = pushServiceQuery.params().keySet();

		// Without user, device, tag or platform parameters, the search returns the query's own
		// type. With any of them, results are NotificationDevice objects cast to List<F>, so the
		// caller's type must then be NotificationDevice.
		if (!params.contains("userIds")&&!params.contains("deviceIds")&&!params.contains("tagNames")&&!params.contains("platforms")){
			try {
				results = queryIndex(pushServiceQuery.selector(), pushServiceQuery.find(), limit);
			} catch (CouchDbException e) {
				// Search failures are logged and rethrown as PushWorksException under the same
				// message key.
				logger.error(e, sourceMethod, "logger.cloudantStoreException", e.getLocalizedMessage());
				throw new PushWorksException("logger.cloudantStoreException", new Object[] { e.getLocalizedMessage() });
			}
		}
		else{
				try {
					// Tag queries search subscription documents, so each result carries its tag
					// name; other targeted queries search device documents.
					if (params.contains("tagNames")){
						List<PushSubscription> pushSubscriptions = queryIndex(pushServiceQuery.selector(), PushSubscription.class, limit);
						List<NotificationDevice> notificationDevices = new ArrayList<NotificationDevice>();
						for(PushSubscription pushSubscription : pushSubscriptions){
							NotificationDevice notificationDevice = PushServiceCloudantStore.createNotificationDevice(pushSubscription);
							notificationDevices.add(notificationDevice);
						}
						results = (List<F>) notificationDevices;
					}
					else{
						List<PushDevice> pushDevices  = queryIndex(pushServiceQuery.selector(), PushDevice.class, limit);
						List<NotificationDevice> notificationDevices = new ArrayList<NotificationDevice>();
						for(PushDevice pushDevice : pushDevices){
							NotificationDevice notificationDevice = PushServiceCloudantStore.createNotificationDevice(pushDevice);
							notificationDevices.add(notificationDevice);
						}
						results = (List<F>) notificationDevices;
					}
				} catch (CouchDbException e) {
					logger.error(e, sourceMethod, "logger.cloudantStoreException", e.getLocalizedMessage());
					throw new PushWorksException("logger.cloudantStoreException", new Object[] { e.getLocalizedMessage() });
				}
		}
		/*
		 * Pagination is applied in memory: all items up to the limit are fetched and
		 * then the requested page is returned.
		 */
		
		if( ( size>0 || offset>0) ) {
			logger.debug(sourceMethod, "Fetch the cloudant db with size = " + size + " and offset " + offset);
			int fromIndex = Math.min(offset, results.size());
			int toIndex = (size>0) ? offset + size : results.size();
			if(toIndex > results.size()) toIndex = results.size();
			if(toIndex < fromIndex) toIndex = fromIndex;
			results = results.subList(fromIndex,toIndex);
		}
		
		return results;
	}

	

	

	/**
	 * Builds the send target from the subscription's embedded device plus the tag name; a null
	 * device id becomes 0. A subscription without an embedded device causes a
	 * NullPointerException.
	 */
	private static NotificationDevice createNotificationDevice(PushSubscription subscription) {
		
		PushDevice device = subscription.getDevice();
		long id = device.getId()!=null ? device.getId() : 0;
		String applicationId = device.getApplicationId();
		String token = device.getToken();
		Platform platform = device.getPlatform();
		String key = device.getKey();
		String phoneNumber = device.getPhoneNumber();
		String tagName = subscription.getTagName();
		return new NotificationDevice(id, applicationId, token, platform, key, tagName, phoneNumber);
	}
	
	/**
	 * Same as the subscription variant but without a tag; a null id becomes 0.
	 */
	private static NotificationDevice createNotificationDevice(PushDevice device) {
		
		long id = device.getId()!=null ? device.getId() : 0;
		String applicationId = device.getApplicationId();
		String token = device.getToken();
		String phoneNumber = device.getPhoneNumber();
		Platform platform = device.getPlatform();
		String key = device.getKey();
		return new NotificationDevice(id, applicationId, token, platform, key, phoneNumber);
	}

	@Override
	<F> Long getNumRows(PushServiceQuery<F> query) {
		String countField = query.count();
		
		// The search index stores the document id as _id, so a count on "id" is mapped to that
		// field.
		if(countField != null && countField.equals("id")){
			countField="_id";
		}
		Class<F> selectorClass = query.find();
		// The platform parameter is optional; null sends a device user count to the branch that
		// covers all platforms.
		Platform p = (Platform)query.params().get("platform");
		if(selectorClass.equals(PushSubscription.class) && "userId".equals(countField))
		{
			logger.debug("getNumRows()", "Count for tagName "+ (String)query.params().get("tagName"));
			JsonArray startKey = new JsonArray();
			startKey.add( new JsonPrimitive("PushSubscription") );
			startKey.add( new JsonPrimitive((String)query.params().get("tagName")));
			// A null start key and an empty object as end key bracket every possible user value,
			// because in view collation null sorts first and objects sort last.
			startKey.add( JsonNull.INSTANCE);
			
			JsonArray endKey = new JsonArray();
			endKey.add( new JsonPrimitive("PushSubscription") );
			endKey.add( new JsonPrimitive((String)query.params().get("tagName")));
			endKey.add(new JsonObject());

			View v = db.view(DESIGN_DOC_NAME + "/" + MAP_USERID_SUBSCRIPTIONS);
			// groupLevel(3) gives one row per [type, tagName, userId], so a user subscribed from
			// several devices is counted once.
			List<JsonObject> groupedList = v.startKey(startKey).endKey(endKey).reduce(true).groupLevel(3).query(JsonObject.class);
			long numUsersOfTag = Long.valueOf(groupedList.size());
			logger.debug("getNumRows", "The number of users for the tag "+ (String)query.params().get("tagName") + " is "+ numUsersOfTag);
			return numUsersOfTag;
		}
		else if(selectorClass.equals(PushDevice.class) && "userId".equals(countField) && p != null)
		{
			logger.debug("getNumRows()", "User Count for applicationId "+ (String)query.params().get("applicationId") + " platform is " + (p != null ? p.name():"no platform"));
			JsonArray startKey = new JsonArray();
			startKey.add( new JsonPrimitive("PushDevice") );
			startKey.add( new JsonPrimitive((String)query.params().get("applicationId")));
			startKey.add( new JsonPrimitive(p.name()));
			startKey.add( JsonNull.INSTANCE);
			
			JsonArray endKey = new JsonArray();
			endKey.add( new JsonPrimitive("PushDevice") );
			endKey.add( new JsonPrimitive((String)query.params().get("applicationId")));
			endKey.add( new JsonPrimitive(p.name()));
			endKey.add(new JsonObject());

			View v = db.view(DESIGN_DOC_NAME + "/" + MAP_USERID_DEVICES_BY_PLATFORM);
			// The platform view has one more key element, so grouping is at level 4 to keep one
			// row per user.
			List<JsonObject> groupedList = v.startKey(startKey).endKey(endKey).reduce(true).groupLevel(4).query(JsonObject.class);
			long numUserOApp = Long.valueOf(groupedList.size());
			logger.debug("getNumRows", "The number of users for the application "+ (String)query.params().get("applicationId") + " is "+ numUserOApp);
			return numUserOApp;
		}
		else if(selectorClass.equals(PushDevice.class) && "userId".equals(countField))
		{
			logger.debug("getNumRows()", "User Count for applicationId "+ (String)query.params().get("applicationId") + " platform is " + (p != null ? p.name():"no platform"));
			JsonArray startKey = new JsonArray();
			startKey.add( new JsonPrimitive("PushDevice") );
			startKey.add( new JsonPrimitive((String)query.params().get("applicationId")));
			startKey.add( JsonNull.INSTANCE);
			
			JsonArray endKey = new JsonArray();
			endKey.add( new JsonPrimitive("PushDevice") );
			endKey.add( new JsonPrimitive((String)query.params().get("applicationId")));
			endKey.add( new JsonObject());
			endKey.add( new JsonObject());

			View v = db.view(DESIGN_DOC_NAME + "/" + MAP_USERID_DEVICES);
			List<JsonObject> groupedList = v.startKey(startKey).endKey(endKey).reduce(true).groupLevel(3).query(JsonObject.class);
			long numUserOApp = Long.valueOf(groupedList.size());
			logger.debug("getNumRows", "The number of users for the application "+ (String)query.params().get("applicationId") + " is "+ numUserOApp);
			return numUserOApp;
		}
		else{
			Search search = db.search(DESIGN_DOC_NAME + "/" + SEARCH_BY_FIELDS);
			
			// includeDocs(false) with limit(1) keeps the response small; only the total row count
			// is used.
			SearchResult<F> res = search.sort("\"" + _ID + "<string>\"").limit(1).includeDocs(false).querySearchResult(query.selector(), query.find());
			long numRows = res.getTotalRows();
			logger.debug("getNumRows","The number of rows is " + numRows);
			return numRows;
		}
	}

	/**
	 * Counts search matches per distinct value of groupField. At most 200 groups are returned,
	 * each with one row; the map holds each group's value and its total match count. isNumber
	 * tells the search whether the field is numeric.
	 */
	public Map<String, Long> queryIndexGroupedCount(String queryString, String groupField, boolean isNumber){
		Search search = db.search(DESIGN_DOC_NAME + "/" + SEARCH_BY_FIELDS);
		SearchResult<CloudantViewQueryResult> res = search.groupLimit(CLOUDANT_RESULT_LIMIT).groupField(groupField, isNumber).includeDocs(false).limit(1).querySearchResult(queryString, CloudantViewQueryResult.class);
		List<SearchResult<CloudantViewQueryResult>.SearchResultGroups> srg = res.getGroups();
		Map<String, Long> resMap = new HashMap<String, Long>();
		for(SearchResult<CloudantViewQueryResult>.SearchResultGroups group : srg){
			resMap.put(group.getBy(), group.getTotalRows());
		}
		return resMap;
	}
	
	@SuppressWarnings("unused")
	private static class CloudantViewQueryResult {
		private JsonElement value;//different view could return different value type: object, count, etc.. need to use JsonElement.
		
		public JsonElement getValue() {
			return value;
		}
	}

	@Override
	boolean supportsAutoCascade() {
		return false;
	}
	
	@Override
	void prepareForUpdate(final PushResource resource, final PushResource existing) {
		super.prepareForUpdate(resource, existing);
		resource.setDocId(existing.getDocId());
		resource.setDocRev(existing.getDocRev());
	}

	@Override
	void prepareForCreate(final PushResource resource) {
		super.prepareForCreate(resource);
		if (resource instanceof PushDevice){
			PushDevice device = (PushDevice)resource;
			device.setId(getNextIdInPushDeviceSequence());
		}
		resource.setMfpfversion(docVersion);
	}

	@Override
	PredicateBuilder createApplicationPredicateBuilder(ANDSearchFilter searchFilter) {
		return new ApplicationPredicateCloudantBuilder(searchFilter);
	}

	@Override
	PredicateBuilder createDevicePredicateBuilder(ANDSearchFilter searchFilter) {
		return new DevicePredicateCloudantBuilder(searchFilter);
	}

	@Override
	public PredicateBuilder createTagPredicateBuilder(ANDSearchFilter searchFilter) {
		return new TagPredicateCloudantBuilder(searchFilter);
	}
	
	@Override
	public PredicateBuilder createSubscriptionPredicateBuilder(ANDSearchFilter searchFilter) {
		return new SubscriptionPredicateCloudantBuilder(searchFilter);
	}

	/**
	 * Fixed _id of the single document that holds the next device id.
	 */
	private static final String PUSH_DEVICE_SEQUENCE_GENERATOR_ID = "pushdevice_sequence_generator";
	
	/**
	 * Creates the sequence document, starting at 1, when it is absent. Two instances starting at
	 * once can both see it missing; the loser's conflict is swallowed, and the winner's starting
	 * value stands.
	 */
	private void initSequenceGenerators()
	{
		if(!db.contains(PUSH_DEVICE_SEQUENCE_GENERATOR_ID))
		{
			try{
				logger.debug("initSequenceGenerators()", "Create the device sequence generator");
				db.save(new PushDeviceSequence(1L));
			}
			catch(DocumentConflictException e)
			{
				//this happens if there's a concurrent request by another instance of mfp to create the sequence generator
				//in this case we want to continue so just catch the exception 
			}
		}
	}
	
	/**
	 * Optimistic counter: reads the document, takes its current value, and writes back the value
	 * plus one under the revision just read. A concurrent writer makes the update conflict, and
	 * the loop reads again. For example, if the document holds 7, the call returns 7 and the
	 * stored value becomes 8.
	 */
	private long getNextIdInPushDeviceSequence()
	{
		int attempCount = 1;
		long nextSequence;
		
		do 
		{
			//get the push device document
			PushDeviceSequence pushDeviceSequence = db.find(PushDeviceSequence.class, PUSH_DEVICE_SEQUENCE_GENERATOR_ID);
			nextSequence = pushDeviceSequence.getNextValue();
			//attempt to update and return the sequence. if a conflict error occurs then retry up to maximum number of attempts.
			try{
				// The value is returned only after this write succeeds, so two callers cannot both
				// be handed the same number.
				db.update(pushDeviceSequence);
				if (logger.isDebugEnabled())
					logger.debug("getNextIdInPushDeviceSequence()", "The next sequence number is "+ String.valueOf(nextSequence));
				return nextSequence;
			}
			catch(DocumentConflictException e){
				//a conflict indicates an update attempt was made to an outdated version of the sequence document
				logger.debug("getNextIdInPushDeviceSequence()","Attempt to update device sequence failed. Attempt num "+ String.valueOf(attempCount)+" Exception is "+e.getLocalizedMessage());
				//do nothing and the attempt count will increment, attempt to retrieve the doc again
				attempCount++;
			}
			catch(Exception e){
				attempCount++;
				//log the unexpected error and attempt to retrieve the doc again
				logger.error(e, "getNextIdInPushDeviceSequence()", "logger.cloudantStoreException",attempCount);
				}
			}
		while(attempCount <= 3);
		
		//if every attempt fails then no sequence value was persisted, so none can be handed out
		throw new PushWorksDataStoreException("Unable to update the device sequence after " + String.valueOf(attempCount - 1) + " attempts");
	}
	
	/**
	 * The stored form of the counter: _id is fixed, and _rev is filled by find and sent back by
	 * update for the revision check.
	 */
	private class PushDeviceSequence {
		private String _id = PUSH_DEVICE_SEQUENCE_GENERATOR_ID;
		@SuppressWarnings("unused")
		private String _rev;
		
		private long nextValue;
		
		public PushDeviceSequence(){}
		
		public PushDeviceSequence(long startValue)
		{
			this.nextValue = startValue;
		}

		/**
		 * Post-increment: returns the value read, and leaves the object holding the next value to
		 * be written.
		 */
		public long getNextValue() {
			return this.nextValue++;
		}
	}

	@Override
	public PushResource getById(Class<? extends PushResource> entityClass, String subscriptionId) {
		try{
			return db.find(entityClass, subscriptionId);
		}
		catch(NoDocumentException e)
		{
			//the underlying cloudant API throws an exception if the document wasn't found
			//so catch that and return null to match the behavior of other repository methods.
			return null;
		}
	}

	@Override
	public List<? extends PushResource> createAndGetEntities(List<? extends PushResource> entities) {

		for (PushResource pushResource : entities) {
			prepareForCreate(pushResource);
		}
		List<Response> responses = db.bulk(entities);
		Iterator<Response> responseIterator = responses.iterator();
		Iterator<? extends PushResource> entityIterator = entities.iterator();
		while (responseIterator.hasNext() && entityIterator.hasNext()) {
			Response response = responseIterator.next();
			PushResource entity = entityIterator.next();
			String error = response.getError();
			if (error != null) {
				entityIterator.remove();
				continue;
			}
			entity.setDocId(response.getId());
			entity.setDocRev(response.getRev());
		}
		return entities;
	}

	@Override
	public List<PushSubscription> getExistingSubscriptions(String appId, List<PushSubscription> subscriptions, PushDevice pushDevice) {
		JsonArray keysJSON = new JsonArray();
		for (PushSubscription subscription : subscriptions) {
			JsonArray tagKey = new JsonArray();
			tagKey.add( new JsonPrimitive("PushSubscription") );
			tagKey.add( new JsonPrimitive(appId) );
			tagKey.add( new JsonPrimitive(subscription.getTagName()) );
			tagKey.add( new JsonPrimitive(pushDevice.getId()) );
			keysJSON.add(tagKey);
		}

		List<PushSubscription> existingSubscriptions = db.view(DESIGN_DOC_NAME + "/"+MAP_SUBSCRIPTIONS).keys(keysJSON).reduce(false).includeDocs(true).query(PushSubscription.class);
		logger.debug("getExistingSubscriptions()","Number of existing subscriptions " + existingSubscriptions.size());
		return existingSubscriptions;

	}
	
	/**
	 * count the devices of an application that match the given device ids
	 * @param applicationId
	 * @param devices
	 * @return
	 */
	@Override
	public CloudantStatsObject getDeviceStats(String applicationId, List<String> devices) {
		
		JsonArray keysArr = new JsonArray();
		
		//drop null entries from the devices list
		devices.removeAll(Collections.singleton(null));
		
		for(String deviceId : devices) {
			JsonArray key = new JsonArray();
			key.add(new JsonPrimitive("PushDevice") );
			key.add( new JsonPrimitive(applicationId) );
			key.add( new JsonPrimitive(deviceId) );
			keysArr.add(key);
		}
		List<CloudantStatsQueryResult> statsList = db.view(DESIGN_DOC_NAME + "/"+MAP_DEVICEID_VIEW).group(true).keys(keysArr).query(CloudantStatsQueryResult.class);
		if(statsList.size()==0){
			CloudantStatsObject cso = new CloudantStatsObject();
			cso.count=0;
			return cso;
		}
		else {
			CloudantStatsObject cso = new CloudantStatsObject();
			cso.count=statsList.size();
			return cso;
		}
	}

	@Override
	public List<NotificationDevice> getNotificationDevices(String applicationId, List<String> devices) {
		JsonArray keyArr = new JsonArray();
		for(String deviceId : devices) {
			JsonArray deviceKey = new JsonArray();
			deviceKey.add(new JsonPrimitive("PushDevice"));
			deviceKey.add(new JsonPrimitive(applicationId) );
			deviceKey.add(new JsonPrimitive(deviceId) );
			keyArr.add(deviceKey);
		}
		List<PushDevice> devicesList = db.view(DESIGN_DOC_NAME + "/"+ MAP_DEVICEID_VIEW).keys(keyArr).reduce(false).includeDocs(true).query(PushDevice.class);
		
		ArrayList<NotificationDevice> notificationDevices = new ArrayList<NotificationDevice>();
		for (PushDevice device : devicesList) {
			if (device.getStatus()==0) {
				logger.debug("getnotificationdevices","device is added " + device.getDeviceId());
				notificationDevices.add( createNotificationDevice(device) );
			}
		}
		
		return notificationDevices;
	}
	/**
	 * count the users of an application that match the given user ids
	 * @param applicationId
	 * @param userIds
	 * @return
	 */
	
	public CloudantStatsObject getUserStats(String applicationId, List<String> userIds) {
		
		JsonArray keysArr = new JsonArray();
		
		for(String userId : userIds) {
			JsonArray key = new JsonArray();
			key.add(new JsonPrimitive("PushDevice") );
			key.add( new JsonPrimitive(applicationId) );
			key.add( new JsonPrimitive(userId) );
			keysArr.add(key);
		}
		List<CloudantStatsQueryResult> statsList = db.view(DESIGN_DOC_NAME + "/"+MAP_USERID_VIEW).group(true).keys(keysArr).query(CloudantStatsQueryResult.class);
		if(statsList.size()==0){
			CloudantStatsObject cso = new CloudantStatsObject();
			cso.count=0;
			return cso;
		}
		else {
			CloudantStatsObject cso = new CloudantStatsObject();
			cso.count= statsList.size();
			return cso;
		}
	}
	@Override
	public List<NotificationDevice> getNotificationDevicesByUser(String applicationId, List<String> users) {
		JsonArray keyArr = new JsonArray();
		for(String userId : users) {
			JsonArray deviceKey = new JsonArray();
			deviceKey.add(new JsonPrimitive("PushDevice"));
			deviceKey.add(new JsonPrimitive(applicationId) );
			deviceKey.add(new JsonPrimitive(userId) );
			keyArr.add(deviceKey);
		}
		List<PushDevice> devicesList = db.view(DESIGN_DOC_NAME + "/"+ MAP_USERID_VIEW).keys(keyArr).reduce(false).includeDocs(true).query(PushDevice.class);
		
		ArrayList<NotificationDevice> notificationDevices = new ArrayList<NotificationDevice>();
		for (PushDevice device : devicesList) {
			notificationDevices.add(createNotificationDevice(device));
			
		}
		return notificationDevices;
	}

	@Override
	@SuppressWarnings("unused")
	public PushApplication getApplicationById(final String applicationId) {
		
		JsonArray appIdKey = new JsonArray();
		appIdKey.add( new JsonPrimitive("PushApplication") );
		appIdKey.add( new JsonPrimitive(applicationId) );
		
		int retries = 0;
		CouchDbException couchException = null;
		do{
			try{
				List<PushApplication> results = db.view(DESIGN_DOC_NAME + "/"+MAP_APPID_VIEW).key(appIdKey).reduce(false).includeDocs(true).query(PushApplication.class);
				return (results==null || results.isEmpty()) ? null : results.get(0);
			}
			catch(CouchDbException e){
				logger.debug(e, "getApplicationById()", "A couchdb exception occurred");
				//retry only while the root cause is a connection refused exception
				couchException = e;
				Throwable t = e.getCause();
				// The class comparison is exact, so a subclass of HttpHostConnectException is not
				// retried.
				if (t!= null && t.getClass().equals(HttpHostConnectException.class)){
					logger.debug("getApplicationById()","An exception occurred which could be retried");
					retries++;
					try{
						// Interruption is ignored and the interrupt flag is not restored, so the
						// retries go on.
						Thread.sleep(1000);
					}
					catch(InterruptedException e1){
						//do nothing
					}
				}
				else{
					//if it's some other error then break the loop and throw the exception back to the caller
					break;
				}
			}
		} while(retries<3);
		
		
		//if we get here the query failed; rethrow the last exception
		if (couchException != null)
			throw couchException;
		
		return null;
	}

	
	@Override
	public PushDevice getDeviceById(final String applicationId, final String deviceId) {
		
		JsonArray deviceIdKey = new JsonArray();
		deviceIdKey.add( new JsonPrimitive("PushDevice") );
		deviceIdKey.add( new JsonPrimitive(applicationId) );
		deviceIdKey.add( new JsonPrimitive(deviceId) );
		
		List<PushDevice> results = db.view(DESIGN_DOC_NAME + "/"+MAP_DEVICEID_VIEW).key(deviceIdKey).reduce(false).includeDocs(true).query(PushDevice.class);
		return (results==null || results.isEmpty()) ? null : results.get(0);
		
	}

	/**
	 * A grouped reduce row with its key; every key element is read as a string, which fits the
	 * all-string keys of the tag subscription view.
	 */
	private static class CloudantStatsQueryResultWithKeys {
		private String[] key;
		private CloudantStatsObject value;

		public CloudantStatsObject getValue() {
			return value;
		}

		public String[] getKey() {
			return key;
		}

	}
	@Override
	public void getTagSubscriptionCount(String applicationId, Platform[] platformValues,
			List<PushTagDecorator> pushTagDecoratorList) {
		JsonArray keyArr = new JsonArray();
		for(Platform platform:platformValues){
			for(PushTagDecorator pushTagDecorator:pushTagDecoratorList){
				JsonArray pushTagArr = new JsonArray();
				pushTagArr.add(new JsonPrimitive("PushSubscription"));
				pushTagArr.add(new JsonPrimitive(applicationId) );
				pushTagArr.add(new JsonPrimitive(platform.name()));
				pushTagArr.add(new JsonPrimitive(pushTagDecorator.getName()) );
				keyArr.add(pushTagArr);
			}
		}

		List<CloudantStatsQueryResultWithKeys> results = db.view(DESIGN_DOC_NAME + "/"+TAG_SUBSCRIPTIONS_VIEW).keys(keyArr).reduce(true).group(true).query(CloudantStatsQueryResultWithKeys.class);
		HashMap<String,PushTagDecorator> tagNamePushTagMap = new HashMap<String, PushTagDecorator>();
		for (PushTagDecorator pushTag:pushTagDecoratorList)
			tagNamePushTagMap.put(pushTag.getName(),pushTag);
		for (CloudantStatsQueryResultWithKeys cloudantStatsQueryResultWithKeys:results){
			String[] key = cloudantStatsQueryResultWithKeys.getKey();
			String platformName = key[2];
			String tagName = key[3];
			long count= (long) cloudantStatsQueryResultWithKeys.getValue().getCount();
			tagNamePushTagMap.get(tagName).setSubscriptionCount(Platform.valueOf(platformName),count);
		}
	}
	//return list of apps, and the number of notifications to report for each app
	@Override
	public List<AppNotificationCount> getBillingData(long lastReportedTime, long currentTime) {
		
		List<AppNotificationCount> appNotificationList = new ArrayList<AppNotificationCount>();
		
		try{
			// Keys are plain numbers here, so the range covers timestamps from lastReportedTime to
			// currentTime, both included.
			ViewResult<String,String,Object> apps = db.view(DESIGN_DOC_NAME + "/"+ "billingAppsView").startKey(lastReportedTime).endKey(currentTime).reduce(false).includeDocs(false).queryView(String.class, String.class, Object.class);
			List<String> parsedApps = new ArrayList<String>();
			
			//for every app in the view.... get the number of notifications sent
			List<ViewResult<String,String,Object>.Rows> rows = apps.getRows();
			for (ViewResult<String, String, Object>.Rows rows2 : rows) {
				
				logger.debug("getBillingData()","The value of row is " + rows2.getValue());
				String app = rows2.getValue();
				// Each app is summed only once, however many of its rows fall in the range.
				if (parsedApps.contains(app))
					continue;
				else
					parsedApps.add(app);
				
				//Here we get the sum value for the app from a view that contains entries for one app and one message sent
				JsonArray startKey = new JsonArray();
				startKey.add( new JsonPrimitive(app) );
				startKey.add( new JsonPrimitive(lastReportedTime) );
		        
		        JsonArray endKey = new JsonArray();
		        endKey.add( new JsonPrimitive(app) );
		        endKey.add( new JsonPrimitive(System.currentTimeMillis()) );
		        
		        try{
		        	// The range reduces to a single value, which is read as an int.
		        	int numNotifications = db.view(DESIGN_DOC_NAME + "/"+ "billingView").startKey(startKey).endKey(endKey).queryForInt();
		        	logger.debug("getBillingData()","The number of notifications is "+numNotifications);
		        	appNotificationList.add(new AppNotificationCount(app, numNotifications));
		        }
		        catch(NoDocumentException e){
		        	logger.debug("getBillingData()","No notifications to bill");
		        	//apparently if you query with reduce and group=false, then view throws a no document exception if there are no documents
		        }
			}
			
			return appNotificationList;
		}
		catch(NoDocumentException e){
			//apparently if you query with reduce and group=false, then view throws a no document exception if there are no documents
			return appNotificationList;
		}
		
	}
	
	/**
	 * Fixed _id of the document that holds the last billing report time.
	 */
	private static final String PUSH_LAST_BILLING_REPORTED = "push_last_billing_reported"; 
	
	/**
	 * Stored form of the billing marker; _rev from find lets storeLastBillingReportedTime update
	 * it in place.
	 */
	private class PushLastBillingReportedTime {
		private String _id = PUSH_LAST_BILLING_REPORTED;
		@SuppressWarnings("unused")
		private String _rev;
		
		private long lastBillingReportedTime;
		
		public PushLastBillingReportedTime(){}
		
		public PushLastBillingReportedTime(long lastBillingReportedTime)
		{
			this.lastBillingReportedTime = lastBillingReportedTime;
		}

		public long getLastBillingReportedTime() {
			return this.lastBillingReportedTime;
		}

		public void setLastBillingReportedTime(long lastBillingReportedTime) {
			this.lastBillingReportedTime = lastBillingReportedTime;
		}
	}
	
	@Override
	public long fetchLastBillingReportedTime(){
		try{
		PushLastBillingReportedTime lastBillingTimeDoc = db.find(PushLastBillingReportedTime.class, PUSH_LAST_BILLING_REPORTED);
		return lastBillingTimeDoc.getLastBillingReportedTime();
		}
		catch(NoDocumentException e){
			return -1;
		}
	}
	
	@Override
	public void storeLastBillingReportedTime(long lastBillingReportedTime){
		
		try{
			PushLastBillingReportedTime lastBillingTimeDoc = db.find(PushLastBillingReportedTime.class, PUSH_LAST_BILLING_REPORTED);
			lastBillingTimeDoc.setLastBillingReportedTime(lastBillingReportedTime);
			db.update(lastBillingTimeDoc);
		}
		//if document never existed then we will get an exception
		catch(NoDocumentException e){
			PushLastBillingReportedTime lastBillingTimeDoc = new PushLastBillingReportedTime(lastBillingReportedTime);
			db.post(lastBillingTimeDoc);
		}
	}
	
	@Override
	public boolean isCloudantUp(){
		//try a dummy operation to determine if cloudant is up
		try{
			client.getAllDbs();
			return true;
		}
		catch(Exception e){
			return false;
		}
	}
	
	
	@Override
	public PushWebhook getSingleWebhookResult(String applicationId,String name){
		return this.getSingleResult(this.<PushWebhook> queryBuilder(PushWebhook.class)
				.param("application.name", applicationId)
				.param("name", name)
				.build());
	}
	
	@Override
	public List<PushWebhook> getAllWebhookResult(String applicationId){
		return this.getResult(this.<PushWebhook> queryBuilder(PushWebhook.class)
				.param("application.name", applicationId)
				.build());
	}
}
