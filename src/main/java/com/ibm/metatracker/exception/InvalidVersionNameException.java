/*
 * Reports that no version in the named versioned store matches the requested version name.
 */
package com.ibm.metatracker.exception;

public class InvalidVersionNameException extends MetaTrackerException
{
	private static final long serialVersionUID = 1L;
	
	public InvalidVersionNameException(String storeName, String versionName)
	{
		super(String.format("Versioned store '%s' does not contain a version that matches '%s'", storeName, versionName));
	}

}
