/*
 * Wraps a cause raised while clearing out a Hadoop directory, and quotes the directory path in the
 * message.
 */
package com.ibm.metatracker.exception;

import org.apache.hadoop.fs.Path;

public class ErrorWipingDirectoryException extends MetaTrackerException
{
	private static final long serialVersionUID = 1L;

	public ErrorWipingDirectoryException(Path path, Throwable cause)
	{
		super(cause, "Error cleaning out directory '%s'", path.toString());
	}
}
