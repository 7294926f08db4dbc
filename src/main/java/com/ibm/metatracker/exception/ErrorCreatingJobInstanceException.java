/*
 * Wraps a cause raised while building a job instance under a fixed internal-error message.
 */
package com.ibm.metatracker.exception;

public class ErrorCreatingJobInstanceException extends MetaTrackerException
{
	private static final long serialVersionUID = 1L;

	public ErrorCreatingJobInstanceException(Throwable cause)
	{
		super(cause, "Internal error creating job instance");
	}
}
