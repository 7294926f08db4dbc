/*
 * Wraps a cause raised while deleting a versioned store, and names the store in the message.
 */
package com.ibm.metatracker.exception;

public class ErrorDeletingVersionedStoreException extends MetaTrackerException
{
	private static final long serialVersionUID = 1L;

	public ErrorDeletingVersionedStoreException(Throwable cause, String name)
	{
		super(cause, "Error deleting versioned store %s", name);
	}
}
