/*
 * Wraps a Reader so each character read through it is also appended to a side Appendable. A
 * side-output IOException is rethrown as the unchecked TeeWriteException, which keeps it apart
 * from input failures. Closing closes only the input.
 */
package com.ibm.mfp.admin.restclient;

import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;

class TeeReader extends Reader {
    private final Reader input;
    private final Appendable sideOutput;

    /**
     * Sole constructor. The sideOutput Appendable receives all characters read
     * from input.
     */
    public TeeReader(Reader input, Appendable sideOutput) {
        this.input = input;
        this.sideOutput = sideOutput;
    }

    @Override
	public int read() throws IOException {
        int c = input.read();
        // -1 means end of stream, so nothing is copied then.
        if (c != -1) {
            try {
                sideOutput.append((char)c);
            } catch (IOException e) {
                throw new TeeWriteException(e);
            }
        }
        return c;
    }

    @Override
	public int read(char[] c, int off, int len) throws IOException {
        int n = input.read(c, off, len);
        // Copies only the n chars actually read, starting at off, not the whole len range.
        if (n >= 0) {
            try {
                sideOutput.append(CharBuffer.wrap(c, off, n));
            } catch (IOException e) {
                throw new TeeWriteException(e);
            }
        }
        return n;
    }

    @Override
	public void close() throws IOException {
        input.close();
    }
}
