/*
 * Reports a job ID that fails validation within a given graph; the message names both IDs, and in
 * the three-argument form it ends with the reason.
 */
package com.ibm.metatracker.exception;

/**
 * the ID for this job does not match expected pattern
 */
public class InvalidJobIDException extends MetaTrackerException
{
	private static final long serialVersionUID = 1L;

	public InvalidJobIDException(String name, String graphID)
	{
		super(String.format("Invalid job ID '%s' for graph ID '%s'", name, graphID));
	}

	public InvalidJobIDException(String name, String graphID, String reason)
    {
        super(String.format("Invalid job ID '%s' for graph ID '%s': %s",
        		name, graphID, reason));
    }

}
