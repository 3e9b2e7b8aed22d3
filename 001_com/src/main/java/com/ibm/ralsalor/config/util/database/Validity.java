package com.ibm.ralsalor.config.util.database;

/**
 * Why a name or password is refused by a database. Checks return null for a valid value.
 */
public class Validity {

	/** The value breaks the rules of the database. */
	public static final int INVALID = 1;

	/** The database may accept the value but this tool does not support it. */
	public static final int UNSUPPORTED = 2;

	private final int status;

	public Validity(int status) {
		this.status = status;
	}

	public boolean isInvalid() {
		return status == INVALID;
	}

	public boolean isUnsupported() {
		return status == UNSUPPORTED;
	}

}
