/*
 * Reports an unusable file path by quoting it; the second constructor also appends the reason
 * after a colon.
 */
package com.ibm.metatracker.exception;

/**
 * A file path is invalid.
 */
public class InvalidFilePathException extends MetaTrackerException
{
	private static final long serialVersionUID = 1L;

	public InvalidFilePathException(String path)
	{
		super("Invalid file path '%s'", path);
	}

	public InvalidFilePathException(String path, String reason)
    {
        super("Invalid file path '%s': %s", path, reason);
    }

}
