// Stand-in for the JSON library this project uses, written from the project's callers: only
// the members they need, plus what parsing and printing need internally.
package com.ibm.jaql.json.type;

import java.util.Arrays;

/** Raw bytes. Printed as a JSON string of hex digits, which parses back as a JsonString. */
public class JsonBinary extends JsonValue
{
  private final byte[] bytes;

  public JsonBinary(byte[] bytes)
  {
    this.bytes = bytes.clone();
  }

  @Override
  void print(StringBuilder out)
  {
    out.append('"');
    for (byte b : bytes)
      out.append(String.format("%02x", b & 0xff));
    out.append('"');
  }

  @Override
  public boolean equals(Object o)
  {
    return (o instanceof JsonBinary) && Arrays.equals(bytes, ((JsonBinary) o).bytes);
  }

  @Override
  public int hashCode()
  {
    return Arrays.hashCode(bytes);
  }
}
