package com.ibm.ralsalor.config.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Common utility methods.
 */
public class Util {

    /**
     * clear() only inverts unclear() while raising to EEXP and then to DEXP gives back the
     * original word modulo PRIME. Changing any of these three constants makes earlier encoded
     * strings decode wrongly or come back unchanged. PRIME must also exceed the largest packed
     * word, 258^3 - 1 = 17,173,511.
     */
    private static final int PRIME = 2132347507;

    private static final int EEXP = 58133;

    private static final int DEXP = 73361;

    /**
     * clear() requires this prefix. Strings without it are returned as given, so clear() also
     * accepts values that were never encoded.
     */
    private static final String MARKER = "{xyzzy}";

    /**
     * Private constructor: none can be created.
     */
    private Util() {
    }

    /**
     * Check if a character string fits into a given character set.
     *
     * @param s
     *            The string
     * @param cs
     *            The character set
     * @return <code>true</code> if and only if <code>s</code> fits into <code>cs</code>.
     */
    public static boolean fitsInCharset(final char[] s, final Charset cs) {
        // REPORT makes encode() throw on an unmappable or malformed character, such as a lone
        // surrogate, instead of substituting, and that exception is the false result.
        CharsetEncoder encoder = cs.newEncoder();
        encoder = encoder.onMalformedInput(CodingErrorAction.REPORT);
        encoder = encoder.onUnmappableCharacter(CodingErrorAction.REPORT);
        final CharBuffer input = CharBuffer.wrap(s);
        try {
            @SuppressWarnings("unused")
            final ByteBuffer bytes = encoder.encode(input);
            return true;
        } catch (final CharacterCodingException cce) {
            return false;
        }
    }

    /**
     * Check if a character sequence may be represented in a given character set.
     *
     * @param s
     *            The character sequence
     * @param cs
     *            The character set
     * @return <code>true</code> if and only if <code>s</code> fits into <code>cs</code>.
     */
    public static boolean fitsInCharset(final CharSequence s, final Charset cs) {
        CharsetEncoder encoder = cs.newEncoder();
        encoder = encoder.onMalformedInput(CodingErrorAction.REPORT);
        encoder = encoder.onUnmappableCharacter(CodingErrorAction.REPORT);
        final CharBuffer input = CharBuffer.wrap(s);
        try {
            @SuppressWarnings("unused")
            final ByteBuffer bytes = encoder.encode(input);
            return true;
        } catch (final CharacterCodingException cce) {
            return false;
        }
    }

    /**
     * Check if a list of strings fits in a given character set.
     *
     * @param strings
     *            The strings
     * @param cs
     *            The character set
     * @return <code>true</code> if and only if all of <code>strings</code> fit into <code>cs</code>.
     */
    public static boolean fitsInCharset(final CharSequence[] strings, final Charset cs) {

        // Only set up an encoder if at least one string has been passed.

        if ( strings.length > 0 ) {

            // The strings fit into the character set unless one string does not.

            CharsetEncoder encoder = cs.newEncoder();
            // encode(CharBuffer) resets the encoder on every call, so one encoder can be reused
            // for all strings.
            encoder = encoder.onMalformedInput(CodingErrorAction.REPORT);
            encoder = encoder.onUnmappableCharacter(CodingErrorAction.REPORT);

            for ( CharSequence s : strings ) {
                final CharBuffer input = CharBuffer.wrap(s);
                try {
                    @SuppressWarnings("unused")
                    final ByteBuffer bytes = encoder.encode(input);
                } catch (final CharacterCodingException cce) {
                    return false;
                }
            }
        }

        // Either the empty list was passed, or all strings fit into the character set.

        return true;
    }

    /**
     * A random string.
     *
     * This generates a quite random string from a pre-defined set of characters.
     *
     * @param allowedCharacters
     *            A string of the allowed characters.
     * @param length
     *            the length of the returned string.
     * @return a random string of the specified length.
     */
    public static String randomString(final String allowedCharacters, final int length) {

        final int n = allowedCharacters.length();

        // Short pause before generating the string.
        try {
            // An interrupt during the pause is passed back to the thread, and generation continues anyway.
            Thread.sleep(30) ;
        } catch ( InterruptedException e ) {
            Thread.currentThread().interrupt();
        }
        // Set up a random generator.
        final Random generator = new SecureRandom();
        generator.nextDouble();
        generator.nextDouble();

        // Produce a random string by randomly choosing the characters from the set of allowable characters.
        final StringBuilder buf = new StringBuilder();
        for (int i = 0; i < length; ++i) {
            // nextDouble() lies in [0,1), so the index is 0..n-1 and the clamps are only a guard.
            // An empty allowedCharacters with length > 0 makes charAt throw. A length <= 0 returns
            // "".
            int randomDigit = (int) (generator.nextDouble() * n);
            if (randomDigit < 0) {
                randomDigit = 0;
            } else if (randomDigit >= n) {
                randomDigit = 0;
            }

            final char randomCharacter = allowedCharacters.charAt(randomDigit);

            buf.append(randomCharacter);
        }

        return buf.toString();
    }

