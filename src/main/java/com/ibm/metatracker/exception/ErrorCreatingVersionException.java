/*
 * Reports a failure to create a new version of a named resource, given either a cause or a textual
 * explanation.
 */
package com.ibm.metatracker.exception;

public class ErrorCreatingVersionException extends MetaTrackerException
{
	private static final long serialVersionUID = 1L;

	public ErrorCreatingVersionException(Throwable cause, String resourceName)
	{
		super(cause, "Error creating a new version of %s", resourceName);
	}
	
	public ErrorCreatingVersionException(String explanation, String resourceName)
	{
		// The explanation is the first parameter but is printed after the resource name, because
		// the format's placeholders take the resource name first.
		super("Error creating a new version of %s: %s", resourceName, explanation);
	}
}
