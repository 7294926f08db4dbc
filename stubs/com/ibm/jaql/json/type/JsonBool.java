// Stand-in for the JSON library this project uses, written from the project's callers: only
// the members they need, plus what parsing and printing need internally.
package com.ibm.jaql.json.type;

/** JSON true or false; only the two constants exist. */
public class JsonBool extends JsonValue
{
  public static final JsonBool TRUE = new JsonBool(true);
  public static final JsonBool FALSE = new JsonBool(false);

  private final boolean value;

  private JsonBool(boolean value)
  {
    this.value = value;
  }

  public static JsonBool make(boolean value)
  {
    return value ? TRUE : FALSE;
  }

  public boolean get()
  {
    return value;
  }

  @Override
  void print(StringBuilder out)
  {
    out.append(value);
  }
}
