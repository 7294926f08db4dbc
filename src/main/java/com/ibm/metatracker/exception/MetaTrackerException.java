package com.ibm.metatracker.exception;

/**
 * Checked base of the project's exceptions; messages are built with String.format, except that a
 * message given without arguments is kept as it stands.
 */
public class MetaTrackerException extends Exception {

  private static final long serialVersionUID = 1L;

  public MetaTrackerException(final String fmt, final Object... args) {
    super(args.length == 0 ? fmt : String.format(fmt, args));
  }

  public MetaTrackerException(final Throwable cause, final String fmt, final Object... args) {
    super(args.length == 0 ? fmt : String.format(fmt, args), cause);
  }

  /**
   * cause must be non-null; its toString() becomes the message.
   */
  public MetaTrackerException(final Throwable cause) {
    this(cause, cause.toString());
  }
}
