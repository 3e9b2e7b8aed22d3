/*
 * Reads a 32-bit segment load command: cmd, cmdsize, a length-16 name, then eight little-endian
 * ints, where nsects counts the section headers that follow.
 */
package com.ibm.mfp.server.authenticity.tool;

import java.io.IOException;
import java.nio.channels.FileChannel;

// segment_command (LC_SEGMENT); its sections follow it.
public class Segment32Reader extends TypedFieldReader {
    public Segment32Reader(FileChannel channel) throws IOException {
        super(channel, le("cmd"), le("cmdsize"), chars("segname"), le("vmaddr"), le("vmsize"), le("fileoff"),
                le("filesize"), le("maxprot"), le("initprot"), le("nsects"), le("flags"));
    }
}
