/*
 * Reports a rejected temporary directory path, and quotes the path in the message.
 */
package com.ibm.metatracker.exception;

public class InvalidTempDirectoryException extends MetaTrackerException
{
	private static final long serialVersionUID = 1L;

	public InvalidTempDirectoryException(String path)
	{
		super(String.format("Invalid temporary directory path '%s'", path));
	}
}
