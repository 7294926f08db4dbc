// Stand-in for the JSON library this project uses, written from the project's callers: only
// the members they need, plus what parsing and printing need internally.
package com.ibm.jaql.json.parser;

/** A lexical error. Callers catch it; this stand-in's parser reports all errors as ParseException. */
public class TokenMgrError extends Error
{
  private static final long serialVersionUID = 1L;

  public TokenMgrError(String message)
  {
    super(message);
  }
}
