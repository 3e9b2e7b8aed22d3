/*
 * Defines the persisted push application record: a string name that serves as the primary key, an
 * enabled flag, and lazily loaded lists of environments, tags and webhooks that are owned through
 * their "application" field. Public accessors do not touch fields directly; they go through static
 * pcGet/pcSet helpers, which let an attached OpenJPA StateManager load and track each field. The
 * PersistenceCapable methods below translate absolute managed-field numbers into a local index for
 * this class and delegate lower numbers to PushResource. A static initializer registers the field
 * names, types and flags with PCRegistry when the class loads.
 */
package com.ibm.mfp.push.server.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import io.swagger.annotations.ApiModelProperty;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.StringId;

@Entity
@Table(name = "PUSH_APPS")
@NamedQueries({
	// Lookup by id matches on the name field, because name is the primary key; the count query
	// counts names, which equals the row count since the key cannot be null.
	@NamedQuery(name = PushApplication.QUERY_GET_ALL_APPLICATIONS, query = "SELECT a FROM PushApplication a"),
	@NamedQuery(name = PushApplication.QUERY_GET_BY_APPLICATION_ID, query = "SELECT a FROM PushApplication a WHERE a.name = :name"),
	@NamedQuery(name = PushApplication.QUERY_GET_APPLICATIONS_COUNT, query = "SELECT COUNT(a.name) FROM PushApplication a"),
})
@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.ANY ,getterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE)

public class PushApplication extends PushResource implements PersistenceCapable {
	private static final long serialVersionUID = 6577140367952069877L;
	public static final String QUERY_GET_ALL_APPLICATIONS = "PushApplication.getAll";
	public static final String QUERY_GET_BY_APPLICATION_ID = "PushApplication.getById";
	public static final String QUERY_GET_APPLICATIONS_COUNT = "PushApplication.getCountById";
	// Both filter prefixes end in "WHERE " and are only usable once a caller appends a condition
	// to them.
	public static final String QUERY_GET_APPLICATIONS_COUNT_SQL_FILTER = "SELECT COUNT(a.name) FROM PushApplication a WHERE ";
	public static final String QUERY_GET_ALL_APPLICATIONS_SQL_FILTER = "SELECT a FROM PushApplication a WHERE ";
	public static final String APPID_VIEW_VIEW = "appid_view";
	// JavaScript view map that keys each document of this type by [entity type, name]; it depends
	// on the mfpEntityType value below being serialized with each record.
	public static final String APPID_VIEW_VIEW_MAP = "function(doc) { "
			+ "if (doc.mfpEntityType == \"PushApplication\") { " + "emit([doc.mfpEntityType, doc.name], doc.name);"
			+ "}" + "}";
	
	// The name is both the JPA identity, wrapped in a StringId by pcNewObjectIdInstance, and the
	// key used by hashCode and equals.
	@Id
	@Column(name = "APP_NAME", nullable = false)
	@ApiModelProperty(name = "applicationId", value = "The unique identifier of the push application", required = true, example = "TestApplication")
	private String name;
	
	// Loading is lazy and all operations cascade, so persisting or removing an application also
	// persists or removes its environments; the same holds for tags and webhooks.
	@OneToMany(fetch = FetchType.LAZY, cascade = { CascadeType.ALL }, mappedBy = "application")
	@ApiModelProperty(hidden = true)
	private List<PushEnvironment> environments;
	
	@OneToMany(fetch = FetchType.LAZY, cascade = { CascadeType.ALL }, mappedBy = "application")
	@ApiModelProperty(hidden = true)
	private List<PushTag> tags;

	@OneToMany(fetch = FetchType.LAZY, cascade = { CascadeType.ALL }, mappedBy = "application")
	@ApiModelProperty(hidden = true)
	private List<PushWebhook> webhooks;
	
	/**
	 * Metadata fields
	 */
	@Transient
	@ApiModelProperty(hidden = true)
	private final String mfpEntityType = "PushApplication";

	// New instances start enabled, but pcClearFields resets this to false when the persistence
	// layer builds a cleared instance.
	@Column(name = "ENABLED")
	@ApiModelProperty(name = "enabled", value = "The status of the application", example = "true")
	private boolean enabled = true;
	
	/**
	 * Default constructor
	 */
	public PushApplication() {
		// Empty lists mean an application built in code never has null collections; instances
		// cleared through pcNewInstance do have nulls until their fields are loaded.
		environments = new ArrayList<PushEnvironment>();
		tags = new ArrayList<PushTag>();
		webhooks = new ArrayList<PushWebhook>();
	}

