/*
 * Lists the file system kinds known here; POSIX is the only one.
 */
package com.ibm.metatracker.statemgr;

public enum FileSystemType {
  POSIX
}