    /**
     * A random decimal digit string.
     *
     * @param length
     *            the length of the returned string.
     * @return a random string of the specified length of digits.
     */
    public static String randomDigitString(final int length) {
        return randomString("0123456789", length);
    }

    /**
     * Modular multiplication (to avoid numeric overflow).
     *
     * @param a
     *            A
     * @param b
     *            B
     * @return A times B modulo the prime
     */
    private static int mul(final int a, final int b) {
        // The long product reaches at most (PRIME-1)^2, about 4.5e18, which fits in a long but
        // would overflow an int. The result stays in [0, PRIME) only for non-negative inputs.
        return (int) (((long) a * b) % PRIME);
    }

    /**
     * Modular exponentiation.
     *
     * @param x
     *            X
     * @param y
     *            Y
     * @return X to the power Y, modulo the prime
     */
    private static int exptmod(final int x, final int y) {

        int a = x;
        int b = y;

        /*
         * Square-and-multiply algorithm.
         */
        int c = 1;
        // Consumes the exponent's bits from lowest to highest. Exponent 0 returns 1. The base is
        // squared only while bits remain.
        while (true) {
            if ((b & 1) != 0) {
                c = mul(a, c);
            }
            b /= 2;
            if (b == 0) {
                break;
            }
            a = mul(a, a);
        }
        return c;
    }

    /**
     * Encode a string to make it unintelligible (but easily recoverable).
     *
     * @param s
     *            The clear string
     * @return The unclear string
     */
    public static String unclear(final String s) {

        final byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (final UnsupportedEncodingException uee) {
            return s;
        }
        // Three input bytes per chunk. The empty string still gets one chunk, so clear() sees a
        // full chunk and decodes it back to "". Example: "ab" is bytes 97, 98, giving 1 chunk and
        // a result 7 + 6 = 13 characters long.
        int chunks = (bytes.length + 2) / 3;
        if (chunks == 0) {
            chunks = 1;
        }
        final StringBuilder result = new StringBuilder(MARKER);
        for (int i = 0; i < chunks; i++) {
            // Real bytes map to 2..257 and missing trailing bytes map to 1, so clear() can tell
            // padding from data. For "ab": 99, 100, 1.
            int byte0 = (3 * i + 0 < bytes.length ? bytes[3 * i + 0] & 0xFF : -1) + 2;
            int byte1 = (3 * i + 1 < bytes.length ? bytes[3 * i + 1] & 0xFF : -1) + 2;
            int byte2 = (3 * i + 2 < bytes.length ? bytes[3 * i + 2] & 0xFF : -1) + 2;
            // Base-258 packing, so the word is at most 17,173,511, below PRIME. For "ab": (1*258 +
            // 100)*258 + 99 = 92,463.
            int word = (byte2 * 258 + byte1) * 258 + byte0;
            word = exptmod(word, EEXP);
            // Digits are written least significant first, and clear() reads them in reverse.
            for (int j = 0; j < BASE36_CHUNK_LENGTH; j++) {
                final int base36Digit = word % 36;
                char c;
                if (base36Digit < 10) {
                    c = (char) ('0' + base36Digit);
                } else {
                    c = (char) ('A' + (base36Digit - 10));
                }
                result.append(c);
                word /= 36;
            }
        }
        return result.toString();
    }

    private static final int MARKER_LENGTH = MARKER.length();

    /**
     * Evaluates to 6, because 36^5 = 60,466,176 < PRIME <= 36^6 = 2,176,782,336. This is enough
     * digits for any word below PRIME.
     */
    private static final int BASE36_CHUNK_LENGTH = (int) Math.ceil(Math.log(PRIME) / Math.log(36));

