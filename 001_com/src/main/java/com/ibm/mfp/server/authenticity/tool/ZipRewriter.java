/*
 * Computes the requested number of hashes over an app archive through the HashProvider. It then
 * writes each resulting map entry to the target file in UTF-8, one line per entry, after
 * XorEncoder encodes the entry's key and value.
 */
package com.ibm.mfp.server.authenticity.tool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipFile;

// Writes the authenticity data of an app archive to the target file: one encoded
// challenge:digest pair a line.
public class ZipRewriter {
    private final HashProvider provider;
    private final ZipFile zipFile;
    private final File target;

    public ZipRewriter(HashProvider provider, ZipFile zipFile, File target) {
        this.provider = provider;
        this.zipFile = zipFile;
        this.target = target;
    }

    public void process(int amountOfHashes) throws Exception {
        Map map;
        try {
            map = provider.computeHashesOfLength(zipFile, amountOfHashes);
        } finally {
            zipFile.close();
        }
        try (Writer out = new OutputStreamWriter(new FileOutputStream(target), StandardCharsets.UTF_8)) {
            // Lines follow the map's iteration order; an empty map yields an empty file.
            for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                out.write(XorEncoder.encode((String) e.getKey(), (String) e.getValue()));
                out.write('\n');
            }
        }
    }
}
