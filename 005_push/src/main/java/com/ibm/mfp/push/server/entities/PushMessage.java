/*
 * Maps one push message to the PUSH_MESSAGES table through JPA, keyed by a string message ID and
 * holding the owning application ID and the raw message text, which getMessageAsJSON parses on
 * demand. Every public getter and setter goes through a private static accessor. That accessor
 * reads or writes the field directly while no OpenJPA StateManager is attached, and otherwise
 * reports the access or change to the manager. The OpenJPA contract methods address fields by
 * absolute index: the superclass's managed fields come first, then applicationId, message and
 * messageId at offsets 0, 1 and 2. A static block registers this field metadata with PCRegistry
 * when the class loads, and lifecycle callbacks refuse to save a message without an ID.
 */
package com.ibm.mfp.push.server.entities;

import com.ibm.json.java.JSONObject;
import com.ibm.mfp.push.server.exceptions.PushWorksException;

import java.io.IOException;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Represents a push message
 */

@Entity
@Table(name = "PUSH_MESSAGES")
@NamedQueries(value = { 
		@NamedQuery(name = PushMessage.QUERY_GET_BY_MESSAGEID, query = "SELECT a FROM PushMessage a WHERE a.messageId = :messageId"),
		@NamedQuery(name = PushMessage.QUERY_GET_BY_MESSAGEID_AND_APPID, query = "SELECT a FROM PushMessage a WHERE a.messageId = :messageId AND a.applicationId = :applicationId")
	})
public  class PushMessage extends PushResource implements PersistenceCapable {

	@Transient
	private final String mfpEntityType = "PushMessage";
	// Names under which the two JPQL lookups above are registered; callers must bind :messageId,
	// and for the second query also :applicationId.
	public static final String QUERY_GET_BY_MESSAGEID = "PushMessage.getById";
	public static final String QUERY_GET_BY_MESSAGEID_AND_APPID = "PushMessage.getByIdAndAppId";

	/**
	 * The ID of the message.
	 */
	
	@Id
	@Column(name = "MESSAGEID", nullable = false)
	private String messageId;

	/**
	 * The ID of the application that the message is associated to.
	 */
	@Column(name = "APPLICATION_ID", nullable = false, length = 254)
	private String applicationId;
	
	/**
	 * The content of the message.
	 */
	@Column(name="MESSAGE", nullable=true, length=6000)
	private String message;
	
	
	public String getMessageId() {
		return pcGetmessageId(this);
	}

	public void setMessageId(String messageId) {
		pcSetmessageId(this, messageId);
	}

	public String getMessage() {
		return pcGetmessage(this);
	}

	public void setMessage(String message) {
		pcSetmessage(this, message);
	}
	
	/**
	 * 
	 * @return A <code>JSONObject</code> parsed from the message. 
	 * @throws Exception In case the message is not valid JSON.
	 */
	public JSONObject getMessageAsJSON() throws Exception {
		// The text is read through pcGetmessage, so an attached state manager is told of the
		// access; text that is not valid JSON surfaces as the declared Exception.
		return JSONObject.parse(pcGetmessage(this));
	}

	@PrePersist @PreUpdate
	public void checkMessageIdNotNull() {
		// Runs before both insert and update; the message ID is the primary key, so a null one is
		// refused with the key logger.messageIdNotSet before it reaches the database.
		if (getMessageId() == null) {
			throw new PushWorksException("logger.messageIdNotSet");
		}
	}

	public String getApplicationId() {
		return pcGetapplicationId(this);
	}

	public void setApplicationId(String applicationId) {
		pcSetapplicationId(this, applicationId);
	}
	
	/**
	 * @return A complete <b>shallow</b> copy of the current message.
	 */
	public PushMessage copy() {

		// The new instance has no state manager, so the pcSet calls below assign its fields
		// directly, while the pcGet calls on this go through this instance's state manager if it
		// has one; fields inherited from PushResource are not copied.
		PushMessage pm = new PushMessage();

		pcSetapplicationId(pm, pcGetapplicationId(this));
		pcSetmessage(pm, pcGetmessage(this));
		pcSetmessageId(pm, pcGetmessageId(this));
		
		return pm;
		}
	

