/*
 * Computes salted SHA-256 hashes of a stream for many random salts in a single pass over the data.
 * buildHashMap draws the salts, computeDigests seeds one digest per salt and streams the input
 * through all of them, and the Base64 results are keyed by salt plus host id. Chunks are hashed on
 * a thread pool, and each chunk waits for the previous one to finish so that every digest sees the
 * bytes in order. Message texts and the default prefix, suffix and algorithm are filled in by a
 * static initializer.
 */
package com.ibm.mfp.server.authenticity.tool;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

public class ZipHashCalculator implements HashProvider{

    protected static String defaultPrefix;
    protected static String defaultSuffix;
    protected static String defaultAlgorithm;
    public static boolean haltFlag;

    @Override
    public HashMap computeHashes(ZipFile zipFile) throws Exception {
        return new HashMap();
    }

    @Override
    public HashMap computeHashesOfLength(ZipFile zipFile, int hashLen) throws Exception {
        return new HashMap();
    }

    /**
     * Salts and digests share an index, so entry i maps salt i plus hostId to the hash of salt i
     * followed by the stream. If two salts are equal, their keys collide and the map holds fewer
     * than amountOfHashes entries.
     */
    protected HashMap buildHashMap(InputStream is, String hostId, int amountOfHashes) throws Exception {

        List RandomStrings = randomStrings(amountOfHashes);

        HashMap map = new HashMap();
        List digests = computeDigests(is, RandomStrings);

        for (int i = 0; i < amountOfHashes; i++) {
            map.put(RandomStrings.get(i) + hostId, digests.get(i));
        }

        return map;
    }

    protected List randomStrings(int amountOfHashes) {
        List RundomStrings = new ArrayList();
        for (int i = 0; i < amountOfHashes; i++) {
            RundomStrings.add(randomString());
        }
        return RundomStrings;
    }

    /**
     * Returns one Base64 SHA-256 string per salt, in the same order as randomStrings. The stream
     * is read to its end, so it can serve only one call.
     */
    protected List computeDigests(InputStream is, List randomStrings) throws Exception {
        List digests = new ArrayList();

        MessageDigest[] digest = new MessageDigest[randomStrings.size()];

        BufferedInputStream bis = new BufferedInputStream(is);

        for (int i = 0; i < digest.length; i++) {
            digest[i] = DigestUtils.getSha256Digest();
            // Each digest is fed its salt first, using the platform default charset, so the salt
            // acts as a prefix to the stream content.
            DigestUtils.updateDigest(digest[i], ((String) randomStrings.get(i)).getBytes());
        }
        updateDigests(digest, bis);

        for (MessageDigest dg : digest) {
            digests.add(Base64.encodeBase64String(dg.digest()));
        }

        return digests;
    }

    /**
     * Reads the stream in chunks of up to 8192 bytes and hands each chunk to one task per digest
     * on a pool of 5 threads. The stream itself is not closed here.
     */
    private void updateDigests(MessageDigest[] digest, BufferedInputStream is) throws IOException, InterruptedException {
        int dataLen = 8192;
        int readlen = 0;
        byte[] data = new byte[dataLen];
        ExecutorService fixedThreadPool = Executors.newFixedThreadPool(5);

        while ((readlen = is.read(data)) != -1) {
            // Each round gets its own copy of the bytes, so the next read() cannot change data
            // that the tasks of this round are still using.
            byte[] temp = data.clone();

            // The semaphore starts at 1 minus the digest count, e.g. -2 for 3 digests, so
            // acquire() below can only return after 3 releases have brought it up to 1.
            Semaphore permits = new Semaphore(1-digest.length);

            for (MessageDigest md : digest) {
                DigestTask dt = new DigestTask(permits, md, temp, readlen);
                fixedThreadPool.execute(dt);
            }

            // Waiting here keeps the chunks in order for each MessageDigest, which is not
            // thread-safe and must be updated in stream order. It also ensures that no two tasks
            // touch the same digest at the same time.
            permits.acquire();
        }
        // Waits without a practical limit for the queued tasks to finish before the digests are
        // read in computeDigests.
        fixedThreadPool.shutdown();
        fixedThreadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
    }

    /**
     * Joins two random non-negative ints in decimal, e.g. 12 and 345 give "12345", so salt lengths
     * vary and two different pairs can produce the same string.
     */
    protected String randomString() {
        SecureRandom random = new SecureRandom();
        return Integer.toString(random.nextInt(Integer.MAX_VALUE))
                + Integer.toString(random.nextInt(Integer.MAX_VALUE));
    }


    /**
     * A missing entry and a failed open both end in a RuntimeException that names the entry and
     * the archive; the IOException is kept as its cause.
     */
    protected InputStream getEntryStream(ZipFile zipFile, String entryName) {
        try {
            ZipEntry entry = zipFile.getEntry(entryName);
            if(entry==null){
                throw new RuntimeException(decodedStrings[2] + entryName + decodedStrings[0] + zipFile.getName());
            }
            return zipFile.getInputStream(entry);
        } catch (IOException e) {
            throw new RuntimeException(decodedStrings[3] + entryName + decodedStrings[1] + zipFile.getName(), e);
        }
    }

