package com.ibm.ralsalor.config.ant.appserver.types;

/**
 * The {@code <console>} element of the Application Center task.
 */
public class AppCenterConsoleParameter extends ConsoleParameter {

}
