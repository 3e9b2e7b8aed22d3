package com.ibm.mfp.server.authenticity.tool;

// Size in bytes and byte order of a value a TypedField reads.
public enum ValueFormat {
    CHAR_BIG_ENDIAN(1, true),
    INT_BIG_ENDIAN(4, true),
    INT_LITTLE_ENDIAN(4, false),
    LONG_LITTLE_ENDIAN(8, false);

    private final int size;
    private final boolean bigEndian;

    ValueFormat(int size, boolean bigEndian) {
        this.size = size;
        this.bigEndian = bigEndian;
    }

    public int size() {
        return size;
    }

    public boolean isBigEndian() {
        return bigEndian;
    }
}
