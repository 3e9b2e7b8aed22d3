/*
 * Defines an abstract JPA mapped superclass that gives push entities three persisted string
 * columns (created time, last updated time, created mode) plus unmapped document bookkeeping (_id,
 * _rev, a deleted flag, mfpfversion), along with a Cloudant search index function and analyzer
 * name. Public getters and setters for the persisted columns go through private static pc*
 * accessors. These either touch the field directly when no StateManager is attached, or report the
 * read or write to the StateManager so it can load and track values. The other pc* methods
 * implement PersistenceCapable by field index, with createdMode, createdTime and lastUpdatedTime
 * numbered 0, 1 and 2, offset by pcInheritedFieldCount. A static initializer registers the field
 * metadata with PCRegistry at class load, and custom serialization hooks adjust the detached
 * state.
 */
package com.ibm.mfp.push.server.entities;

import io.swagger.annotations.ApiModelProperty;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.UserException;

/**
 * PushResource-an abstract base class for the push resource classes.
 * It contains the common fields of the resources, for example-created time and last updated time.
 *
 */
@MappedSuperclass
public abstract class PushResource implements Serializable, PersistenceCapable {


	/*
	 The lucene query used to index documents.
	 */
	public static final String CLOUDANT_INDEX = "function(doc) {index(\"default\", doc._id, {\"facet\": true});if (doc.device && ((doc.device.deviceId) || (doc.device.deviceId===0))){index(\"device.deviceId\", doc.device.deviceId);}if (((doc.platform) || (doc.platform===0))){index(\"platform\", doc.platform);}if (((doc.mfpEntityType) || (doc.mfpEntityType===0))){index(\"mfpEntityType\", doc.mfpEntityType);}if (((doc.alias) || (doc.alias===0))){index(\"alias\", doc.alias);}if (((doc.status) || (doc.status===0))){index(\"status\", doc.status);}if (((doc.userAgent) || (doc.userAgent===0))){index(\"userAgent\", doc.userAgent);}if (((doc.state) || (doc.state===0))){index(\"state\", doc.state);}if (((doc.applicationId) || (doc.applicationId===0))){index(\"applicationId\", doc.applicationId);}if (doc.device && ((doc.device.status) || (doc.device.status===0))){index(\"device.status\", doc.device.status);}if (doc.device && ((doc.device.platform) || (doc.device.platform===0))){index(\"device.platform\", doc.device.platform);}if (doc.application && ((doc.application.name) || (doc.application.name===0))){index(\"application.name\", doc.application.name);}if (doc.application && ((doc.triggerName) || (doc.triggerName===0))){index(\"triggerName\", doc.triggerName);}if (((doc.environmentId) || (doc.environmentId===0))){index(\"environmentId\", doc.environmentId);}if (((doc.token) || (doc.token===0))){index(\"token\", doc.token);}if (((doc.description) || (doc.description===0))){index(\"description\", doc.description);}if (((doc.tagName) || (doc.tagName===0))){index(\"tagName\", doc.tagName);}if (((doc.name) || (doc.name===0))){index(\"name\", doc.name);}if (((doc.userId) || (doc.userId===0))){index(\"userId\", doc.userId);}if (doc.device && ((doc.device.applicationId) || (doc.device.applicationId===0))){index(\"device.applicationId\", doc.device.applicationId);}if (((doc.longitude) || (doc.longitude===0))){index(\"longitude\", doc.longitude);}if (((doc.latitude) || (doc.latitude===0))){index(\"latitude\", doc.latitude);}if (((doc.messageId) || (doc.messageId===0))){index(\"messageId\", doc.messageId);}if (doc.device && ((doc.device.environmentId) || (doc.device.environmentId===0))){index(\"device.environmentId\", doc.device.environmentId);}if (((doc.key) || (doc.key===0))){index(\"key\", doc.key);}if (((doc.deviceId) || (doc.deviceId===0))){index(\"deviceId\", doc.deviceId);}if (((doc.options) || (doc.options===0))){index(\"options\", doc.options);}}";
	
	
	/**
	 * Analyzer name that goes with CLOUDANT_INDEX; that function indexes the document id as
	 * default and each listed field only when it is truthy or exactly 0, and indexes device.*
	 * fields only when doc.device exists.
	 */
	public static final String CLOUDANT_ANALYZER ="keyword";
	

