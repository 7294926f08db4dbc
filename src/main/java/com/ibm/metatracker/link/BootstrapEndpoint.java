package com.ibm.metatracker.link;

/**
 * The initial (bootstrap) version of a named versioned store, as the source of a version link.
 */
public class BootstrapEndpoint extends Endpoint {

	private String storeName;

	public BootstrapEndpoint(String storeName) {
		this.storeName = storeName;
	}

	public String getStoreName() {
		return storeName;
	}

	public String toString() {
		return String.format("Bootstrap version of store '%s'", storeName);
	}
}
