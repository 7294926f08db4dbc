/*
 * Signals that no Java executable was found under the given Java home path.
 */
package com.ibm.metatracker.exception;

public class JavaNotFoundException extends MetaTrackerException {

  private static final long serialVersionUID = 1L;

  public JavaNotFoundException(String javaHome) {
    super(String.format("Java executable not found in %s", javaHome));
  }
}