	@Transient
	@ApiModelProperty(hidden=true)
	private String  _id;	
	/**
	 * Document revision, kept outside the JPA mapping in the same way as _id.
	 */
	@Transient
	@ApiModelProperty(hidden=true)
	private String  _rev;
	@Transient
	private String mfpfversion;
	/**
	 * Deleted marker held outside the JPA mapping; it is separate from pcIsDeleted, which asks the
	 * state manager instead.
	 */
	@Transient
	@ApiModelProperty(hidden=true)
	private boolean _deleted;



	/**
	 * Managed field at index pcInheritedFieldCount + 1, following the order of pcFieldNames.
	 */
	@Column(name = "CREATED_TIME",length=254)
	private String createdTime;

	@Column(name = "LAST_UPDATED_TIME",length=254)
	private String lastUpdatedTime;

	@Column(name = "CREATED_MODE",length=15)
	private String createdMode;

	@ApiModelProperty(hidden=true)
	public String getCreatedTime() {
		// Reads through pcGetcreatedTime, so an attached state manager is told of the access
		// before the value is returned.
		return pcGetcreatedTime(this);
	}

	public void setCreatedTime(String createdTime) {		
		// Writes through pcSetcreatedTime, so when managed the change goes to the state manager
		// instead of straight into the field.
		pcSetcreatedTime(this, createdTime);
	}

	@ApiModelProperty(hidden=true)
	public String getLastUpdatedTime() {
		return pcGetlastUpdatedTime(this);
	}


	public void setLastUpdatedTime(String lastUpdatedTime) {
		pcSetlastUpdatedTime(this, lastUpdatedTime);
	}

	@ApiModelProperty(hidden=true)
	public String getCreatedMode() {
		return pcGetcreatedMode(this);
	}

	public void setCreatedMode(String createdMode) {		
		pcSetcreatedMode(this, createdMode);
	}

	@ApiModelProperty(hidden=true)
	public String getDocId(){
		return _id;
	}

	/**
	 * Plain assignment with no state-manager involvement, because _id is not a managed field.
	 */
	public void setDocId(String id){
		this._id = id;	
	}

	@ApiModelProperty(hidden=true)
	public String getDocRev() {
		return _rev;
	}

	public void setDocRev(String docRev) {
		this._rev = docRev;
	}


	public void setDeleted(boolean isDeleted) {
		this._deleted = isDeleted;
	}

	@ApiModelProperty(hidden=true)
	public boolean getDeleted() {
		return this._deleted;
	}

	@ApiModelProperty(hidden=true)
	public String getMfpfversion() {
		return mfpfversion;
	}

	public void setMfpfversion(String mfpfversion) {
		this.mfpfversion = mfpfversion;
	}

	/**
	 * Sets the _id field of the document to the given business document ID.
	 * @param docId the business document ID
	 */
	protected void setAsIdField (String docId){
		// Has the same effect as setDocId; both only assign _id.
		this._id = docId;
	} 

	/*
	 *
	 * Below code is inserted by OPENJPA for PERSISTENCE.
	 * 
	 *
	 */


	public int pcGetEnhancementContractVersion() {
		return 1674154;
	}

