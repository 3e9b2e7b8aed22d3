/*
 * Defines the persisted push environment: one PUSH_ENV row per pair of application and platform,
 * holding an enabled flag and a configuration stored both as text and as bytes. The public getters
 * and setters reach the persistent fields only through static pc accessors. When a StateManager is
 * attached, these report each read to it or hand it the old and new value; otherwise they use the
 * field directly. The StateManager moves values through numbered slots, each the superclass's
 * managed-field count plus a local offset 0 to 5. The static block registers this metadata with
 * PCRegistry, and identity is a LongId built from the id column.
 */
package com.ibm.mfp.push.server.entities;

import com.ibm.mfp.push.server.common.Platform;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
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
 * The unique constraint allows only one environment per platform within an application, so a
 * second insert for the same pair fails at the database.
 */
@Entity
@Table(name="PUSH_ENV", uniqueConstraints={
		@UniqueConstraint(columnNames={"PLATFORM", "APPLICATION_ID"})
})
@NamedQueries({
	// The first query takes the parameter application_name. The second also takes platform and,
	// given the unique constraint, matches at most one row.
	@NamedQuery(name = PushEnvironment.QUERY_GET_ALL_ENVIRONMENTS_OF_APP,
			query = "SELECT e FROM PushEnvironment e WHERE e.application.name = :application_name"),
	@NamedQuery(name = PushEnvironment.QUERY_GET_BY_ENVIRONMENT,
			query = "SELECT e FROM PushEnvironment e WHERE e.application.name = :application_name AND e.platform = :platform"),
	@NamedQuery(name = PushEnvironment.QUERY_GET_ALL_ENVIRONMENTS,
			query = "SELECT e FROM PushEnvironment e"),
})
public class PushEnvironment extends PushResource implements PersistenceCapable {

	private static final long serialVersionUID = 3578789305085812314L;

	// queries
	public static final String QUERY_GET_ALL_ENVIRONMENTS_OF_APP = "PushEnvironment.getEnvironmentsOfApp";
	public static final String QUERY_GET_BY_ENVIRONMENT = "PushEnvironment.getByEnvironment";
	public static final String QUERY_GET_ALL_ENVIRONMENTS = "PushEnvironment.getAll";
	
	// The map function emits the key [entity type, application name, platform] with the value
	// doc.id, the same pair that QUERY_GET_BY_ENVIRONMENT filters on.
	public static final String ENVID_VIEW_VIEW = "envid_view";
	public static final String ENVID_VIEW_VIEW_MAP = "function(doc) { if (doc.mfpEntityType == \"PushEnvironment\") { emit([doc.mfpEntityType, doc.application.name, doc.platform], doc.id);}}";
	

	// The IDENTITY strategy leaves id null until the row is inserted, which is why hashCode and
	// equals fall back to the superclass while it is null.
	@Id
	@Column(name = "ID", nullable = false)
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	// The initializer sets true for instances built with new, but pcClearFields resets the field
	// to false.
	@Column(name = "ENABLED")
	private boolean enabled = true;
	
	// The application is loaded eagerly, and persist and refresh cascade to it. The join goes to
	// the application's APP_NAME column rather than to a numeric key.
	@ManyToOne(optional=false, cascade={CascadeType.PERSIST, CascadeType.REFRESH}, fetch=FetchType.EAGER)
	@JoinColumn(name="APPLICATION_ID", referencedColumnName="APP_NAME", nullable=false)
	private PushApplication application;
	
	@Enumerated(EnumType.STRING)
	@Column(name = "PLATFORM", nullable=false, length = 15)
	private Platform platform;
	
	// Both configuration columns are lazy, so their getters depend on accessingField letting the
	// StateManager load the value before the field is read.
	@Lob
	@Basic(fetch = FetchType.LAZY)
	@Column(name = "CONFIGSTR")
	private String configStr;
	
	@Lob
	@Basic(fetch = FetchType.LAZY)
	@Column(name = "CONFIGDATA", length = Integer.MAX_VALUE)
	private byte[] configData;

	// Only setApplication writes this field. It is not persisted, so it is null on instances the
	// StateManager loads or copies.
	@Transient
	private String appName = null;
	
	// The value equals the string that ENVID_VIEW_VIEW_MAP compares doc.mfpEntityType with.
	@Transient
	private final String mfpEntityType = "PushEnvironment";
	
	public boolean isEnabled() {
		return pcGetenabled(this);
	}

