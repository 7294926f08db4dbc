/*
 * Wraps a failure to connect to the embedded Derby database under a fixed message.
 */
package com.ibm.metatracker.exception;

public class ErrorLoadingDBException extends MetaTrackerException
{
	private static final long serialVersionUID = 1L;

	public ErrorLoadingDBException(Throwable cause)
	{
		super(cause, "Error connecting to embedded Derby database");
	}
}
