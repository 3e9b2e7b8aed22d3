/*
 * Hashes the code of an iOS archive. executable picks the Mach-O binary, which is copied to a
 * temporary file so MachOReader can read it through a file channel. The section listed for each
 * architecture is then hashed, and the per-architecture maps are merged. Subclasses may override
 * executable to find the binary another way, as AppDescriptorParser does.
 */
package com.ibm.mfp.server.authenticity.tool;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// iOS archive (.ipa): hashes the code section of the app's Mach-O executable,
// once per architecture of a fat binary.
public class FirstFormatHandler extends ZipHashCalculator {

    @Override
    public HashMap computeHashesOfLength(ZipFile zipFile, int hashLen) throws Exception {
        // The temporary file is deleted in the outer finally on every path, after the reader has
        // been closed by the inner one.
        File binary = File.createTempFile("authbin", null);
        try {
            try (InputStream in = getEntryStream(zipFile, executable(zipFile))) {
                Files.copy(in, binary.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            MachOReader reader = new MachOReader(binary);
            HashMap map = new HashMap();
            try {
                // arch counts every entry, null ones included, because continue still runs arch++.
                // With entries [x, null, y], the strings passed to buildHashMap are 0 and 2.
                int arch = 0;
                for (Iterator it = reader.readEntries().iterator(); it.hasNext(); arch++) {
                    List section = (List) it.next();
                    if (section == null) {
                        continue;
                    }
                    // Each entry holds the section's file offset and size as Long values, in that
                    // order.
                    long offset = ((Long) section.get(0)).longValue();
                    long size = ((Long) section.get(1)).longValue();
                    // putAll means a key produced for two architectures keeps the later one's
                    // value.
                    map.putAll(buildHashMap(MachOReader.openSection(reader.getChannel(), offset, size),
                            String.valueOf(arch), hashLen));
                }
            } finally {
                reader.close();
            }
            validateValues(map);
            return map;
        } finally {
            binary.delete();
        }
    }

    // Payload/<name>.app/<name>
    protected String executable(ZipFile zipFile) throws Exception {
        // An entry matches when it is named like its folder without .app: Payload/Foo.app/Foo
        // matches, Payload/Foo.app/Bar does not. The first match in archive order wins.
        for (Enumeration<? extends ZipEntry> en = zipFile.entries(); en.hasMoreElements();) {
            String name = en.nextElement().getName();
            String[] parts = name.split("/");
            if (parts.length == 3 && parts[0].equals("Payload") && parts[1].equals(parts[2] + ".app")) {
                return name;
            }
        }
        throw new IllegalArgumentException("No application executable in " + zipFile.getName());
    }
}
