// Stand-in for the JSON library this project uses, written from the project's callers: only
// the members they need, plus what parsing and printing need internally.
package com.ibm.jaql.io.hadoop;

import com.ibm.jaql.json.type.JsonValue;

/** A mutable box for one JSON value, used as a Hadoop record reader's value. */
public class JsonHolder
{
  public JsonValue value;
}
