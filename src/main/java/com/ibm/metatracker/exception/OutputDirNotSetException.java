/*
 * Signals that a named output directory was never bound to a location.
 */
package com.ibm.metatracker.exception;

public class OutputDirNotSetException extends MetaTrackerException {

  private static final long serialVersionUID = 1L;

  public OutputDirNotSetException(String dirname) {
    super(String.format("Output directory '%s' not set", dirname));
  }
}
