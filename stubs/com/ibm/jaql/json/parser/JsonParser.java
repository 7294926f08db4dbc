// Stand-in for the JSON library this project uses, written from the project's callers: only
// the members they need, plus what parsing and printing need internally.
package com.ibm.jaql.json.parser;

import com.ibm.jaql.json.type.BufferedJsonArray;
import com.ibm.jaql.json.type.BufferedJsonRecord;
import com.ibm.jaql.json.type.JsonBool;
import com.ibm.jaql.json.type.JsonDouble;
import com.ibm.jaql.json.type.JsonLong;
import com.ibm.jaql.json.type.JsonString;
import com.ibm.jaql.json.type.JsonValue;

/**
 * Parses one JSON value. Objects become BufferedJsonRecord, arrays BufferedJsonArray, integers
 * JsonLong, other numbers JsonDouble, strings JsonString, true/false JsonBool and null a Java
 * null. Whitespace and // line comments may appear around and between tokens.
 */
public class JsonParser
{
  private String text;
  private int pos;

  public JsonParser()
  {
  }

  public JsonValue parse(String text) throws ParseException
  {
    if (null == text)
      throw new ParseException("No JSON text (null)");
    this.text = text;
    this.pos = 0;
    JsonValue ret = parseValue();
    skipSpace();
    if (pos < text.length())
      throw error("Unexpected text after the JSON value");
    return ret;
  }

  private JsonValue parseValue() throws ParseException
  {
    skipSpace();
    if (pos >= text.length())
      throw error("Unexpected end of text, expecting a JSON value");
    char c = text.charAt(pos);
    switch (c) {
      case '{': return parseRecord();
      case '[': return parseArray();
      case '"': return new JsonString(parseString());
      case 't': expectWord("true"); return JsonBool.TRUE;
      case 'f': expectWord("false"); return JsonBool.FALSE;
      case 'n': expectWord("null"); return null;
      default:
        if (c == '-' || (c >= '0' && c <= '9'))
          return parseNumber();
        throw error("Unexpected character, expecting a JSON value");
    }
  }

  private BufferedJsonRecord parseRecord() throws ParseException
  {
    BufferedJsonRecord ret = new BufferedJsonRecord();
    pos++; // '{'
    skipSpace();
    if (peek() == '}') {
      pos++;
      return ret;
    }
    while (true) {
      skipSpace();
      if (peek() != '"')
        throw error("Expecting a quoted field name");
      JsonString name = new JsonString(parseString());
      skipSpace();
      expect(':');
      ret.add(name, parseValue());
      skipSpace();
      char c = peek();
      pos++;
      if (c == '}')
        return ret;
      if (c != ',') {
        pos--;
        throw error("Expecting ',' or '}' in record");
      }
    }
  }

  private BufferedJsonArray parseArray() throws ParseException
  {
    BufferedJsonArray ret = new BufferedJsonArray();
    pos++; // '['
    skipSpace();
    if (peek() == ']') {
      pos++;
      return ret;
    }
    while (true) {
      ret.add(parseValue());
      skipSpace();
      char c = peek();
      pos++;
      if (c == ']')
        return ret;
      if (c != ',') {
        pos--;
        throw error("Expecting ',' or ']' in array");
      }
    }
  }

  /** Reads a quoted string starting at the opening quote; returns its unescaped text. */
  private String parseString() throws ParseException
  {
    int start = pos;
    pos++; // opening quote
    StringBuilder sb = new StringBuilder();
    while (true) {
      if (pos >= text.length()) {
        pos = start;
        throw error("Unterminated string");
      }
      char c = text.charAt(pos++);
      if (c == '"')
        return sb.toString();
      if (c < 0x20) {
        pos--;
        throw error("Control character in string (must be escaped)");
      }
      if (c != '\\') {
        sb.append(c);
        continue;
      }
      if (pos >= text.length())
        throw error("Unterminated escape in string");
      char e = text.charAt(pos++);
      switch (e) {
        case '"': sb.append('"'); break;
        case '\\': sb.append('\\'); break;
        case '/': sb.append('/'); break;
        case 'b': sb.append('\b'); break;
        case 'f': sb.append('\f'); break;
        case 'n': sb.append('\n'); break;
        case 'r': sb.append('\r'); break;
        case 't': sb.append('\t'); break;
        case 'u':
          if (pos + 4 > text.length())
            throw error("Incomplete unicode escape in string");
          int code = 0;
          for (int i = 0; i < 4; i++) {
            int d = Character.digit(text.charAt(pos), 16);
            if (d < 0)
              throw error("Bad hex digit in unicode escape");
            code = code * 16 + d;
            pos++;
          }
          sb.append((char) code);
          break;
        default:
          pos--;
          throw error("Bad escape character in string");
      }
    }
  }

  private JsonValue parseNumber() throws ParseException
  {
    int start = pos;
    boolean integer = true;
    if (peek() == '-')
      pos++;
    if (false == digits())
      throw error("Expecting a digit");
    if (peek() == '.') {
      integer = false;
      pos++;
      if (false == digits())
        throw error("Expecting a digit after the decimal point");
    }
    if (peek() == 'e' || peek() == 'E') {
      integer = false;
      pos++;
      if (peek() == '+' || peek() == '-')
        pos++;
      if (false == digits())
        throw error("Expecting a digit in the exponent");
    }
    String num = text.substring(start, pos);
    if (integer) {
      try {
        return new JsonLong(Long.parseLong(num));
      } catch (NumberFormatException e) {
        // Too large for a long: fall through to a double.
      }
    }
    return new JsonDouble(Double.parseDouble(num));
  }

  /** Skips decimal digits; says whether there was at least one. */
  private boolean digits()
  {
    int start = pos;
    while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9')
      pos++;
    return pos > start;
  }

  private void expectWord(String word) throws ParseException
  {
    if (false == text.startsWith(word, pos))
      throw error("Unexpected word, expecting a JSON value");
    pos += word.length();
    if (pos < text.length() && Character.isLetterOrDigit(text.charAt(pos)))
      throw error("Unexpected character after '" + word + "'");
  }

  private void expect(char c) throws ParseException
  {
    if (peek() != c)
      throw error("Expecting '" + c + "'");
    pos++;
  }

  /** The current character, or 0 at the end of the text. */
  private char peek()
  {
    return (pos < text.length()) ? text.charAt(pos) : 0;
  }

  /** Skips whitespace and // comments (to the end of the line). */
  private void skipSpace()
  {
    while (pos < text.length()) {
      char c = text.charAt(pos);
      if (Character.isWhitespace(c)) {
        pos++;
      } else if (c == '/' && pos + 1 < text.length() && text.charAt(pos + 1) == '/') {
        while (pos < text.length() && text.charAt(pos) != '\n' && text.charAt(pos) != '\r')
          pos++;
      } else {
        return;
      }
    }
  }

  /** A ParseException naming the line and column at the current position. */
  private ParseException error(String what)
  {
    int line = 1;
    int col = 1;
    for (int i = 0; i < pos && i < text.length(); i++) {
      if (text.charAt(i) == '\n') {
        line++;
        col = 1;
      } else {
        col++;
      }
    }
    String found;
    if (pos >= text.length()) {
      found = "end of text";
    } else {
      int end = Math.min(text.length(), pos + 20);
      StringBuilder sb = new StringBuilder();
      for (int i = pos; i < end; i++) {
        char c = text.charAt(i);
        sb.append((c < 0x20) ? ' ' : c);
      }
      found = "\"" + sb + "\"";
    }
    return new ParseException(String.format("%s at line %d, column %d (found %s)",
                                            what, line, col, found));
  }
}
