/*
 * Reads a 64-bit segment load command. It matches the 32-bit form except that vmaddr, vmsize,
 * fileoff and filesize are 64-bit little-endian values.
 */
package com.ibm.mfp.server.authenticity.tool;

import java.io.IOException;
import java.nio.channels.FileChannel;

// segment_command_64 (LC_SEGMENT_64); its sections follow it.
public class Segment64Reader extends TypedFieldReader {
    public Segment64Reader(FileChannel channel) throws IOException {
        super(channel, le("cmd"), le("cmdsize"), chars("segname"), le64("vmaddr"), le64("vmsize"),
                le64("fileoff"), le64("filesize"), le("maxprot"), le("initprot"), le("nsects"), le("flags"));
    }
}
