// Stand-in for the JSON library this project uses, written from the project's callers: only
// the members they need, plus what parsing and printing need internally.
package com.ibm.jaql.json.type;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A record held in memory. */
public class BufferedJsonRecord extends JsonRecord
{
  private final LinkedHashMap<JsonString, JsonValue> fields =
    new LinkedHashMap<JsonString, JsonValue>();

  public BufferedJsonRecord()
  {
  }

  /** Adds a field; adding a name that is already there replaces its value in place. */
  public void add(JsonString name, JsonValue value)
  {
    fields.put(name, value);
  }

  /** Sets a field, adding it at the end if it is not there. */
  public void set(JsonString name, JsonValue value)
  {
    fields.put(name, value);
  }

  public void remove(JsonString name)
  {
    fields.remove(name);
  }

  @Override
  public JsonValue get(JsonString name)
  {
    return fields.get(name);
  }

  @Override
  public boolean containsKey(JsonString name)
  {
    return fields.containsKey(name);
  }

  @Override
  public int size()
  {
    return fields.size();
  }

  @Override
  public Map<JsonString, JsonValue> asMap()
  {
    return Collections.unmodifiableMap(fields);
  }

  @Override
  JsonValue copy()
  {
    BufferedJsonRecord ret = new BufferedJsonRecord();
    for (Map.Entry<JsonString, JsonValue> e : fields.entrySet())
      ret.fields.put(e.getKey(), JsonValue.copy(e.getValue()));
    return ret;
  }
}
