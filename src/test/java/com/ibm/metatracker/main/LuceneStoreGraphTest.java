/*
 * Takes a versioned Lucene store through a full cycle using graphs and direct calls. A graph loads
 * an index into it and dumps the result. A load from a non-index directory fails, and its crash
 * dump is repaired and repeated. Pin release, a direct commit, a restart and dropping the store
 * follow. The helpers parse version handles as text: the part before the last '/' is the store
 * root, and the part between that '/' and the '@' is the version name. Each step's expected counts
 * rely on the earlier steps, so the order matters.
 */
package com.ibm.metatracker.main;

import com.ibm.metatracker.api.RepeatFailedJob;
import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.lucene.VersionedIndexAdmin;
import com.ibm.metatracker.lucene.VersionedIndexConstants;
import com.ibm.metatracker.util.FileUtils;
import com.ibm.metatracker.util.JSONUtils;
import com.ibm.metatracker.util.StateStoreTest;

import java.io.File;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.junit.Assert;
import org.junit.Test;

/**
 * A versioned Lucene store through MetaTracker: graphs that load it (load_lucene_store, from its
 * bootstrap or latest version) and dump it (dump_lucene_store, over a version link), a failing
 * load that is rolled back and repeated from its crash dump, and the pins, commits and garbage
 * collection of its versions.
 */
public class LuceneStoreGraphTest extends StateStoreTest {

  /**
   * load reads the permanent dir idx into a writable version of store s that starts from its
   * bootstrap version. The version link then hands the loaded version to dump, which opens it
   * read-only and replaces the permanent dir dumped. Both jobs trigger on data for one iteration.
   */
  static final String CHAIN = "{ \"name\": \"chain\", \"jobs\": [\n"
      + "  { \"job_id\": \"load\", \"job_type\": \"load_lucene_store\", \"input_dirs\": [\"input\"], \"output_dirs\": [],\n"
      + "    \"versioned_stores\": { \"store\": { \"type\": \"lucene\", \"read_only\": false } },\n"
      + "    \"variables\": {}, \"trigger\": { \"type\": \"data\", \"params\": { \"num_iterations\": 1 } } },\n"
      + "  { \"job_id\": \"dump\", \"job_type\": \"dump_lucene_store\", \"input_dirs\": [], \"output_dirs\": [\"output\"],\n"
      + "    \"versioned_stores\": { \"store\": { \"type\": \"lucene\", \"read_only\": true } },\n"
      + "    \"variables\": {}, \"trigger\": { \"type\": \"data\", \"params\": { \"num_iterations\": 1 } } } ],\n"
      + "  \"links\": [\n"
      + "    { \"source\": { \"type\": \"permanent\", \"path\": \"idx\" }, \"dest\": [ { \"type\": \"temporary\", \"job\": \"load\", \"dir\": \"input\" } ] },\n"
      + "    { \"source\": { \"type\": \"temporary\", \"job\": \"dump\", \"dir\": \"output\" },\n"
      + "      \"dest\": [ { \"type\": \"permanent\", \"path\": \"dumped\", \"policy\": \"replace\" } ] } ],\n"
      + "  \"version_links\": [\n"
      + "    { \"source\": { \"type\": \"bootstrap\", \"store_name\": \"s\" }, \"dest\": [ { \"type\": \"version\", \"job\": \"load\", \"name\": \"store\" } ] },\n"
      + "    { \"source\": { \"type\": \"version\", \"job\": \"load\", \"name\": \"store\" },\n"
      + "      \"dest\": [ { \"type\": \"version\", \"job\": \"dump\", \"name\": \"store\" } ] } ] }";

  /**
   * The same load job, fed from notAnIndex and starting from the latest version of s. With
   * max_restarts 0, its first failure ends the graph and leaves exactly one crash dump.
   */
  static final String BAD_LOAD = "{ \"name\": \"badLoad\", \"jobs\": [\n"
      + "  { \"job_id\": \"load\", \"job_type\": \"load_lucene_store\", \"input_dirs\": [\"input\"], \"output_dirs\": [],\n"
      + "    \"versioned_stores\": { \"store\": { \"type\": \"lucene\", \"read_only\": false } }, \"max_restarts\": 0,\n"
      + "    \"variables\": {}, \"trigger\": { \"type\": \"data\", \"params\": { \"num_iterations\": 1 } } } ],\n"
      + "  \"links\": [ { \"source\": { \"type\": \"permanent\", \"path\": \"notAnIndex\" },\n"
      + "      \"dest\": [ { \"type\": \"temporary\", \"job\": \"load\", \"dir\": \"input\" } ] } ],\n"
      + "  \"version_links\": [ { \"source\": { \"type\": \"latest\", \"store_name\": \"s\" },\n"
      + "      \"dest\": [ { \"type\": \"version\", \"job\": \"load\", \"name\": \"store\" } ] } ] }";

  private static void makeIndex(File dir, String... titles) throws Exception {
    // The analyzer is null, and the fields below are NOT_ANALYZED. The Lucene version comes from
    // VersionedIndexConstants.
    IndexWriter w = new IndexWriter(FSDirectory.open(dir),
        new IndexWriterConfig(VersionedIndexConstants.REQUIRED_LUCENE_VERSION, null));
    for (String title : titles) {
      Document d = new Document();
      // Each title becomes one document with a single stored, untokenized title field.
      d.add(new Field("title", title, Field.Store.YES, Field.Index.NOT_ANALYZED));
      w.addDocument(d);
    }
    w.close();
  }

