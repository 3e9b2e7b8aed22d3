/*
 * Maps a named webhook (a target URL and an event-type string, owned by one push application) to
 * the PUSH_WEBHOOK_FEED table and exposes it as JSON and to a JavaScript map function. OpenJPA
 * drives persistence through the PersistenceCapable methods: each public getter and setter goes
 * through a static pc accessor, which talks to the attached StateManager when there is one and
 * touches the field directly when there is not. The manager then reads and writes the five fields
 * by absolute index, through the provide, replace and copy methods. Those indexes are this class's
 * relative slot plus the superclass's managed-field count, which the static initializer computes
 * before registering the class. Java serialization marks detached state around the default field
 * read and write.
 */
package com.ibm.mfp.push.server.entities;

import com.ibm.json.java.JSONObject;

import io.swagger.annotations.ApiModelProperty;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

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

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Classes definitions for Push Webhook settings.
 */
@Entity
@Table (
    name = "PUSH_WEBHOOK_FEED", 
	uniqueConstraints = { @UniqueConstraint(columnNames={"APPLICATION_ID", "NAME"})}
)
@NamedQueries({
   // The application_id parameter is compared with the application's name, which is what the
   // APPLICATION_ID join column references. Because of the unique constraint on APPLICATION_ID and
   // NAME, the app-and-trigger query matches at most one row.
   @NamedQuery(name=PushWebhook.QUERY_GET_FEED_COUNT_BY_APPIDS, query="SELECT COUNT(t.id) FROM PushWebhook t WHERE t.application.name = :application_id"),
   @NamedQuery(name=PushWebhook.QUERY_GET_BY_APPLICATION_ID, query="SELECT a FROM PushWebhook a WHERE a.application.name = :application_id"),
   @NamedQuery(name=PushWebhook.QUERY_GET_BY_APPLICATION_ID_AND_TRIGGER, query="SELECT a FROM PushWebhook a WHERE a.application.name = :application_id and a.name = :name"),
   @NamedQuery(name=PushWebhook.QUERY_GET_ALL_FEED, query="SELECT a FROM PushWebhook a")
})
public class PushWebhook extends PushResource implements PersistenceCapable {
	
	// The values are the JPA named-query keys; each constant used in the annotation above must
	// stay identical to the query name callers pass in.
	public final static String QUERY_GET_ALL_FEED = "Feed.getAll";
	public final static String QUERY_GET_BY_NAME = "Feed.getByName";
	public final static String QUERY_GET_FEED_COUNT_BY_APPIDS = "Feed.getCountOfFeedByAppId";
	public final static String QUERY_GET_BY_APPLICATION_ID_AND_TRIGGER = "Feed.getByAppIdAndTrigger";
	public final static String QUERY_GET_BY_APPLICATION_ID = "Feed.getById";
	public final static String WEBHOOK_APP_VIEW = "webhook_view";
	// JavaScript map function that keeps only documents whose mfpEntityType is "PushWebhook". It
	// emits the key [application name, webhook name] and a value holding name, url, eventTypes and
	// the application's name, so a lookup on that pair mirrors the app-and-trigger named query.
	public final static String WEBHOOK_APP_VIEW_MAP = "function(doc) { if (doc.mfpEntityType == \"PushWebhook\") { emit([doc.application.name, doc.name], {\"name\":doc.name, \"url\":doc.url, \"eventTypes\":doc.eventTypes, \"application\":{\"name\":doc.application.name}});}}";
	
	// With the IDENTITY strategy the database assigns the value on insert, so id stays null on a
	// new instance until it is stored. hashCode and equals fall back to the superclass while it is
	// null.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name="ID", nullable = false)
	private Long id;
	
