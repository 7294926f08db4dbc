/*
 * Rejects binding a location to an output directory name that the given job type does not declare.
 */
package com.ibm.metatracker.exception;

public class OutputDirShouldNotExistException extends MetaTrackerException {

  private static final long serialVersionUID = 1L;

  public OutputDirShouldNotExistException(String jobtype, String dirname) {
    super(String.format("A '%s' job should not have an output directory called '%s', but someone attempted to bind this directory to a location.", jobtype, dirname));
  }
}
