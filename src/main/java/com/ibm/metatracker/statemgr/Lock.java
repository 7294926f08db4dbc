/*
 * Holds one job instance's request for a shared or exclusive lock on a named resource. Each lock
 * starts out PENDING and changes state only through setState, and compareTo sets both how locks
 * sort and when two count as equal.
 */
package com.ibm.metatracker.statemgr;

import com.ibm.metatracker.job.JobInstance;

public class Lock implements Comparable<Lock> {

  private String resourceName;

  private LockType type;

  private long requestTimestamp;

  private JobInstance jobInstance;

  private LockState state;

  public Lock(String resourceName, LockType type, long requestTimestamp,
      JobInstance jobInstance) {
    this.resourceName = resourceName;
    this.type = type;
    this.requestTimestamp = requestTimestamp;
    this.jobInstance = jobInstance;
    this.state = LockState.PENDING;
  }

  public String getResourceName() {
    return resourceName;
  }

  public long getRequestTimestamp() {
    return requestTimestamp;
  }

  public LockState getState() {
    return state;
  }

  public LockType getType() {
    return type;
  }

  public JobInstance getJobInstance() {
    return jobInstance;
  }

  public void setState(LockState state) {
    this.state = state;
  }

  /**
   * Orders by state id (PENDING 1, LOCKED 2, RELEASED 3), then earlier request time, then type
   * priority, then job instance id; for example, two pending locks requested at time 100 sort
   * EXCLUSIVE (1) before SHARED (2).
   */
  public int compareTo(Lock o) {
    int val;

    val = this.state.getId() - o.state.getId();
    if (0 != val) {
      return val;
    }

    val = Long.compare(this.requestTimestamp, o.requestTimestamp);
    if (0 != val) {
      return val;
    }

    val = this.type.priority - o.type.priority;
    if (0 != val) {
      return val;
    }

    val = this.jobInstance.getId() - o.jobInstance.getId();
    if (0 != val) {
      return val;
    }

    return 0;
  }

  /**
   * Two locks are equal exactly when compareTo returns 0, which ignores the resource name; any
   * non-Lock argument, including null, gives false.
   */
  public boolean equals(Object obj) {
    if (false == obj instanceof Lock) {
      return false;
    }
    return 0 == this.compareTo((Lock) obj);
  }

  /**
   * Built from fields that equal locks share and that never change.
   */
  public int hashCode() {
    return Long.valueOf(requestTimestamp).hashCode() + type.priority;
  }

  public String toString() {
    return String.format("%s lock on resource '%s' by %s", type.toString(),
        resourceName, jobInstance);
  }
}