	public void setEnabled(boolean enabled) {
		pcSetenabled(this, enabled);
	}

	public void setPlatform(Platform platform) {
		pcSetplatform(this, platform);
	}

	public Platform getPlatform() {
		return pcGetplatform(this);
	}
	

	public byte[]   getConfigData() {return pcGetconfigData(this);}
	public void     setConfigData(byte[] configData) {pcSetconfigData(this, configData);}
	
	public String   getConfigStr() {return pcGetconfigStr(this);}
	public void     setConfigStr(String configStr) {pcSetconfigStr(this, configStr);}
	
	public PushApplication getApplication() {
		return pcGetapplication(this);
	}
	// The StateManager setter runs first. The name is then read from the argument, not from the
	// field, because with a StateManager attached the field is assigned by the manager.
	public void setApplication(PushApplication application) {
		pcSetapplication(this, application);
		this.appName = application.getName();
	}

	public Long getId() {
		return pcGetid(this);
	}

	public void setId(Long id) {
		pcSetid(this, id);
	}

	// Once id is set, the hash changes from the superclass value to the id's hash. An instance
	// stored in a hash set before insert can therefore not be found after it gets an id.
	@Override
	public int hashCode() {
		Long id = getId();
		return id == null ? super.hashCode() : id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || !(obj instanceof PushResource))
			return false;

		PushResource other = (PushResource) obj;

		Long id = getId();

