/*
 * Signals that a named job was asked about before it had started.
 */
package com.ibm.metatracker.exception;

public class JobNotStartedException extends MetaTrackerException {

  private static final long serialVersionUID = 1L;

  public JobNotStartedException(String jobName) {
    super(String.format("Job %s not yet started", jobName));
  }
}
