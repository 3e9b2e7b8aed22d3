package com.ibm.mfp.admin.textui;

/**
 * A command line, option or configuration value that is not valid. Its message is shown to the
 * user as is.
 */
public class CommandException extends Exception {

  private static final long serialVersionUID = 1L;

  public CommandException(String message) {
    super(message);
  }
}
