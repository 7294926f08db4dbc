/*
 * Reports an output directory left empty by a job, giving both its logical name and its file path.
 */
package com.ibm.metatracker.exception;

import java.io.File;

public class NoOutputWrittenException extends MetaTrackerException {

  private static final long serialVersionUID = 1L;

  public NoOutputWrittenException(String dirname, File path) {
    super(String.format("No output written in output directory '%s' (%s)", dirname, path));
  }
}
