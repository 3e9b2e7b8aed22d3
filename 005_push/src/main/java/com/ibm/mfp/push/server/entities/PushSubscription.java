/*
 * A JPA entity that records one subscription of a push device to a tag, with an optional user id.
 * The class annotations define named JPQL queries in three groups: lookups scoped by application,
 * paged queries that build NotificationDevice rows for sending, and count queries. The string
 * constants also hold JPQL prefixes for queries built at run time, and map/reduce functions for
 * document-store views that select records by the mfpEntityType marker. Identity uses the database
 * id once one is assigned, and falls back to PushResource's document-based identity before that.
 */
package com.ibm.mfp.push.server.entities;

import com.ibm.json.java.JSONObject;

import io.swagger.annotations.ApiModelProperty;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

/**
 * The unique constraint on (DEVICE_ID, TAG_NAME) lets a device hold a given tag at most once, so a
 * second insert of the same pair fails in the database. DEVICE_ID here is the device's primary key
 * column, not its deviceId field.
 */
@Entity
@Table(name = "PUSH_SUBSCRIPTIONS", uniqueConstraints = {@UniqueConstraint(columnNames = {"DEVICE_ID", "TAG_NAME"})})
@NamedQueries({ 
	// Most lookups bind :device_applicationId, but getByUserIdAndTag,
	// getDevicesByDeviceIdAndUserIdAndTag, getCountOfUsersOfTagSubscription and the non-APPID
	// NotificationDevice queries search every application. The NotificationDevice queries keep
	// only devices with status 0 and use keyset paging: they return rows with d.id greater than
	// :offset, ordered by d.id, so a caller whose last page ended at id 120 passes 120 to get ids
	// 121 and up. The inner join gives one row per matching subscription, so a device subscribed
	// to two listed tags yields two rows with the same d.id. Device and user counts use COUNT
	// DISTINCT, so a device with three subscriptions counts once, while subscription counts use
	// COUNT(s.id) and count each row.
	@NamedQuery(name=PushSubscription.QUERY_GET_ALL_SUBSCRIPTIONS, query="SELECT s FROM PushSubscription s WHERE s.device.applicationId = :device_applicationId"),
	@NamedQuery(name=PushSubscription.QUERY_GET_BY_TAGNAME_AND_DEVICEID, query="SELECT s FROM PushSubscription s WHERE  s.device.applicationId = :device_applicationId AND s.tagName = :tagName AND s.device.deviceId = :device_deviceId"),
	@NamedQuery(name=PushSubscription.QUERY_GET_BY_TAGNAME_AND_DEVICEID_AND_USERID, query="SELECT s FROM PushSubscription s WHERE s.device.applicationId = :device_applicationId AND s.tagName = :tagName AND s.device.deviceId = :device_deviceId AND s.userId = :userId"),
	@NamedQuery(name=PushSubscription.QUERY_GET_BY_TAGNAME_AND_USERID, query="SELECT s FROM PushSubscription s WHERE s.device.applicationId = :device_applicationId AND s.tagName = :tagName AND s.userId = :userId"),
	@NamedQuery(name=PushSubscription.QUERY_GET_BY_DEVICEID_AND_USERID, query="SELECT s FROM PushSubscription s WHERE s.device.applicationId = :device_applicationId AND s.device.deviceId = :device_deviceId AND s.userId = :userId"),
	@NamedQuery(name=PushSubscription.QUERY_GET_BY_DEVICEID, query="SELECT s FROM PushSubscription s WHERE s.device.applicationId = :device_applicationId AND s.device.deviceId = :device_deviceId"),
	@NamedQuery(name=PushSubscription.QUERY_GET_BY_USERID, query="SELECT s FROM PushSubscription s WHERE s.device.applicationId = :device_applicationId AND s.userId = :userId"),
	@NamedQuery(name=PushSubscription.QUERY_GET_BY_TAGNAME, query="SELECT s FROM PushSubscription s WHERE s.device.applicationId = :device_applicationId AND s.tagName = :tagName"),
	@NamedQuery(name = PushSubscription.QUERY_GET_BY_DEVICEIDS_USERIDS_TAGS, query = "SELECT NEW com.ibm.mfp.push.server.beans.NotificationDevice(d.id, d.applicationId, d.token, d.platform, d.key, s.tagName, d.phoneNumber) FROM PushDevice d INNER JOIN d.subscriptions s WHERE d.deviceId IN (:deviceIds) AND s.userId IN (:userIds) AND s.tagName IN (:tagNames) AND d.status = 0 AND d.id > :offset ORDER BY d.id"),
	@NamedQuery(name = PushSubscription.QUERY_GET_BY_APPID_DEVICEIDS_USERIDS_TAGS, query = "SELECT NEW com.ibm.mfp.push.server.beans.NotificationDevice(d.id, d.applicationId, d.token, d.platform, d.key, s.tagName, d.phoneNumber) FROM PushDevice d INNER JOIN d.subscriptions s WHERE d.applicationId = :device_applicationId AND d.deviceId IN (:deviceIds) AND s.userId IN (:userIds) AND s.tagName IN (:tagNames) AND d.status = 0 AND d.id > :offset ORDER BY d.id"),
	@NamedQuery(name = PushSubscription.QUERY_GET_BY_DEVICEIDS_TAGS, query = "SELECT NEW com.ibm.mfp.push.server.beans.NotificationDevice(d.id, d.applicationId, d.token, d.platform, d.key, s.tagName, d.phoneNumber) FROM PushDevice d INNER JOIN d.subscriptions s WHERE d.deviceId IN (:deviceIds) AND s.tagName IN (:tagNames) AND d.status = 0 AND d.id > :offset ORDER BY d.id"),
	@NamedQuery(name = PushSubscription.QUERY_GET_BY_APPID_DEVICEIDS_TAGS, query = "SELECT NEW com.ibm.mfp.push.server.beans.NotificationDevice(d.id, d.applicationId, d.token, d.platform, d.key, s.tagName, d.phoneNumber) FROM PushDevice d INNER JOIN d.subscriptions s WHERE d.applicationId  = :device_applicationId AND d.deviceId IN (:deviceIds) AND s.tagName IN (:tagNames) AND d.status = 0 AND d.id > :offset ORDER BY d.id"),
	@NamedQuery(name = PushSubscription.QUERY_GET_BY_USERIDS_TAGS, query = "SELECT NEW com.ibm.mfp.push.server.beans.NotificationDevice(d.id, d.applicationId, d.token, d.platform, d.key, s.tagName, d.phoneNumber) FROM PushDevice d INNER JOIN d.subscriptions s WHERE s.userId IN (:userIds) AND s.tagName IN (:tagNames) AND d.status = 0 AND d.id > :offset ORDER BY d.id"),
	@NamedQuery(name = PushSubscription.QUERY_GET_BY_APPID_USERIDS_TAGS, query = "SELECT NEW com.ibm.mfp.push.server.beans.NotificationDevice(d.id, d.applicationId, d.token, d.platform, d.key, s.tagName, d.phoneNumber) FROM PushDevice d INNER JOIN d.subscriptions s WHERE d.applicationId  = :device_applicationId AND s.userId IN (:userIds) AND s.tagName IN (:tagNames) AND d.status = 0 AND d.id > :offset ORDER BY d.id"),
	@NamedQuery(name = PushSubscription.QUERY_GET_BY_TAGS, query = "SELECT NEW com.ibm.mfp.push.server.beans.NotificationDevice(d.id, d.applicationId, d.token, d.platform, d.key, s.tagName, d.phoneNumber) FROM PushDevice d INNER JOIN d.subscriptions s WHERE s.tagName IN (:tagNames) AND d.status = 0 AND d.id > :offset ORDER BY d.id"),
	@NamedQuery(name = PushSubscription.QUERY_GET_BY_APPID_TAGS, query = "SELECT NEW com.ibm.mfp.push.server.beans.NotificationDevice(d.id, d.applicationId, d.token, d.platform, d.key, s.tagName, d.phoneNumber) FROM PushDevice d INNER JOIN d.subscriptions s WHERE d.applicationId = :device_applicationId AND s.tagName IN (:tagNames) AND d.status = 0 AND d.id > :offset ORDER BY d.id"),
	
	@NamedQuery(name=PushSubscription.QUERY_GET_BY_USERID_AND_TAG, query="SELECT s FROM PushSubscription s WHERE s.userId = :userId AND s.tagName = :tagName"),
   @NamedQuery(name=PushSubscription.QUERY_GET_BY_DEVICEID_USERID_TAG, query="SELECT s FROM PushSubscription s WHERE s.device.deviceId = :device_deviceId AND s.userId= :userId AND s.tagName = :tagName"),
	@NamedQuery(name=PushSubscription.QUERY_GET_DEVICES_COUNT_BY_APPIDS_AND_PLATFORM, query="SELECT COUNT(DISTINCT s.device.deviceId) FROM PushSubscription s WHERE s.device.applicationId= :device_applicationId AND s.device.platform = :device_platform"),
	@NamedQuery(name=PushSubscription.QUERY_GET_DEVICES_COUNT_BY_APPIDS_TAGS_AND_PLATFORM, query="SELECT NEW com.ibm.mfp.push.server.beans.PushTagCountBean(s.tagName, s.device.platform, COUNT(s.device.deviceId)) FROM PushSubscription s WHERE s.tagName IN (:tagNames) AND s.device.applicationId = :device_applicationId AND s.device.platform IN (:platforms) GROUP BY s.tagName, s.device.platform"),
	@NamedQuery(name=PushSubscription.QUERY_GET_USERS_COUNT_BY_APPIDS_AND_PLATFORM, query="SELECT COUNT(DISTINCT s.userId) FROM PushSubscription s WHERE s.device.applicationId  = :device_applicationId AND s.device.platform = :device_platform"),
	@NamedQuery(name=PushSubscription.QUERY_GET_DEVICES_COUNT_BY_APPIDS , query="SELECT COUNT(DISTINCT s.device.deviceId) FROM PushSubscription s WHERE s.device.applicationId  = :device_applicationId"),
	@NamedQuery(name=PushSubscription.QUERY_GET_USERS_COUNT_BY_APPIDS , query="SELECT COUNT(DISTINCT s.userId) FROM PushSubscription s WHERE s.device.applicationId = :device_applicationId"),
	@NamedQuery(name=PushSubscription.QUERY_GET_USERS_OF_TAG_COUNT , query="SELECT COUNT(DISTINCT s.userId) FROM PushSubscription s WHERE s.tagName = :tagName"),
	@NamedQuery(name=PushSubscription.QUERY_GET_SUBSCRIPTIONS_COUNT_BY_APPIDS , query="SELECT COUNT(s.id) FROM PushSubscription s WHERE s.device.applicationId = :device_applicationId"),
	@NamedQuery(name=PushSubscription.QUERY_GET_SUBSCRIPTIONS_COUNT_BY_TAGS , query="SELECT COUNT(s.id) FROM PushSubscription s WHERE s.device.applicationId = :device_applicationId AND s.tagName = :tagName"),
	@NamedQuery(name=PushSubscription.QUERY_GET_BY_TAGNAMES_DEVICEID, query="SELECT s FROM PushSubscription s WHERE s.device.applicationId = :device_applicationId AND s.tagName IN (:tagNames) AND s.device.deviceId = :device_deviceId"),
})
public class PushSubscription  extends PushResource  {
	
