package com.ibm.metatracker.exception;

/**
 * An environment variable that MetaTracker requires has not been set.
 */
public class EnvironmentVariableNotSetException extends MetaTrackerException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Formats the message here; the variable name is inserted exactly as given.
	 */
	public EnvironmentVariableNotSetException(String variable)
	{
		super(String.format("The environment variable %s is not set.", variable));
	}
}
