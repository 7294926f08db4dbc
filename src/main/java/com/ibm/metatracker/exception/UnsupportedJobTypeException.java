/*
 * Rejects a job type name that the code does not handle.
 */
package com.ibm.metatracker.exception;

public class UnsupportedJobTypeException extends MetaTrackerException {

  private static final long serialVersionUID = 1L;

  public UnsupportedJobTypeException(String type) {
    super(String.format("Unsupported job type '%s'", type));
  }
}