	private static final long serialVersionUID = -7149574764855675214L;
	// Same JPQL as the getAll named query, kept as a plain string so it can be used in a query
	// built at run time.
	public static final String QUERY_GET_ALL_SUBSCRIPTIONS_SQL =
			"SELECT s FROM PushSubscription s WHERE s.device.applicationId = :device_applicationId";
	// The text ends with "AND ", so a caller must append a predicate before it is valid JPQL. For
	// example, appending "s.tagName = :tagName" gives the same count as
	// getCountOfSubscriptionByTag.
	public static final String QUERY_GET_SUBSCRIPTIONS_COUNT_BY_APPIDS_SQL_FILTER = 
			"SELECT COUNT(s.id) FROM PushSubscription s " +
			"WHERE s.device.applicationId = :device_applicationId AND ";
	// Like the count prefix above, this ends with "AND " and needs a predicate appended. It
	// returns whole PushSubscription entities rather than a count.
	public static final String QUERY_GET_ALL_SUBSCRIPTIONS_SQL_FILTER = 
			"SELECT s FROM PushSubscription s " +
			"WHERE s.device.applicationId = :device_applicationId AND ";
	
	
	// These names are used both in the @NamedQuery annotations and by callers that run the
	// queries, so changing a value here renames the query everywhere that uses the constant.
	public static final String QUERY_GET_ALL_SUBSCRIPTIONS = "PushSubscription.getAll";
	public static final String QUERY_GET_BY_TAGNAME_AND_DEVICEID = "PushSubscription.getByTagAndDevice";
	public static final String QUERY_GET_BY_TAGNAME_AND_DEVICEID_AND_USERID = "PushSubscription.getByTagAndDeviceAndUser";
	public static final String QUERY_GET_BY_TAGNAME_AND_USERID = "PushSubscription.getByTagAndUser";
	public static final String QUERY_GET_BY_DEVICEID_AND_USERID = "PushSubscription.getByDeviceAndUser";
	public static final String QUERY_GET_BY_DEVICEID = "PushSubscription.getByDevice";
	public static final String QUERY_GET_BY_USERID = "PushSubscription.getByUser";
	public static final String QUERY_GET_BY_TAGNAME = "PushSubscription.getByTag";
	public static final String QUERY_GET_BY_DEVICEIDS_USERIDS_TAGS = "PushSubscription.getByDeviceIdsAndUserIdsAndTags";
	public static final String QUERY_GET_BY_APPID_DEVICEIDS_USERIDS_TAGS = "PushSubscription.getByAppIdAndDeviceIdsAndUserIdsAndTags";
	public static final String QUERY_GET_BY_DEVICEIDS_TAGS = "PushSubscription.getByDeviceIdsAndTags";
	public static final String QUERY_GET_BY_APPID_DEVICEIDS_TAGS = "PushSubscription.getByAppIdAndDeviceIdsAndTags";
	public static final String QUERY_GET_BY_USERIDS_TAGS = "PushSubscription.getByUserIdsAndTags";
	public static final String QUERY_GET_BY_APPID_USERIDS_TAGS = "PushSubscription.getByAppIdAndUserIdsAndTags";
	public static final String QUERY_GET_BY_TAGS = "PushSubscription.getByTags";
	public static final String QUERY_GET_BY_APPID_TAGS = "PushSubscription.getByAppIdAndTags";
	public static final String QUERY_GET_DEVICES_COUNT_BY_APPIDS = "PushSubscription.getCountOfDevices";
	public static final String QUERY_GET_USERS_COUNT_BY_APPIDS = "PushSubscription.getCountOfUsers";
	public static final String QUERY_GET_USERS_OF_TAG_COUNT = "PushSubscription.getCountOfUsersOfTagSubscription";
	public static final String QUERY_GET_DEVICES_COUNT_BY_APPIDS_AND_PLATFORM = "PushSubscription.getCountOfDevicesByPlatform";
	public static final String QUERY_GET_DEVICES_COUNT_BY_APPIDS_TAGS_AND_PLATFORM = "PushSubscription.getCountOfDevicesByTagsAndPlatform";
	public static final String QUERY_GET_USERS_COUNT_BY_APPIDS_AND_PLATFORM = "PushSubscription.getCountOfUsersByPlatform";
	public static final String QUERY_GET_BY_USERID_AND_TAG = "PushSubscription.getByUserIdAndTag";
	public static final String QUERY_GET_BY_DEVICEID_USERID_TAG = "PushSubscription.getDevicesByDeviceIdAndUserIdAndTag";
	public static final String QUERY_GET_SUBSCRIPTIONS_COUNT_BY_APPIDS = "PushSubscription.getCountOfSubscriptionByAppId";
	public static final String QUERY_GET_SUBSCRIPTIONS_COUNT_BY_TAGS = "PushSubscription.getCountOfSubscriptionByTag";
	public static final String QUERY_GET_BY_TAGNAMES_DEVICEID= "PushSubscription.getByTagNamesDeviceId";
	
