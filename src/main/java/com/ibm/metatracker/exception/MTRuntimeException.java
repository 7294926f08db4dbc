package com.ibm.metatracker.exception;

public class MTRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * fmt follows String.format rules; a specifier with no matching argument throws. With no args,
   * fmt is the message as it stands.
   */
  public MTRuntimeException(final String fmt, final Object... args) {
    super(args.length == 0 ? fmt : String.format(fmt, args));
  }

  public MTRuntimeException(final Throwable cause, final String fmt, final Object... args) {
    super(args.length == 0 ? fmt : String.format(fmt, args), cause);
  }

  /**
   * The message defaults to cause.toString(), so cause must not be null.
   */
  public MTRuntimeException(final Throwable cause) {
    this(cause, cause.toString());
  }
}
