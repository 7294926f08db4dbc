package com.ibm.metatracker.exception;

/**
 * An exception from one of the FileManager classes.
 */
public class FileManagerException extends MetaTrackerException
{
	private static final long serialVersionUID = 1L;

	public FileManagerException(String fmt, Object... args)
	{
		// Formats here, so fmt must match args; the base class receives finished text.
		super(String.format(fmt, args));
	}

	public FileManagerException(Throwable cause, String fmt, Object... args)
	{
		super(cause, fmt, args);
	}
}
