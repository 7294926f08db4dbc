package com.ibm.metatracker.link;

/**
 * The latest version of a named versioned store, as the source of a version link.
 */
public class LatestVersionEndpoint extends Endpoint {

	private String storeName;

	public LatestVersionEndpoint(String storeName) {
		this.storeName = storeName;
	}

	public String getStoreName() {
		return storeName;
	}

	public String toString() {
		return String.format("Latest version of store '%s'", storeName);
	}
}
