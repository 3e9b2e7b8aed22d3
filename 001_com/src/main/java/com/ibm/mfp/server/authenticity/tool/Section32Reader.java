/*
 * Reads a 32-bit section header: two name fields of length 16, then nine little-endian ints, whose
 * offset and size locate the section's bytes.
 */
package com.ibm.mfp.server.authenticity.tool;

import java.io.IOException;
import java.nio.channels.FileChannel;

// section: one section header of a 32-bit segment.
public class Section32Reader extends TypedFieldReader {
    public Section32Reader(FileChannel channel) throws IOException {
        super(channel, chars("sectname"), chars("segname"), le("addr"), le("size"), le("offset"), le("align"),
                le("reloff"), le("nreloc"), le("flags"), le("reserved1"), le("reserved2"));
    }
}
