package com.ibm.metatracker.link;

import com.ibm.metatracker.exception.ErrorParsingJobDescException;

/**
 * SOURCE has a null string, so SOURCE.getStr() returns null.
 */
public enum PermEndpointPolicy {
	// for defining the destination permanent folder
	
	// used for permanent source endpoints, which carry no policy
	SOURCE(null),
	// replace everything in destination permanent dir when link is fired
	REPLACE("replace"),
	// keep files in destination permanent dir when link is fired
	MERGE("merge"),
	;
	private String str;
	
	private PermEndpointPolicy(String str) {
		this.str = str;
	}

	public String getStr() {
		return str;
	}
	
	/**
	 * Matching is exact and case-sensitive. Null or any other string throws, so SOURCE can never
	 * be produced from input.
	 */
	public static PermEndpointPolicy fromStr(String policyStr) throws ErrorParsingJobDescException {
		if(REPLACE.str.equals(policyStr))
			return REPLACE;
		if(MERGE.str.equals(policyStr))
			return MERGE;
		throw new ErrorParsingJobDescException(String.format("Unknown replacement policy '%s'", policyStr));
	}
	
}
