/*
 * Reports a rejected versioned store name by quoting it; the two-argument form also appends the
 * reason after a colon.
 */
package com.ibm.metatracker.exception;

public class InvalidStoreNameException extends MetaTrackerException
{
	private static final long serialVersionUID = 1L;

	public InvalidStoreNameException(String name)
	{
		super(String.format("Invalid versioned store name '%s'", name));
	}

	public InvalidStoreNameException(String name, String reason)
    {
        super(String.format("Invalid versioned store name '%s': %s", name, reason));
    }

}
