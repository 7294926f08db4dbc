/*
 * Checks both Lucene input formats against a small index holding one deleted document. A plain
 * index is read with several split counts, and a versioned index is read through a read-only
 * version handle. Each split is written out and read back before use, as Hadoop ships splits, and
 * every document must come out once. A second test checks that printing a split names its index
 * without leaving index files open.
 */
package com.ibm.metatracker.io;

import com.ibm.jaql.io.hadoop.JsonHolder;
import com.ibm.metatracker.lucene.VersionedIndex;
import com.ibm.metatracker.lucene.VersionedIndexAdmin;
import com.ibm.metatracker.lucene.VersionedIndexConstants;
import com.ibm.metatracker.statemgr.DirMetaData;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.FSDirectory;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Both Lucene input formats split an index by document ranges, and the splits, serialized as
 * Hadoop ships them, read every live document exactly once as a JSON record keyed by its
 * document ID.
 */
public class LuceneInputFormatTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static final List<String> TITLES = Arrays.asList("a", "b", "c", "d", "e");
  /** The document IDs of TITLES: the deleted document keeps its ID 2. */
  private static final int[] IDS = { 0, 1, 3, 4, 5 };

  /**
   * Adds six documents and then deletes "gone"; closing the writer commits, which leaves a gap at
   * document ID 2.
   */
  private static void addDocs(IndexWriter w) throws Exception {
    for (String title : Arrays.asList("a", "b", "gone", "c", "d", "e")) {
      Document d = new Document();
      d.add(new Field("title", title, Field.Store.YES, Field.Index.NOT_ANALYZED));
      w.addDocument(d);
    }
    w.deleteDocuments(new Term("title", "gone"));
    w.close();
  }

  private static List<String> readAll(LuceneInputFormatBase format, String inputPath, int numSplits)
      throws Exception {
    JobConf conf = new JobConf();
    FileInputFormat.setInputPaths(conf, inputPath);
    List<String> titles = new ArrayList<String>();
    // Each split is serialized and read into a fresh LuceneSplit, so the reader sees only what the
    // split writes out.
    for (InputSplit split : format.getSplits(conf, numSplits)) {
      DataOutputBuffer out = new DataOutputBuffer();
      split.write(out);
      DataInputBuffer in = new DataInputBuffer();
      in.reset(out.getData(), out.getLength());
      LuceneSplit shipped = new LuceneSplit();
      shipped.readFields(in);

      RecordReader<IntWritable, JsonHolder> reader = format.getRecordReader(shipped, conf, Reporter.NULL);
      IntWritable key = reader.createKey();
      JsonHolder value = reader.createValue();
      while (reader.next(key, value)) {
        titles.add(key.get() + " " + value.value);
      }
      reader.close();
    }
    // Sorting removes any dependence on split order and split boundaries.
    Collections.sort(titles);
    return titles;
  }

  private static List<String> expected() {
    List<String> ret = new ArrayList<String>();
    for (int i = 0; i < TITLES.size(); i++) {
      // For example, the third entry is 3 {"title": "c"}, since IDS skips the deleted ID 2.
      ret.add(IDS[i] + " {\"title\": \"" + TITLES.get(i) + "\"}");
    }
    return ret;
  }

  @Test
  public void plainAndVersionedIndexesReadEveryDocumentOnce() throws Exception {
    File plain = tmp.newFolder("plain");
    addDocs(new IndexWriter(FSDirectory.open(plain), new IndexWriterConfig(
        VersionedIndexConstants.REQUIRED_LUCENE_VERSION, null)));
    // The count 8 asks for more splits than the index's six document IDs.
    for (int numSplits : new int[] { 1, 2, 8 }) {
      Assert.assertEquals(expected(), readAll(new LuceneIndexInputFormat(), plain.getPath(), numSplits));
    }

    File root = tmp.newFolder("store");
    DirMetaData rootDir = DirMetaData.makeDummy(new Path(root.getPath()));
    VersionedIndexAdmin.createVersionedIndex(rootDir, "s");
    VersionedIndex index = VersionedIndexAdmin.wrapVersionedIndex(rootDir);
    // Writes from INITIAL_STATE through a writeable handle, using the default writer settings;
    // closing the writer inside addDocs commits the current state.
    addDocs(VersionedIndexAdmin.createIndexVersion(
        VersionedIndexAdmin.createVersionHandle(index, "INITIAL_STATE", true)).makeIndexWriter(null));
    // Snapshots that state as a new version with a generated name and reads it through a read-only
    // handle.
    String handle = VersionedIndexAdmin.createVersionHandle(index, VersionedIndexAdmin.createVersion(index), false);
    Assert.assertEquals(expected(), readAll(new VersionedLuceneInputFormat(), handle, 3));
  }

  @Test
  public void splitNamesItsIndexWithoutKeepingItOpen() throws Exception {
    File plain = tmp.newFolder("plain");
    addDocs(new IndexWriter(FSDirectory.open(plain), new IndexWriterConfig(
        VersionedIndexConstants.REQUIRED_LUCENE_VERSION, null)));
    JobConf conf = new JobConf();
    FileInputFormat.setInputPaths(conf, plain.getPath());
    InputSplit split = new LuceneIndexInputFormat().getSplits(conf, 1)[0];
    // Counts this process's open file descriptors through the Linux /proc file system.
    File openFiles = new File("/proc/self/fd");
    int before = openFiles.list().length;
    for (int i = 0; i < 20; i++) {
      // The split's text must name the index path between an '@' and a space.
      Assert.assertTrue(split.toString(), split.toString().contains("@" + plain.getPath() + " "));
    }
    // If each toString kept the index open, the count would grow by at least 20.
    Assert.assertTrue(openFiles.list().length < before + 20);
  }
}
