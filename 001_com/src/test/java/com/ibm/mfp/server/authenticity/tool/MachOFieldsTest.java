/*
 * Checks the Mach-O field readers against a hand-built buffer and the size limit of
 * LimitedInputStream. The first test writes one big-endian int, switches the buffer to
 * little-endian for an int and a long, then writes 16 name bytes, and reads them back in the same
 * order, so each field must apply its own byte order and advance by exactly its size.
 */
package com.ibm.mfp.server.authenticity.tool;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MachOFieldsTest {

    @Test
    public void fieldsReadInTheirSizeAndByteOrder() throws Exception {
        ByteBuffer bb = ByteBuffer.allocate(32);
        bb.putInt(0xCAFEBABE);
        // The buffer stays little-endian after rewind, so reading magic correctly shows that the
        // field sets the big-endian order itself.
        bb.order(ByteOrder.LITTLE_ENDIAN).putInt(0x80000007).putLong(0x1122334455667788L);
        // Six of the 16 name bytes; the other ten stay zero from allocate, and trim drops them.
        bb.put("__TEXT".getBytes(StandardCharsets.US_ASCII));
        bb.rewind();

        TypedField magic = new TypedField("magic", ValueFormat.INT_BIG_ENDIAN);
        TypedField cpu = new TypedField("cputype", ValueFormat.INT_LITTLE_ENDIAN);
        TypedField addr = new TypedField("vmaddr", ValueFormat.LONG_LITTLE_ENDIAN);
        CompositeField name = new CompositeField("segname", ValueFormat.CHAR_BIG_ENDIAN, 16);
        for (TypedField f : new TypedField[] { magic, cpu, addr, name }) {
            f.readFrom(bb);
        }
        assertEquals(0xCAFEBABEL, magic.getValue());
        assertEquals(0x80000007L, cpu.getValue());
        assertEquals(0x1122334455667788L, addr.getValue());
        assertEquals("__TEXT", name.toString().trim());
        // 4 + 4 + 8 + 16 = 32, so every byte was consumed.
        assertEquals(32, bb.position());
    }

    @Test
    public void sectionStreamEndsAtItsSize() throws Exception {
        byte[] data = "0123456789".getBytes(StandardCharsets.US_ASCII);
        // Of the ten bytes only the first six can be read.
        InputStream in = new LimitedInputStream(new ByteArrayInputStream(data), 6);
        assertEquals('0', in.read());
        byte[] buf = new byte[4];
        assertEquals(4, in.read(buf));
        assertEquals("1234", new String(buf, StandardCharsets.US_ASCII));
        // One byte of the limit remains, so a four-byte read returns 1, and the next reads report
        // end of stream.
        assertEquals(1, in.read(buf));
        assertEquals('5', buf[0]);
        assertEquals(-1, in.read(buf));
        assertEquals(-1, in.read());
    }
}
