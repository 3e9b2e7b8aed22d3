package com.ibm.mfp.admin.restclient;

import com.ibm.ralsalor.config.util.Util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.impl.client.CloseableHttpClient;
import org.w3c.dom.Element;

/**
 * Abstract superclass for REST client classes that implement GET requests that
 * produce an XML response entity.
 */
public abstract class GetXMLInterface extends RESTClient {
	
    /**
     * When true, send a query parameter "developerMode=true".
     */
    public abstract void setDeveloperMode(boolean developerMode);

    /**
     * Sends the REST request, reads the response as (UTF-8-encoded) XML, and
     * outputs the result as UTF-8-encoded text to a File.
     * The Accept header is set to <tt>text/xml</tt>.
     */
    public abstract void execute(File destination, String xmlValidation, CloseableHttpClient client, ConnectionParams cp) 
            throws RESTException, IOException;

    /**
      * Same as {@link #execute(File, String, CloseableHttpClient, ConnectionParams)}, except output
     * goes to an Appendable. Output to System.out can be provided
     * using {@link #getSystemOutForXML()}.
     */
    public abstract void execute(Appendable destination, String xmlValidation, CloseableHttpClient client, ConnectionParams cp) throws RESTException, IOException;

    /**
     * Same as {@link #execute(File, String, CloseableHttpClient, ConnectionParams)}, except the
     * output is returned.
     */
    public abstract String execute(String xmlValidation, CloseableHttpClient client, ConnectionParams cp) throws RESTException;

    /**
     * Same as {@link #execute(File, String, CloseableHttpClient, ConnectionParams)}, except the
     * output is returned as a parsed XML DOM root element.
     */
    public abstract Element executeToDOMRootElement(String xmlValidation, CloseableHttpClient client, ConnectionParams cp) throws RESTException;
    
    /**
     * Charset used for Windows consoles. Every Java platform must support US-ASCII and UTF-8, so
     * forName cannot fail here.
     */
    private static Charset ASCII = Charset.forName("US-ASCII");
    private static Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Returns an Appendable connected to {@link System#out} that outputs
     * &#xXXXXX; sequences for characters the console charset cannot represent.
     * The console charset is US-ASCII for a Windows console, otherwise the
     * platform default charset.
     * <p>
     * If that charset is UTF-8, the returned Appendable is just
     * <tt>System.out</tt> itself. Otherwise, incompatible characters are translated
     * to XML character entity references &amp;#xXXXXX;.
     */
    public static Appendable getSystemOutForXML() {
        // We need a "System.out" that is capable of producing XML that includes all
        // characters, regardless of how System.out is configured. If System.out happens be
        // capable of printing all characters (e.g., if its encoding is UTF-8), we're lucky.
        // Otherwise, we need to substitute &#x...; for problematic characters.
        
        final Appendable SystemOut = System.out;
        
        // Find out whether we need to translate nonASCII characters
        Charset cs;
        // A backslash separator identifies Windows; a null console means output is redirected, and
        // then the platform default charset applies.
        if ((File.separatorChar == '\\' && System.console() != null))
            cs = ASCII;
        else
            cs = Charset.defaultCharset();

        // UTF-8 can encode every character, so no wrapper is needed.
        if (cs.equals(UTF8))
            return SystemOut;
        else
            return new Appendable() {

                @Override
                public Appendable append(CharSequence csq) throws IOException {
                    // A null sequence is written as the four characters "null", as the Appendable
                    // contract requires.
                    if (csq == null)
                        csq = "null";
                    return append(csq, 0, csq.length());
                }

                @Override
                public Appendable append(CharSequence csq, int start, int end)
                        throws IOException {
                    if (csq == null)
                        csq = "null";
                    // start is inclusive and end exclusive. A pair is joined only when both halves
                    // lie inside the range.
                    for (int i = start; i < end; i++) {
                        char c = csq.charAt(i);
                        char c1;
                        // A high surrogate followed by a low surrogate forms a non-BMP char;
                        // both chars are handled here and the loop skips the second one.
                        if (c >= 0xD800 && c < 0xDC00 &&
                            i + 1 < end && (c1 = csq.charAt(i + 1)) >= 0xDC00 && c1 < 0xE000) {
                            // Use a surrogate pair if the charset supports it
                            CharSequence twoChars = csq.subSequence(i, i + 2);
                            if (Util.fitsInCharset(twoChars, cs))
                                SystemOut.append(twoChars);
                            else {
                                // Encode the current surrogate pair as a character reference.
                                // This way no information gets lost.
                                int uc = 0x010000 + ((c - 0xd800) << 10) + (c1 - 0xdc00);
                                // Example: the pair D83D DE00 gives 0x10000 + (0x3D << 10) + 0x200
                                // = 0x1F600, written as "&#x1f600;" (toHexString gives lowercase).
                                SystemOut.append("&#x" + Integer.toHexString(uc) + ";");
                            }
                            // Skips the low surrogate already written as part of the pair.
                            i++;
                        } else if (c > 0x007F && ! Util.fitsInCharset(new char[]{c}, cs)) {
                            // A BMP character such as 0xE9 becomes "&#xe9;"; ASCII characters
                            // never reach the charset check.
                            SystemOut.append("&#x" + Integer.toHexString(c) + ";");
                        } else
                            SystemOut.append(c);
                    }
                    // Returning the wrapper, not System.out, keeps chained appends going through
                    // the translation.
                    return this;
                }

                @Override
                public Appendable append(char c) throws IOException {
                    // A single char cannot form a pair, so a surrogate given here is checked on
                    // its own.
                    if (c > 0x007F && ! Util.fitsInCharset(new char[]{c}, cs))
                        SystemOut.append("&#x" + Integer.toHexString(c) + ";");
                    else
                        SystemOut.append(c);
                    return this;
                }
            };
    }
}
