/*
 * Describes one versioned index store: its root directory, a handle wrapped around that directory,
 * its name, the name of its latest version and a map from version name to VersionMetaData.
 * addVersion registers a version and refuses duplicate names. getVersion looks one up and throws
 * on unknown names. deleteVersion removes a version only when its pin count is zero. The latest
 * version name is kept separately and is set without checking it against the map.
 */
package com.ibm.metatracker.statemgr;

import com.ibm.metatracker.exception.MTRuntimeException;
import com.ibm.metatracker.lucene.VersionedIndex;
import com.ibm.metatracker.lucene.VersionedIndexAdmin;

import java.util.Collection;
import java.util.HashMap;

/**
 * Metadata for a versioned index.
 *
 */
public class VersionedStoreInfo
{
  private DirMetaData rootDir;
  private VersionedIndex handle;
  private String name;
  private String latestVersionName;
  /**
   * Keyed by version name. Each name is added at most once.
   */
  private HashMap<String, VersionMetaData> versions = new HashMap<String, VersionMetaData>();
  
  public VersionedStoreInfo(DirMetaData rootDir, String name, String latestVersionName)
  {
    this.rootDir = rootDir;
    this.name = name;
    this.latestVersionName = latestVersionName;
    // The handle is built once from the root directory when the object is created.
    this.handle = VersionedIndexAdmin.wrapVersionedIndex(rootDir);
  }
  
  public void addVersion(String name, VersionMetaData md)
  {
    // A second version under the same name is an error, not a replacement.
    if (versions.containsKey(name))
    {
      throw new MTRuntimeException("Versioned Lucene store %s already contains a version called '%s'", this.name, name);
    }
    versions.put(name, md);
  }
  
  public boolean versionExists(String name)
  {
    return versions.containsKey(name);
  }
  
  public VersionMetaData getVersion(String name)
  {
    if (false == versions.containsKey(name))
    {
      throw new MTRuntimeException("Versioned Lucene store %s does not contain a version called '%s'", this.name, name);
    }
        
    return versions.get(name);
  }
  
  public void deleteVersion(String name)
  {
    // getVersion throws for an unknown name, and getPinCount throws if the version has no pin
    // count. Both must pass before the zero check.
    VersionMetaData md = getVersion(name);
    // A version that is still pinned, with a count above zero, is kept and reported instead of
    // being removed.
    if (0 != md.getPinCount())
    {
      throw new MTRuntimeException("Attempted to remove version %s of versioned Lucene store %s, but that version's pin count is %d (should be zero)", name, this.name, md.getPinCount());
    }
    
    versions.remove(name);
  }

  public String getLatestVersionName()
  {
    return latestVersionName;
  }
  
  public void setLatestVersionName(String latestVersionName)
  {
    this.latestVersionName = latestVersionName;
  }

  public Collection<VersionMetaData> getVersions()
  {
    // The collection is the HashMap's view of its values, so it reflects later additions and
    // deletions.
    return versions.values();
  }

  public DirMetaData getRootDir()
  {
    return rootDir;
  }

  public VersionedIndex getHandle()
  {
    return handle;
  }

  public String getName()
  {
    return name;
  }
}
