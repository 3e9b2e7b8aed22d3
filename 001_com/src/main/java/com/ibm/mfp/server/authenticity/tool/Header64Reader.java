/*
 * Reads a 64-bit Mach-O header, which differs from the 32-bit one only by its trailing reserved
 * field. Magic is again read big-endian.
 */
package com.ibm.mfp.server.authenticity.tool;

import java.io.IOException;
import java.nio.channels.FileChannel;

// mach_header_64 of a 64-bit (little endian) Mach-O file.
public class Header64Reader extends TypedFieldReader {
    public Header64Reader(FileChannel channel) throws IOException {
        super(channel, be("magic"), le("cputype"), le("cpusubtype"), le("filetype"), le("ncmds"),
                le("sizeofcmds"), le("flags"), le("reserved"));
    }
}
