package com.ibm.mfp.admin.restclient;

import com.ibm.ralsalor.config.util.Util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Contract for clients that fetch JSON, plus a helper for printing JSON to standard output.
 */
public abstract class GetJSONInterface extends RESTClient {
    static private Charset ASCII = Charset.forName("US-ASCII");
    static private Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Interface is provided so that an implementer can be notified of a change in developerMode.
     */
    public abstract void setDeveloperMode(boolean developerMode);

    public abstract void execute(File destination, CloseableHttpClient client, ConnectionParams cp) throws RESTException, IOException;

    public abstract void execute(Appendable destination, CloseableHttpClient client, ConnectionParams cp) throws RESTException, IOException;

    public abstract String execute(CloseableHttpClient client, ConnectionParams cp) throws RESTException;

    public static Appendable getSystemOutForJSON() {
        final Appendable SystemOut = System.out;
        Charset cs;
        // A Windows console is treated as ASCII. Elsewhere the JVM default charset is used, not
        // the stream's real encoding.
        if(File.separatorChar == '\\' && System.console() != null) {
            cs = ASCII;
        } else {
            cs = Charset.defaultCharset();
        }
        //if System.out's charset is UTF-8, then we don't have to fiddle with the stream
        if(cs.equals(UTF8)) {
            return SystemOut;
        }
        //There are some problems with sending a string with some non-ASCII characters to System.out on Windows.
        //Here we handle it in two different ways depending on whether this is running in a console or not.
        return new Appendable() {
            @Override
            public Appendable append(CharSequence csq) throws IOException {
                // A null sequence is written as the text "null", as Appendable requires.
                if(csq == null) {
                    csq = "null";
                }
                return append(csq, 0, csq.length());
            }
            @Override
            public Appendable append(CharSequence csq, int start, int end) throws IOException {
                if(csq == null) {
                    csq = "null";
                }
                for(int i = start; i < end; i++) {
                    char c = csq.charAt(i);
                    char c1;
                    //a high surrogate followed by a low surrogate is handled here as a pair; any other character is handled by the next sections.
                    if(c >= 0xD800 && c < 0xDC00 &&
                            i + 1 < end &&
                            (c1 = csq.charAt(i + 1)) >= 0xDC00 && c1 < 0xE000) {
                        CharSequence twoChars = csq.subSequence(i, i + 2);
                        if(Util.fitsInCharset(twoChars, cs)) {
                            SystemOut.append(twoChars);
                        } else {
                            //convert surrogate pair to hex escape.
                            String hex1 = Integer.toHexString(c);
                            SystemOut.append("\\u" + "0000".substring(hex1.length()) + hex1);
                            String hex2 = Integer.toHexString(c1);
                            SystemOut.append("\\u" + "0000".substring(hex2.length()) + hex2);
                        }
                        //increase loop counter to skip the second half of the surrogate pair that was handled above.
                        i++;
                    } else if(c > 127 && !Util.fitsInCharset(new char[] {c}, cs)) {
                        // ASCII is always written as is. A lone surrogate is tested on its own and
                        // escaped if it does not fit.
                        String hex = Integer.toHexString(c);
                        SystemOut.append("\\u" + "0000".substring(hex.length()) + hex);
                    } else {
                        SystemOut.append(c);
                    }
                }
                return this;
            }
            @Override
            public Appendable append(char c) throws IOException {
                // A single char cannot form a pair, so a surrogate half passed here is judged
                // alone.
                if(c > 127 && !Util.fitsInCharset(new char[] {c}, cs)) {
                    String hex = Integer.toHexString(c);
                    SystemOut.append("\\u" + "0000".substring(hex.length()) + hex);
                } else {
                    SystemOut.append(c);
                }
                return this;
            }
        };
    }
}
