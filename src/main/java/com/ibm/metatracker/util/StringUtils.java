package com.ibm.metatracker.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;

/**
 * String helpers shared by the scheduler, the REST server and the job runners.
 */
public class StringUtils {

  /** Joins the strings with the separator between them. */
  public static String join(Collection<String> strs, String separator) {
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    for (String s : strs) {
      if (false == first) {
        sb.append(separator);
      }
      sb.append(s);
      first = false;
    }
    return sb.toString();
  }

  /**
   * Splits the string at every occurrence of the separator; the pieces are trimmed and blank pieces
   * are left out.
   */
  public static String[] split(String str, char separator) {
    ArrayList<String> ret = new ArrayList<String>();
    int start = 0;
    while (start <= str.length()) {
      int end = str.indexOf(separator, start);
      if (end < 0) {
        end = str.length();
      }
      String piece = str.substring(start, end).trim();
      if (piece.length() > 0) {
        ret.add(piece);
      }
      start = end + 1;
    }
    return ret.toArray(new String[ret.size()]);
  }

  /**
   * The throwable's stack trace, escaped with {@link #escapeForPrinting(String)} so that it can
   * stand inside a quoted JSON string.
   */
  public static String stackTraceStr(Throwable t) {
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    return escapeForPrinting(sw.toString());
  }

  /**
   * Escapes backslashes, double quotes and control characters (newlines among them) as in a JSON
   * string literal, so the result prints on one line.
   */
  public static String escapeForPrinting(String str) {
    StringBuilder sb = new StringBuilder();
    for (char c : str.toCharArray()) {
      switch (c) {
        case '\\': sb.append("\\\\"); break;
        case '"': sb.append("\\\""); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '\t': sb.append("\\t"); break;
        default:
          if (c < 0x20) {
            sb.append(String.format("\\u%04x", (int) c));
          } else {
            sb.append(c);
          }
      }
    }
    return sb.toString();
  }
}
