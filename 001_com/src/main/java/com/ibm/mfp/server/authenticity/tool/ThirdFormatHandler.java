/*
 * Hashes an archive as one stream: the contents of all non-directory entries, in the order the zip
 * lists them, go through buildHashMap with an empty string. Reordering entries changes the hash
 * even when the files are the same.
 */
package com.ibm.mfp.server.authenticity.tool;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// Package whose code is not one file: hashes every file entry of the archive, in archive order.
public class ThirdFormatHandler extends ZipHashCalculator {

    @Override
    public HashMap computeHashesOfLength(ZipFile zipFile, int hashLen) throws Exception {
        List<InputStream> streams = new ArrayList<>();
        for (Enumeration<? extends ZipEntry> en = zipFile.entries(); en.hasMoreElements();) {
            ZipEntry entry = en.nextElement();
            if (!entry.isDirectory()) {
                streams.add(getEntryStream(zipFile, entry.getName()));
            }
        }
        // Closing the SequenceInputStream also closes each entry stream it still holds.
        try (InputStream all = new SequenceInputStream(Collections.enumeration(streams))) {
            HashMap map = buildHashMap(all, "", hashLen);
            validateValues(map);
            return map;
        }
    }
}
