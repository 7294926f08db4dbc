/*
 * Reports an output directory bound to a path that is missing, giving both its name and that path.
 */
package com.ibm.metatracker.exception;

import java.io.File;

public class OutputDirDoesNotExistException extends MetaTrackerException {

  private static final long serialVersionUID = 1L;

  public OutputDirDoesNotExistException(String dirname, File path) {
    super(String.format("Output directory '%s' is set to %s, but that path does not exist.", dirname, path));
  }
}
