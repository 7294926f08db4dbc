/*
 * Describes one slice of a Lucene index: the document IDs from startID up to but not including
 * endID, plus the index path and the input-format class that can reopen it.
 * LuceneInputFormatBase.getSplits builds these, and LuceneRecordReader calls getReader and the ID
 * getters to walk the slice. write stores the fields as one text line of URL-encoded key=value
 * pairs joined by '&'. readFields parses that text back, so the no-argument constructor followed
 * by readFields rebuilds a split on the reading side.
 */
package com.ibm.metatracker.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.lucene.index.IndexReader;

public class LuceneSplit implements InputSplit {
  private String handleStr;
  private Class<? extends LuceneInputFormatBase> factoryClass;
  private int startID, endID;
  private static final String ENCODING = "UTF-8";

  public LuceneSplit(String handleStr,
                     Class<? extends LuceneInputFormatBase> factoryClass,
                     int startID, int endID) {
    super();
    this.handleStr = handleStr;
    this.factoryClass = factoryClass;
    this.startID = startID;
    this.endID = endID;
  }

  public LuceneSplit() {
  }

  /**
   * Counts document IDs, not bytes, and deleted documents are included; the range (0, 100) gives
   * 100.
   */
  public long getLength() throws IOException {
    return endID - startID;
  }

  public String[] getLocations() throws IOException {
    // An empty array states no host preference for scheduling.
    return new String[0];
  }

  public IndexReader getReader() throws Exception {
    // Requires factoryClass to have a public no-argument constructor, and each call opens a new
    // reader through that class's makeReader.
    try {
      LuceneInputFormatBase format = factoryClass.newInstance();
      return format.makeReader(new Path(handleStr));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public int getStartID() {
    return startID;
  }

  public int getEndID() {
    return endID;
  }

  @Override
  public String toString() {
    String indexStr = null;
    try {
      // Opens a separate reader just to name the index directory, and closes it again; any failure
      // falls back to the text below.
      IndexReader reader = getReader();
      try {
        indexStr = reader.getIndexCommit().getDirectory().toString();
      } finally {
        reader.close();
      }
    } catch (Exception e) {
      indexStr = "Unknown directory";
    }
    return String.format("(%d, %d) in %s", startID, endID, indexStr);
  }

  public void readFields(DataInput in) throws IOException {
    // The stream is read until it ends, so the split's bytes must be the last thing in it; a split
    // longer than 16384 bytes fails.
    byte[] buf = new byte[16384];
    int nread = 0;
    try {
      while (nread < buf.length) {
        byte nextByte = in.readByte();
        buf[nread] = nextByte;
        nread++;
      }
      throw new RuntimeException("Buffer overflow");
    } catch (EOFException e)
      {
        // Decode the buffer
        String str = new String(buf, 0, nread, ENCODING);
        String[] pairs = str.split("&");
        // There must be 4 pairs in our URI: 2 that tell you which index
        // you're working with, and 2 that tell you which documents you're
        // working with.
        if (4 != pairs.length)
          throw new RuntimeException(String.format("Expected 4 key-value pairs in serialized LuceneSplit, but got %d (%s)", pairs.length, str));
        for (String pairStr : pairs) {
          // URL encoding in write keeps '&' and '=' out of values, so each pair splits into
          // exactly a key and a value.
          String[] pair = pairStr.split("=");
          String key = pair[0];
          String value = URLDecoder.decode(pair[1], ENCODING);
          if ("class".equals(key))
            try {
              // This breaks encapsulation in that the interface doesn't
              // tell you that it depends on LuceneInputFormatBase.
              factoryClass = (Class<? extends LuceneInputFormatBase>) Class.forName(value);
            } catch (ClassNotFoundException e1) {
              throw new RuntimeException(e1);
            }
          else if ("handle".equals(key))
            handleStr = value;
          else if ("start".equals(key))
            startID = Integer.parseInt(value);
          else if ("end".equals(key))
            endID = Integer.parseInt(value);
          else
            throw new RuntimeException(String.format("Unexpected key-value pair %s found in serialized LuceneSplit %s", pairStr, str));
        }
      }
  }

  public void write(DataOutput out) throws IOException {
    // A split over IDs 0 to 100 ends with "&start=0&end=100". No length prefix is written, which
    // is why readFields reads to the end of the stream.
    String str = String.format(
      "class=%s&handle=%s&start=%s&end=%s",
      URLEncoder.encode(factoryClass.getName(), ENCODING),
      URLEncoder.encode(handleStr, ENCODING),
      URLEncoder.encode(Integer.toString(startID), ENCODING),
      URLEncoder.encode(Integer.toString(endID), ENCODING)
    );
    out.write(str.getBytes(ENCODING));
  }
}