  /**
   * Closes the reader after counting, so no index files stay open between steps.
   */
  private static int docs(IndexReader r) throws Exception {
    int n = r.numDocs();
    r.close();
    return n;
  }

  /**
   * For a handle such as "/x/store/v3@rw", this reads the head index at /x/store/index_data.
   */
  private static int headDocs(String handle) throws Exception {
    File root = new File(handle.substring(0, handle.lastIndexOf('/')));
    return docs(IndexReader.open(FSDirectory.open(new File(root, "index_data"))));
  }

  /**
   * For "/x/store/v3@rw" this returns "v3".
   */
  private static String versionName(String handle) {
    return handle.substring(handle.lastIndexOf('/') + 1, handle.lastIndexOf('@'));
  }

  private JobGraphState run(MetaTracker mt, String graph) throws Exception {
    return finalState(mt, mt.addGraph(JSONUtils.parseJSONString(graph)));
  }

  @Test
  public void loadDumpFailRepeatAndVersionRules() throws Exception {
    startTest();
    MetaTracker mt = makeMetaTracker();
    mt.start();
    File permRoot = FileUtils.pathToFile(getCurPermRoot());
    // Three documents, so the loaded version and the dump should both count 3.
    makeIndex(new File(permRoot, "idx"), "alpha", "beta", "gamma");
    new File(permRoot, "notAnIndex").mkdirs();
    // notAnIndex holds only an empty plain file, which makes the load fail.
    new File(permRoot, "notAnIndex/junk").createNewFile();

    mt.createVersionedStore("s", VersionedStoreType.LUCENE);
    // true gives a read-only handle; false, used further down, gives the one ending in "@rw".
    String initial = mt.getLatestStoreVersion("s", true);
    Assert.assertEquals("INITIAL_STATE", versionName(initial));

    // Load from the bootstrap version, dump the loaded version
    Assert.assertEquals(JobGraphState.SUCCEEDED, run(mt, CHAIN));
    Assert.assertEquals(3, docs(IndexReader.open(FSDirectory.open(new File(permRoot, "dumped")))));
    String loaded = mt.getLatestStoreVersion("s", true);
    Assert.assertEquals(3, docs(VersionedIndexAdmin.createIndexVersion(loaded).makeIndexReaderRO()));
    // INITIAL_STATE is still pinned; unpinning it leaves it to the next collection
    Assert.assertEquals(2, mt.getStoreVersions("s").size());
    mt.unpinStoreVersion("s", initial);
    Assert.assertEquals(2, mt.getStoreVersions("s").size());

    // A failing load leaves the latest version and the store's head alone
    Assert.assertEquals(JobGraphState.FAILED, run(mt, BAD_LOAD));
    Assert.assertEquals(loaded, mt.getLatestStoreVersion("s", true));
    // The head under the store root still holds the 3 loaded documents.
    Assert.assertEquals(3, headDocs(loaded));

    // The failed load repeated from its crash dump, with an index as its input, writes the
    // version named in the dump; unpinning all versions rolls that back and collects the rest
    FileStatus[] dumps = localFS.listStatus(getCurCrashDumpRoot());
    Assert.assertEquals(1, dumps.length);
    // The dumped input is replaced with a one-document index so that the repeated load succeeds.
    File dumpedInput = new File(FileUtils.pathToFile(dumps[0].getPath()), "inputDirs/input");
    org.apache.hadoop.fs.FileUtil.fullyDelete(dumpedInput);
    makeIndex(dumpedInput, "delta");
    RepeatFailedJob.main(new String[] { dumps[0].getPath().toString() });
    // The repeat writes into the head: 3 + "delta" = 4.
    Assert.assertEquals(4, headDocs(loaded));
    mt.unpinAllVersions("s");
    // 4 → 3: "delta" was never committed as a version.
    Assert.assertEquals(3, headDocs(loaded));
    Assert.assertEquals(1, mt.getStoreVersions("s").size());

    // Only a writable handle's changes are committed, as the new latest version
    String rw = mt.getLatestStoreVersion("s", false);
    try {
      // Swapping "@rw" for "@ro" names the same version read-only, and the commit must reject it.
      mt.commitStoreChanges("s", rw.replace("@rw", "@ro"));
      Assert.fail("committed a read-only handle");
    } catch (MetaTrackerException expected) {
    }
    IndexWriter w = VersionedIndexAdmin.createIndexVersion(rw).makeIndexWriter(null);
    // After deleteAll, the committed version must count 0 documents.
    w.deleteAll();
    w.close();
    mt.commitStoreChanges("s", rw);
    String committed = mt.getLatestStoreVersion("s", true);
    Assert.assertEquals(0, docs(VersionedIndexAdmin.createIndexVersion(committed).makeIndexReaderRO()));
    mt.shutdown();

    // The committed version is still the latest after a restart
    shutdownDerby();
    mt = new MetaTracker(FileUtils.pathToFile(getCurDBRoot()));
    // Only version names are compared, not whole handles.
    Assert.assertEquals(versionName(committed), versionName(mt.getLatestStoreVersion("s", true)));
    try {
      mt.dropVersionedStore("s");
      Assert.fail("dropped a store with pinned versions");
    } catch (MetaTrackerException expected) {
    }
    mt.unpinAllVersions("s");
    mt.dropVersionedStore("s");
    // After the drop, no store names remain.
    Assert.assertTrue(mt.getStoresName().isEmpty());
  }
}
