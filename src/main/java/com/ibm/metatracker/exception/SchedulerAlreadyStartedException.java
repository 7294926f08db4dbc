/*
 * Prevents a second start of the scheduler, reporting the running thread's ID.
 */
package com.ibm.metatracker.exception;

public class SchedulerAlreadyStartedException extends MetaTrackerException {

  private static final long serialVersionUID = 1L;

  public SchedulerAlreadyStartedException(Thread schedThread) {
    super(String.format("Scheduler thread already started (TID %d)", schedThread.getId()));
  }
}