		// Ids are compared only when both objects are environments. For example, an environment
		// with id 7 equals another with id 7, but not one whose id is still null, because
		// 7.equals(null) is false. Any other case defers to the superclass.
		if (id != null && other instanceof PushEnvironment) {
			return id.equals(((PushEnvironment) other).getId());
		} else {
			return super.equals(obj);
		}
	}

	
	
	
	/* AUTOGENERATED: calls into OpenJPA byte code enhancement interface */
	private static Class pushResourceClass;
	private static Class pushApplicationClass;
	private static Class byteArrayClass;
	private static Class stringClass;
	private static Class longClass;
	private static Class platformClass;
	private static Class pushEnvironmentClass;
	// This is read once at class initialization and offsets every slot index below. For example,
	// if the superclass manages 3 fields, slot 3 + 4 = 7 is id.
	private static int pcInheritedFieldCount = PushResource.pcGetManagedFieldCount();
	// The names are in alphabetical order. This order must match pcFieldTypes, pcFieldFlags, the
	// switch cases and the constant offsets in the pc accessors, or values land in the wrong
	// field.
	private static String[] pcFieldNames = new String[] {
		"application", "configData", "configStr", "enabled", "id", "platform",
		};
	// Each entry caches its Class in a static field on first resolution so the lookup is not
	// repeated.
	private static Class[] pcFieldTypes = new Class[] {
		pushApplicationClass != null ? pushApplicationClass : (pushApplicationClass = classForName("com.ibm.mfp.push.server.entities.PushApplication")), byteArrayClass != null ? byteArrayClass : (byteArrayClass = classForName("[B")),
		stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), boolean.class,
		longClass != null ? longClass : (longClass = classForName("java.lang.Long")),
		platformClass != null ? platformClass : (platformClass = classForName("com.ibm.mfp.push.server.common.Platform")),
		};
	private static byte[] pcFieldFlags = new byte[] {
		26, 21, 21, 26, 26, 26,
		};
	private static Class pcPCSuperclass = pushResourceClass != null ? pushResourceClass : (pushResourceClass = classForName("com.ibm.mfp.push.server.entities.PushResource"));

	static {
		// The registration runs after the arrays above are initialized, because static
		// initializers run in source order. It hands PCRegistry a sample instance for creating
		// further ones.
		PCRegistry.register(
			pushEnvironmentClass != null ? pushEnvironmentClass : (pushEnvironmentClass = classForName("com.ibm.mfp.push.server.entities.PushEnvironment")),
			pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "PushEnvironment", new PushEnvironment());
	}

	public int pcGetEnhancementContractVersion() {
		return 1674154;
	}

	// The checked exception is turned into an Error, so a missing class makes class initialization
	// fail rather than return null.
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// The superclass fields are cleared first. Afterwards every local field holds its type
	// default, including enabled = false.
	protected void pcClearFields() {
		 super.pcClearFields();
		 this.application = null;
		 this.configData = null;
		 this.configStr = null;
		 this.enabled = false;
		 this.id = null;
		 this.platform = null;
	}

	// The new instance is attached to sm. With clear set, the field initializers are overwritten
	// with defaults so that only what the StateManager loads remains.
	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		PushEnvironment result = new PushEnvironment();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		return result;
	}

	// In addition, the id field is filled from the LongId oid, so the instance knows its identity
	// before any other field is loaded.
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
		PushEnvironment result = new PushEnvironment();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	// The total is this class's six local fields plus all inherited ones. A subclass would use
	// this total as its own inherited offset.
	protected static int pcGetManagedFieldCount() {
		return 6 + PushResource.pcGetManagedFieldCount() ;
	}

	// Indexes below the inherited count belong to the superclass. The remainder selects the local
	// field, and the StateManager supplies the new value.
	public void pcReplaceField(int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcReplaceField(index);
			return;
		}

		switch (i) {
			case 0:
				this.application = (PushApplication) this.pcStateManager.replaceObjectField(this, index);
				return;
			case 1:
				this.configData = (byte[]) this.pcStateManager.replaceObjectField(this, index);
				return;
			case 2:
				this.configStr = this.pcStateManager.replaceStringField(this, index);
				return;
			case 3:
				this.enabled = this.pcStateManager.replaceBooleanField(this, index);
				return;
			case 4:
				this.id = (Long) this.pcStateManager.replaceObjectField(this, index);
				return;
			case 5:
				this.platform = (Platform) this.pcStateManager.replaceObjectField(this, index);
				return;
				
			default:
				throw new IllegalArgumentException();
		}
	}

	// Each index in fields is replaced in array order. An index outside every known range throws
	// IllegalArgumentException partway through, leaving earlier fields already replaced.
	public void pcReplaceFields(int[] fields) {
		for (int i = 0; i < fields.length; i++) {
			pcReplaceField(fields[i]);
		}
	}

	// This mirrors pcReplaceField in the other direction: it hands the current field value to the
	// StateManager for the given absolute slot.
	public void pcProvideField(int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcProvideField(index);
			return;
		}

		switch (i) {
			case 0:
				this.pcStateManager.providedObjectField(this, index, this.application);
				return;
			case 1:
				this.pcStateManager.providedObjectField(this, index, this.configData);
				return;
			case 2:
				this.pcStateManager.providedStringField(this, index, this.configStr);
				return;
			case 3:
				this.pcStateManager.providedBooleanField(this, index, this.enabled);
				return;
			case 4:
				this.pcStateManager.providedObjectField(this, index, this.id);
				return;
			case 5:
				this.pcStateManager.providedObjectField(this, index, this.platform);
				return;
			default:
				throw new IllegalArgumentException();
		}
	}

	public void pcProvideFields(int[] fields) {
		for (int i = 0; i < fields.length; i++) {
			pcProvideField(fields[i]);
		}
	}

	// This copies by reference, so the byte array and the application end up shared between the
	// two instances.
	protected void pcCopyField(PushEnvironment fromObject, int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcCopyField(fromObject, index);
			return;
		}

		switch (i) {
			case 0:
				this.application = fromObject.application;
				return;
			case 1:
				this.configData = fromObject.configData;
				return;
			case 2:
				this.configStr = fromObject.configStr;
				return;
			case 3:
				this.enabled = fromObject.enabled;
				return;
			case 4:
				this.id = fromObject.id;
				return;
			case 5:
				this.platform = fromObject.platform;
				return;
			default:
				throw new IllegalArgumentException();
		}
	}

	// Both instances must share the same non-null StateManager. When both are null, the first
	// check passes and IllegalStateException follows.
	public void pcCopyFields(Object fromObject, int[] fields) {
		PushEnvironment o = (PushEnvironment) fromObject;
		if (o.pcStateManager != this.pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (this.pcStateManager == null) {
			throw new IllegalStateException();
		}
		for (int i = 0; i < fields.length;++i) {
			pcCopyField(o, fields[i]);
		}
	}

	// Identity is created through pcNewObjectIdInstance, and both overloads here throw
	// InternalException on every call.
	public void pcCopyKeyFieldsToObjectId(FieldSupplier fm, Object oid) {
		throw new InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(Object oid) {
		throw new InternalException();
	}

	// Once the superclass has run, the id is written through the consumer at absolute slot 4 +
	// inherited count, which is the id slot.
	public void pcCopyKeyFieldsFromObjectId(FieldConsumer fm, Object oid) {
		super.pcCopyKeyFieldsFromObjectId(fm, oid);
		LongId o = (LongId) oid;
		fm.storeObjectField(4 + pcInheritedFieldCount, new Long(o.getId()));
	}

	// Unlike the consumer overload, this writes the field directly, bypassing the StateManager.
	public void pcCopyKeyFieldsFromObjectId(Object oid) {
		super.pcCopyKeyFieldsFromObjectId(oid);
		LongId o = (LongId) oid;
		this.id = new Long(o.getId());
	}

	// The argument must be a String, which the cast enforces. It is passed to LongId as the
	// textual form of the id.
	public Object pcNewObjectIdInstance(Object obj) {
		return new LongId(pushEnvironmentClass != null ? pushEnvironmentClass : (pushEnvironmentClass = classForName("com.ibm.mfp.push.server.entities.PushEnvironment")), (String) obj);
	}

	// This uses the raw id field, not getId, so no accessingField call is made.
	public Object pcNewObjectIdInstance() {
		return new LongId(pushEnvironmentClass != null ? pushEnvironmentClass : (pushEnvironmentClass = classForName("com.ibm.mfp.push.server.entities.PushEnvironment")), this.id);
	}

	// Every pc getter follows this pattern: with no StateManager, the field is returned directly.
	// Otherwise accessingField is called first with the slot, then the field is read.
	private static final PushApplication pcGetapplication(PushEnvironment instance) {
		if (instance.pcStateManager == null) {
			return instance.application;
		}
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
		return instance.application;
	}

	// Every pc setter follows this pattern: with a StateManager, this method does not assign the
	// field. It passes the old and new value to the StateManager, which decides the write.
	private static final void pcSetapplication(PushEnvironment instance, PushApplication val) {
		if (instance.pcStateManager == null) {
			instance.application = val;
			return;
		}
		instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 0, instance.application, val, 0);
	}

	private static final byte[] pcGetconfigData(PushEnvironment instance) {
		if (instance.pcStateManager == null) {
			return instance.configData;
		}
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 1);
		return instance.configData;
	}

	private static final void pcSetconfigData(PushEnvironment instance, byte[] val) {
		if (instance.pcStateManager == null) {
			instance.configData = val;
			return;
		}
		instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 1, instance.configData, val, 0);
	}

	private static final String pcGetconfigStr(PushEnvironment instance) {
		if (instance.pcStateManager == null) {
			return instance.configStr;
		}
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 2);
		return instance.configStr;
	}

	private static final void pcSetconfigStr(PushEnvironment instance, String val) {
		if (instance.pcStateManager == null) {
			instance.configStr = val;
			return;
		}
		instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 2, instance.configStr, val, 0);
	}

	private static final boolean pcGetenabled(PushEnvironment instance) {
		if (instance.pcStateManager == null) {
			return instance.enabled;
		}
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 3);
		return instance.enabled;
	}

	private static final void pcSetenabled(PushEnvironment instance, boolean val) {
		if (instance.pcStateManager == null) {
			instance.enabled = val;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 3, instance.enabled, val, 0);
	}

	private static final Long pcGetid(PushEnvironment instance) {
		if (instance.pcStateManager == null) {
			return instance.id;
		}
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 4);
		return instance.id;
	}

	private static final void pcSetid(PushEnvironment instance, Long val) {
		if (instance.pcStateManager == null) {
			instance.id = val;
			return;
		}
		instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 4, instance.id, val, 0);
	}

	private static final Platform pcGetplatform(PushEnvironment instance) {
		if (instance.pcStateManager == null) {
			return instance.platform;
		}
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 5);
		return instance.platform;
	}

	private static final void pcSetplatform(PushEnvironment instance, Platform val) {
		if (instance.pcStateManager == null) {
			instance.platform = val;
			return;
		}
		instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 5, instance.platform, val, 0);
	}

	// pcSerializing is called before the default write. Only when it returned true is the detached
	// state reset to null after the write.
	private void writeObject(ObjectOutputStream stream) throws IOException {
		boolean pc = pcSerializing();
		stream.defaultWriteObject();
		if (pc) {
			pcSetDetachedState(null);
		}
	}

	// The detached state is marked DESERIALIZED before the default read restores the fields.
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		pcSetDetachedState(PersistenceCapable.DESERIALIZED);
		stream.defaultReadObject();
	}
	/* END - AUTOGENERATED: calls into OpenJPA byte code enhancement interface */
}
