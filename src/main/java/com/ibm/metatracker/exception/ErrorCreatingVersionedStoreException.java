/*
 * Reports a failure to create a named versioned store, given either a cause or an explanation that
 * is appended after the store name.
 */
package com.ibm.metatracker.exception;

public class ErrorCreatingVersionedStoreException extends MetaTrackerException
{
	private static final long serialVersionUID = 1L;

	public ErrorCreatingVersionedStoreException(Throwable cause, String name)
	{
		super(cause, "Error creating versioned store %s", name);
	}
	
	public ErrorCreatingVersionedStoreException(String name, String explanation)
	{
		super("Error creating versioned store %s: %s", name, explanation);
	}
}
