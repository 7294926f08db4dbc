package com.ibm.metatracker.exception;

import com.ibm.metatracker.job.Job;

/**
 * The user attempted to bind an input directory of a job,
 * but that input directory does not exist. 
 */
public class InvalidInputDirNameException extends MetaTrackerException
{
	private static final long serialVersionUID = 1L;

	public InvalidInputDirNameException(String dirName, Job j)
	{
		// j must be non-null, since j.getId() runs before the base constructor.
		super(String.format("Job '%s' does not have an input directory called '%s'", j.getId(), dirName));
	}
}
