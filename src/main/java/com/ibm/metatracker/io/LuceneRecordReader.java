package com.ibm.metatracker.io;

import com.ibm.jaql.io.hadoop.JsonHolder;
import com.ibm.jaql.io.hadoop.JsonHolderDefault;
import com.ibm.jaql.json.type.BufferedJsonRecord;
import com.ibm.jaql.json.type.JsonBinary;
import com.ibm.jaql.json.type.JsonLong;
import com.ibm.jaql.json.type.JsonString;
import com.ibm.jaql.json.type.JsonValue;

import java.io.IOException;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.index.IndexReader;

/**
 * Walks the non-deleted documents in [startID, endID) of one split and turns each document's
 * stored fields into a JSON record.
 */
class LuceneRecordReader implements
  RecordReader<IntWritable, JsonHolder>
{
  /**
   * Means next() has not yet produced a document; real document IDs are never negative.
   */
  private static final int NOT_A_DOC_ID = -1;

  /**
   * Fields named here are read as raw bytes, those in LONG_FIELD_NAMES are parsed as decimal
   * longs, and all others become strings.
   */
  public static final String[] BINARY_FIELD_NAMES = { "content" };
  public static final String[] LONG_FIELD_NAMES = {};

  private IndexReader reader;
  private int startID, endID, curID;

  public void initialize(InputSplit split) throws IOException {
    LuceneSplit luceneSplit = (LuceneSplit) split;
    try {
      reader = luceneSplit.getReader();
    } catch (Exception e) {
      throw new IOException(e);
    }
    // Hold a reference so the reader stays open until close().
    reader.incRef();
    startID = luceneSplit.getStartID();
    endID = luceneSplit.getEndID();
    curID = NOT_A_DOC_ID;
  }

  @Override
  public IntWritable createKey() {
    return new IntWritable(curID);
  }

  /* Hadoop calls this once before the first next(), which then fills the object in. */
  @Override
  public JsonHolderDefault createValue() {
    return new JsonHolderDefault();
  }

  public long getPos() throws IOException {
    return curID;
  }

  @Override
  public boolean next(IntWritable key, JsonHolder value)
    throws IOException
  {
    // Once the range is used up, every later call also returns false.
    if (curID >= endID)
      return false;
    // Add to the current document ID, but skip over any that have
    // been deleted.
    if (NOT_A_DOC_ID == curID)
      curID = startID-1;
    // Stops at endID even if every remaining document is deleted.
    do {
      curID++;
    } while (curID < endID && reader.isDeleted(curID));
    if (curID >= endID)
      return false;
    // Convert this document into JSON
    Document doc = reader.document(curID);
    BufferedJsonRecord curRecord = new BufferedJsonRecord();
    for (Fieldable f : doc.getFields()) {
      String name = f.name();
      JsonValue fieldValue;
      if (storeAsBinary(name))
        fieldValue = new JsonBinary(f.getBinaryValue());
      else if (storeAsLong(name))
        fieldValue = new JsonLong(new Long(f.stringValue()));
      else {
        String strVal = f.stringValue();
        // A field without a string value, such as binary data not listed above, becomes the
        // four-letter string null, not a JSON null.
        if (null == strVal)
          fieldValue = new JsonString("null");
        else
          fieldValue = new JsonString(f.stringValue());
      }
      curRecord.add(new JsonString(name), fieldValue);
    }
    key.set(curID);
    value.value = curRecord;
    return true;
  }
    
  public float getProgress() throws IOException {
    if (NOT_A_DOC_ID == curID)
      return 0;
    // A used-up range, an empty one included, is done.
    if (curID >= endID)
      return 1;
    // Fraction of the range already passed, capped at 1: startID 100, endID 200, curID 150 gives
    // 0.5.
    return Math.min(1,
                    (float) (curID - startID) / (endID - startID));
  }

  public synchronized void close() throws IOException {
    // Releases the reference taken in initialize().
    reader.decRef();
    // Assume no other refs have gotten opened during close(); the one left is the split's own,
    // which closing the reader gives up.
    if (1 == reader.getRefCount())
      reader.close();
  }

  /**
   * Whether the named field should be stored as binary data.
   */
  private static boolean storeAsBinary(String name) {
    for (String constName : BINARY_FIELD_NAMES) {
      if (constName.equals(name))
        return true;
    }
    return false;
  }

  private static boolean storeAsLong(String name) {
    for (String constName : LONG_FIELD_NAMES) {
      if (constName.equals(name))
        return true;
    }
    return false;
  }

}
