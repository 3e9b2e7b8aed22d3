package com.ibm.mfp.server.authenticity.tool;

// The switch LimitedInputStream reads and flips; MachOReader reads the load commands themselves
// through the segment readers.
public class LoadCommandReader {
    public static boolean flag;
}
