/*
 * Reports a permanent input directory that is missing. The message gives both the path as
 * specified and the Hadoop Path it expanded to, so canonPath must be non-null.
 */
package com.ibm.metatracker.exception;

import org.apache.hadoop.fs.Path;

public class PermInputDirNotFoundException extends MetaTrackerException {

  private static final long serialVersionUID = 1L;

  public PermInputDirNotFoundException(String origPath, Path canonPath) {
    super(String.format("Permanent directory '%s' was specified as an input, but no directory was found at that path. "
            + "The specified path expands to %s", origPath, canonPath.toString()));
  }
}
