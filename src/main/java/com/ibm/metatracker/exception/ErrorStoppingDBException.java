/*
 * Wraps a failure to shut down the embedded Derby database under a fixed message.
 */
package com.ibm.metatracker.exception;

public class ErrorStoppingDBException extends MetaTrackerException
{
	private static final long serialVersionUID = 1L;

	public ErrorStoppingDBException(Throwable cause)
	{
		super(cause, "Error stopping embedded Derby database");
	}
}
