/*
 * Runs convert_seq_files and crawl_stub jobs through a MetaTracker over the local file system and
 * checks the files they leave in permanent directories. Each test writes input under the permanent
 * root, adds graphs built by graph(), waits for each graph's final state and then shuts the
 * tracker down before checking the output.
 */
package com.ibm.metatracker.jobdef;

import com.ibm.metatracker.main.JobGraphState;
import com.ibm.metatracker.main.MetaTracker;
import com.ibm.metatracker.util.JSONUtils;
import com.ibm.metatracker.util.StateStoreTest;


import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.junit.Assert;
import org.junit.Test;

/**
 * convert_seq_files and crawl_stub jobs reading a permanent directory and writing another.
 */
public class CopyJobsTest extends StateStoreTest {

  /**
   * Builds a graph with one job "j", fed from permanent directory <name>In and merged into
   * <name>Out; for name "conv" these are convIn and convOut.
   */
  static String graph(String name, String type, String in, String out, String vars, String trigger) {
    return "{ \"name\": \"" + name + "\", \"jobs\": [\n"
        + "  { \"job_id\": \"j\", \"job_type\": \"" + type + "\", \"input_dirs\": [\"" + in + "\"],\n"
        + "    \"output_dirs\": [\"" + out + "\"], \"max_restarts\": 0, \"variables\": " + vars + ",\n"
        + "    \"trigger\": " + trigger + " } ],\n"
        + "  \"links\": [\n"
        + "  { \"source\": { \"type\": \"permanent\", \"path\": \"" + name + "In\" },\n"
        + "    \"dest\": [ { \"type\": \"temporary\", \"job\": \"j\", \"dir\": \"" + in + "\" } ] },\n"
        + "  { \"source\": { \"type\": \"temporary\", \"job\": \"j\", \"dir\": \"" + out + "\" },\n"
        + "    \"dest\": [ { \"type\": \"permanent\", \"path\": \"" + name + "Out\", \"policy\": \"merge\" } ] } ] }";
  }

  /**
   * Runs once at once, with input directories allowed.
   */
  static final String ONCE = "{ \"type\": \"once\", \"params\": { \"start_time\": \"now\", \"allow_inputs\": true } }";

  /**
   * Takes alternating keys and values, so it expects an even count of arguments.
   */
  void writeSeqFile(Path file, String... keysAndValues) throws Exception {
    SequenceFile.Writer w = SequenceFile.createWriter(localFS, localFS.getConf(), file, Text.class, Text.class);
    for (int i = 0; i < keysAndValues.length; i += 2) {
      w.append(new Text(keysAndValues[i]), new Text(keysAndValues[i + 1]));
    }
    w.close();
  }

  String read(Path p) throws Exception {
    // Reads the whole file into one buffer sized from its length and decodes it as UTF-8.
    byte[] b = new byte[(int) localFS.getFileStatus(p).getLen()];
    localFS.open(p).readFully(b);
    return new String(b, "UTF-8");
  }

  @Test
  public void convertSeqFiles() throws Exception {
    startTest();
    writeSeqFile(new Path(getCurPermRoot(), "convIn/part-0"), "a", "first", "b", "second");
    // A file in a subdirectory checks that the layout below the input directory is kept.
    writeSeqFile(new Path(getCurPermRoot(), "convIn/sub/part-1"), "c", "third");
    // A key that climbs out of the output directory must make that graph fail.
    writeSeqFile(new Path(getCurPermRoot(), "escapeIn/part-0"), "../../escaped", "x");
    MetaTracker mt = makeMetaTracker();
    mt.start();
    String conv = mt.addGraph(JSONUtils.parseJSONString(graph("conv", "convert_seq_files", "in", "out", "{}", ONCE)));
    String escape = mt.addGraph(JSONUtils.parseJSONString(graph("escape", "convert_seq_files", "in", "out", "{}", ONCE)));
    Assert.assertEquals(JobGraphState.SUCCEEDED, finalState(mt, conv));
    Assert.assertEquals(JobGraphState.FAILED, finalState(mt, escape));
    mt.shutdown();
    Path out = new Path(getCurPermRoot(), "convOut");
    // Each key becomes <key>.txt holding its value.
    Assert.assertEquals("first", read(new Path(out, "a.txt")));
    Assert.assertEquals("second", read(new Path(out, "b.txt")));
    Assert.assertEquals("third", read(new Path(out, "sub/c.txt")));
    // The climbing key's file must not appear outside the permanent root.
    Assert.assertFalse(localFS.exists(new Path(getCurOutputDir(), "escaped.txt")));
  }

  @Test
  public void crawlStubCopiesOneSegmentPerIteration() throws Exception {
    startTest();
    for (String seg : new String[] { "seg1", "seg2", "seg3" }) {
      localFS.create(new Path(getCurPermRoot(), "crawlIn/segments/" + seg + "/content")).close();
    }
    // One file sits directly under segments and another under a segment directory.
    localFS.create(new Path(getCurPermRoot(), "wholeIn/segments/top")).close();
    localFS.create(new Path(getCurPermRoot(), "wholeIn/segments/seg1/content")).close();
    MetaTracker mt = makeMetaTracker();
    mt.start();
    // With these settings, the checks below expect both segments/top and segments/seg1/content to
    // land at the top of wholeOut.
    String whole = mt.addGraph(JSONUtils.parseJSONString(graph("whole", "crawl_stub", "input", "output",
        "{ \"segments_dir\": \"segments\", \"contents_only\": \"true\", \"only_copy_dirs\": \"false\" }", ONCE)));
    // Two iterations, one second apart, each copying into crawlOut/copy.
    String crawl = mt.addGraph(JSONUtils.parseJSONString(graph("crawl", "crawl_stub", "input", "output",
        "{ \"segments_dir\": \"segments\", \"output_dir\": \"copy\" }",
        "{ \"type\": \"periodic\", \"params\": { \"start_time\": \"now\", \"interval_sec\": 1, \"num_iterations\": \"2\" } }")));
    Assert.assertEquals(JobGraphState.SUCCEEDED, finalState(mt, crawl));
    Assert.assertEquals(JobGraphState.SUCCEEDED, finalState(mt, whole));
    mt.shutdown();
    Assert.assertTrue(localFS.exists(new Path(getCurPermRoot(), "wholeOut/top")));
    Assert.assertTrue(localFS.exists(new Path(getCurPermRoot(), "wholeOut/content")));
    Path out = new Path(getCurPermRoot(), "crawlOut/copy");
    // Two iterations copy seg1 and seg2, while seg3 stays uncopied, so each iteration takes one
    // segment.
    Assert.assertTrue(localFS.exists(new Path(out, "seg1/content")));
    Assert.assertTrue(localFS.exists(new Path(out, "seg2/content")));
    Assert.assertFalse(localFS.exists(new Path(out, "seg3")));
  }
}
