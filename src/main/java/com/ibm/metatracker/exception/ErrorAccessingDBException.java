/*
 * Reports a failure while using the embedded Derby database, either wrapping a cause under a fixed
 * message or carrying the caller's explanation.
 */
package com.ibm.metatracker.exception;

public class ErrorAccessingDBException extends MetaTrackerException
{
	private static final long serialVersionUID = 1L;

	public ErrorAccessingDBException(Throwable cause)
	{
		super(cause, "Error accessing embedded Derby database");
	}
	
	public ErrorAccessingDBException(String explanation)
	{
		super(explanation);
	}
}
