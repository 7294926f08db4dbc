package com.ibm.metatracker.main;

/**
 * Represents the possible states of a job graph
 *
 *
 */
public enum JobGraphState
{
	/**
	 * Constant names appear as-is in JobGraphStatus JSON, so renaming them changes that output.
	 */
	PENDING,
	RUNNING,
	FAILED,
	SUCCEEDED,
	
	CANCELED,
	PAUSED,
	PAUSING;	
}
