/*
 * Hashes an Android archive by passing only the classes.dex entry to buildHashMap with an empty
 * string, so other entries are not hashed.
 */
package com.ibm.mfp.server.authenticity.tool;

import java.util.HashMap;
import java.util.zip.ZipFile;

// Android archive (.apk): hashes the app's code, classes.dex.
public class SecondFormatHandler extends ZipHashCalculator {

    @Override
    public HashMap computeHashesOfLength(ZipFile zipFile, int hashLen) throws Exception {
        HashMap map = buildHashMap(getEntryStream(zipFile, "classes.dex"), "", hashLen);
        validateValues(map);
        return map;
    }
}
