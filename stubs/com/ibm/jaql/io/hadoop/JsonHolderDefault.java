// Stand-in for the JSON library this project uses, written from the project's callers: only
// the members they need, plus what parsing and printing need internally.
package com.ibm.jaql.io.hadoop;

/** The plain JsonHolder. */
public class JsonHolderDefault extends JsonHolder
{
}
