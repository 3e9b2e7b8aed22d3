/*
 * Reads the seven fields of a 32-bit Mach-O header from the channel's position: magic big-endian,
 * the other six little-endian.
 */
package com.ibm.mfp.server.authenticity.tool;

import java.io.IOException;
import java.nio.channels.FileChannel;

// mach_header of a 32-bit (little endian) Mach-O file.
public class Header32Reader extends TypedFieldReader {
    public Header32Reader(FileChannel channel) throws IOException {
        super(channel, be("magic"), le("cputype"), le("cpusubtype"), le("filetype"), le("ncmds"),
                le("sizeofcmds"), le("flags"));
    }
}
