/*
 * Lock lifecycle states; their ids set the sort order in Lock.compareTo.
 */
package com.ibm.metatracker.statemgr;

public enum LockState {
  PENDING(1), LOCKED(2), RELEASED(3);

  int id;

  LockState(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }
}
