package com.ibm.mfp.server.authenticity.tool;

import java.io.IOException;
import java.nio.channels.FileChannel;

// fat_arch (big endian): one architecture of a fat binary.
public class ArchHeaderReader extends TypedFieldReader {
    public ArchHeaderReader(FileChannel channel) throws IOException {
        super(channel, be("cputype"), be("cpusubtype"), be("offset"), be("size"), be("align"));
    }
}
