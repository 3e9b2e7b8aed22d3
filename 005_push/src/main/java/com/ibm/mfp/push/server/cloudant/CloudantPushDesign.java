package com.ibm.mfp.push.server.cloudant;

import com.ibm.json.java.JSONObject;

/**
 * This class holds Json documents that define Cloudant indexes and views that
 * are used for accessing Cloudant in efficient manner
 *
 */
public interface CloudantPushDesign {

    /**
     * Prepended to a design document name to form its document ID.
     */
    public static final String DESIGN_DOC_SUFFIX = "_design/";

    // the doc is used internally to keep the version
    public static final String CLOUDANT_FIRST_VERSION_DOC = "pushworks";
    /**
     * Same value as CLOUDANT_FIRST_VERSION_DOC, so both refer to one design document.
     */
    public static final String LATEST_DESIGN_DOC = "pushworks";

    /**
     * Prepare the design document in CloudantPushDesign.LATEST_DESIGN_DOC in Json format
     *
     * @return json format
     */
    public JSONObject prepareDesignDocument();

    /**
     * This method takes an existing design document and confirms that all indexes and views required
     * by Push service are indeed defined, and can be used.
     *
     * @return true if all required indexes and views are present
     */
    public boolean checkIndexesAndViews(JSONObject designDoc);

}
