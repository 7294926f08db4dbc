// Stand-in for the JSON library this project uses, written from the project's callers: only
// the members they need, plus what parsing and printing need internally.
package com.ibm.jaql.json.type;

/** A JSON number: JsonLong for integers, JsonDouble for the rest. */
public abstract class JsonNumber extends JsonValue
{
  public abstract long longValue();

  public abstract double doubleValue();

  public int intValue()
  {
    return (int) longValue();
  }
}
