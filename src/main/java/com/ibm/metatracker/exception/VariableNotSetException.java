/*
 * Signals that a named variable was read before it was set.
 */
package com.ibm.metatracker.exception;

public class VariableNotSetException extends MetaTrackerException {

  private static final long serialVersionUID = 1L;

  public VariableNotSetException(String varname) {
    super(String.format("Variable '%s' not set", varname));
  }
}