	private static final long serialVersionUID = 6757747354618777243L;
	/**
	 * Parallel metadata arrays filled in the static initializer; position k describes managed
	 * field k, in the order createdMode, createdTime, lastUpdatedTime.
	 */
	private static String[] pcFieldNames;
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags;
	/**
	 * Never assigned here, so null is what reaches PCRegistry as the persistent superclass.
	 */
	private static Class pcPCSuperclass;
	/**
	 * Null while the instance is unmanaged; the pc* methods check it and then fall back to plain
	 * field access or a default answer such as false or null.
	 */
	protected transient StateManager pcStateManager;
	static Class stringClass;
	static Class pushResourceClass;
	/**
	 * Never assigned here, so it stays 0 and an absolute field index i selects switch case i
	 * directly.
	 */
	private static int pcInheritedFieldCount;

	/**
	 * Turns a checked ClassNotFoundException into NoClassDefFoundError, so it can be used inside
	 * the static initializer.
	 */
	static Class loadClass(String class1) {
		try {
			return Class.forName(class1);
		} catch (ClassNotFoundException classnotfoundexception) {
			throw new NoClassDefFoundError(
					classnotfoundexception.getMessage());
		}
	}

	/**
	 * Resets only the three managed fields; _id, _rev, _deleted and mfpfversion keep their values.
	 */
	protected void pcClearFields() {
		createdMode = null;
		createdTime = null;
		lastUpdatedTime = null;
	}

	/**
	 * Both pcNewInstance variants throw, because this abstract class cannot be instantiated.
	 */
	public PersistenceCapable pcNewInstance(StateManager pcStateManager, Object paramObject, boolean flag) {
		throw new UserException();
	}

	public PersistenceCapable pcNewInstance(StateManager pcStateManager,boolean flag) {
		throw new UserException();
	}

	protected static int pcGetManagedFieldCount() {
		return 3;
	}

	/**
	 * Pulls a value from the state manager into one field. With pcInheritedFieldCount at 0,
	 * pcReplaceField(2) gives j = 2 and sets lastUpdatedTime; an index of 3 or above, or one below
	 * the offset, throws IllegalArgumentException.
	 */
	public void pcReplaceField(int i) {
		int j = i - pcInheritedFieldCount;
		if (j < 0)
			throw new IllegalArgumentException();
		switch (j) {
		default:
			throw new IllegalArgumentException();
		case 0:
			createdMode = pcStateManager.replaceStringField(this, i);
			return;
		case 1:
			createdTime = pcStateManager.replaceStringField(this, i);
			return;
		case 2:
			lastUpdatedTime = pcStateManager
					.replaceStringField(this, i);
			break;
		}
	}

	public void pcReplaceFields(int flags[]) {
		for (int i = 0; i < flags.length; i++)
			pcReplaceField(flags[i]);
	}

	/**
	 * Reverse of pcReplaceField: hands the current value of field i to the state manager, using
	 * the same index mapping and bounds checks.
	 */
	public void pcProvideField(int i) {
		int j = i - pcInheritedFieldCount;
		if (j < 0)
			throw new IllegalArgumentException();
		switch (j) {
		default:
			throw new IllegalArgumentException();
		case 0:
			pcStateManager.providedStringField(this, i, createdMode);
			return;
		case 1:
			pcStateManager.providedStringField(this, i, createdTime);
			return;
		case 2:
			pcStateManager.providedStringField(this, i, lastUpdatedTime);
			break;
		}
	}

	public void pcProvideFields(int[] flags) {
		for (int i = 0; i < flags.length; i++)
			pcProvideField(flags[i]);
	}

	/**
	 * Copies field i from another instance with no state-manager notification; reached from
	 * pcCopyFields only after its checks pass.
	 */
	protected void pcCopyField(PushResource _pushresource, int i) {
		int j = i - pcInheritedFieldCount;
		if (j < 0)
			throw new IllegalArgumentException();
		switch (j) {
		default:
			throw new IllegalArgumentException();
		case 0:
			createdMode = _pushresource.createdMode;
			return;
		case 1:
			createdTime = _pushresource.createdTime;
			return;
		case 2:
			lastUpdatedTime = _pushresource.lastUpdatedTime;
			break;
		}
	}

