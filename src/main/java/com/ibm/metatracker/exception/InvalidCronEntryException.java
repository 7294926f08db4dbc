/*
 * Reports a cron expression that the cron trigger could not parse, and quotes the rejected entry.
 */
package com.ibm.metatracker.exception;

public class InvalidCronEntryException extends MetaTrackerException
{
	private static final long serialVersionUID = 1L;
	
	public InvalidCronEntryException(String cronEntry)
	{
		super(String.format("Cron Trigger could not parse the cron entry '%s'", cronEntry));
	}
}
