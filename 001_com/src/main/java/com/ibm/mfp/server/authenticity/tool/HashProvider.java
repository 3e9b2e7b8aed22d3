package com.ibm.mfp.server.authenticity.tool;

import java.util.HashMap;
import java.util.zip.ZipFile;

// Computes the authenticity hashes of an app archive: challenge string -> Base64 digest.
public interface HashProvider {
    HashMap computeHashes(ZipFile zipFile) throws Exception;

    HashMap computeHashesOfLength(ZipFile zipFile, int hashLen) throws Exception;
}
