/*
 * Abstracts a source of character input behind a single getReader method, which may throw
 * IOException.
 */
package com.ibm.mfp.push.server.common;

import java.io.IOException;
import java.io.Reader;

public interface ReaderFactory {
	public Reader getReader() throws IOException;
}
