package com.ibm.metatracker.lucene;

import org.apache.lucene.util.Version;

/**
 * Constants shared by the versioned index classes.
 */
public class VersionedIndexConstants {
  /** Character set of a versioned index's metadata.txt. */
  public static final String ENCODING = "UTF-8";

  /** The Lucene version that versioned indexes are read and written with. */
  public static final Version REQUIRED_LUCENE_VERSION = Version.LUCENE_36;
}