	public String getName() {
		// Going through pcGetname lets an attached state manager load the field before it is read;
		// detached or new instances return the field as it is.
		return pcGetname(this);
	}

	public void setName(String name) {
		pcSetname(this, name);
	}
	
	@Override
	public String toString() {
		return String.format("PushApplication [name=%s]", getName());
	}
	
	public boolean isEnabled() {
		return pcGetenabled(this);
	}

	public void setEnabled(boolean enabled) {
		pcSetenabled(this, enabled);
	}
	
	// Values are copied through the pc helpers so that the source records a field access. The copy
	// shares the same list objects with the original, and because the copy has no state manager
	// its fields are assigned directly.
	public PushApplication copy() {
		PushApplication r = new PushApplication();
		pcSetenabled(r, pcGetenabled(this));
		pcSetenvironments(r, pcGetenvironments(this));
		pcSetname(r, pcGetname(this));
		pcSettags(r, pcGettags(this));
		pcSetwebhooks(r, pcGetwebhooks(this));
		return r;
	}
	
	/**
	 * Apply hashCode based on the name property, which is one of the class "keys"
	 */
	public int hashCode() {
		// An instance with no name yet falls back to the identity-based hash of the superclass, so
		// two unnamed applications hash differently.
		String id = getName();
		return id == null ? super.hashCode() : id.hashCode();
	}

