// Stand-in for the JSON library this project uses, written from the project's callers: only
// the members they need, plus what parsing and printing need internally.
package com.ibm.jaql.json.type;

/** A JSON integer. */
public class JsonLong extends JsonNumber
{
  private final long value;

  public JsonLong(long value)
  {
    this.value = value;
  }

  public long get()
  {
    return value;
  }

  @Override
  public long longValue()
  {
    return value;
  }

  @Override
  public double doubleValue()
  {
    return value;
  }

  @Override
  void print(StringBuilder out)
  {
    out.append(value);
  }

  @Override
  public boolean equals(Object o)
  {
    return (o instanceof JsonLong) && value == ((JsonLong) o).value;
  }

  @Override
  public int hashCode()
  {
    return Long.hashCode(value);
  }
}
