// Stand-in for the JSON library this project uses, written from the project's callers: only
// the members they need, plus what parsing and printing need internally.
package com.ibm.jaql.json.type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An array held in memory. */
public class BufferedJsonArray extends JsonArray
{
  private final ArrayList<JsonValue> items = new ArrayList<JsonValue>();

  public BufferedJsonArray()
  {
  }

  public void add(JsonValue value)
  {
    items.add(value);
  }

  @Override
  public long count()
  {
    return items.size();
  }

  /** The element at index i; IndexOutOfBoundsException when i is out of range. */
  @Override
  public JsonValue get(long i)
  {
    if (i < 0 || i >= items.size())
      throw new IndexOutOfBoundsException("Index " + i + " out of range for array of "
                                          + items.size() + " elements");
    return items.get((int) i);
  }

  @Override
  public List<JsonValue> asList()
  {
    return Collections.unmodifiableList(items);
  }

  @Override
  JsonValue copy()
  {
    BufferedJsonArray ret = new BufferedJsonArray();
    for (JsonValue v : items)
      ret.items.add(JsonValue.copy(v));
    return ret;
  }
}
