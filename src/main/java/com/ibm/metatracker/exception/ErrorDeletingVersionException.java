/*
 * Reports a failure to delete a version of a resource; the cause form names only the resource, and
 * the explanation form names the version, the resource and the reason, in that order.
 */
package com.ibm.metatracker.exception;

public class ErrorDeletingVersionException extends MetaTrackerException
{
	private static final long serialVersionUID = 1L;

	public ErrorDeletingVersionException(Throwable cause, String resourceName)
	{
		super(cause, "Error deleting a version of %s", resourceName);
	}
	
	public ErrorDeletingVersionException(String versionName, String resourceName, String explanation)
	{
		super("Error deleting version %s of %s: %s", versionName, resourceName, explanation);
	}
}