	// Joins on the application's APP_NAME rather than a numeric key. Persist, merge and refresh
	// cascade to the application, but removal does not.
	@JoinColumn(name="APPLICATION_ID", referencedColumnName="APP_NAME", nullable = false)
	@ManyToOne(cascade={CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
	private PushApplication application;
	
	/**
	 * Name of the webhook, unique within its application.
	 */
	@Column(name="NAME", length=254)
	private String name;

	/**
	 * URL to which the webhook data will be posted.
	 */
    @Column(name="URL", length=254)
    private String url;

    /**
     * Event type(s) to which the webhook is subscribed.
     */
    @Column(name="EVENT_TYPES", length=254)
    private String eventTypes;

    // Not mapped to a column. Its value, the simple class name "PushWebhook", is the same string
    // the map function above tests for.
    @Transient
	private final String mfpEntityType = PushWebhook.class.getSimpleName();
    
    //============================ GETTERS & SETTERS ============================
	/**
	 * @return the url
	 */
    
    public String getUrl() {
        // With a state manager attached, the read first calls accessingField, so the manager can
        // load the value before it is returned.
        return pcGeturl(this);
    }

    /**
     * @param url the url to set
     */
    public void setUrl(String url) {
        // When managed, the setter does not assign the field itself; the state manager receives
        // the old and new values and stores the field.
        pcSeturl(this, url);
    }
    
    /**
     * @return the name
     */
    public String getName() {
        return pcGetname(this);
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        pcSetname(this, name);
    }
	
	
    /**
	 * @return the application
	 */
    
	@ApiModelProperty(hidden = true)
	public PushApplication getApplication() {
		return pcGetapplication(this);
	}
	
	/**
	 * @param application the application to set
	 */
	
	public void setApplication(PushApplication application) {
		pcSetapplication(this, application);
	}
	
	@Override
	public String toString() {
		// Prints only the name and the superclass's timestamps and created mode; url, eventTypes
		// and id are left out.
		return String.format("Feed [name=%s, createdTimestamp=%s, lastUpdatedTimestamp=%s, createdMode=%s]", this.getName(), this.getCreatedTime(), this.getLastUpdatedTime(), this.getCreatedMode());
	}
	    
	@ApiModelProperty(hidden = true)
	public Long getId() {
		// Returns null for an instance whose row has not been inserted yet.
		return pcGetid(this);
	}

	public void setId(Long id) {
		pcSetid(this, id);
	}	
	 
    /**
     * @return the eventTypes
     */
	public String getEventTypes() {
		return pcGeteventTypes(this);
	}

    /**
     * @param eventTypes the eventTypes to set
     */	
	public void setEventTypes(String eventTypes) {
		pcSeteventTypes(this, eventTypes);
	}

	//============================ PUBLIC ============================
	/**
     * Produces a JSON object with the name, url and event types of this webhook.
     * 
     * @return a JSONObject that represents this webhook
	 */
	public JSONObject toJSON() {
		JSONObject obj = new JSONObject();
		// Only these three keys are written; the id and the application are not part of the JSON
		// form.
		obj.put("name", this.getName());
		obj.put("url", this.getUrl());
		obj.put("eventTypes", this.getEventTypes());
		return obj;
	}
	
	//============================ HASHCODE EQUALS ============================
	@Override
	public int hashCode() {
		// Once an id is set, the hash comes from it alone, so two loaded copies of the same row
		// hash alike.
		Long id = getId();
		return (id == null) ? super.hashCode() : id.hashCode();
	}
	
	/*
	 * Two webhooks are the same if they have the same id
	 */
	@Override
	public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || !(obj instanceof PushResource))
            return false;
        PushResource pushResource = (PushResource) obj;
        
        Long id = getId();
        // Id comparison applies only when this id is set and the other object is also a webhook;
        // for example, ids 5 and 5 are equal, and id 5 against a null id is not. Every other case
        // defers to PushResource.equals.
        if (id != null && pushResource instanceof PushWebhook) {
            return id.equals(((PushWebhook)pushResource).getId());
        }

        return super.equals(obj);
    }
	
	@Override
	public Object pcNewObjectIdInstance() {
		// Builds the identity from the current id field; the Class reference is looked up once and
		// cached in classPushWebhook.
		return new LongId(classPushWebhook != null ? classPushWebhook
				: (classPushWebhook = classForName("com.ibm.mfp.push.server.entities.PushWebhook")), id);
	}

