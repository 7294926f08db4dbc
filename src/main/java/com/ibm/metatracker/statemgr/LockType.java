/*
 * Lock kinds; the lower priority value, EXCLUSIVE's 1, sorts first.
 */
package com.ibm.metatracker.statemgr;

public enum LockType {
  SHARED(2), EXCLUSIVE(1);

  int priority;

  LockType(int priority) {
    this.priority = priority;
  }

  public int getPriority() {
    return priority;
  }
}
