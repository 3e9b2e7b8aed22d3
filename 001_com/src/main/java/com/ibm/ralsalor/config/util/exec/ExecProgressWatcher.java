package com.ibm.ralsalor.config.util.exec;

import java.io.ByteArrayOutputStream;

/**
 * Watches the output of a running command and may decide its result before it ends.
 *
 * @param <O> the type of the stdout buffer
 * @param <E> the type of the stderr buffer
 */
public interface ExecProgressWatcher<O extends ByteArrayOutputStream, E extends ByteArrayOutputStream> {

	/** the buffer that receives the command's stdout */
	O createOutputStream();

	/** the buffer that receives the command's stderr */
	E createErrorStream();

	/**
	 * Called each time output arrives.
	 *
	 * @return a value &gt;= 0 to end the wait with that exit status, or a negative value to go on waiting
	 */
	int inspectProgress(ByteArrayOutputStream output, ByteArrayOutputStream error);
}
