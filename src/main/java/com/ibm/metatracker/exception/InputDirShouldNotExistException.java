/*
 * Reports an attempt to bind a location to an input directory name that the given job type does
 * not have, and names both the type and the directory.
 */
package com.ibm.metatracker.exception;

public class InputDirShouldNotExistException extends MetaTrackerException
{
	private static final long serialVersionUID = 1L;

	public InputDirShouldNotExistException(String jobtype, String dirname)
	{
		super("A '%s' job should not have an input directory called '%s', but someone attempted to bind this directory to a location.",
				jobtype, dirname);
	}
}
