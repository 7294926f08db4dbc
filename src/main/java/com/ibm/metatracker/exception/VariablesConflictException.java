/*
 * Reports two variables that are both set but ask for incompatible behavior.
 */
package com.ibm.metatracker.exception;

public class VariablesConflictException extends MetaTrackerException {

  private static final long serialVersionUID = 1L;

  public VariablesConflictException(String firstVar, String secondVar) {
    super(String.format("Variables '%s' and '%s' are both set, and the two variables specify conflicting behaviors", firstVar,
            secondVar));
  }
}