	@Override
	public Object pcNewObjectIdInstance(Object oid) {
		// The oid argument is cast to String, so a non-string value throws ClassCastException
		// before any LongId is built.
		return new LongId(classPushWebhook != null ? classPushWebhook
				: (classPushWebhook = classForName("com.ibm.mfp.push.server.entities.PushWebhook")), (String) oid);
	}

	// Number of managed fields owned by PushResource; subtracting it turns an absolute field index
	// into this class's 0 to 4 slot.
	private static int pcInheritedFieldCount;
	private static String[] pcFieldNames;
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags;
	private static Class pcPCSuperclass;


	@Override
	public void pcCopyFields(Object obj, int[] index) {
		PushWebhook copy = (PushWebhook)obj;
		// Both instances must share the same state manager, and it must not be null; otherwise
		// copying is refused with an exception.
		if (copy.pcStateManager != this.pcStateManager)
			throw new IllegalArgumentException();        
		if (this.pcStateManager == null)
			throw new IllegalStateException();
		for (int i = 0; i < index.length; i++)
			pcCopyField(copy, index[i]);
	}

	protected void pcCopyField(PushWebhook obj, int field) {
		// A negative relative index belongs to a superclass field and is delegated upward. For
		// example, if PushResource managed 4 fields, index 6 maps to slot 2, the id.
		int relativeField = field - pcInheritedFieldCount;
		if (relativeField < 0) {
			super.pcCopyField(obj, field);
			return;
		}

		// Slot numbers follow the order of pcFieldNames (application, eventTypes, id, name, url).
		// Every switch and accessor offset in this class must use that same order.
		switch (relativeField) {
			case 0 : 
				this.application = obj.application;
				break;
			case 1 : 
				this.eventTypes = obj.eventTypes;
				break;
			case 2 : 
				this.id = obj.id;
				break;
			case 3 : 
				this.name = obj.name;
				break;
			case 4 : 
				this.url = obj.url;
				break;
			default:
				throw new IllegalArgumentException();
		}
	}

	@Override
	public void pcReplaceFields(int[] index) {
		for (int i = 0; i < index.length; i++)
			pcReplaceField(index[i]);
	}
	
	@Override
	public void pcReplaceField(int field) {
		int relativeField = field - pcInheritedFieldCount;
		if (relativeField < 0) {
			super.pcReplaceField(field);
			return;
		}

		switch (relativeField) {
			case 0 : 
				// Pulls the new value from the state manager into the raw field; this is how a
				// managed setter's value finally lands.
				this.application = (PushApplication)this.pcStateManager.replaceObjectField(this, field);
				break;
			case 1 : 
				this.eventTypes = this.pcStateManager.replaceStringField(this, field);
				break;
			case 2 : 
				this.id = (Long)this.pcStateManager.replaceObjectField(this, field);
				break;
			case 3 : 
				this.name = this.pcStateManager.replaceStringField(this, field);
				break;
			case 4 : 
				this.url = this.pcStateManager.replaceStringField(this, field);
				break;
			default:
				throw new IllegalArgumentException();
		}
	}

	@Override
	public void pcProvideField(int field) {
		int relativeField = field - pcInheritedFieldCount;
		if (relativeField < 0) {
			super.pcProvideField(field);
			return;
		}

		switch (relativeField) {
			case 0 : 
				// Hands the raw field value to the state manager without triggering
				// accessingField.
				this.pcStateManager.providedObjectField(this, field, this.application);
				break;
			case 1 : 
				this.pcStateManager.providedStringField(this, field, this.eventTypes);
				break;
			case 2 : 
				this.pcStateManager.providedObjectField(this, field, this.id);
				break;
			case 3 : 
				this.pcStateManager.providedStringField(this, field, this.name);
				break;
			case 4 : 
				this.pcStateManager.providedStringField(this, field, this.url);
				break;
			default:
				throw new IllegalArgumentException();
		}
	}

	@Override
	public void pcProvideFields(int[] index) {
		for (int i = 0; i < index.length; i++)
			pcProvideField(index[i]);
	}

