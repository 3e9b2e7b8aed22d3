/*
 * Serves a fixed string as ReaderFactory input by wrapping it in a new buffered reader on every
 * getReader call.
 */
package com.ibm.mfp.push.server.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * Reader factory that uses a String as base
 */
public class StringReaderFactory implements ReaderFactory {
	
	private final String content;
	
	public StringReaderFactory(String content){
		this.content = content;
	}
	@Override
	public Reader getReader() throws IOException {
		// Because each call builds a new reader, callers can read the same content again from its
		// start.
		return new BufferedReader(new StringReader(content));
	}
}
