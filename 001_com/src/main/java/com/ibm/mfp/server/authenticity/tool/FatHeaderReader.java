package com.ibm.mfp.server.authenticity.tool;

import java.io.IOException;
import java.nio.channels.FileChannel;

// fat_header (big endian); a thin Mach-O file shows its own magic here.
public class FatHeaderReader extends TypedFieldReader {
    public FatHeaderReader(FileChannel channel) throws IOException {
        super(channel, be("magic"), be("nfat_arch"));
    }
}
