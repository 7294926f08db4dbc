/*
 * Signals a second assignment to a variable that may be set only once.
 */
package com.ibm.metatracker.exception;

public class VariableAlreadySetException extends MetaTrackerException {

  private static final long serialVersionUID = 1L;

  public VariableAlreadySetException(String varname) {
    super(String.format("Attempted to set variable '%s' twice", varname));
  }
}
