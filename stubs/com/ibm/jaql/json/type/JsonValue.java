// Stand-in for the JSON library this project uses, written from the project's callers: only
// the members they need, plus what parsing and printing need internally.
package com.ibm.jaql.json.type;

/** Base of all JSON values. JSON null is a Java null. */
public abstract class JsonValue
{
  /** Appends this value as JSON text. */
  abstract void print(StringBuilder out);

  /** A deep copy; immutable values return themselves. */
  JsonValue copy()
  {
    return this;
  }

  /** JSON text of this value. */
  @Override
  public String toString()
  {
    StringBuilder out = new StringBuilder();
    print(out);
    return out.toString();
  }

  static void print(StringBuilder out, JsonValue v)
  {
    if (null == v)
      out.append("null");
    else
      v.print(out);
  }

  static JsonValue copy(JsonValue v)
  {
    return (null == v) ? null : v.copy();
  }
}