    /**
     * Decode a string to make it clear.
     *
     * @param s
     *            The unclear string
     * @return The clear string
     */
    public static String clear(final String s) {

        // Anything that is not the marker followed by whole 6-digit chunks is returned unchanged.
        if (!s.startsWith(MARKER) || (s.length() - MARKER_LENGTH) % BASE36_CHUNK_LENGTH != 0) {
            return s;
        }
        final int chunks = (s.length() - MARKER_LENGTH) / BASE36_CHUNK_LENGTH;
        final byte[] bytes = new byte[3 * chunks];
        int numBytes = 3 * chunks;
        for (int i = 0; i < chunks; i++) {
            int word = 0;
            for (int j = BASE36_CHUNK_LENGTH - 1; j >= 0; j--) {
                final char c = s.charAt(MARKER_LENGTH + BASE36_CHUNK_LENGTH * i + j);
                int base36Digit;
                if (c >= '0' && c <= '9') {
                    base36Digit = c - '0';
                } else if (c >= 'A' && c <= 'Z') {
                    base36Digit = (c - 'A') + 10;
                } else  {
                    // Lowercase or other characters mean the input is not an encoded value.
                    return s;
                }
                word += base36Digit;
                if (j == 0) {
                    break;
                }
                word *= 36;
            }
            word = exptmod(word, DEXP);
            int byte0 = (word % 258) - 2;
            word /= 258;
            int byte1 = (word % 258) - 2;
            word /= 258;
            int byte2 = word - 2;
            // Only the last chunk may carry padding, and only at its high end.
            if (i == chunks - 1 && byte2 < 0) {
                --numBytes;
                if (byte1 < 0) {
                    --numBytes;
                    if (byte0 < 0) {
                        --numBytes;
                    }
                }
            }
            // Each position must hold a real byte 0..255, or exactly -1 for padding, or the input
            // is returned unchanged.
            if (3 * i + 0 < numBytes ? byte0 < 0 || byte0 > 0xFF : byte0 != -1) {
                return s;
            }
            if (3 * i + 1 < numBytes ? byte1 < 0 || byte1 > 0xFF : byte1 != -1) {
                return s;
            }
            if (3 * i + 2 < numBytes ? byte2 < 0 || byte2 > 0xFF : byte2 != -1) {
                return s;
            }
            bytes[3 * i + 0] = (byte) byte0;
            bytes[3 * i + 1] = (byte) byte1;
            bytes[3 * i + 2] = (byte) byte2;
        }
        try {
            // Padding slots at the end of the array are excluded through numBytes.
            return new String(bytes, 0, numBytes, "UTF-8");
        } catch (final UnsupportedEncodingException uee) {
            return s;
        }
    }

    /**
     * Indicate whether a host name is valid or not.
     *
     * @param hostName
     * @return <code>true</code> if and only if the host name can be resolved to an existing host.
     */
    public static boolean isValidHostName(final String hostName) {
        try {
            // A literal IP address is accepted without a lookup. Any other name may block on a DNS
            // query.
            InetAddress.getByName(hostName);
            return true;
        } catch (final UnknownHostException uhe) {
            return false;
        }
    }

    /**
     * Indicate whether a port is valid or not.
     *
     * @param port
     * @return <code>true</code> if and only if the port can be resolved to an number less than 65536 and larger than 0.
     */
    public static boolean isValidPort(final String port) {

        final int n = port.length();
        // At most 9 digits keeps parseInt inside int range. Leading zeros pass, so "0080" means
        // 80. A null port throws.
        if (n == 0 || n > 9) {
            return false;
        }
        for (int i = 0; i < n; ++i) {
            final char c = port.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        final int value = Integer.parseInt(port);
        return value > 0 && value < 65536;

    }

    /**
     * Indicate whether a host and port are valid and connectable.
     *
     * @param hostName
     * @param port
     * @return <code>true</code> if and only if the host name can be resolved and the port accepts connections.
     */
    public static boolean isConnectableHostAndPort(final String hostName, final String port) {
        if (!Util.isValidHostName(hostName) || !Util.isValidPort(port)) {
            return false;
        }
        /*
         * Try to connect.
         */
        try {
            final SocketAddress addr = new InetSocketAddress(hostName, Integer.parseInt(port));
            final Socket s = new Socket();
            // Waits up to 5000 ms for the connection. The host name is resolved again here.
            try {
                s.connect(addr, 5000);
            } finally {
                s.close();
            }
            return true;
        } catch (final IOException ioe) {
            return false;
        }
    }

    /**
     * Remove quotes that surround a string.
     *
     * @param str
     *            The string, possibly surrounded by quotes
     * @return The string without a leading and a trailing quote; does nothing if the argument is {@code null}
     */
    public static String unquote(String str) {
        if (str != null) {
            // Each quote is removed independently, so "\"abc" gives "abc" and a lone "\"" gives
            // "".
            str = str.replaceFirst("^\"", "").replaceFirst("\"$", "");
        }
        return str;
    }

}
