/*
 * A JPA entity for table PUSH_DEVICES that allows at most one row per device id and application
 * id. The named queries look devices up within an application or across applications by token or
 * device id. Other queries read active notification targets in id-ordered pages, or count devices
 * and users. equals and hashCode use the database id once it is assigned and defer to PushResource
 * before that.
 */
package com.ibm.mfp.push.server.entities;

import com.ibm.mfp.push.server.common.Platform;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

/**
 * A device registered to a push application. Its subscriptions are removed with it.
 */
@Entity
@Table(name = "PUSH_DEVICES", uniqueConstraints = {@UniqueConstraint(columnNames = {"DEVICE_ID", "APPLICATION_ID"})})
@NamedQueries({
	// Most queries are scoped by :applicationId. The token and device-id queries span all
	// applications, so either can return several rows. For paging, pass 0 first, then the id of
	// the last row read: if a page ends at id 120, the next starts above 120. Only status 0 rows
	// are returned, as NotificationDevice projections. Within one application the uniqueness
	// constraint makes COUNT(DISTINCT d.deviceId) equal COUNT(d.id).
	@NamedQuery(name = PushDevice.QUERY_GET_ALL, query = "SELECT d FROM PushDevice d WHERE d.applicationId = :applicationId"),
	@NamedQuery(name = PushDevice.QUERY_GET_BY_ID, query = "SELECT d FROM PushDevice d WHERE d.applicationId = :applicationId AND d.deviceId = :deviceId"),
	@NamedQuery(name = PushDevice.QUERY_GET_BY_CONSUMER_ID, query = "SELECT d FROM PushDevice d WHERE d.applicationId = :applicationId AND d.userId = :userId"),
	@NamedQuery(name = PushDevice.QUERY_GET_BY_APPID_AND_TOKEN, query = "SELECT d FROM PushDevice d WHERE d.applicationId = :applicationId AND d.token = :token"),
	@NamedQuery(name = PushDevice.QUERY_GET_BY_TOKEN, query = "SELECT d FROM PushDevice d WHERE d.token = :token"),
	@NamedQuery(name = PushDevice.QUERY_GET_BY_DEVICEID, query = "SELECT d FROM PushDevice d WHERE d.deviceId = :deviceId"),
	// Notification targets, read in pages keyed by the last device id already read.
	@NamedQuery(name = PushDevice.QUERY_GET_BY_CONSUMER_IDS, query = "SELECT NEW com.ibm.mfp.push.server.beans.NotificationDevice(d.id, d.applicationId, d.token, d.platform, d.key, d.phoneNumber) FROM PushDevice d WHERE d.applicationId = :applicationId AND d.userId IN (:userIds) AND d.status = 0 AND d.id > :offset ORDER BY d.id"),
	@NamedQuery(name = PushDevice.QUERY_GET_BY_IDS, query = "SELECT NEW com.ibm.mfp.push.server.beans.NotificationDevice(d.id, d.applicationId, d.token, d.platform, d.key, d.phoneNumber) FROM PushDevice d WHERE d.applicationId = :applicationId AND d.deviceId IN (:deviceIds) AND d.status = 0 AND d.id > :offset ORDER BY d.id"),
	@NamedQuery(name = PushDevice.QUERY_GET_BY_PLATFORMS, query = "SELECT NEW com.ibm.mfp.push.server.beans.NotificationDevice(d.id, d.applicationId, d.token, d.platform, d.key, d.phoneNumber) FROM PushDevice d WHERE d.applicationId = :applicationId AND d.platform IN (:platforms) AND d.status = 0 AND d.id > :offset ORDER BY d.id"),
	// Counts, each the unfiltered form of the filtered count PushServiceDBQuery builds for it.
	@NamedQuery(name = PushDevice.QUERY_GET_COUNT_BY_APPID, query = "SELECT COUNT(d.id) FROM PushDevice d WHERE d.applicationId = :applicationId"),
	@NamedQuery(name = PushDevice.QUERY_GET_COUNT_BY_APPID_DEVICEID, query = "SELECT COUNT(DISTINCT d.deviceId) FROM PushDevice d WHERE d.applicationId = :applicationId"),
	@NamedQuery(name = PushDevice.QUERY_GET_COUNT_BY_APPID_AND_USERID, query = "SELECT COUNT(DISTINCT d.deviceId) FROM PushDevice d WHERE d.applicationId = :applicationId AND d.userId = :userId"),
	@NamedQuery(name = PushDevice.QUERY_GET_COUNT_BY_APPID_AND_PLATFORM, query = "SELECT COUNT(DISTINCT d.deviceId) FROM PushDevice d WHERE d.applicationId = :applicationId AND d.platform = :platform"),
	@NamedQuery(name = PushDevice.QUERY_GET_USERS_COUNT_BY_APPID, query = "SELECT COUNT(DISTINCT d.userId) FROM PushDevice d WHERE d.applicationId = :applicationId"),
	@NamedQuery(name = PushDevice.QUERY_GET_USERS_COUNT_BY_APPID_AND_PLATFORM, query = "SELECT COUNT(DISTINCT d.userId) FROM PushDevice d WHERE d.applicationId = :applicationId AND d.platform = :platform"),
})
public class PushDevice extends PushResource {

	private static final long serialVersionUID = -2904283738460117216L;

