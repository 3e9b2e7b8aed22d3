/*
 * Persists the status of one push message as a JPA entity holding a message id, application id,
 * status, extra info, batch number, platform, event timestamp and a dispatched-notification count,
 * keyed by a database-generated Long id. Every public accessor routes through a private static
 * pcGet/pcSet helper. That helper touches the field directly when no OpenJPA state manager is
 * attached and otherwise reports the access to the manager, so loading and change tracking see
 * every read and write. The pc* members implement OpenJPA's PersistenceCapable contract by mapping
 * absolute field indexes, offset past the fields PushResource manages, onto this class's nine
 * fields in alphabetical order. Two named queries and two view definitions support lookup by
 * message and per-application billing totals.
 */
package com.ibm.mfp.push.server.entities;

import com.ibm.mfp.push.server.common.MessageStatus;
import com.ibm.mfp.push.server.common.Platform;
import com.ibm.mfp.push.server.exceptions.PushWorksException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Both insert and update run checkMessageIdNotNull first, and equality switches to the generated
 * id once the database has assigned one.
 */
@Entity
@Table(name = "PUSH_MESSAGE_STATUS")
@NamedQueries({
		// Both queries bind the named parameter messageId, and the second also binds
		// applicationId, so one message id can be narrowed to a single application's status rows.
		@NamedQuery(name = PushMessageStatus.QUERY_GET_BY_MESSAGEID, query = "SELECT a FROM PushMessageStatus a WHERE a.messageId = :messageId"),
		@NamedQuery(name = PushMessageStatus.QUERY_GET_BY_MESSAGEID_AND_APPID, query = "SELECT a FROM PushMessageStatus a WHERE a.messageId = :messageId AND a.applicationId = :applicationId") })
public class PushMessageStatus extends PushResource implements PersistenceCapable {

	// Marked transient, so JPA maps no column for it. Its value matches the type test inside both
	// view map functions below, which is how those views pick out status documents.
	@Transient
	private final String mfpEntityType = "PushMessageStatus";
	
	private static final long serialVersionUID = 1L;
	public static final String QUERY_GET_BY_MESSAGEID = "PushMessageStatus.getById";
	public static final String QUERY_GET_BY_MESSAGEID_AND_APPID = "PushMessageStatus.getByIdAndAppId";
	public static final String BILLING_VIEW = "billingView";
	// For each status document it emits the key [applicationId, eventTimeStamp] with
	// dispatchedNotificationCount as the value. With the _sum reducer, a key range over one
	// application and a time window totals its dispatched notifications; for example, counts 3 and
	// 5 in range give 8.
	public static final String BILLING_VIEW_MAP = "function(doc) { if (doc.mfpEntityType == \"PushMessageStatus\") { emit([doc.applicationId, doc.eventTimeStamp], doc.dispatchedNotificationCount);}}";
	public static final String BILLING_VIEW_REDUCE = "_sum";
	public static final String BILLING_APPS_VIEW = "billingAppsView";
	// Emits eventTimeStamp as key and applicationId as value, so a timestamp range lists the
	// applications with statuses in that window, once per status document rather than once per
	// application.
	public static final String BILLING_APPS_VIEW_MAP = "function(doc) { if (doc.mfpEntityType == \"PushMessageStatus\") { emit(doc.eventTimeStamp, doc.applicationId);}}";

	// The database rejects a null here, and the lifecycle callback below rejects it earlier with a
	// PushWorksException.
	@Column(name = "MESSAGEID", nullable = false)
	private String messageId;

	@Column(name = "APPLICATIONID")
	private String applicationId;

	// Starts at 0 for a new instance and is the value summed by the billing view.
	@Column(name = "DISPATCHED_NOTIFICATION_COUNT")
	private int dispatchedNotificationCount = 0;
	
    @Column(name = "STATUS")
	private MessageStatus status;

    @Column(name = "ADDITIONALINFO")
	private String additionalInfo;    
	