	// View name for a CouchDB-style document store, whose views are JavaScript map and reduce
	// functions.
	public static final String SUBSCRIPTION_USERID_VIEW = "subscriptions_userid";
	// The map emits only PushSubscription documents, keyed by [type, tagName, userId]. The reduce
	// returns values.length in both branches, so on first reduction it yields the number of rows
	// in the group.
	public static final String SUBSCRIPTION_USERID_VIEW_MAP = "function(doc) { if (doc.mfpEntityType == \"PushSubscription\") { emit([doc.mfpEntityType, doc.tagName, doc.userId], doc.userId);}}";
	public static final String SUBSCRIPTION_USERID_VIEW_REDUCE = "function (keys, values, rereduce) {  if (rereduce) {    return values.length;  } else {    return values.length;  }}";
	
	public static final String SUBSCRIPTIONS_VIEW = "subscriptions";
	// Only subscriptions whose embedded device has status 0 and an id property are emitted, keyed
	// by [type, applicationId, tagName, device id]. The built-in _stats reduce returns sum, count,
	// min, max and sumsqr of the emitted device ids, so its count gives the number of rows for a
	// key prefix.
	public static final String SUBSCRIPTIONS_VIEW_MAP = "function(doc) { if (doc.mfpEntityType == \"PushSubscription\" && doc.device.status === 0 && doc.device.hasOwnProperty('id')) { emit([doc.mfpEntityType, doc.device.applicationId, doc.tagName, doc.device.id], doc.device.id);}}";
	public static final String SUBSCRIPTIONS_VIEW_REDUCE = "_stats";
	