    protected void validateValues(HashMap map) throws Exception {
        // Rejects the map if any hash value is null or an empty string.
        if(map.containsValue(null) || map.containsValue("")) {
            throw new Exception(decodedStrings[4]);
        }
    }

    /**
     * Holds five message texts: indexes 2 and 0 build the missing-entry error, 3 and 1 the
     * open-failure error, and 4 the validation error.
     */
    private static final String[] decodedStrings;

    // Decodes the message strings and the default values.
    static {
        // Each pass of decodeMessages decodes one string and stores it according to selector. The
        // order is: the first pass (selector -1) fills index 0, then selectors 0, 1, 2 and 3 fill
        // indexes 1 to 4, and the case 3 branch then decodes the three default fields.
        String[] strings = new String[5];
        String[] target = strings;
        int index = 0;
        String encoded = "";
        int next = -1;
        decodeMessages:
        while (true) {
            int selector = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] work = chars;
            int state;
            // Both starting states decode every character exactly once, in order; only the point
            // where the first XOR happens differs.
            if (length <= 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] current = work;
                    int at = pos;
                    while (true) {
                        char ch = current[at];
                        int key;
                        // Characters are XORed with a key that repeats every five positions,
                        // chosen by pos % 5, and the array is changed in place.
                        switch (pos % 5) {
                            case 0:
                                key = 119;
                                break;
                            case 1:
                                key = 74;
                                break;
                            case 2:
                                key = 22;
                                break;
                            case 3:
                                key = 88;
                                break;
                            default:
                                key = 95;
                                break;
                        }
                        current[at] = (char) (ch ^ key);
                        pos++;
                        // If limit is not zero, the loop runs once, so each visit to state 0
                        // decodes a single character before the completion check.
                        if (limit != 0) {
                            break;
                        }
                        current = work;
                        at = limit;
                    }
                    state = 1;
                    continue;
                }
                // Once every character has been processed, the array becomes an interned string
                // and selector decides where it goes and which string comes next.
                if (limit <= pos) {
                    String value = new String(work).intern();
                    switch (selector) {
                        case 0:
                            target[index] = value;
                            target = strings;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue decodeMessages;
                        case 1:
                            target[index] = value;
                            target = strings;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue decodeMessages;
                        case 2:
                            target[index] = value;
                            target = strings;
                            index = 4;
                            encoded = "";
                            next = 3;
                            continue decodeMessages;
                        case 3:
                            {
                                target[index] = value;
                                String fieldEncoded = "";
                                int fieldNext = -1;
                                // The inner loop works like the outer one but stores to the static
                                // fields in order: first defaultPrefix (the default branch), then
                                // defaultSuffix, then defaultAlgorithm, after which it leaves both
                                // loops.
                                decodeFields:
                                while (true) {
                                    int fieldSelector = fieldNext;
                                    char[] fieldChars = fieldEncoded.toCharArray();
                                    int fieldLength = fieldChars.length;
                                    int fieldPos = 0;
                                    int fieldLimit = fieldLength;
                                    char[] fieldWork = fieldChars;
                                    int fieldState;
                                    if (fieldLength <= 1) {
                                        fieldState = 0;
                                    } else {
                                        fieldState = 1;
                                    }
                                    while (true) {
                                        if (fieldState == 0) {
                                            char[] fieldCurrent = fieldWork;
                                            int fieldAt = fieldPos;
                                            while (true) {
                                                char fieldCh = fieldCurrent[fieldAt];
                                                int fieldKey;
                                                switch (fieldPos % 5) {
                                                    case 0:
                                                        fieldKey = 119;
                                                        break;
                                                    case 1:
                                                        fieldKey = 74;
                                                        break;
                                                    case 2:
                                                        fieldKey = 22;
                                                        break;
                                                    case 3:
                                                        fieldKey = 88;
                                                        break;
                                                    default:
                                                        fieldKey = 95;
                                                        break;
                                                }
                                                fieldCurrent[fieldAt] = (char) (fieldCh ^ fieldKey);
                                                fieldPos++;
                                                if (fieldLimit != 0) {
                                                    break;
                                                }
                                                fieldCurrent = fieldWork;
                                                fieldAt = fieldLimit;
                                            }
                                            fieldState = 1;
                                            continue;
                                        }
                                        if (fieldLimit <= fieldPos) {
                                            String fieldValue = new String(fieldWork).intern();
                                            switch (fieldSelector) {
                                                case 0:
                                                    defaultSuffix = fieldValue;
                                                    fieldEncoded = "";
                                                    fieldNext = 1;
                                                    continue decodeFields;
                                                case 1:
                                                    defaultAlgorithm = fieldValue;
                                                    break decodeMessages;
                                                default:
                                                    defaultPrefix = fieldValue;
                                                    fieldEncoded = "";
                                                    fieldNext = 0;
                                                    continue decodeFields;
                                            }
                                        }
                                        fieldState = 0;
                                    }
                                }
                            }
                        default:
                            target[index] = value;
                            target = strings;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue decodeMessages;
                    }
                }
                state = 0;
            }
        }
        // Only published after all five slots and the three defaults have been assigned.
        decodedStrings = strings;
    }
}
