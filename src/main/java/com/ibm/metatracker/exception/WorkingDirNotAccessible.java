/*
 * Signals that a working directory cannot be reached.
 */
package com.ibm.metatracker.exception;

public class WorkingDirNotAccessible extends MetaTrackerException {

  private static final long serialVersionUID = 1L;

  public WorkingDirNotAccessible(String dirname) {
    super(String.format("Working directory %s not accessible", dirname));
  }
}