	// Each constant is the name registered by the matching @NamedQuery above, so changing a value
	// renames that query for every caller.
	public static final String QUERY_GET_ALL = "PushDevice.getAll";
	public static final String QUERY_GET_BY_ID = "PushDevice.getById";
	public static final String QUERY_GET_BY_CONSUMER_ID = "PushDevice.getByConsumerId";
	public static final String QUERY_GET_BY_APPID_AND_TOKEN = "PushDevice.getDeviceByAppIdAndToken";
	public static final String QUERY_GET_BY_TOKEN = "PushDevice.getByToken";
	public static final String QUERY_GET_BY_DEVICEID = "PushDevice.getDevicesByDeviceID";
	// These three name the paged target queries, which take :offset and return NotificationDevice
	// rows rather than entities.
	public static final String QUERY_GET_BY_CONSUMER_IDS = "PushDevice.getByConsumerIds";
	public static final String QUERY_GET_BY_IDS = "PushDevice.getByIds";
	public static final String QUERY_GET_BY_PLATFORMS = "PushDevice.getByPlatforms";
	// These name the count queries, which return a single Long.
	public static final String QUERY_GET_COUNT_BY_APPID = "PushDevice.getCountOfDeviceByAppId";
	public static final String QUERY_GET_COUNT_BY_APPID_DEVICEID = "PushDevice.getCountOfDeviceByAppIdDeviceId";
	public static final String QUERY_GET_COUNT_BY_APPID_AND_USERID = "PushDevice.getCountOfDeviceByAppIdAndUserId";
	public static final String QUERY_GET_COUNT_BY_APPID_AND_PLATFORM = "PushDevice.getCountOfDeviceByAppIdAndPlatform";
	public static final String QUERY_GET_USERS_COUNT_BY_APPID = "PushDevice.getCountOfUsersByAppId";
	public static final String QUERY_GET_USERS_COUNT_BY_APPID_AND_PLATFORM = "PushDevice.getCountOfUsersByAppIdAndPlatform";

	// The database assigns the id on insert (IDENTITY), so it is null until the device is
	// persisted and flushed.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "ID", nullable = false)
	private Long id;

	// Together with APPLICATION_ID, this forms the unique pair, so registering the same device id
	// twice in one application violates the constraint.
	@Column(name = "DEVICE_ID", nullable = false, length = 254)
	private String deviceId;

	@Column(name = "APPLICATION_ID", nullable = false, length = 254)
	private String applicationId;

	// userId is nullable, and a device without a user never matches the queries that compare
	// d.userId to a parameter.
	@Column(name = "USER_ID", length = 254)
	private String userId;

	// The enum name is stored as text, up to 15 characters, so renaming a Platform constant leaves
	// existing rows unreadable.
	@Enumerated(EnumType.STRING)
	@Column(name = "PLATFORM", nullable = false, length = 15)
	private Platform platform;

	// The token is not unique, which is why the token queries can return several devices.
	@Column(name = "TOKEN", length = 4000)
	private String token;

	// key is hidden from the API model but is still copied into each NotificationDevice by the
	// target queries.
	@Column(name = "DEVICE_KEY", length = 1024)
	private String key;

	@Column(name = "PHONE_NUMBER", length = 254)
	private String phoneNumber;

	@Column(name = "ALIAS", length = 254)
	private String alias;

	@Column(name = "USER_AGENT", length = 254)
	private String userAgent;

	@Column(name = "LOCALE", length = 254)
	private String locale;

	@Column(name = "LATITUDE", length = 254)
	private String latitude;

	@Column(name = "LONGITUDE", length = 254)
	private String longitude;

	// 0 is active; only active devices are notified.
	@Column(name = "STATUS")
	private int status;

	// PushSubscription owns the foreign key through its device field. The cascade applies to
	// EntityManager.remove of a device, not to bulk JPQL deletes.
	@OneToMany(mappedBy = "device", cascade = CascadeType.REMOVE)
	private List<PushSubscription> subscriptions;

	// mfpEntityType is not persisted; it is the fixed text "PushDevice".
	@Transient
	private final String mfpEntityType = "PushDevice";

	@ApiModelProperty(hidden = true)
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@ApiModelProperty(name = "deviceId", value = "The unique identifier of the device", required = true, example = "TestDevice")
	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	@ApiModelProperty(hidden = true)
	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	@ApiModelProperty(name = "userId", value = "The user identifier of the device")
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@ApiModelProperty(name = "platform", value = "The device platform", required = true, example = "G")
	public Platform getPlatform() {
		return platform;
	}

	public void setPlatform(Platform platform) {
		this.platform = platform;
	}

	@ApiModelProperty(name = "token", value = "The device token", required = true, example = "abcdefg")
	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	@ApiModelProperty(hidden = true)
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@ApiModelProperty(name = "phoneNumber", value = "The phone number (for SMS)", example = "12345678")
	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	@ApiModelProperty(hidden = true)
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@ApiModelProperty(name = "userAgent", value = "The user agent of the device")
	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	@ApiModelProperty(name = "locale", value = "The device locale")
	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	@ApiModelProperty(hidden = true)
	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	@ApiModelProperty(hidden = true)
	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	@ApiModelProperty(hidden = true)
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public String toString() {
		// token, key and phone number are left out of the text, so toString output carries none of
		// them.
		return String.format("PushDevice [deviceId=%s, applicationId=%s, userId=%s, platform=%s]",
				getDeviceId(), getApplicationId(), getUserId(), getPlatform());
	}

	@Override
	public int hashCode() {
		// The hash comes from the superclass until an id exists and from the id afterwards, so it
		// changes when the device is first persisted.
		Long id = getId();
		return id == null ? super.hashCode() : id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Any object that is not a PushResource, including null, is unequal.
		if (obj == null || !(obj instanceof PushResource))
			return false;
		Long id = getId();
		// Two PushDevice objects with the same non-null id are equal even if their other fields
		// differ, for example two copies of id 7. When this id is null, or obj is another kind of
		// PushResource, PushResource.equals decides.
		if (id != null && obj instanceof PushDevice) {
			return id.equals(((PushDevice) obj).getId());
		}
		return super.equals(obj);
	}
}
