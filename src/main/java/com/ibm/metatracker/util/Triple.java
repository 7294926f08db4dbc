/*
 * Holds three final values that callers read directly; it prints in parentheses and, lacking
 * equals, compares by identity.
 */
package com.ibm.metatracker.util;

/**
 * An immutable triple of values.
 */
public class Triple<A, B, C> {
  public final A first;
  public final B second;
  public final C third;

  public Triple(A first, B second, C third) {
    this.first = first;
    this.second = second;
    this.third = third;
  }

  @Override
  public String toString() {
    return String.format("(%s, %s, %s)", first, second, third);
  }
}