	@Override
	public int hashCode() {
		String messageId = getMessageId();
		// Hashes by message ID when one is set, so instances with the same ID share a bucket;
		// without an ID it falls back to the superclass hash.
		return messageId == null ? super.hashCode() : messageId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		
		if (this == obj) {
			return true; // if object is same
		}
		
		if (obj == null || (!(obj instanceof PushResource))) {
			return false; // if object is null or not instance of PushResource
		}
		
		PushResource pr = (PushResource)obj;
		String prId = getMessageId();
		
		// IDs are compared only when this message has one and the other object is also a
		// PushMessage; for example, two messages with ID m1 are equal even if their texts differ.
		if ((prId != null) && (pr instanceof PushMessage)) { // if has key and the other is a PushMessage
			PushMessage prF = (PushMessage)obj;
			return prId.equals( prF.getMessageId() );
		} else { 
			// no key or a different type, fall back to the superclass comparison
			return super.equals(obj);
		}
	}

	// Enhancement contract version.
	public int pcGetEnhancementContractVersion() {
		return 1674154;
	}
	
	/**
	 * Loads a class by name, rethrowing a ClassNotFoundException as a NoClassDefFoundError.
	 */
	

	 static java.lang.Class loadClass(String s) {
		try { 
			return java.lang.Class.forName(s); 
		} catch (ClassNotFoundException e) { 
			throw new NoClassDefFoundError(e.getMessage()); 
		} 
	} 
	
	// lazily resolved class references
	static java.lang.Class pushResourceClass;
	static java.lang.Class stringClass;
	static java.lang.Class pushMessageClass;
	
	// Number of fields PushResource manages, used as the offset that turns local indices 0 to 2
	// into absolute field numbers; it is initialised before the static block below registers the
	// class.
	private static int pcInheritedFieldCount = PushResource.pcGetManagedFieldCount(); // initialization of inherited fields.
	 
