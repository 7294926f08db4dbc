package com.ibm.metatracker.exception;

/**
 * A non-recoverable error has occurred in the product itself--i.e. a bug.
 */
public class InternalErrorException extends MetaTrackerException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Both forms pass the format and args to the base class without formatting them here.
	 */
	public InternalErrorException(Throwable cause, String format,Object... args)
	{
		super(cause, format, args);
	}

	public InternalErrorException(String format, Object... args)
	{
		super(format, args);
	}
}
