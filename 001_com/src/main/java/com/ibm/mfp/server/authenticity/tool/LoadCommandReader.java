package com.ibm.mfp.server.authenticity.tool;

import java.io.IOException;
import java.nio.channels.FileChannel;

// load_command: the type and size every load command starts with.
public class LoadCommandReader extends TypedFieldReader {
    public static boolean flag;

    public LoadCommandReader(FileChannel channel) throws IOException {
        super(channel, le("cmd"), le("cmdsize"));
    }
}
