/*
 * Reports a failure to start a child process; the forms with a reason put it after "Error spawning
 * child process:", while the cause-only form uses the bare phrase.
 */
package com.ibm.metatracker.exception;

public class ErrorSpawningChildException extends MetaTrackerException
{
	private static final long serialVersionUID = 1L;

	public ErrorSpawningChildException(Throwable cause)
	{
		super(cause, "Error spawning child process");
	}
	
	public ErrorSpawningChildException(String why)
	{
		super("Error spawning child process: %s", why);
	}
	
	public ErrorSpawningChildException(Throwable cause, String format, Object... args)
	{
		// The caller's format is expanded here so that it fills the single placeholder after the
		// fixed prefix.
		super(cause, "Error spawning child process: %s", String.format(format, args));
	}

}
