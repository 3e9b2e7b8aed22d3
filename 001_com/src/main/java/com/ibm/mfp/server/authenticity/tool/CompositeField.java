/*
 * Models a fixed-length array of equally formatted numeric fields read from a binary buffer. The
 * constructor creates one child per element, getSize adds up the child sizes, and readFrom takes
 * that many bytes from the caller's buffer and gives each child its own slice in the format's byte
 * order. toString can render the children as text.
 */
package com.ibm.mfp.server.authenticity.tool;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CompositeField extends TypedField {

    /**
     * Children are stored in element order, and readFrom and toString rely on that order matching
     * the byte layout.
     */
    List children = new ArrayList();
    public CompositeField(String name, ValueFormat format, int length) {
        super(name,format);

        // Children are named by index, so a length of 3 gives children "0", "1" and "2"; a length
        // of zero or less leaves the list empty and the size 0.
        int x=0;
        while(x<length) {
            children.add(new TypedField(String.valueOf(x), format));
            ++x;
        }
    }

    @Override
    public int getSize() {
        int size=0;
        for(Iterator it = children.iterator(); it.hasNext();) {
            TypedField tf = (TypedField)it.next();
            size+=tf.getSize();
        }
        return size;
    }

    @Override
    public long getValue() {
        // this field represents an array of smaller fields,
        // so no actual value exists
        return 0L;
    }

    public List getChildren() {
        return children;
    }

    @Override
    public void readFrom(ByteBuffer bb) throws IOException {

        // Copies getSize() bytes from the caller's backing array at its current position, so bb
        // must be array-backed; the caller's position then moves past the whole array, e.g. 4
        // children of 4 bytes advance it by 16.
        ByteBuffer compositeFieldBuffer = ByteBuffer.allocate(getSize());
        byte[] bArray = bb.array();
        compositeFieldBuffer.put(bArray, bb.position(), getSize());
        compositeFieldBuffer.flip();
        bb.position(bb.position() + getSize());

        for(Iterator it = children.iterator(); it.hasNext();) {

            TypedField child = (TypedField)it.next();
            ByteBuffer fieldBuffer = ByteBuffer.allocate(child.getSize());
            fieldBuffer.put(compositeFieldBuffer.array(), compositeFieldBuffer.position(), child.getSize());
            fieldBuffer.flip();
            compositeFieldBuffer.position(compositeFieldBuffer.position() + child.getSize());

            if(isBigEndian()) {
            }else{
                fieldBuffer.order(ByteOrder.LITTLE_ENDIAN);
            }

            long val;
            // Four-byte values are masked to unsigned, so 0xFFFFFFFF stays 4294967295, while
            // one-byte values keep their sign, so 0xFF becomes -1; a child of any other size is
            // skipped and keeps its value.
            if(child.getSize() == 8)
                val = fieldBuffer.getLong();
            else if(child.getSize() == 4)
                val = (((long)fieldBuffer.getInt())&0xffffffffL);
            else if(child.getSize() == 1)
                val = fieldBuffer.get();
            else
                continue;
            child.setValue(val);
        }
    }

    @Override
    public String toString() {
        // Each child value becomes one char; any format other than CHAR_BIG_ENDIAN yields an empty
        // string.
        if(getFormat().equals(ValueFormat.CHAR_BIG_ENDIAN)) {
            StringBuilder sb = new StringBuilder();
            for(Iterator it = children.iterator(); it.hasNext();) {
                TypedField tf = (TypedField)it.next();
                sb.append((char)tf.getValue());
            }
            return sb.toString();
        }

        return "";
    }
}