    // Defaults to 0, which is also the value pcClearFields restores.
    @Column(name = "BATCH_NUMBER")
	private int batchNumber = 0;

	@Column(name = "PLATFORM")
	private Platform platform;

    // A primitive, so it reads 0 when never set; it is the second key component of the billing
    // view.
    @Column(name = "EVENT_TIMESTAMP")
	private long eventTimeStamp;
    
	// Null until the database inserts the row, so hashCode and equals behave differently before
	// and after the first save.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "ID", nullable = false)
	private Long id;
	
	public PushMessageStatus() {
	}

	/** Retrieve identifier for this instance */
	public Long getId() {
		// Goes through pcGetid so that a managed instance notifies its state manager before the
		// value is returned.
		return pcGetid(this);
	}

	/** Assign identifier for this instance */
	public void setId(Long id) {
		pcSetid(this, id);
	}

	public String getMessageId() {
		return pcGetmessageId(this);
	}

	public void setMessageId(String messageId) {
		pcSetmessageId(this, messageId);
	}

	// Runs before both persist and update, reading through the getter so a managed instance loads
	// the field first; a null message id aborts the write with the message key
	// logger.messageIdNotSet.
	@PreUpdate
	@PrePersist
	public void checkMessageIdNotNull() {
		// validate that messageId is given
		if (this.getMessageId() == null) {
			throw new PushWorksException("logger.messageIdNotSet");
		}
	}	

	public String getApplicationId() {
		return pcGetapplicationId(this);
	}

	public void setApplicationId(String applicationId) {
		pcSetapplicationId(this, applicationId);
	}

	/** @return the message status */
	public MessageStatus getStatus() {
		return pcGetstatus(this);
	}
	
	public void setStatus(MessageStatus status) {
		pcSetstatus(this, status);
	}

	public String getAdditionalInfo(){
		return pcGetadditionalInfo(this);
	}

	public void setAdditionalInfo(String additionalInfo){
		pcSetadditionalInfo(this, additionalInfo);
	}
	
	/**
	 * Retrieves the current batch number.
	 * This field is used in the case of batch statuses, meaning statuses that
	 * are related to a subset of a large quantity of devices.
	 */
	public int getBatchNumber() {
		return pcGetbatchNumber(this);
	}

	/**
	 * Sets the batch number.
	 * This field is used in the case of batch statuses, meaning statuses that
	 * are related to a subset of a large quantity of devices.
	 *
	 * @param batchNumber -
	 *            the current batch number
	 */
	public void setBatchNumber(int batchNumber) {
		pcSetbatchNumber(this, batchNumber);
	}

	// Copies only applicationId, messageId, status, additionalInfo and batchNumber. The id stays
	// null and platform, eventTimeStamp and dispatchedNotificationCount keep their constructor
	// defaults, so the copy has no identity of its own.
	public PushMessageStatus copy() {
		PushMessageStatus pm = new PushMessageStatus();

		// The static helpers read this instance through its state manager, and write to pm
		// directly because a newly constructed instance has no state manager.
		pcSetapplicationId(pm, this.pcGetapplicationId(this));
		pcSetmessageId(pm, this.pcGetmessageId(this));
		pcSetstatus(pm, this.pcGetstatus(this));
		pcSetadditionalInfo(pm, this.pcGetadditionalInfo(this));
		pcSetbatchNumber(pm, this.pcGetbatchNumber(this));

		return pm;
	}

	public int getDispatchedNotificationCount(){
		return pcGetdispatchedNotificationCount(this);
	}

	public void setDispatchedNotificationCount(int dispatchedNotificationCount){
		pcSetdispatchedNotificationCount(this,dispatchedNotificationCount);
	}

	public Platform getPlatform(){
		return pcGetplatform(this);
	}

	public void setPlatform(Platform platform) {
		pcSetplatform(this, platform);
	}
	
	public long getEventTimeStamp() {
		return pcGeteventTimeStamp(this);
	}