	/**
	 * Check this class equality based the parent class properties plus the name property, which is one of the class "keys"
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		// Any PushResource is accepted at this point, so a comparison with a sibling resource type
		// can still reach the superclass check below.
		if ((obj == null) || !(obj instanceof PushResource)) {
			return false;
		}

		PushResource o = (PushResource) obj;
		String id = getName();
		// The name only decides equality when this instance has a name and the other object is
		// also an application; otherwise the superclass rules apply.
		if ((id == null) || !(o instanceof PushApplication)) {
			return super.equals(obj);
		}
		
		return id.equals(((PushApplication) o).getName());

	} 
	
	private void writeObject(ObjectOutputStream oos) throws IOException {
		// pcSerializing is evaluated before the fields are written, and detached state is cleared
		// afterwards only when it reported true.
		boolean b = pcSerializing();
		oos.defaultWriteObject();
		if (b) {
			pcSetDetachedState(null);
		}
	}
	private void readObject(ObjectInputStream ois)
			throws IOException, ClassNotFoundException {
		// The instance is marked DESERIALIZED before its fields are read, so the persistence layer
		// can recognise it as coming from a stream.
		pcSetDetachedState(PersistenceCapable.DESERIALIZED);
		ois.defaultReadObject();
	}

	// fields (static & instance) of the class
	static Class pushResourceClass;		
	// Class objects are cached lazily through classForName the first time any static initializer
	// or id factory needs them.
	static Class listClass;
	static Class stringClass;
	static Class pushApplicationClass;

	// Number of managed fields owned by PushResource; managed fields of this class are numbered
	// from this offset upward.
	private static int pcInheritedFieldCount = com.ibm.mfp.push.server.entities.PushResource
			.pcGetManagedFieldCount();

	// Kept in alphabetical order; the position of each name is the local index used by every
	// switch and pc helper below, for example 2 for name.
	private static String[] pcFieldNames = {
			"enabled",
			"environments",
			"name",
			"tags",
			"webhooks"
	};

	// Types line up position for position with pcFieldNames: one boolean, one String and three
	// Lists.
	private static Class[] pcFieldTypes = { boolean.class,
			(listClass!=null)?listClass:(listClass = classForName("java.util.List")),
			(stringClass!=null)?stringClass:(stringClass = classForName("java.lang.String")),
			(listClass!=null)?listClass:(listClass = classForName("java.util.List")),
			(listClass!=null)?listClass:(listClass = classForName("java.util.List"))
	};

	// One flag byte per field, in pcFieldNames order, passed unchanged to PCRegistry.
	private static byte[] pcFieldFlags = { 26, //boolean
			5, // List
			26, //String
			5, //List
			5, //List
	};

	private static Class pcPCSuperclass ;
	
	static {
		// Registration needs the superclass and a prototype instance, so running the static block
		// also runs the constructor once.
		pcPCSuperclass = (pushResourceClass!=null)?pushResourceClass:(pushResourceClass = classForName("com.ibm.mfp.push.server.entities.PushResource"));
		PCRegistry.register((pushApplicationClass!=null)?pushApplicationClass:(pushApplicationClass = classForName("com.ibm.mfp.push.server.entities.PushApplication")),
				pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
				"PushApplication", new PushApplication());
	}

	// A missing class is rethrown as an Error, which makes class initialization fail instead of
	// returning a checked exception.
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// Superclass fields are cleared first, then each field of this class returns to the Java
	// default, which undoes the defaults set by the constructor.
	protected void pcClearFields() {
		super.pcClearFields();
		enabled = false;
		environments = null;
		name = null;
		tags = null;
		webhooks = null;
	}

	// The key field is filled from the object id after the state manager is attached, so name is
	// set even when clear has already reset it to null.
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
			boolean clear) {
		PushApplication result = new PushApplication();
		if (clear)
			result.pcClearFields();
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		PushApplication result = new PushApplication();
		if (clear)
			result.pcClearFields();
		result.pcStateManager = sm;
		return result;
	}

	// Five local fields on top of the inherited count; this total has to match the length of
	// pcFieldNames.
	protected static int pcGetManagedFieldCount() {
		int fieldCount = 5;
		return fieldCount + PushResource
				.pcGetManagedFieldCount();
	}

	public void pcReplaceField(int field) {
		// Converts the absolute number to a local index. If PushResource manages 3 fields, field 5
		// gives index 2, which is name, while field 1 gives -1 and is handled by the superclass.
		int index = field - pcInheritedFieldCount;
		if (index < 0) {
			super.pcReplaceField(field);
			return;
		}
		switch (index) {
		case 0: {
			enabled =pcStateManager.replaceBooleanField(this,field);
			return;
		}
		case 1: {
			environments =(List<PushEnvironment>) pcStateManager.replaceObjectField(this,field);
			return;
		}
		case 2: {
			name = pcStateManager.replaceStringField(this,field);
			return;
		}
		case 3: {
			tags =(List<PushTag>) pcStateManager.replaceObjectField(this,field);
			return;
		}
		case 4: {
			webhooks =(List<PushWebhook>) pcStateManager.replaceObjectField(this,field);
			return;
		}
		}
		// Reached only when the local index is 5 or more, meaning the number belongs to no field
		// of this class.
		throw new IllegalArgumentException();
	}

	public void pcReplaceFields(int[] fields) {
		for (int i = 0; i < fields.length; i++)
			pcReplaceField(fields[i]);
	}

	public void pcProvideField(int field) {
		// Uses the same index mapping as pcReplaceField, but hands the current value to the state
		// manager instead of taking a new one.
		int index = field - pcInheritedFieldCount;
		if (index < 0) {
			super.pcProvideField(field);
			return;
		}
		switch (index) {
		case 0: {
			pcStateManager.providedBooleanField(this, field, enabled);
			return;
		}
		case 1: {
			pcStateManager.providedObjectField(this, field, environments);
			return;
		}
		case 2: {
			pcStateManager.providedStringField(this, field, name);
			return;
		}
		case 3: {
			pcStateManager.providedObjectField(this, field, tags);
			return;
		}
		case 4: {
			pcStateManager.providedObjectField(this, field, webhooks);
			return;
		}
		}
		throw new IllegalArgumentException();
	}

	public void pcProvideFields(int[] fields) {
		for (int i = 0; i < fields.length; i++)
			pcProvideField(fields[i]);
	}

	// Assigns fields of the other instance directly without notifying any state manager; lists are
	// shared, not duplicated.
	protected void pcCopyField(PushApplication from, int field) {
		int index = field - pcInheritedFieldCount;
		if (index < 0) {
			super.pcCopyField(from, field);
			return;
		}
		switch (index) {
		case 0: {
			enabled = from.enabled;
			return;
		}
		case 1: {
			environments = from.environments;
			return;
		}
		case 2: {
			name = from.name;
			return;
		}
		case 3: {
			tags = from.tags;
			return;
		}
		case 4: {
			webhooks = from.webhooks;
			return;
		}
		}
		throw new IllegalArgumentException();
	}

	public void pcCopyFields(Object from, int[] fields) {
		PushApplication source = (PushApplication) from;
		// Both instances have to be managed by the same non-null state manager, and an unrelated
		// one is rejected before the null check.
		if (source.pcStateManager != this.pcStateManager)
			throw new IllegalArgumentException();
		if (this.pcStateManager == null)
			throw new IllegalStateException();
		for (int i = 0; i < fields.length; i++)
			pcCopyField(source, fields[i]);
	}

	public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier,
			Object objectId) {
		// Both overloads of this method throw without writing anything into the given id.
		throw new InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(Object objectId) {
		throw new InternalException();
	}

	public void pcCopyKeyFieldsFromObjectId(FieldConsumer manager, Object oid) {
		super.pcCopyKeyFieldsFromObjectId(manager, oid);
		StringId id = (StringId) oid;
		// Stores the id string in the absolute slot of name, local index 2 plus the inherited
		// count.
		manager.storeStringField(2 + pcInheritedFieldCount, id.getId());
	}

	public void pcCopyKeyFieldsFromObjectId(Object oid) {
		super.pcCopyKeyFieldsFromObjectId(oid);
		StringId id = (StringId) oid;
		// Assigns name directly, bypassing pcSetname, so no change is reported to a state manager.
		name = id.getId();
	}

	public Object pcNewObjectIdInstance(Object oid) {
		return new StringId((pushApplicationClass != null ? pushApplicationClass: (pushApplicationClass = classForName("com.ibm.mfp.push.server.entities.PushApplication"))), (String) oid);
	}

	public Object pcNewObjectIdInstance() {
		// Reads the name field without calling pcGetname, so an unloaded name is not fetched
		// first.
		return new StringId((pushApplicationClass != null ? pushApplicationClass: (pushApplicationClass = classForName("com.ibm.mfp.push.server.entities.PushApplication"))), name);
	}

	public int pcGetEnhancementContractVersion() {
		return 1674154;
	}

	private final static boolean pcGetenabled(PushApplication pushapplication) {
		// Unmanaged instances read the field directly; managed ones first report the access on
		// index offset plus 0, which allows lazy loading.
		if (pushapplication.pcStateManager == null)
			return pushapplication.enabled;
		pushapplication.pcStateManager.accessingField(pcInheritedFieldCount
				+ 0);
		return pushapplication.enabled;
	}

	private final static void pcSetenabled(PushApplication pushapplication,
			boolean flag) {
		if (pushapplication.pcStateManager == null) {
			pushapplication.enabled = flag;
			return;
		} else {
			// A managed write only passes the old and new values to the state manager; the field
			// itself is not assigned in this branch.
			pushapplication.pcStateManager.settingBooleanField(
					pushapplication, pcInheritedFieldCount + 0,
					pushapplication.enabled, flag, 0);
			return;
		}
	}

	// The helpers for environments, tags and webhooks follow the same access and set pattern,
	// using local indexes 1, 3 and 4.
	private final static List pcGetenvironments(
			PushApplication pushapplication) {
		if (pushapplication.pcStateManager == null)
			return pushapplication.environments;
		pushapplication.pcStateManager.accessingField(pcInheritedFieldCount
				+ 1);
		return pushapplication.environments;
	}

	private final static void pcSetenvironments(
			PushApplication pushapplication, List list) {
		if (pushapplication.pcStateManager == null) {
			pushapplication.environments = list;
			return;
		} else {
			pushapplication.pcStateManager.settingObjectField(
					pushapplication, pcInheritedFieldCount + 1,
					pushapplication.environments, list, 0);
			return;
		}
	}

	private final static String pcGetname(PushApplication pushapplication) {
		if (pushapplication.pcStateManager == null)
			return pushapplication.name;
		pushapplication.pcStateManager.accessingField(pcInheritedFieldCount
				+ 2);
		return pushapplication.name;
	}

	private final static void pcSetname(PushApplication pushapplication,
			String s) {
		if (pushapplication.pcStateManager == null) {
			pushapplication.name = s;
			return;
		} else {
			pushapplication.pcStateManager.settingStringField(pushapplication,
					pcInheritedFieldCount + 2, pushapplication.name, s, 0);
			return;
		}
	}

	private final static List pcGettags(PushApplication pushapplication) {
		if (pushapplication.pcStateManager == null)
			return pushapplication.tags;
		pushapplication.pcStateManager.accessingField(pcInheritedFieldCount
				+ 3);
		return pushapplication.tags;
	}

	private final static void pcSettags(PushApplication pushapplication,
			List list) {
		if (pushapplication.pcStateManager == null) {
			pushapplication.tags = list;
			return;
		} else {
			pushapplication.pcStateManager.settingObjectField(pushapplication,
					pcInheritedFieldCount + 3, pushapplication.tags, list, 0);
			return;
		}
	}

	private final static List pcGetwebhooks(PushApplication pushapplication) {
		if (pushapplication.pcStateManager == null)
			return pushapplication.webhooks;
		pushapplication.pcStateManager.accessingField(pcInheritedFieldCount
				+ 4);
		return pushapplication.webhooks;
	}

	// As with every setter helper, the field is assigned directly only when no state manager is
	// attached.
	private final static void pcSetwebhooks(PushApplication pushapplication,
			List list) {
		if (pushapplication.pcStateManager == null) {
			pushapplication.webhooks = list;
			return;
		} else {
			pushapplication.pcStateManager.settingObjectField(pushapplication,
					pcInheritedFieldCount + 4, pushapplication.webhooks, list,
					0);
			return;
		}
	}
}
