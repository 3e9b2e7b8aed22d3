package com.ralsalor.common.util.zip;

/**
 * Raised when an archive cannot be extracted.
 */
public class UnZipperException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnZipperException(String message, Throwable cause) {
		super(message, cause);
	}

}
