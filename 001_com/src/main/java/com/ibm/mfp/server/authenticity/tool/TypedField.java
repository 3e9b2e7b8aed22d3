/*
 * Holds one named numeric value whose width and byte order come from a ValueFormat, and reads that
 * value from the current position of a byte buffer.
 */
package com.ibm.mfp.server.authenticity.tool;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TypedField {
    private ValueFormat format;
    private String name;
    private long value;
    public static boolean haltFlag;

    public TypedField(String name, ValueFormat format) {
        this.format = format;
        this.name = name;
    }

    public ValueFormat getFormat() {
        return format;
    }

    public String getName() {
        return name;
    }

    public boolean isBigEndian() {
        return getFormat().isBigEndian();
    }

    public int getSize() {
        return getFormat().size();
    }

    public void setValue(long value) {
        this.value = value;
    }

    public long getValue(){return value;}

    public void readFrom(ByteBuffer bb) throws IOException {

        // Copies the field's bytes out of bb's backing array and moves bb's position past them, so
        // consecutive calls read consecutive fields.
        ByteBuffer fieldBuffer = ByteBuffer.allocate(getSize());
        byte[] bufferArray = bb.array();
        fieldBuffer.put(bufferArray, bb.position(), getSize());
        bb.position(bb.position() + getSize());
        fieldBuffer.flip();

        if(isBigEndian()) {
        }else{
            fieldBuffer.order(ByteOrder.LITTLE_ENDIAN);
        }

        long val;
        // Any size other than 8 is read as an unsigned 4-byte int, so the format's size should be
        // 4 or 8; fewer than 4 bytes make getInt throw BufferUnderflowException.
        if((getSize()==8)) {
            val = fieldBuffer.getLong();
        }else {
            val = (((long)fieldBuffer.getInt())&0xffffffffL);
        }
        setValue(val);
    }

    @Override
    public String toString() {
        // The value is written big-endian into 8 bytes before hex conversion, so 255 becomes seven
        // zero bytes followed by 0xFF.
        ByteBuffer buff = ByteBuffer.allocate(8);
        buff.putLong(getValue());
        return MachOReader.toHex(buff.array());
    }

}
