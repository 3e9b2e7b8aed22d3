/*
 * JPA entity for a push tag stored in PUSH_TAGS and tied to one application by name. The named
 * queries list, count or find tags by that application's name. The string constants also carry a
 * map/reduce view over subscription documents keyed by tag. Identity rests on the generated id
 * once it exists and falls back to the superclass before that.
 */
package com.ibm.mfp.push.server.entities;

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
 * The composite unique constraint lets the same tag name exist in different applications but only
 * once within one application.
 */
@Entity
@Table(name = "PUSH_TAGS", uniqueConstraints = {
        @UniqueConstraint(columnNames = { "NAME", "APPLICATION_ID" }) })
@NamedQueries({
        @NamedQuery(name = PushTag.QUERY_GET_ALL_TAGS, query = PushTag.QUERY_GET_ALL_TAGS_SQL),
        @NamedQuery(name = PushTag.QUERY_GET_TAGS_COUNT_BY_APPIDS, query = "SELECT COUNT(t.id) FROM PushTag t WHERE t.application.name = :application_name"),
        @NamedQuery(name = PushTag.QUERY_GET_BY_NAME, query = "SELECT t FROM PushTag t WHERE t.application.name = :application_name AND t.name = :name")
})
public class PushTag extends PushResource {
    public static final String QUERY_GET_ALL_TAGS = "Tag.getAll";
    public static final String QUERY_GET_BY_NAME = "Tag.getByName";
    public static final String QUERY_GET_ALL_TAGS_SQL = "SELECT t FROM PushTag t WHERE t.application.name = :application_name";
    // This prefix ends in "AND ", so a caller must append a further condition; it is not
    // registered as a named query.
    public static final String QUERY_GET_ALL_TAGS_SQL_FILTER = "SELECT t FROM PushTag t WHERE t.application.name = :application_name AND ";
    public static final String QUERY_GET_TAGS_COUNT_BY_APPIDS = "Tag.getCountOfDeviceByAppId";
    public final static String TAG_SUBSCRIPTIONS_VIEW = "tag_subscriptions";
    // The map emits only PushSubscription documents whose device has an id, keyed by [entity type,
    // application id, platform, tag name] with the device id as value.
    public final static String TAG_SUBSCRIPTIONS_VIEW_MAP = "function(doc) { if (doc.mfpEntityType == \"PushSubscription\" && doc.device.hasOwnProperty('id')) { emit([doc.mfpEntityType, doc.device.applicationId, doc.device.platform, doc.tagName], doc.device.id);}}";
    public final static String TAG_SUBSCRIPTIONS_VIEW_REDUCE = "_stats";

    private static final long serialVersionUID = 7343786069762905213L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID", nullable = false)
    private Long id;

    // The cascade covers persist, merge and refresh but not remove, so deleting a tag leaves its
    // application in place. The join targets APP_NAME, which is why the queries filter on
    // application.name.
    @ManyToOne(cascade = { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH })
    @JoinColumn(name = "APPLICATION_ID", referencedColumnName = "APP_NAME", nullable = false)
    private PushApplication application;

    @Column(name = "NAME", length = 254)
    private String name;

    @Column(name = "DESCRIPTION", length = 254)
    private String description;
    
    // This field is transient, so JPA never stores it in a column.
    @Transient
    private final String mfpEntityType = "PushTag";

    @ApiModelProperty(name = "name", value = "The unique name of the tag",
        required = true, example = "SampleTag")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setApplication(PushApplication application) {
        this.application = application;
    }

    @ApiModelProperty(hidden = true)
    public PushApplication getApplication() {
        return application;
    }

    @Override
    public String toString() {
        return String.format(
                "Tag [description=%s, name=%s, createdTimestamp=%s, lastUpdatedTimestamp=%s, createdMode=%s]",
                description, getName(), getCreatedTime(),
                getLastUpdatedTime(), getCreatedMode());
    }

    @ApiModelProperty(hidden = true)
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public int hashCode() {
        // With IDENTITY generation the id stays null until insert, so the hash changes after
        // persisting. Add a tag to hash-based collections only after it is saved.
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

        // Two tags with id 5 are equal whatever their names. A tag with a null id, or a non-tag
        // resource, defers to the superclass.
        if (id != null && other instanceof PushTag) {
            return id.equals(((PushTag) other).getId());
        }

        return super.equals(obj);
    }

    @ApiModelProperty(name = "description", value = "The description of the tag",
        example = "About SampleTag")
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
