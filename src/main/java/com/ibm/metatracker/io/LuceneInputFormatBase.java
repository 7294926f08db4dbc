package com.ibm.metatracker.io;

import com.ibm.jaql.io.hadoop.JsonHolder;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.lucene.index.IndexReader;

/**
 * Splits each input index into contiguous document ID ranges and reads each document in a range as
 * one JSON record.
 */
public abstract class LuceneInputFormatBase
  extends FileInputFormat<IntWritable, JsonHolder>
{

  /**
   * Subclasses implement this method to open a reader on the index
   * at the given location.
   * @param path Path to the directory that contains the Lucene index
   * files.
   */
  abstract protected IndexReader makeReader(Path path) throws IOException;

  public RecordReader<IntWritable, JsonHolder> getRecordReader(InputSplit split,
                                                               JobConf job,
                                                               Reporter reporter)
    throws IOException
  {
    // The reader reopens the index from the split itself, so it does not depend on this format
    // object's state.
    LuceneRecordReader ret = new LuceneRecordReader();
    ret.initialize(split);
    return ret;
  }

  public InputSplit[] getSplits(JobConf job, int numSplits) throws IOException {
    ArrayList<InputSplit> list = new ArrayList<InputSplit>();
    for (Path path : getInputPaths(job)) {
      IndexReader reader = makeReader(path);
      int maxDocID = reader.maxDoc();
      reader.close();
      // Integer division, so the remainder goes to the last split: maxDoc 10 with 3 splits gives
      // [0,3), [3,6), [6,10). With maxDoc 2 and 3 splits, the first two are empty and the last is
      // [0,2). numSplits must be positive.
      int docsPerSplit = maxDocID / numSplits;
      // Split out the full range of documents.  Not worrying too much
      // about whether any partition is much larger than any other.
      for (int i = 0; i < numSplits; i++) {
        int startID = docsPerSplit * i;
        int endID = docsPerSplit * (i + 1);
        // Take care of any rounding errors in the last split.
        if (i == numSplits - 1)
          endID = maxDocID;
        // The format class travels with the split so the task side reopens the index through the
        // same makeReader.
        list.add(new LuceneSplit(path.toString(),
                                 getClass(),
                                 startID,
                                 endID));
      }
    }
    InputSplit[] ret = new InputSplit[list.size()];
    ret = list.toArray(ret);
    return ret;
  }
}
