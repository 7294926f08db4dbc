// Stand-in for the JSON library this project uses, written from the project's callers: only
// the members they need, plus what parsing and printing need internally.
package com.ibm.jaql.json.type;

import java.util.Iterator;
import java.util.Map;

/** A JSON object: named fields in insertion order. */
public abstract class JsonRecord extends JsonValue
  implements Iterable<Map.Entry<JsonString, JsonValue>>
{
  /** The value of the named field, or null when there is none (or it holds JSON null). */
  public abstract JsonValue get(JsonString name);

  public abstract boolean containsKey(JsonString name);

  public abstract int size();

  /** Read-only view of the fields, in order. */
  public abstract Map<JsonString, JsonValue> asMap();

  @Override
  public Iterator<Map.Entry<JsonString, JsonValue>> iterator()
  {
    return asMap().entrySet().iterator();
  }

  /** A deep copy; target is ignored (callers pass null). */
  public JsonRecord getCopy(JsonValue target) throws Exception
  {
    return (JsonRecord) copy();
  }

  @Override
  void print(StringBuilder out)
  {
    out.append('{');
    boolean first = true;
    for (Map.Entry<JsonString, JsonValue> e : this) {
      if (false == first)
        out.append(", ");
      first = false;
      JsonString.quote(out, e.getKey().toString());
      out.append(": ");
      JsonValue.print(out, e.getValue());
    }
    out.append('}');
  }

  @Override
  public boolean equals(Object o)
  {
    return (o instanceof JsonRecord) && asMap().equals(((JsonRecord) o).asMap());
  }

  @Override
  public int hashCode()
  {
    return asMap().hashCode();
  }
}
