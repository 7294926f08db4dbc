/*
 * Reports a job description JSON string that could not be parsed; a reason, when one is given, is
 * appended after a colon.
 */
package com.ibm.metatracker.exception;

public class ErrorParsingJobDescException extends MetaTrackerException
{
	private static final long serialVersionUID = 1L;

	public ErrorParsingJobDescException() {
		super("Error parsing job description JSON string");
	}

	public ErrorParsingJobDescException(String why) {
		super("Error parsing job description JSON string: %s", why);
	}

	/**
	 * Formats the arguments here, then goes through the single-reason constructor so the result
	 * gets the same prefix as that form.
	 */
	public ErrorParsingJobDescException(String format, Object... args) {
		this(String.format(format, args));
	}

	public ErrorParsingJobDescException(Throwable cause, String format,
			Object... args) {
		super(cause, format, args);
	}
}