	public void pcCopyFields(Object obj, int flags[]) {
		PushResource _pushresource = (PushResource) obj;
		// Both objects must share the same state manager, and it must be non-null; otherwise the
		// copy is refused before any field changes.
		if (_pushresource.pcStateManager != pcStateManager)
			throw new IllegalArgumentException();
		if (pcStateManager == null)
			throw new IllegalStateException();
		for (int i = 0; i < flags.length; i++)
			pcCopyField(_pushresource, flags[i]);
	}

	public Object pcGetGenericContext() {
		if (pcStateManager == null)
			return null;
		else
			return pcStateManager.getGenericContext();
	}

	public Object pcFetchObjectId() {
		if (pcStateManager == null)
			return null;
		else
			return pcStateManager.fetchObjectId();
	}

	public boolean pcIsDeleted() {
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.isDeleted();
	}

	public boolean pcIsDirty() {
		if (pcStateManager == null) {
			return false;
		} else {
			StateManager statemanager = pcStateManager;
			// Runs RedefinitionHelper.dirtyCheck before asking isDirty, so the check is made
			// before the dirty flag is read.
			RedefinitionHelper.dirtyCheck(statemanager);
			return statemanager.isDirty();
		}
	}

	public boolean pcIsNew() {
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.isNew();
	}

	public boolean pcIsPersistent() {
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.isPersistent();
	}

	public boolean pcIsTransactional() {
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.isTransactional();
	}

	public boolean pcSerializing() {
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.serializing();
	}

	public void pcDirty(String s) {
		if (pcStateManager == null)
			return;
		else
			pcStateManager.dirty(s);
	}

	public StateManager pcGetStateManager() {
		return pcStateManager;
	}

	public Object pcGetVersion() {
		if (pcStateManager == null)
			return null;
		else
			return pcStateManager.getVersion();
	}

	public void pcReplaceStateManager(StateManager statemanager)
			throws SecurityException {
		// When a manager is already attached, that manager decides which manager replaces it; only
		// an unmanaged instance takes the argument directly.
		if (pcStateManager != null) {
			pcStateManager = pcStateManager.replaceStateManager(statemanager);
			return;
		} else {
			pcStateManager = statemanager;
			return;
		}
	}

	/**
	 * None of the three managed fields is a key, so the four key-copy methods do nothing and both
	 * pcNewObjectIdInstance variants return null.
	 */
	public void pcCopyKeyFieldsToObjectId(FieldSupplier fieldsupplier,
			Object obj) {
	}

	public void pcCopyKeyFieldsToObjectId(Object obj) {
	}

	public void pcCopyKeyFieldsFromObjectId(FieldConsumer fieldconsumer,
			Object obj) {
	}

	public void pcCopyKeyFieldsFromObjectId(Object obj) {
	}

	public Object pcNewObjectIdInstance() {
		return null;
	}

	public Object pcNewObjectIdInstance(Object obj) {
		return null;
	}

	/**
	 * Without a state manager it returns the raw field; otherwise it first reports access to
	 * absolute index pcInheritedFieldCount + 0, giving the manager a chance to load the value,
	 * then returns the field.
	 */
	private static final String pcGetcreatedMode(PushResource _pushresource) {
		if (_pushresource.pcStateManager == null)
			return _pushresource.createdMode;
		else
			_pushresource.pcStateManager.accessingField(
					pcInheritedFieldCount + 0);
		return _pushresource.createdMode;

	}

	private static final void pcSetcreatedMode(PushResource _pushresource,
			String s) {
		if (_pushresource.pcStateManager == null) {
			_pushresource.createdMode = s;
			return;
		} else {
			// Passes the old and the new value to the state manager; the field is not assigned in
			// this branch, so the new value reaches it only through the manager.
			_pushresource.pcStateManager.settingStringField(
					_pushresource, pcInheritedFieldCount + 0,
					_pushresource.createdMode, s, 0);
			return;
		}
	}