	// The database assigns this identity value on insert, so it is null on a new instance. equals,
	// hashCode and getSubscriptionId all branch on that null.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "ID", nullable = false)
	private Long id;
	
	// Persist, merge and refresh cascade to the device, but remove does not, so deleting a
	// subscription leaves its device in place. A subscription cannot be stored without a device.
	@ManyToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
	@JoinColumn(name = "DEVICE_ID", referencedColumnName = "ID", nullable = false)
	private PushDevice device;
	
	// Required. Together with the device, it forms the unique key declared on the table.
	@Column(name = "TAG_NAME", nullable = false)
	private String tagName;
	
	// Optional. The column holds up to 254 characters, and null means the subscription has no
	// user.
	@Column(name = "USER_ID", length = 254)
	private String userId;
	
	// entity type marker matched by the document-store views above
	@Transient
	private final String mfpEntityType = "PushSubscription";
	
	public void setDevice(PushDevice device) {
		this.device = device;
	}

	@ApiModelProperty(hidden=true)
	public PushDevice getDevice() {
		return device;
	}

	@ApiModelProperty(name = "deviceId", value = "The identifier of the device", required = true, example = "TestDevice")
	public String getDeviceId() {
		// Reads through the device reference, so the device must be set first or this throws
		// NullPointerException.
		return device.getDeviceId();
	}

