package com.ibm.mfp.push.server.beans;

import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.entities.PushApplication;
import com.ibm.mfp.push.server.entities.PushTag;

import java.util.HashMap;
import java.util.Set;

/**
 * Decorator for a PushTag object.
 * It captures the subscription counts per platform for the tag.
 * 
 */
public class PushTagDecorator {

	private PushTag pushTag;

	// subscriptionCountMap stores aggregation of subscribers per platform type.
	HashMap<Platform, Long> subscriptionCountMap;

	/**
	 * Initializes the decorator object for the Tag.
	 */
	public PushTagDecorator(PushTag pushTag) {
		// The argument is not checked. A null pushTag makes every delegating getter throw
		// NullPointerException.
		this.pushTag = pushTag;
		subscriptionCountMap = new HashMap<Platform, Long>();
	}

	public String getName() {
		return this.pushTag.getName();
	}

	/**
	 * A second call for the same platform replaces the earlier count rather than adding to it.
	 */
	public void setSubscriptionCount(Platform platformName, long count) {
		this.subscriptionCountMap.put(platformName, count);
	}

	public PushApplication getApplication() {
		return this.pushTag.getApplication();
	}

	public String getDescription() {
		return this.pushTag.getDescription();
	}

	public String getCreatedTime() {
		return this.pushTag.getCreatedTime();
	}

	public String getLastUpdatedTime() {
		return this.pushTag.getLastUpdatedTime();
	}

  
  public String getCreatedMode(){
		return this.pushTag.getCreatedMode();
	}

	/**
	 * @return a JSONObject containing the subscription summary.
	 */
	public JSONObject getSubscriptionCount() {
		JSONObject platformCount = new JSONObject();
		boolean hasAtleastOnesubscriber = false;
		Set<Platform> keys = subscriptionCountMap.keySet();
		for (Platform platform : keys) {
			// Keys are the enum constant names. A count of 3 for a platform P gives
			// {"platform":{"P":3}}.
			platformCount.put(platform.name(), subscriptionCountMap.get(platform));
			// Any entry, even a count of zero, makes the result non-null.
			hasAtleastOnesubscriber = true;
		}
		// Returns null, not an empty object, when no count has been set, so callers must check for
		// null.
		if (hasAtleastOnesubscriber == false) {
			return null;
		}
		JSONObject platformWrapCount = new JSONObject(); 
		platformWrapCount.put("platform", platformCount);
		return platformWrapCount;
	}

}
