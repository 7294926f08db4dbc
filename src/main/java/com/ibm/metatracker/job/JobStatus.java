/*
 * Pairs a job state with an optional, key-sorted map of JSON properties, and converts it to and
 * from a JSON record holding a state string and a properties record. The property map is created
 * lazily, so getProperties returns null until the first setProperty call. fromJSON rebuilds an
 * instance through setProperty, so an empty properties record leaves the map null, just as toJSON
 * wrote it.
 */
package com.ibm.metatracker.job;

import com.ibm.jaql.json.type.BufferedJsonRecord;
import com.ibm.jaql.json.type.JsonRecord;
import com.ibm.jaql.json.type.JsonString;
import com.ibm.jaql.json.type.JsonValue;
import com.ibm.metatracker.exception.JSONException;
import com.ibm.metatracker.util.JSONUtils;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.TreeMap;

public class JobStatus {
  private static final JsonString STATE_KEY_STR = new JsonString("state");
  private static final JsonString PROPS_KEY_STR = new JsonString("properties");

  public static final String ERROR_MSG_PROP_NAME = "errorMsg";

  /**
   * The current state of the job.
   */
  private JobState state;

  /**
   * Job-type-specific properties.
   */
  private TreeMap<String, JsonValue> properties = null;

  public JobStatus(JobState state) {
    super();
    this.state = state;
  }

  public JobState getState() {
    return state;
  }

  /**
   * The first call creates the TreeMap, so properties stay sorted by key. Setting an existing key
   * replaces its value.
   */
  public void setProperty(String key, JsonValue value) {
    if (null == properties) {
      properties = new TreeMap<String, JsonValue>();
    }
    properties.put(key, value);
  }

  public void setProperty(String key, String value) {
    setProperty(key, new JsonString(value));
  }

  public TreeMap<String, JsonValue> getProperties() {
    return properties;
  }

  public JsonValue toJSON() {
    BufferedJsonRecord ret = new BufferedJsonRecord();

    ret.add(STATE_KEY_STR, new JsonString(state.toString()));
    // The properties key is written even when no property was ever set, so fromJSON can always
    // read it.
    if (null == properties) {
      ret.add(PROPS_KEY_STR, new BufferedJsonRecord());
    } else {
      ret.add(PROPS_KEY_STR, JSONUtils.mapToRecord(properties));
    }

    return ret;
  }

  public static JobStatus fromJSON(JsonValue json) throws JSONException {
    JsonRecord record = JSONUtils.castToRecord(json);
    String stateStr = JSONUtils.getStrVal(record, STATE_KEY_STR);
    JsonRecord propsRecord = JSONUtils.getRecordVal(record, PROPS_KEY_STR);

    // The state string read here is the one toJSON wrote from state.toString().
    JobState state = JobState.valueOf(stateStr);

    JobStatus ret = new JobStatus(state);

    // When the properties record is empty, the loop never runs and the rebuilt status keeps a null
    // map.
    for ( Iterator<Entry<JsonString, JsonValue>> it = propsRecord.iterator(); it.hasNext(); ) {
      Entry<JsonString, JsonValue> entry = it.next();
      String keyStr = entry.getKey().toString();
      JsonValue value = entry.getValue();
      ret.setProperty(keyStr, value);
    }

    return ret;
  }



  /**
   * Override Object.toString()
   */

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    sb.append("{");
    sb.append("State: ");
    sb.append(state);

    // With a failed state and one error message, this gives {State: FAILED, errorMsg=...}, with
    // properties listed in key order.
    if (null != properties) {
      for ( Entry<String,JsonValue> entry : properties.entrySet()) {
        sb.append(", ");
        sb.append(entry.getKey());
        sb.append("=");
        sb.append(entry.getValue().toString());
      }
    }

    sb.append("}");

    return sb.toString();
  }



  /**
   * Stash a description of an error caused by an internal exception somewhere in
   * {@link JobInstance} or a subclass. Extracting this information may require
   * special knowledge of the internals of a particular subclass, hence the
   * ability to set it outside of {@link JobInstance}.
   *
   * @param msg Error message.
   */

  public void setErrorMsg(String msg) {
    // This uses the errorMsg key, so a later call overwrites an earlier message.
    setProperty(ERROR_MSG_PROP_NAME, new JsonString(msg));
  }
}
