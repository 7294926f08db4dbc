/*
 * Signals a failure to create a temporary file, using either a fixed message with a cause or the
 * caller's format and arguments, with or without a cause.
 */
package com.ibm.metatracker.exception;

public class ErrorCreatingTempFileException extends MetaTrackerException
{

	private static final long serialVersionUID = 1L;

	public ErrorCreatingTempFileException(Throwable cause) {
		super(cause, "Error creating temporary file");
	}

	public ErrorCreatingTempFileException(Throwable cause, String format, Object... args) {
		super(cause, format, args);
	}

	public ErrorCreatingTempFileException(String format, Object... args) {
		super(format, args);
	}

}
