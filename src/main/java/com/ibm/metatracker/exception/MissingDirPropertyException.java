/*
 * Reports a named directory that lacks a required property. The message includes the directory's
 * current location from md.getDir(), so md must not be null.
 */
package com.ibm.metatracker.exception;

import com.ibm.metatracker.statemgr.DirMetaData;

public class MissingDirPropertyException extends MetaTrackerException {

  private static final long serialVersionUID = 1L;

  public MissingDirPropertyException(String dirName, DirMetaData md, String key) {
    super(String.format("Directory '%s' (currently %s) is missing required property '%s'", dirName, md.getDir(),
            key));
  }
}
