// Stand-in for the JSON library this project uses, written from the project's callers: only
// the members they need, plus what parsing and printing need internally.
package com.ibm.jaql.json.type;

/** A JSON string. toString() gives the raw text; inside records and arrays it prints quoted. */
public class JsonString extends JsonValue
{
  private final String text;

  public JsonString(String text)
  {
    if (null == text)
      throw new NullPointerException("JsonString text is null");
    this.text = text;
  }

  public JsonString(JsonString other)
  {
    this(other.text);
  }

  @Override
  public String toString()
  {
    return text;
  }

  @Override
  void print(StringBuilder out)
  {
    quote(out, text);
  }

  @Override
  public boolean equals(Object o)
  {
    return (o instanceof JsonString) && text.equals(((JsonString) o).text);
  }

  @Override
  public int hashCode()
  {
    return text.hashCode();
  }

  /** Appends s as a quoted JSON string literal. */
  static void quote(StringBuilder out, String s)
  {
    out.append('"');
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '"': out.append("\\\""); break;
        case '\\': out.append("\\\\"); break;
        case '\n': out.append("\\n"); break;
        case '\r': out.append("\\r"); break;
        case '\t': out.append("\\t"); break;
        case '\b': out.append("\\b"); break;
        case '\f': out.append("\\f"); break;
        default:
          if (c < 0x20)
            out.append(String.format("\\u%04x", (int) c));
          else
            out.append(c);
      }
    }
    out.append('"');
  }
}