	public void setEventTimeStamp(long eventTimeStamp) {
		pcSeteventTimeStamp(this, eventTimeStamp);
	}
	
	@Override
    public int hashCode(){
        // Falls back to the inherited hash while the id is null; once an id is assigned the hash
        // changes, so an instance stored in a hash set before its first save will not be found
        // there afterwards.
        Long id = getId();
        return id == null ? super.hashCode() : id.hashCode();
    }
 
    @Override
    public boolean equals(Object obj){
        if (this == obj) {
			return true;
		}
        // Anything that is not a PushResource is rejected before the cast below.
        if (obj == null || !(obj instanceof PushResource)) {
			return false;
		}
        PushResource br = (PushResource) obj;
        Long id = getId();
        // Two PushMessageStatus objects compare by id only when this one has an id. If the other's
        // id is null, id.equals returns false.
        if (id != null && br instanceof PushMessageStatus) {
			return id.equals(((PushMessageStatus) br).getId());
		}
        // Unsaved instances, and PushResource objects of other subclasses, fall through to the
        // inherited comparison.
        return super.equals(obj);
    }

	// ----------------------------------------------------------------
	// - OpenJPA enhancements - DO NOT MODIFY	
	// ----------------------------------------------------------------	

	private static int pcInheritedFieldCount = PushResource.pcGetManagedFieldCount();
	// The position of each name is the field's local index, and pcFieldTypes, the switch cases and
	// every pcGet/pcSet offset use the same alphabetical order. Absolute indexes add
	// pcInheritedFieldCount, which is read from PushResource when this class is initialized.
	private static String[] pcFieldNames = new String[] { "additionalInfo", "applicationId", "batchNumber",
			"dispatchedNotificationCount", "eventTimeStamp", "id", "messageId", "platform", "status" };
	public int pcGetEnhancementContractVersion() {
		return 1674154;
	}

