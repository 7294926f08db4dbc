/*
 * Holds the metadata for one version of a versioned index: the owning store's info, the version
 * name, an optional pin count and a map of named JSON values. The pin count is either zero or
 * more, or absent; getPinCount throws when it is absent, so callers that are unsure check
 * havePinCount first. The key/value pairs are read and written through get and put, and are turned
 * into a JSON record by pairsToJSON and rebuilt from one by reloadPairs, so they can be stored
 * next to the index version.
 */
package com.ibm.metatracker.statemgr;

import com.ibm.jaql.json.type.JsonRecord;
import com.ibm.jaql.json.type.JsonValue;
import com.ibm.metatracker.exception.MTRuntimeException;
import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.lucene.VersionedIndexAdmin;
import com.ibm.metatracker.util.JSONUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps track of the metadata associated with a particular version
 * of a versioned lucene index.  Metadata (de)serialization features
 * allow the metadata to be stored alongside the versioned index
 * and kept in-step with it.
 */
public class VersionMetaData
{
  /**
   * Marks that no pin count is held. Real pin counts are zero or more, so -1 can never clash with
   * one.
   */
  private static final int NOT_A_PIN_COUNT = -1;
  
  private VersionedStoreInfo storeInfo;
  private String   versionName;
  private int      pinCount = NOT_A_PIN_COUNT;
  /**
   * Named JSON values for this version. reloadPairs replaces this whole map instead of merging
   * into it.
   */
  private Map<String, JsonValue> pairs = new HashMap<String, JsonValue>();
  
  public VersionMetaData(VersionedStoreInfo si, String name, int pinCount) 
    throws MetaTrackerException
  {
    this.storeInfo = si;
    this.versionName = name;
    setPinCount(pinCount);
  }
  
  /**
   * Takes the store, name and pin count of the given metadata. getPinCount throws if the source
   * has no pin count.
   */
  public VersionMetaData(VersionMetaData meta)
  {
    this.storeInfo = meta.storeInfo;
    this.versionName = meta.versionName;
    setPinCount(meta.getPinCount());
  }
  
  public String getID()
  {
    // For a store named logs and version v3 this gives "Index logs; Version v3".
    return String.format("Index %s; Version %s", storeInfo.getHandle().getName(), versionName);
  }
  
  public String toURI(boolean readOnly)
  {
    // The flag passed on is the inverse of readOnly, so toURI(true) asks for a handle with that
    // flag false.
    return VersionedIndexAdmin.createVersionHandle(storeInfo.getHandle(), versionName, !readOnly);
  }
  
  public JsonValue get(String key)
  {
    return pairs.get(key);
  }
  
  public Collection<String> getKeys()
  {
    return pairs.keySet();
  }
  
  @Override public String toString()
  {
    return String.format("Version %s of %s", versionName, storeInfo.getHandle().getRootDir());
  }
  
  public VersionedStoreInfo getStoreInfo()
  {
    return storeInfo;
  }
  
  protected JsonRecord pairsToJSON()
  {
    return JSONUtils.mapToRecord(pairs);
  }

  protected void reloadPairs(JsonValue json)
  {
    // Only a JSON record can become the key/value map. Any other value is rejected before the
    // current pairs are replaced.
    if (false == json instanceof JsonRecord)
    {
      throw new MTRuntimeException("JSON value %s is not a record", json);
    }
    
    pairs = JSONUtils.recordToMap((JsonRecord)json);
  }

  protected void setPinCount(int num)
  {
    // Negative values are rejected here, so the -1 marker can only be set through removePinCount.
    if (num < 0)
    {
      throw new RuntimeException("Negative pin count");
    }
    pinCount = num;
  }
  
  protected void removePinCount()
  {
    this.pinCount = NOT_A_PIN_COUNT;
  }

  public int getPinCount()
  {
    // Throws when the -1 marker is held, so a missing count is never returned as a number.
    if (false == havePinCount())
    {
      throw new MTRuntimeException("Attempted to fetch pin count of %s, which has no pin count", toString());
    }
    return pinCount;
  }
  
  public boolean havePinCount()
  {
    return NOT_A_PIN_COUNT != pinCount;
  }
  
  public void put(String name, JsonValue value)
  {
    pairs.put(name, value);
  }

  public String getVersionName()
  {
    return versionName;
  }
}
