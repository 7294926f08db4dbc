// Stand-in for the JSON library this project uses, written from the project's callers: only
// the members they need, plus what parsing and printing need internally.
package com.ibm.jaql.json.type;

import java.util.Iterator;
import java.util.List;

/** A JSON array. */
public abstract class JsonArray extends JsonValue implements Iterable<JsonValue>
{
  public abstract long count();

  /** The element at index i; throws when i is out of range. */
  public abstract JsonValue get(long i) throws Exception;

  /** Read-only view of the elements. */
  public abstract List<JsonValue> asList();

  @Override
  public Iterator<JsonValue> iterator()
  {
    return asList().iterator();
  }

  @Override
  void print(StringBuilder out)
  {
    out.append('[');
    boolean first = true;
    for (JsonValue v : this) {
      if (false == first)
        out.append(", ");
      first = false;
      JsonValue.print(out, v);
    }
    out.append(']');
  }

  @Override
  public boolean equals(Object o)
  {
    return (o instanceof JsonArray) && asList().equals(((JsonArray) o).asList());
  }

  @Override
  public int hashCode()
  {
    return asList().hashCode();
  }
}
