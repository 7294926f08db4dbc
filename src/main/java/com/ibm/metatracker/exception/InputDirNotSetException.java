/*
 * Reports that a named input directory of a job instance has no location bound to it; the job
 * instance itself is passed as a format argument.
 */
package com.ibm.metatracker.exception;

import com.ibm.metatracker.job.JobInstance;

public class InputDirNotSetException extends MetaTrackerException
{
	private static final long serialVersionUID = 1L;

	public InputDirNotSetException(String dirname, JobInstance jobInstance)
	{
		super("Input directory '%s' for job instance '%s' not set", dirname, jobInstance);
	}

}