	private static final String pcGetcreatedTime(PushResource _pushresource) {
		if (_pushresource.pcStateManager == null)
			return _pushresource.createdTime;
		else
			_pushresource.pcStateManager.accessingField(
					pcInheritedFieldCount + 1);
		return _pushresource.createdTime;

	}

	private static final void pcSetcreatedTime(PushResource _pushresource,
			String s) {
		if (_pushresource.pcStateManager == null) {
			_pushresource.createdTime = s;
			return;
		} else {
			_pushresource.pcStateManager.settingStringField(
					_pushresource, pcInheritedFieldCount + 1,
					_pushresource.createdTime, s, 0);
			return;
		}
	}

	private static final String pcGetlastUpdatedTime(
			PushResource _pushresource) {
		if (_pushresource.pcStateManager == null)
			return _pushresource.lastUpdatedTime;
		else
			_pushresource.pcStateManager.accessingField(
					pcInheritedFieldCount + 2);
		return _pushresource.lastUpdatedTime;

	}

	private static final void pcSetlastUpdatedTime(PushResource _pushresource,
			String s) {
		if (_pushresource.pcStateManager == null) {
			_pushresource.lastUpdatedTime = s;
			return;
		} else {
			_pushresource.pcStateManager.settingStringField(
					_pushresource, pcInheritedFieldCount + 2,
					_pushresource.lastUpdatedTime, s, 0);
			return;
		}
	}

	static {
		// Field names, types and flags must stay index-aligned with the switch cases and the
		// pcInheritedFieldCount + n offsets used throughout the class.
		pcFieldNames = (new String[] { "createdMode", "createdTime",
				"lastUpdatedTime" });
		// stringClass is loaded on first use and then reused for the other two entries.
		pcFieldTypes = (new Class[] {
				stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
						stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
								stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))
		});
		pcFieldFlags = (new byte[] { 26, 26, 26 });
		// Registers this class's metadata with PCRegistry once, when the class is initialized.
		PCRegistry.register(
				pushResourceClass != null ? pushResourceClass
						: (pushResourceClass =
						loadClass("com.ibm.mfp.push.server.entities.PushResource")),
						pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
						"PushResource", null);
	}


	/**
	 * With a state manager, its answer is returned. Without one, a detached state that is non-null
	 * and not DESERIALIZED gives TRUE; every other case returns null, because
	 * pcisDetachedStateDefinitive returns false.
	 */
	public Boolean pcIsDetached() {
		if (pcStateManager != null) {
			if (pcStateManager.isDetached())
				return Boolean.TRUE;
			else
				return Boolean.FALSE;
		}
		if (pcGetDetachedState() != null
				&& pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
			return Boolean.TRUE;
		} else {
			if (!pcisDetachedStateDefinitive())
				return null;
			if (pcGetDetachedState() == null)
				return Boolean.FALSE;
		}
		return null;
	}

	/**
	 * Always false, which makes pcIsDetached return null instead of FALSE for an unmanaged
	 * instance with no detached state.
	 */
	private boolean pcisDetachedStateDefinitive() {
		return false;
	}

	public Object pcGetDetachedState() {
		return pcDetachedState;
	}

	public void pcSetDetachedState(Object obj) {
		pcDetachedState = obj;
	}

	private transient Object pcDetachedState;

	private void writeObject(ObjectOutputStream oos) throws IOException {
		// Captured before defaultWriteObject so the detached state is cleared afterwards only when
		// the state manager reported a serializing state.
		boolean flag = pcSerializing();

		oos.defaultWriteObject();
		if (flag)
			pcSetDetachedState(null);
	}

	private void readObject(ObjectInputStream ois) throws IOException,
	ClassNotFoundException {
		// Set before the fields are read, so a freshly deserialized instance carries the
		// DESERIALIZED marker, which pcIsDetached does not count as detached.
		pcSetDetachedState(PersistenceCapable.DESERIALIZED);

		ois.defaultReadObject();
	}
}