	// Turns the checked ClassNotFoundException into an error, so this method can be called inside
	// static field initializers, which cannot throw checked exceptions.
	static Class loadClass(String clsName) {
		try {
			return Class.forName(clsName);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

	// Resets the inherited fields first, then this class's fields to Java defaults; the ints
	// return to 0, which matches their declared initializers.
	protected void pcClearFields() {
		super.pcClearFields();
		this.additionalInfo = null;
		this.applicationId = null;
		this.batchNumber = 0;
		this.dispatchedNotificationCount = 0;
		this.eventTimeStamp = 0;
		this.id = null;
		this.messageId = null;
		this.platform = null;
		this.status = null;
	}

	// The fields are cleared before the key is copied in, so the id taken from resId survives the
	// clear; resId must be a LongId, since pcCopyKeyFieldsFromObjectId casts it.
	public PersistenceCapable pcNewInstance(StateManager paramStateManager, Object resId, boolean clear) {
		PushMessageStatus inst = new PushMessageStatus();
		if (clear)
			inst.pcClearFields();
		inst.pcStateManager = paramStateManager;
		inst.pcCopyKeyFieldsFromObjectId(resId);
		return inst;
	}

	// Same as the overload above, but leaves the id unset.
	public PersistenceCapable pcNewInstance(StateManager paramStateManager, boolean clear) {
		PushMessageStatus inst = new PushMessageStatus();
		if (clear)
			inst.pcClearFields();
		inst.pcStateManager = paramStateManager;
		return inst;
	}

	// Cache slots for Class objects, each filled on first use through loadClass by the ternary
	// expressions below.
	static Class pushResourceClass;
	static Class stringClass;
	static Class longClass;
	static Class platformClass;
	static Class messageStatusClass;
	static Class pushMessageStatusClass;
	private static byte[] pcFieldFlags = new byte[] { 26, 26, 26, 26, 26, 26, 26, 26, 26 };
	// Parallels pcFieldNames entry by entry; the primitive fields use Integer.TYPE and Long.TYPE
	// rather than a loaded class.
	private static Class[] pcFieldTypes = new Class[] { (stringClass == null) ? (stringClass = loadClass("java.lang.String")) : stringClass,
			(stringClass == null) ? (stringClass = loadClass("java.lang.String")) : stringClass, Integer.TYPE, Integer.TYPE, Long.TYPE,
			(longClass == null) ? (longClass = loadClass("java.lang.Long")) : longClass, (stringClass == null) ? (stringClass = loadClass("java.lang.String")) : stringClass,
			(platformClass == null) ? (platformClass = loadClass("com.ibm.mfp.push.server.common.Platform")) : platformClass,
			(messageStatusClass == null) ? (messageStatusClass = loadClass("com.ibm.mfp.push.server.common.MessageStatus")) : messageStatusClass };
	private static Class pcPCSuperclass = (pushResourceClass == null)
			? (pushResourceClass = loadClass("com.ibm.mfp.push.server.entities.PushResource"))
			: pushResourceClass;

	static {
		// Runs when the class is initialized, after the static arrays above are built, so
		// registration receives filled arrays. The fresh instance passed last is the object
		// OpenJPA can later call pcNewInstance on.
		PCRegistry.register(
				(pushMessageStatusClass == null)
						? (pushMessageStatusClass = loadClass("com.ibm.mfp.push.server.entities.PushMessageStatus"))
						: pushMessageStatusClass,
				pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "PushMessageStatus", new PushMessageStatus());
	}

	// Nine is the number of entries in pcFieldNames; subclasses would offset their own indexes
	// past this total.
	protected static int pcGetManagedFieldCount() {
		return 9 + PushResource.pcGetManagedFieldCount();
	}

	public void pcReplaceField(int index) {
		// Converts an absolute index to a local one. For example, if PushResource managed 2
		// fields, absolute index 8 gives i = 6 and messageId is replaced, while any index below 2
		// is handed to the superclass.
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcReplaceField(index);
			return;
		}
		switch (i) {
		case 0:
			this.additionalInfo = this.pcStateManager.replaceStringField(this, index);
			return;
		case 1:
			this.applicationId = this.pcStateManager.replaceStringField(this, index);
			return;
		case 2:
			this.batchNumber = this.pcStateManager.replaceIntField(this, index);
			return;
		case 3:
			this.dispatchedNotificationCount = this.pcStateManager.replaceIntField(this, index);
			return;
		case 4:
			this.eventTimeStamp = this.pcStateManager.replaceLongField(this, index);
			return;
		case 5:
			this.id = (Long) this.pcStateManager.replaceObjectField(this, index);
			return;
		case 6:
			this.messageId = this.pcStateManager.replaceStringField(this, index);
			return;
		case 7:
			this.platform = (Platform) this.pcStateManager.replaceObjectField(this, index);
			return;
		case 8:
			this.status = (MessageStatus) this.pcStateManager.replaceObjectField(this, index);
			return;
		}
		// Reached for local indexes of 9 or more, which no field of this class uses.
		throw new IllegalArgumentException();
	}

	public void pcReplaceFields(int[] indexes) {
		for (int i = 0; i < indexes.length; ++i)
			pcReplaceField(indexes[i]);
	}

	// The mirror of pcReplaceField: it hands the current raw field value to the state manager
	// under the same index mapping.
	public void pcProvideField(int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcProvideField(index);
			return;
		}
		switch (i) {
		case 0:
			this.pcStateManager.providedStringField(this, index, this.additionalInfo);
			return;
		case 1:
			this.pcStateManager.providedStringField(this, index, this.applicationId);
			return;
		case 2:
			this.pcStateManager.providedIntField(this, index, this.batchNumber);
			return;
		case 3:
			this.pcStateManager.providedIntField(this, index, this.dispatchedNotificationCount);
			return;
		case 4:
			this.pcStateManager.providedLongField(this, index, this.eventTimeStamp);
			return;
		case 5:
			this.pcStateManager.providedObjectField(this, index, this.id);
			return;
		case 6:
			this.pcStateManager.providedStringField(this, index, this.messageId);
			return;
		case 7:
			this.pcStateManager.providedObjectField(this, index, this.platform);
			return;
		case 8:
			this.pcStateManager.providedObjectField(this, index, this.status);
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcProvideFields(int[] indexes) {
		for (int i = 0; i < indexes.length; ++i)
			pcProvideField(indexes[i]);
	}

	// Reads the other instance's fields directly, bypassing its state manager, using the same
	// local-index mapping as pcReplaceField.
	protected void pcCopyField(PushMessageStatus paramResourceId, int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcCopyField(paramResourceId, index);
			return;
		}
		switch (i) {
		case 0:
			this.additionalInfo = paramResourceId.additionalInfo;
			return;
		case 1:
			this.applicationId = paramResourceId.applicationId;
			return;
		case 2:
			this.batchNumber = paramResourceId.batchNumber;
			return;
		case 3:
			this.dispatchedNotificationCount = paramResourceId.dispatchedNotificationCount;
			return;
		case 4:
			this.eventTimeStamp = paramResourceId.eventTimeStamp;
			return;
		case 5:
			this.id = paramResourceId.id;
			return;
		case 6:
			this.messageId = paramResourceId.messageId;
			return;
		case 7:
			this.platform = paramResourceId.platform;
			return;
		case 8:
			this.status = paramResourceId.status;
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcCopyFields(Object paramResourceId, int[] indexes) {
		PushMessageStatus inst = (PushMessageStatus) paramResourceId;
		// Copying is only allowed between instances managed by the same non-null state manager; a
		// mismatch or an unmanaged pair throws before any field is touched.
		if (inst.pcStateManager != this.pcStateManager)
			throw new IllegalArgumentException();
		if (this.pcStateManager == null)
			throw new IllegalStateException();
		for (int i = 0; i < indexes.length; ++i)
			pcCopyField(inst, indexes[i]);
	}

	// Both overloads that write key fields into an object id throw unconditionally, so ids for
	// this class come from pcNewObjectIdInstance instead.
	public void pcCopyKeyFieldsToObjectId(FieldSupplier paramFieldSupplier, Object paramResourceId) {
		throw new InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(Object paramResourceId) {
		throw new InternalException();
	}

	public void pcCopyKeyFieldsFromObjectId(FieldConsumer paramFieldConsumer, Object paramResourceId) {
		super.pcCopyKeyFieldsFromObjectId(paramFieldConsumer, paramResourceId);
		LongId objectIdField = (LongId) paramResourceId;
		// The object id must be a LongId, or the cast throws ClassCastException; its value is
		// stored at the id's absolute index, 5 plus the inherited count.
		paramFieldConsumer.storeObjectField(5 + pcInheritedFieldCount, new Long(objectIdField.getId()));
	}

	public void pcCopyKeyFieldsFromObjectId(Object paramResourceId) {
		super.pcCopyKeyFieldsFromObjectId(paramResourceId);
		LongId objectIdField = (LongId) paramResourceId;
		// Assigns the raw field directly, without going through the state manager.
		this.id = new Long(objectIdField.getId());
	}

	// Expects the id in String form; any other argument type fails with ClassCastException at the
	// cast.
	public Object pcNewObjectIdInstance(Object paramResourceId) {
		return new LongId(
				(pushMessageStatusClass == null)
						? (pushMessageStatusClass = loadClass("com.ibm.mfp.push.server.entities.PushMessageStatus"))
						: pushMessageStatusClass,
				(String) paramResourceId);
	}

	// Wraps the current id, which is still null for an instance that has not been inserted.
	public Object pcNewObjectIdInstance() {
		return new LongId(
				(pushMessageStatusClass == null)
						? (pushMessageStatusClass = loadClass("com.ibm.mfp.push.server.entities.PushMessageStatus"))
						: pushMessageStatusClass,
				this.id);
	}

	// This pattern repeats for every field: an unmanaged instance reads the field directly, while
	// a managed one first calls accessingField with the absolute index so the manager can load the
	// value before it is read.
	private static final String pcGetadditionalInfo(PushMessageStatus paramResourceId) {
		if (paramResourceId.pcStateManager == null)
			return paramResourceId.additionalInfo;
		paramResourceId.pcStateManager.accessingField(pcInheritedFieldCount + 0);
		return paramResourceId.additionalInfo;
	}

	// Setters follow the same split. With a state manager attached, the field is not assigned
	// here; the old and new values go to settingStringField, which decides how the field is
	// updated.
	private static final void pcSetadditionalInfo(PushMessageStatus paramResourceId, String paramString) {
		if (paramResourceId.pcStateManager == null) {
			paramResourceId.additionalInfo = paramString;
			return;
		}
		paramResourceId.pcStateManager.settingStringField(paramResourceId, pcInheritedFieldCount + 0, paramResourceId.additionalInfo,
				paramString, 0);
	}

	private static final String pcGetapplicationId(PushMessageStatus paramResourceId) {
		if (paramResourceId.pcStateManager == null)
			return paramResourceId.applicationId;
		paramResourceId.pcStateManager.accessingField(pcInheritedFieldCount + 1);
		return paramResourceId.applicationId;
	}

	private static final void pcSetapplicationId(PushMessageStatus paramResourceId, String paramString) {
		if (paramResourceId.pcStateManager == null) {
			paramResourceId.applicationId = paramString;
			return;
		}
		// The index passed is pcInheritedFieldCount + 1, matching applicationId's position in
		// pcFieldNames.
		paramResourceId.pcStateManager.settingStringField(paramResourceId, pcInheritedFieldCount + 1, paramResourceId.applicationId,
				paramString, 0);
	}

	private static final int pcGetbatchNumber(PushMessageStatus paramResourceId) {
		if (paramResourceId.pcStateManager == null)
			return paramResourceId.batchNumber;
		paramResourceId.pcStateManager.accessingField(pcInheritedFieldCount + 2);
		return paramResourceId.batchNumber;
	}

	private static final void pcSetbatchNumber(PushMessageStatus paramResourceId, int paramInt) {
		if (paramResourceId.pcStateManager == null) {
			paramResourceId.batchNumber = paramInt;
			return;
		}
		// Primitive fields use the int- and long-specific callbacks, so the values are not boxed.
		paramResourceId.pcStateManager.settingIntField(paramResourceId, pcInheritedFieldCount + 2, paramResourceId.batchNumber, paramInt,
				0);
	}

	private static final int pcGetdispatchedNotificationCount(PushMessageStatus paramResourceId) {
		if (paramResourceId.pcStateManager == null)
			return paramResourceId.dispatchedNotificationCount;
		paramResourceId.pcStateManager.accessingField(pcInheritedFieldCount + 3);
		return paramResourceId.dispatchedNotificationCount;
	}

	private static final void pcSetdispatchedNotificationCount(PushMessageStatus paramResourceId, int paramInt) {
		if (paramResourceId.pcStateManager == null) {
			paramResourceId.dispatchedNotificationCount = paramInt;
			return;
		}
		paramResourceId.pcStateManager.settingIntField(paramResourceId, pcInheritedFieldCount + 3, paramResourceId.dispatchedNotificationCount, paramInt, 0);
	}
	
	private static final long pcGeteventTimeStamp(PushMessageStatus paramResourceId) {
		if (paramResourceId.pcStateManager == null)
			return paramResourceId.eventTimeStamp;
		paramResourceId.pcStateManager.accessingField(pcInheritedFieldCount + 4);
		return paramResourceId.eventTimeStamp;
	}

	private static final void pcSeteventTimeStamp(PushMessageStatus paramResourceId,long paramLong) {
		if (paramResourceId.pcStateManager == null) {
			paramResourceId.eventTimeStamp = paramLong;
			return;
		}
		// The timestamp is passed as a long through settingLongField, matching the Long.TYPE entry
		// in pcFieldTypes.
		paramResourceId.pcStateManager.settingLongField(paramResourceId, pcInheritedFieldCount + 4, paramResourceId.eventTimeStamp, paramLong, 0);
	}	

	private static final Long pcGetid(PushMessageStatus paramResourceId) {
		if (paramResourceId.pcStateManager == null)
			return paramResourceId.id;
		paramResourceId.pcStateManager.accessingField(pcInheritedFieldCount + 5);
		return paramResourceId.id;
	}

	private static final void pcSetid(PushMessageStatus paramResourceId, Long paramLong) {
		if (paramResourceId.pcStateManager == null) {
			paramResourceId.id = paramLong;
			return;
		}
		// The id is a Long object, so it goes through the generic object callback at local index
		// 5.
		paramResourceId.pcStateManager.settingObjectField(paramResourceId, pcInheritedFieldCount + 5, paramResourceId.id, paramLong, 0);
	}

	private static final String pcGetmessageId(PushMessageStatus paramResourceId) {
		if (paramResourceId.pcStateManager == null)
			return paramResourceId.messageId;
		paramResourceId.pcStateManager.accessingField(pcInheritedFieldCount + 6);
		return paramResourceId.messageId;
	}

	private static final void pcSetmessageId(PushMessageStatus paramResourceId, String paramString) {
		if (paramResourceId.pcStateManager == null) {
			paramResourceId.messageId = paramString;
			return;
		}
		// messageId is local index 6, the same offset used by pcCopyKeyFieldsFromObjectId's
		// neighbour mapping and by the switch cases above.
		paramResourceId.pcStateManager.settingStringField(paramResourceId, pcInheritedFieldCount + 6, paramResourceId.messageId, paramString, 0);
	}
	
	private static final Platform pcGetplatform(PushMessageStatus paramResourceId) {
		if (paramResourceId.pcStateManager == null)
			return paramResourceId.platform;
		paramResourceId.pcStateManager.accessingField(pcInheritedFieldCount + 7);
		return paramResourceId.platform;
	}

	private static final void pcSetplatform(PushMessageStatus paramResourceId, Platform paramPlatform) {
		if (paramResourceId.pcStateManager == null) {
			paramResourceId.platform = paramPlatform;
			return;
		}
		// Platform and MessageStatus are enum-like object types and both use settingObjectField,
		// at local indexes 7 and 8.
		paramResourceId.pcStateManager.settingObjectField(paramResourceId, pcInheritedFieldCount + 7, paramResourceId.platform, paramPlatform, 0);
	}

	
	private static final MessageStatus pcGetstatus(PushMessageStatus paramResourceId) {
		if (paramResourceId.pcStateManager == null)
			return paramResourceId.status;
		paramResourceId.pcStateManager.accessingField(pcInheritedFieldCount + 8);
		return paramResourceId.status;
	}

	private static final void pcSetstatus(PushMessageStatus paramResourceId, MessageStatus paramMessageStatus) {
		if (paramResourceId.pcStateManager == null) {
			paramResourceId.status = paramMessageStatus;
			return;
		}
		paramResourceId.pcStateManager.settingObjectField(paramResourceId, pcInheritedFieldCount + 8, paramResourceId.status, paramMessageStatus, 0);
	}

	// pcSerializing is checked before the default write, and its result decides whether the
	// detached state is cleared afterwards, once the stream already holds the fields.
	private void writeObject(ObjectOutputStream paramObjectOutputStream) throws IOException {
		boolean bool = pcSerializing();
		paramObjectOutputStream.defaultWriteObject();
		if (bool)
			pcSetDetachedState(null);
	}

	// The instance is marked as deserialized before its fields are read, so it carries that
	// detached state from the start.
	private void readObject(ObjectInputStream paramObjectInputStream) throws IOException, ClassNotFoundException {
		pcSetDetachedState(PersistenceCapable.DESERIALIZED);
		paramObjectInputStream.defaultReadObject();
	}

}