	protected static int pcGetManagedFieldCount() {
		// Adds this class's five fields to the superclass's count, giving the total that a further
		// subclass would treat as inherited.
		return 5 + PushResource.pcGetManagedFieldCount();
	}
	
	@Override
	public void pcCopyKeyFieldsToObjectId(Object obj) {
		// Both key-to-identity copies always throw InternalException here; identity objects are
		// built through pcNewObjectIdInstance instead.
		throw new InternalException();
	}
	
	@Override
	public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object obj) {
		throw new InternalException();
	}

	@Override
	public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object obj) {
		super.pcCopyKeyFieldsFromObjectId(fc, obj);
		LongId oid2 = (LongId)obj;
		// The id goes to slot 2 of this class, after the superclass has consumed its own key
		// fields.
		fc.storeObjectField(pcInheritedFieldCount + 2, Long.valueOf(oid2.getId()));
	}

	@Override
	public void pcCopyKeyFieldsFromObjectId(Object obj) {
		super.pcCopyKeyFieldsFromObjectId(obj);
		LongId oid2 = (LongId)obj;
		// Unboxes nothing: the long from LongId is autoboxed into the Long id field.
		this.id = oid2.getId();
	}
	
	/**
	 * Reads the field, notifying the state manager when one is attached.
	 */
	private static final PushApplication pcGetapplication(PushWebhook pc) {
		if (pc.pcStateManager == null)
			return pc.application;
            
		// Offset 0 is the application slot; the same base-plus-slot arithmetic is used by every
		// accessor below.
		int field = pcInheritedFieldCount + 0;
		pc.pcStateManager.accessingField(field);
		return pc.application;
	}
	/**
	 * Writes the field through the state manager when one is attached.
	 */
	private static final void pcSetapplication(PushWebhook pc, PushApplication application) {
		if (pc.pcStateManager == null) {
			pc.application = application;
			return;
		}

		// Flag 0 is passed unchanged in each managed setter in this class.
		pc.pcStateManager.settingObjectField(pc, pcInheritedFieldCount + 0, pc.application, application, 0);
	}

	/**
	 * Reads the field, notifying the state manager when one is attached.
	 */
	private static final String pcGeteventTypes(PushWebhook pc) {
		if (pc.pcStateManager == null)
			return pc.eventTypes;
            
		int field = pcInheritedFieldCount + 1;
		pc.pcStateManager.accessingField(field);
		return pc.eventTypes;
	}
	/**
	 * Writes the field through the state manager when one is attached.
	 */
	private static final void pcSeteventTypes(PushWebhook pc, String eventTypes) {
		if (pc.pcStateManager == null) {
			pc.eventTypes = eventTypes;
			return;
		}

		pc.pcStateManager.settingStringField(pc, pcInheritedFieldCount + 1, pc.eventTypes, eventTypes, 0);
	}

	/**
	 * Reads the field, notifying the state manager when one is attached.
	 */
	private static final Long pcGetid(PushWebhook pc) {
		if (pc.pcStateManager == null)
			return pc.id;
            
		int field = pcInheritedFieldCount + 2;
		pc.pcStateManager.accessingField(field);
		return pc.id;
	}
	/**
	 * Writes the field through the state manager when one is attached.
	 */
	private static final void pcSetid(PushWebhook pc, Long id) {
		if (pc.pcStateManager == null) {
			pc.id = id;
			return;
		}

		pc.pcStateManager.settingObjectField(pc, pcInheritedFieldCount + 2, pc.id, id, 0);
	}

	/**
	 * Reads the field, notifying the state manager when one is attached.
	 */
	private static final String pcGetname(PushWebhook pc) {
		if (pc.pcStateManager == null)
			return pc.name;
            
		int field = pcInheritedFieldCount + 3;
		pc.pcStateManager.accessingField(field);
		return pc.name;
	}
	/**
	 * Writes the field through the state manager when one is attached.
	 */
	private static final void pcSetname(PushWebhook pc, String name) {
		if (pc.pcStateManager == null) {
			pc.name = name;
			return;
		}

		pc.pcStateManager.settingStringField(pc, pcInheritedFieldCount + 3, pc.name, name, 0);
	}

	/**
	 * Reads the field, notifying the state manager when one is attached.
	 */
	private static final String pcGeturl(PushWebhook pc) {
		if (pc.pcStateManager == null)
			return pc.url;
            
		int field = pcInheritedFieldCount + 4;
		pc.pcStateManager.accessingField(field);
		return pc.url;
	}
	/**
	 * Writes the field through the state manager when one is attached.
	 */
	private static final void pcSeturl(PushWebhook pc, String url) {
		if (pc.pcStateManager == null) {
			pc.url = url;
			return;
		}

		pc.pcStateManager.settingStringField(pc, pcInheritedFieldCount + 4, pc.url, url, 0);
	}

	
	@Override
	public PersistenceCapable pcNewInstance(StateManager sm, Object obj, boolean clear) {
		// Creates a blank instance, optionally nulls every field, attaches the manager and then
		// fills the id from the supplied identity object.
		PushWebhook result = new PushWebhook();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(obj);
		return result;
	}

	@Override
	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		PushWebhook result = new PushWebhook();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		return result;
	}

	@Override
	public int pcGetEnhancementContractVersion() {
		return 1674154;
	}
	

	@Override
	protected void pcClearFields() {
		// Clears the superclass fields first, then this class's five fields, leaving id null.
		super.pcClearFields();
		this.application = null;
		this.eventTypes = null;
		this.id = null;
		this.name = null;
		this.url = null;
	}
    
    static Class classForName(String paramName) {
        try {
            // A missing class is rethrown as NoClassDefFoundError with the same message, so the
            // static initializer fails instead of continuing with a null type.
            return Class.forName(paramName);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
    
    static Class classPushResource;
    static Class classPushApplication;
    static Class classString;
    static Class classLong;
    static Class classPushWebhook;
    static {
        // Must run before any accessor is called, since every field index adds this count.
        pcInheritedFieldCount = PushResource.pcGetManagedFieldCount();
        if (classPushResource != null)
            pcPCSuperclass = classPushResource;
        else
            pcPCSuperclass = classPushResource = classForName("com.ibm.mfp.push.server.entities.PushResource");
        // Names and types are listed in slot order; the types are application, three Strings and a
        // Long, matching slots 0 to 4.
        pcFieldNames = new String[] {"application","eventTypes","id","name","url"};
        pcFieldTypes = new Class[] {
            classPushApplication != null ? classPushApplication : (classPushApplication = classForName("com.ibm.mfp.push.server.entities.PushApplication")),
            classString != null ? classString : (classString = classForName("java.lang.String")),
            classLong != null ? classLong : (classLong = classForName("java.lang.Long")),
            classString != null ? classString : (classString = classForName("java.lang.String")),
            classString != null ? classString : (classString = classForName("java.lang.String"))};
        pcFieldFlags = new byte[] {26,26,26,26,26};
        if (classPushWebhook != null)
            PCRegistry.register(classPushWebhook,
                pcFieldNames, pcFieldTypes, pcFieldFlags,
                pcPCSuperclass, "PushWebhook", new PushWebhook());
        else
            PCRegistry.register(classPushWebhook = classForName("com.ibm.mfp.push.server.entities.PushWebhook"),
                pcFieldNames, pcFieldTypes, pcFieldFlags,
                pcPCSuperclass, "PushWebhook", new PushWebhook());
    }
    private static final long serialVersionUID = -7015745147245952702L;
    private void writeObject(ObjectOutputStream oos)
        throws IOException {
            // pcSerializing reports whether it set detached state for this write; only in that
            // case is the state reset to null afterwards.
            boolean fieldsSet = pcSerializing();
            oos.defaultWriteObject();
            // reset serializing flag
            if (fieldsSet)
                pcSetDetachedState(null);
    	}

    private void readObject(ObjectInputStream ois)
    	throws IOException, ClassNotFoundException {
            // The object is marked as deserialized before its fields are read back, so OpenJPA
            // treats the copy as detached.
            pcSetDetachedState(PersistenceCapable.DESERIALIZED);
            ois.defaultReadObject();
        }
}
