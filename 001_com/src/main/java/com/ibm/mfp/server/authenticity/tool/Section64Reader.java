/*
 * Reads a 64-bit section header. Unlike the 32-bit form, addr and size are 64-bit little-endian
 * values, and a third reserved field ends it.
 */
package com.ibm.mfp.server.authenticity.tool;

import java.io.IOException;
import java.nio.channels.FileChannel;

// section_64: one section header of a 64-bit segment.
public class Section64Reader extends TypedFieldReader {
    public Section64Reader(FileChannel channel) throws IOException {
        super(channel, chars("sectname"), chars("segname"), le64("addr"), le64("size"), le("offset"),
                le("align"), le("reloff"), le("nreloc"), le("flags"), le("reserved1"), le("reserved2"),
                le("reserved3"));
    }
}
