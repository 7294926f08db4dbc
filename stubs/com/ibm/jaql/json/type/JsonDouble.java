// Stand-in for the JSON library this project uses, written from the project's callers: only
// the members they need, plus what parsing and printing need internally.
package com.ibm.jaql.json.type;

/** A JSON number that is not an integer (or too large for a long). */
public class JsonDouble extends JsonNumber
{
  private final double value;

  public JsonDouble(double value)
  {
    this.value = value;
  }

  @Override
  public long longValue()
  {
    return (long) value;
  }

  @Override
  public double doubleValue()
  {
    return value;
  }

  @Override
  void print(StringBuilder out)
  {
    // JSON has no NaN or infinity; print those as null.
    if (Double.isNaN(value) || Double.isInfinite(value))
      out.append("null");
    else
      out.append(value);
  }

  @Override
  public boolean equals(Object o)
  {
    return (o instanceof JsonDouble)
      && Double.compare(value, ((JsonDouble) o).value) == 0;
  }

  @Override
  public int hashCode()
  {
    return Double.hashCode(value);
  }
}
