package com.ibm.worklight.config.ant.internal;

import org.apache.tools.ant.Task;

/**
 * Base of the configuration tasks: an Ant task whose messages go to the Ant log.
 */
public abstract class LoggedTask extends Task {
}
