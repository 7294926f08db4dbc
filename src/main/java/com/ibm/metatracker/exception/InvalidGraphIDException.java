package com.ibm.metatracker.exception;

/**
 * the ID for a submitted graph does not match expected pattern
 */
public class InvalidGraphIDException extends MetaTrackerException
{
	private static final long serialVersionUID = 1L;

	public InvalidGraphIDException(String name)
	{
		// Quotes the ID; the two-argument form appends the reason after a colon.
		super(String.format("Invalid graph ID '%s'", name));
	}

	public InvalidGraphIDException(String name, String reason)
    {
        super(String.format("Invalid graph ID '%s': %s", name, reason));
    }

}
