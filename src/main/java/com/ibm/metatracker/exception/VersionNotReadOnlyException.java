/*
 * Rejects a version string that does not denote a read-only version instance.
 */
package com.ibm.metatracker.exception;

public class VersionNotReadOnlyException extends MetaTrackerException {

  private static final long serialVersionUID = 1L;

  public VersionNotReadOnlyException(String versionStr) {
    super(String.format("Version string '%s' does not represent a read-only instance of a version", versionStr));
  }
}
