/*
 * Wraps a cause raised while reading a log file, and puts the string form of the Hadoop path in
 * the message.
 */
package com.ibm.metatracker.exception;

import org.apache.hadoop.fs.Path;

public class ErrorReadingLogFileException extends MetaTrackerException
{
	private static final long serialVersionUID = 1L;

	public ErrorReadingLogFileException(Path p, Throwable cause)
	{
		super(cause, "Error reading log file at %s", p.toString());
	}
}
