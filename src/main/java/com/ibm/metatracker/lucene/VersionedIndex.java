package com.ibm.metatracker.lucene;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A Lucene index whose states are kept as named versions; create and open them through
 * {@link VersionedIndexAdmin}.
 */
public interface VersionedIndex {

  /** @return the directory that holds the index data, its versions and its metadata */
  public File getRootDir();

  /** @return the name the index was created with */
  public String getName();

  /** @return the names of the index's versions */
  public ArrayList<String> getVersionNames() throws IOException;

  /**
   * Snapshots the index's current state as a new version.
   * @param name the version's name, or null for a timestamp
   * @return the new version's name
   */
  public String createVersion(String name) throws IOException;
}
