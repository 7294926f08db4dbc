/*
 * Reports an unknown parameter name, and can list the names that are accepted instead.
 */
package com.ibm.metatracker.exception;

public class InvalidParamNameException extends MetaTrackerException
{
	private static final long serialVersionUID = 1L;

	public InvalidParamNameException(String paramName)
	{
		super(String.format("Invalid parameter name '%s'", paramName));
	}

	public InvalidParamNameException(String paramName, String[] expectedNames)
	{
		super(makeMsg(paramName, expectedNames));
	}

	/**
	 * Quotes each expected name and puts a comma and a space between names but not after the last
	 * one, so 'a' and 'b' give "expected one of: 'a', 'b'"; an empty array leaves nothing after
	 * the colon.
	 */
	private static String makeMsg(String paramName, String[] expectedNames)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("Invalid parameter name '%s'; expected one of: ", paramName));
		for(int i = 0 ; i < expectedNames.length ; i++)
		{
			sb.append(String.format("'%s'", expectedNames[i]));
			if(i < expectedNames.length - 1)
			{
				sb.append(", ");
			}
		}
		return sb.toString();
	}
}