	// This order defines the local indices used by every switch below: applicationId 0, message 1,
	// messageId 2. pcFieldTypes and pcFieldFlags follow the same order.
	private static String[] pcFieldNames = new java.lang.String[] { "applicationId", "message", "messageId" };
	// Each entry reuses the cached String class once the first entry has loaded it.
	private static java.lang.Class[] pcFieldTypes = new java.lang.Class[] {
		stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
		stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
		stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")) };

	/**
	 * Metadata flags for the managed fields, in the order of pcFieldNames.
	 */
	private static byte[] pcFieldFlags = new byte[] { 26, 26, 26 };
	
	private static java.lang.Class pcPCSuperclass = null;

	static { 
		// register the persistent type metadata with OpenJPA
		pcPCSuperclass = pushResourceClass != null ? pushResourceClass : (pushResourceClass = loadClass("com.ibm.mfp.push.server.entities.PushResource"));
		// Registers the class with its field names, types, flags, persistent superclass, the alias
		// PushMessage and a template instance.
		org.apache.openjpa.enhance.PCRegistry.register(pushMessageClass != null ? pushMessageClass : (pushMessageClass = loadClass("com.ibm.mfp.push.server.entities.PushMessage")),
		com.ibm.mfp.push.server.entities.PushMessage.pcFieldNames,
		com.ibm.mfp.push.server.entities.PushMessage.pcFieldTypes,
		com.ibm.mfp.push.server.entities.PushMessage.pcFieldFlags,
		com.ibm.mfp.push.server.entities.PushMessage.pcPCSuperclass,"PushMessage", new com.ibm.mfp.push.server.entities.PushMessage()); 
	}
	
	protected void pcClearFields() { 
		// Superclass fields are cleared first, then the three own fields, which leaves a blank
		// instance for the state manager to fill.
		super.pcClearFields();
		applicationId = null; 
		message = null; 
		messageId = null; 
	} 

	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear){
		PushMessage result=new PushMessage(); 
	    if (clear) result.pcClearFields();
	    result.pcStateManager=sm;
	    // The key is copied after the state manager is attached; oid must be a StringId, or the
	    // cast in pcCopyKeyFieldsFromObjectId fails.
	    result.pcCopyKeyFieldsFromObjectId(oid);
	    return (PersistenceCapable) result;
	}
	
	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear){
		PushMessage result= new PushMessage(); 
		if (clear) result.pcClearFields();
		result.pcStateManager = sm; 
		return (PersistenceCapable) result; 
	} 

	protected static int pcGetManagedFieldCount(){ 
		// Three own fields plus however many the superclass reports.
		return 3 + PushResource.pcGetManagedFieldCount(); 
	} 

	/**
	 * Replaces the field at the given absolute index with the value from the state manager.
	 * Indices below pcInheritedFieldCount belong to the superclass.
	 */
	public void pcReplaceField(int fieldIndex){ 
		// Converts the absolute index to a local one. For example, if PushResource managed 2
		// fields, index 4 gives i = 2 and replaces messageId, while index 1 gives a negative i and
		// goes to the superclass. A non-negative i above 2 is not a field of this class and is
		// rejected.
		int i = fieldIndex - pcInheritedFieldCount;
		if (i >= 0){
			switch (i) {
			case 0:
				applicationId = pcStateManager.replaceStringField(this,fieldIndex); return; 
	
			case 1:
				message = pcStateManager.replaceStringField(this,fieldIndex); return; 
	
			case 2:
				messageId = pcStateManager.replaceStringField(this,fieldIndex); return; 
			}
			throw new IllegalArgumentException();
		}
		super.pcReplaceField(fieldIndex);
	} 

	public void pcReplaceFields(int[] fieldIndices){ 
		for (int i = 0;i < fieldIndices.length;i++) 
		pcReplaceField(fieldIndices[i]); 
	} 

	/**
	 * Hands the current value of the field at the given absolute index to the state manager.
	 */
	
	public void pcProvideField(int fieldIndex){ 
		// Uses the same index split as pcReplaceField but pushes the raw field value to the state
		// manager instead of pulling a new one.
		int i = fieldIndex - pcInheritedFieldCount; 
		if (i >= 0){
			switch (i) {
				case 0: 
					pcStateManager.providedStringField(this,fieldIndex,applicationId); return; 
		
				case 1: 
					pcStateManager.providedStringField(this,fieldIndex,message); return; 
		
				case 2: 
					pcStateManager.providedStringField(this,fieldIndex,messageId); return; 
				}
		throw new IllegalArgumentException();
		}
		super.pcProvideField(fieldIndex);
	} 
	
	public void pcProvideFields(int[] fieldIndices){ 
		for (int i = 0;i < fieldIndices.length;i++) 
		pcProvideField(fieldIndices[i]); 
	} 

	protected void pcCopyField(PushMessage objectId, int fieldIndex){ 
		// Copies between raw fields without notifying any state manager; pcCopyFields checks the
		// preconditions before calling this.
		int i = fieldIndex - pcInheritedFieldCount;
		if (i >= 0){
			switch (i){
				case 0: 
					this.applicationId = objectId.applicationId; 
					return; 
		
				case 1: 
					this.message = objectId.message; 
					return; 
		
				case 2: 
					this.messageId = objectId.messageId; 
					return; 
			}
			throw new IllegalArgumentException();
		}
	super.pcCopyField(objectId,fieldIndex);
	} 

	public void pcCopyFields(Object obj, int[] fieldIndices){ 
		PushMessage objectId=(PushMessage)obj; 
		// Both instances must share the same state manager, and it must be non-null. The mismatch
		// test runs first, so two unmanaged instances pass it and then fail the null check.
		if (objectId.pcStateManager != pcStateManager) throw new IllegalArgumentException(); 
		if (pcStateManager == null) throw new IllegalStateException(); 
		for (int i = 0;i < fieldIndices.length;i++) 
		pcCopyField(objectId, fieldIndices[i]); 
	} 

	public void pcCopyKeyFieldsToObjectId(org.apache.openjpa.enhance.FieldSupplier fs, Object o){
		throw new org.apache.openjpa.util.InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(Object objectId){ 
		throw new org.apache.openjpa.util.InternalException();
	} 

	public void pcCopyKeyFieldsFromObjectId(org.apache.openjpa.enhance.FieldConsumer fieldConsumer, Object objectId){ 
		super.pcCopyKeyFieldsFromObjectId(fieldConsumer,objectId); 
		// The object ID must be a StringId; its string is stored as messageId at absolute index
		// pcInheritedFieldCount + 2.
		org.apache.openjpa.util.StringId eid=(org.apache.openjpa.util.StringId)objectId;
		fieldConsumer.storeStringField(pcInheritedFieldCount + 2,eid.getId()); 
	} 
	public void pcCopyKeyFieldsFromObjectId(Object objectId){ 
		super.pcCopyKeyFieldsFromObjectId(objectId);
		org.apache.openjpa.util.StringId eid=(org.apache.openjpa.util.StringId)objectId;
		// Writes the raw field directly, without passing through the state manager.
		messageId = eid.getId(); 
	} 

	public Object pcNewObjectIdInstance(Object obj){
		// Wraps the given key, which must be a String, in a StringId bound to this class.
		return new org.apache.openjpa.util.StringId(pushMessageClass != null ? pushMessageClass : (pushMessageClass = loadClass("com.ibm.mfp.push.server.entities.PushMessage")),(String)obj);
	}
	
	public Object pcNewObjectIdInstance(){
		// Builds the ID from the raw messageId field without notifying the state manager.
		return new org.apache.openjpa.util.StringId(pushMessageClass != null ? pushMessageClass : (pushMessageClass = loadClass("com.ibm.mfp.push.server.entities.PushMessage")),messageId);
	}

	private static final String pcGetapplicationId(PushMessage pm){ 
		// With no state manager the raw field is returned. Otherwise the manager is first told
		// which absolute field is being read, then the field is returned.
		if (pm.pcStateManager == null) return pm.applicationId;
		int pcfieldno = pcInheritedFieldCount + 0;
		pm.pcStateManager.accessingField(pcfieldno);
		return pm.applicationId; 
	} 

	private static final void pcSetapplicationId(PushMessage pm, String str){ 
		// When managed, the field is not assigned here; the old and new values go to the state
		// manager under the absolute index.
		if (pm.pcStateManager == null) { pm.applicationId = str;return; } 
		pm.pcStateManager.settingStringField(pm,pcInheritedFieldCount + 0, pm.applicationId, str, 0); 
	} 

	private static final String pcGetmessage(PushMessage pm){ 
		// Same pattern as pcGetapplicationId, with local offset 1.
		if (pm.pcStateManager == null) return pm.message;
		int pcfieldno = pcInheritedFieldCount + 1;
		pm.pcStateManager.accessingField(pcfieldno);
		return pm.message; 
	} 

	private static final void pcSetmessage(PushMessage pm, String str){ 
		if (pm.pcStateManager == null) { pm.message = str; return; } 
		pm.pcStateManager.settingStringField(pm,pcInheritedFieldCount + 1, pm.message, str, 0); 
	} 

	private static final String pcGetmessageId(PushMessage pm){ 
		// Same pattern, with local offset 2 for the key field.
		if (pm.pcStateManager == null) return pm.messageId; 
		int pcfieldno = pcInheritedFieldCount + 2;
		pm.pcStateManager.accessingField(pcfieldno);
		return pm.messageId; 
	} 
	
	private static final void pcSetmessageId(PushMessage pm, String str){ 
		if (pm.pcStateManager == null) { pm.messageId = str; return; } 
		pm.pcStateManager.settingStringField(pm,pcInheritedFieldCount+2,pm.messageId,str,0); 
	} 
	
	private static final long serialVersionUID = 5931969931518125063L;

	private void writeObject(java.io.ObjectOutputStream os) throws IOException { 
		// pcSerializing is checked before the fields are written; if it returned true, the
		// detached state is cleared only after writing.
		boolean serializing = pcSerializing(); 
		os.defaultWriteObject(); 
		if (serializing) pcSetDetachedState(null);
	} 
	
	private void readObject(java.io.ObjectInputStream os) throws IOException, ClassNotFoundException { 
		// The detached state is marked DESERIALIZED before the default field reading.
		pcSetDetachedState(org.apache.openjpa.enhance.PersistenceCapable.DESERIALIZED); 
		os.defaultReadObject();
	} 
}
