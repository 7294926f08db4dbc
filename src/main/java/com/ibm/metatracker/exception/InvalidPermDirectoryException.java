/*
 * Reports a rejected permanent directory path, and quotes the path in the message.
 */
package com.ibm.metatracker.exception;

public class InvalidPermDirectoryException extends MetaTrackerException
{
	private static final long serialVersionUID = 1L;

	public InvalidPermDirectoryException(String path)
	{
		super(String.format("Invalid permanent directory path '%s'", path));
	}
}
