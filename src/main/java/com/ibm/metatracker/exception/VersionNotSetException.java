/*
 * Reports an unset version for a job instance. Unlike most sibling classes, it passes arguments,
 * so the base class formats the message.
 */
package com.ibm.metatracker.exception;

import com.ibm.metatracker.job.JobInstance;

public class VersionNotSetException extends MetaTrackerException {

  private static final long serialVersionUID = 1L;

  public VersionNotSetException(String name, JobInstance jobInstance) {
    super("Version '%s' for job instance '%s' not set", name, jobInstance);
  }
}
