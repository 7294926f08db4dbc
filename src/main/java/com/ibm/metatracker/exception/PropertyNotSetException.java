/*
 * Signals that a required configuration property has no value.
 */
package com.ibm.metatracker.exception;

public class PropertyNotSetException extends MetaTrackerException {

  private static final long serialVersionUID = 1L;

  public PropertyNotSetException(String propName) {
    super(String.format("Required property %s not set", propName));
  }
}
