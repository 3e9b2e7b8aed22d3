package com.ibm.mfp.push.server.cloudant;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;

import org.lightcouch.DesignDocument;
import org.lightcouch.NoDocumentException;

/**
 * Builds the map functions and search index definitions stored in the push design document.
 */
public class CloudantPushDesignUtils {

	/**
	 * This method returns a Map reduce object based on the statistics values specified.
	 * @param type
	 * @param keys
	 * @param value
	 * @param customReduceFunc
	 * @return the map reduce definition
	 */
	public static DesignDocument.MapReduce buildMapCustomReduce(String type, String[] keys, String value, String customReduceFunc) {
    	// keys must hold at least one name, or keys[0] throws ArrayIndexOutOfBoundsException.
    	StringBuffer keysString = new StringBuffer("[doc." + keys[0]);
    	for (int i=1; i<keys.length; i++) {
    		keysString.append(", doc." + keys[i]);
    	}
    	keysString.append("]");
    	
    	// For type "device", keys {"platform","tag"} and value "seq" this yields: function(doc) {
    	// if (doc.mfpEntityType == "device") { emit([doc.platform, doc.tag], doc.seq);}}.
    	// Arguments are inserted verbatim, so type must not contain a double quote.
    	String mapFunction = String.format("function(doc) { if (doc.%s == \"%s\") { emit(%s, doc.%s);}}", 
				"mfpEntityType", type, keysString, value);
    	
    	// Define the statistics Map reduce views
    	DesignDocument.MapReduce mapReduce = new DesignDocument.MapReduce();
    	mapReduce.setMap(mapFunction);
    	mapReduce.setReduce(customReduceFunc);
    	    	
    	return mapReduce;
	}
	
	/**
	 * This method defines the index functions for a given field(s) names in the design document
	 * @return the index definition
	 */
	public static JsonObject buildIndexObject(Set<String> indexFields){
		// Define the index functions
    	StringBuilder sb = new StringBuilder();
    	sb.append("function(doc) {");
    	// Every document is indexed by _id with faceting, even when indexFields is empty.
    	sb.append("index(\"default\", doc._id, {\"facet\": true});");
    	
    	for (String index: indexFields){
    		sb.append("if (");
    		
    		// Each parent of a dotted field is tested first so the index function does not fail on
    		// a missing parent. For "a.b.c" this gives: if (doc.a && doc.a.b && ((doc.a.b.c) ||
    		// (doc.a.b.c===0))){index("a.b.c", doc.a.b.c);}
    		String[] parts = index.split("\\.");
    		String check = "doc";
    		for (int i=0; i<(parts.length -1); i++){
    			check = check + "."+parts[i];
    			sb.append(check + " && ");
    		}
    		
    		// check for both values to be present, and 0 value 
    		sb.append("((doc."+index+") || (doc."+index+"===0))){");
    		
    		// Add index if the field had been set
    		sb.append("index(\""+index+"\", doc."+index+");");
    		sb.append("}");   		
    	}
    	sb.append("}");
    	
    	JsonObject res = new JsonObject();
    	res.addProperty("index", sb.toString());
    	
    	// Add default analyzer
    	res.addProperty("analyzer", "keyword");
    	
    	return res;
	}
	
	/**
	 * This method returns a Map reduce object based on the statistics values specified.
	 * @param type
	 * @param keys
	 * @param value
	 * @return the map reduce definition using the _stats reduce
	 */
	public static DesignDocument.MapReduce buildMapStatsReduce(String type, String[] keys, String value) {
    	return buildMapCustomReduce(type, keys, value, "_stats");
	}

	/**
	 * This method returns a Map reduce object based only on entities that have an alias (i.e: reduce only those that have "alias" property)
	 * functions for a given type and its properties (keys and values)
	 * @param type
	 * @param keys
	 * @param value
	 * @param customReduceFunc
	 * @return the map reduce definition
	 */
	public static DesignDocument.MapReduce buildMapCustomReduceAliasCheck(String type, String[] keys, String value, String customReduceFunc) {
    	StringBuffer keysString = new StringBuffer("[doc." + keys[0]);
    	for (int i=1; i<keys.length; i++) {
    		keysString.append(", doc." + keys[i]);
    	}
    	keysString.append("]");
    	
    	// -- The map needs to have condition doc.hasOwnProperty('alias') otherwise will be counted too
    	String mapFunction = String.format("function(doc) { if (doc.%s == \"%s\" && doc.hasOwnProperty('alias')) { emit(%s, doc.%s);}}", 
				"mfpEntityType", type, keysString, value);
    	
    	DesignDocument.MapReduce mapReduce = new DesignDocument.MapReduce();
    	mapReduce.setMap(mapFunction);
    	mapReduce.setReduce(customReduceFunc);
    	    	
    	return mapReduce;
	}
	
	/**
	 * Return True if the index exists in the design document
	 * @param dd the design document
	 * @param indexName the index name to check
	 */
	public static boolean isIndexPresent(com.cloudant.client.api.model.DesignDocument dd, String indexName) {
		// A missing document, missing index map or missing name all yield false and never an
		// exception.
		try {
			
			if (dd == null) {
				return false;
			}
		
			// Is indexes created
			JsonObject indexes = dd.getIndexes();
			if (indexes == null){
				return false;
			}
			
			// Is the index created
			JsonElement jsonElement = indexes.get(indexName);
			if (jsonElement == null) {
				return false;
			}

		} catch (NoDocumentException e) {
			return false;
		}

		return true;
	}

	/**
	 * Return True if the view exists in the design document
	 * @param dd
	 * @param viewName
	 */
	public static boolean isViewPresent(com.cloudant.client.api.model.DesignDocument dd, String viewName) {
		// A missing document, missing view map or missing view name all yield false.
		try {
	
			if (dd == null) {
				return false;
			}
		    
			// Is views defined?
			Map<String, DesignDocument.MapReduce> views = dd.getViews();
			if (views == null) {
				return false;
			}
			
			if (! views.containsKey(viewName)) {
				return false;
			}

		} catch (NoDocumentException e) {
			return false;
		}

		return true;
	}

}
