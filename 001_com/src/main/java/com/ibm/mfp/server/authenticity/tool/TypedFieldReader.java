/*
 * Describes a fixed binary structure as an ordered list of typed fields. The fields are filled
 * from the channel as soon as a subclass constructor passes them up, because
 * MachOReader.readFields runs in this constructor, so an instance is complete once constructed.
 * Fields are looked up by name and iterated in declaration order.
 */
package com.ibm.mfp.server.authenticity.tool;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

// A structure of the Mach-O file: its fields, read from the channel's current position.
public abstract class TypedFieldReader implements Iterable<TypedField> {
    private final List<TypedField> fields;
    private long offset;

    protected TypedFieldReader(FileChannel channel, TypedField... fields) throws IOException {
        this.fields = Arrays.asList(fields);
        MachOReader.readFields(channel, this);
    }

    /**
     * This is a linear search. It returns null for an unknown name, and the first match if two
     * fields share a name.
     */
    public TypedField field(String name) {
        for (TypedField f : fields) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    /**
     * The structure's size is the sum of its fields' sizes, recomputed on each call.
     */
    public int size() {
        int size = 0;
        for (TypedField f : fields) {
            size += f.getSize();
        }
        return size;
    }

    /**
     * Only setPosition sets offset; the constructor leaves it 0.
     */
    public void setPosition(long position) {
        this.offset = position;
    }

    public long getOffset() {
        return offset;
    }

    @Override
    public Iterator<TypedField> iterator() {
        return fields.iterator();
    }

    static TypedField be(String name) {
        return new TypedField(name, ValueFormat.INT_BIG_ENDIAN);
    }

    static TypedField le(String name) {
        return new TypedField(name, ValueFormat.INT_LITTLE_ENDIAN);
    }

    static TypedField le64(String name) {
        return new TypedField(name, ValueFormat.LONG_LITTLE_ENDIAN);
    }

    static TypedField chars(String name) {
        return new CompositeField(name, ValueFormat.CHAR_BIG_ENDIAN, 16);
    }
}
