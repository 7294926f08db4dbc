/*
 * Holds two final values and compares pairs field by field, with two nulls counting as equal, so a
 * pair can serve as a hash key.
 */
package com.ibm.metatracker.util;

/**
 * An immutable pair of values, compared by value (used as a hash key).
 */
public class Pair<A, B> {
  public final A first;
  public final B second;

  public Pair(A first, B second) {
    this.first = first;
    this.second = second;
  }

  private static boolean eq(Object a, Object b) {
    return (a == null) ? (b == null) : a.equals(b);
  }

  @Override
  public boolean equals(Object o) {
    if (false == o instanceof Pair) {
      return false;
    }
    Pair<?, ?> p = (Pair<?, ?>) o;
    return eq(first, p.first) && eq(second, p.second);
  }

  @Override
  public int hashCode() {
    // A null field hashes as 0: a first field hashing to 1 and a second hashing to 2 give 31 * 1 +
    // 2 = 33, so swapping the fields usually changes the hash.
    return 31 * (first == null ? 0 : first.hashCode()) + (second == null ? 0 : second.hashCode());
  }

  @Override
  public String toString() {
    return String.format("(%s, %s)", first, second);
  }
}