	@ApiModelProperty(name = "tagName", value = "The name of the tag", required = true, example = "SampleTag")
	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	@ApiModelProperty(hidden=true)
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public String toString() {
		// Like getDeviceId, this needs a non-null device.
		return String.format("PushSubscription [tagName=%s, deviceId=%s]", tagName, getDevice().getDeviceId());
	}

	@ApiModelProperty(hidden = true)
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
	
	@SuppressWarnings("unchecked")
	public JSONObject asJSON() {
		// Built entirely from device fields: the tag name and user id are not included. The
		// platform is converted with toString, so the device needs a non-null platform.
		JSONObject res = new JSONObject();
		res.put("applicationId", this.device.getApplicationId());
		res.put("userAgent", this.device.getUserAgent());
		res.put("platform", this.device.getPlatform().toString());
		res.put("device", this.device.getDeviceId());
		res.put("token", this.device.getToken());
		return res;
	}
	
	@ApiModelProperty(hidden = true)
	public String getSubscriptionId() {
		// Unsaved subscriptions report their PushResource document id. Saved ones report the
		// numeric id as text, so id 42 gives "42".
		if(getId() == null)
			return getDocId();
		return String.valueOf(getId());
	}
	
	@Override
	public int hashCode() {
		// Once an id is assigned, the hash comes from it; before that, PushResource's hash is
		// used. Because the hash can change when the entity is persisted, an unsaved instance
		// should not stay in a hash-based collection across a save.
		Long id = getId();
		if(id == null)
			return super.hashCode();
		
		return id.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		if(obj == null || !(obj instanceof PushResource))
			return false;
		
		final PushResource other = (PushResource) obj;
		Long id = getId();
		// With an id set, this is equal only to another PushSubscription with the same id,
		// whatever their tags or devices: two rows with id 7 compare equal. Without an id, or
		// against another PushResource type, it defers to PushResource.equals.
		if(id == null || !(other instanceof PushSubscription)) {
			return super.equals(obj);
		}
		else {
			return id.equals(((PushSubscription)other).getId());
		}
	}
	
}
