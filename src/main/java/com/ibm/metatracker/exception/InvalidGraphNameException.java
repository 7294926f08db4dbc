package com.ibm.metatracker.exception;

/**
 * the name for this graph name does not match expected pattern
 */
public class InvalidGraphNameException extends MetaTrackerException
{
	private static final long serialVersionUID = 1L;

	public InvalidGraphNameException(String name)
	{
		// Quotes the name; the two-argument form appends the reason after a colon.
		super(String.format("Invalid graph name '%s'", name));
	}

	public InvalidGraphNameException(String name, String reason)
    {
        super(String.format("Invalid graph name '%s': %s", name, reason));
    }

}
