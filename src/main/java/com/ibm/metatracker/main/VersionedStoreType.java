package com.ibm.metatracker.main;

/**
 * The types of data stores managed by MetaTracker
 */
public enum VersionedStoreType {
	/** A Lucene index */
	LUCENE;
}
