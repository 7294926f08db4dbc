package com.ibm.metatracker.exception;

import com.ibm.jaql.json.type.JsonRecord;
import com.ibm.jaql.json.type.JsonString;
import com.ibm.jaql.json.type.JsonValue;

/**
 * Base of the errors raised when a JSON value does not have the shape that the code expects.
 */
public class JSONException extends MetaTrackerException {

  private static final long serialVersionUID = 1L;

  public JSONException(final String fmt, final Object... args) {
    super(fmt, args);
  }

  public JSONException(final Throwable cause, final String fmt, final Object... args) {
    super(cause, fmt, args);
  }

  /** A value (possibly null) is not of the expected type. */
  public static class WrongType extends JSONException {
    private static final long serialVersionUID = 1L;

    public WrongType(JsonValue value, String description, String expectedType) {
      super("Expected %s for %s, but got %s", expectedType, description, value);
    }
  }

  /** A value could not be converted to the expected type. */
  public static class CantParse extends JSONException {
    private static final long serialVersionUID = 1L;

    public CantParse(JsonValue value, String expectedType) {
      super("Couldn't parse %s as %s", value, expectedType);
    }

    public CantParse(Throwable cause, JsonValue value, String expectedType) {
      super(cause, "Couldn't parse %s as %s: %s", value, expectedType, cause);
    }
  }

  /** A record lacks a required field. */
  public static class MissingField extends JSONException {
    private static final long serialVersionUID = 1L;

    public MissingField(JsonRecord record, JsonString fieldName) {
      super("Missing field '%s' in record %s", fieldName, record);
    }
  }

  /** A record has a field that is not allowed. */
  public static class UnexpectedField extends JSONException {
    private static final long serialVersionUID = 1L;

    public UnexpectedField(JsonRecord record, JsonString fieldName) {
      super("Unexpected field '%s' in record %s", fieldName, record);
    }
  }
}
