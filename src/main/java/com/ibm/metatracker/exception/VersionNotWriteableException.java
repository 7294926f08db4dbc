/*
 * Rejects a version string that does not denote a read/write version instance.
 */
package com.ibm.metatracker.exception;

public class VersionNotWriteableException extends MetaTrackerException {

  private static final long serialVersionUID = 1L;

  public VersionNotWriteableException(String versionStr) {
    super(String.format("Version string '%s' does not represent a read/write instance of a version", versionStr));
  }
}
