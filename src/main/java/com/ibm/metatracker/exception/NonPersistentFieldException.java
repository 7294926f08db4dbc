/*
 * Unchecked error naming a subclass that holds a non-final field its parent class forbids. The
 * template and its three arguments go to MTRuntimeException, which applies String.format.
 */
package com.ibm.metatracker.exception;

import java.lang.reflect.Field;

public class NonPersistentFieldException extends MTRuntimeException {

  private static final long serialVersionUID = 1L;

  public NonPersistentFieldException(String parentClassName, Class<? extends Object> actualClass, Field badField) {
    super("Class %s is a subclass of %s and should not contain any additional state, but it has a non-final field %s",
            actualClass.getName(), parentClassName, badField.toString());
  }
}
