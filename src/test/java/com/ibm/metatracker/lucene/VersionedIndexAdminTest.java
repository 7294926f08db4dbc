package com.ibm.metatracker.lucene;

import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.statemgr.DirMetaData;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.fs.Path;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.FSDirectory;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The version rules of a versioned index: a new store holds INITIAL_STATE, writers start from a
 * version and change only the head, createVersion snapshots the head, rollback brings the head
 * back to the latest version, deleted versions disappear and the others stay readable.
 */
public class VersionedIndexAdminTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private VersionedIndex index;

  private void write(String versionName, String... titles) throws IOException {
    String handle = VersionedIndexAdmin.createVersionHandle(index, versionName, true);
    IndexWriter w = VersionedIndexAdmin.createIndexVersion(handle).makeIndexWriter(null);
    for (String title : titles) {
      Document d = new Document();
      d.add(new Field("title", title, Field.Store.YES, Field.Index.NOT_ANALYZED));
      w.addDocument(d);
    }
    w.close();
  }

  private int docs(String versionName) throws IOException {
    String handle = VersionedIndexAdmin.createVersionHandle(index, versionName, false);
    IndexReader r = VersionedIndexAdmin.createIndexVersion(handle).makeIndexReaderRO();
    int n = r.numDocs();
    r.close();
    return n;
  }

  private int headDocs() throws IOException {
    IndexReader r = IndexReader.open(FSDirectory.open(new File(index.getRootDir(), "index_data")));
    int n = r.numDocs();
    r.close();
    return n;
  }

  @Test
  public void versionsRollbackAndDeletion() throws Exception {
    File root = tmp.newFolder("store");
    DirMetaData rootDir = DirMetaData.makeDummy(new Path(root.getPath()));
    VersionedIndexAdmin.createVersionedIndex(rootDir, "s");
    index = VersionedIndexAdmin.wrapVersionedIndex(rootDir);
    Assert.assertEquals("s", index.getName());
    Assert.assertEquals(Arrays.asList("INITIAL_STATE"), index.getVersionNames());

    // A read-only handle gives no writer
    String roHandle = VersionedIndexAdmin.createVersionHandle(index, "INITIAL_STATE", false);
    Assert.assertFalse(VersionedIndexAdmin.createIndexVersion(roHandle).isWriteable());
    try {
      VersionedIndexAdmin.createIndexVersion(roHandle).makeIndexWriter(null);
      Assert.fail("writer on a read-only version");
    } catch (IOException expected) {
    }

    write("INITIAL_STATE", "a", "b");
    String v1 = VersionedIndexAdmin.createVersion(index);
    Assert.assertEquals(2, docs(v1));
    Assert.assertEquals(0, docs("INITIAL_STATE"));

    // Uncommitted changes to the head are discarded; a clean store is left as it is
    write(v1, "c");
    Assert.assertEquals(3, headDocs());
    VersionedIndexAdmin.rollback(index);
    Assert.assertEquals(2, headDocs());
    VersionedIndexAdmin.rollback(index);
    Assert.assertEquals(2, headDocs());

    // A writer from an older version keeps the commits of the newer ones
    write("INITIAL_STATE", "d");
    String v2 = VersionedIndexAdmin.createVersion(index);
    Assert.assertEquals(1, docs(v2));
    Assert.assertEquals(2, docs(v1));

    VersionedIndexAdmin.deleteVersion(index, "INITIAL_STATE");
    VersionedIndexAdmin.deleteVersion(index, v1);
    Assert.assertEquals(Arrays.asList(v2), index.getVersionNames());
    VersionedIndexAdmin.rollback(index);
    Assert.assertEquals(1, headDocs());
    Assert.assertEquals(1, docs(v2));
  }

  @Test
  public void failedVersionChangesReleaseTheVersionData() throws Exception {
    File root = tmp.newFolder("store");
    DirMetaData rootDir = DirMetaData.makeDummy(new Path(root.getPath()));
    VersionedIndexAdmin.createVersionedIndex(rootDir, "s");
    index = VersionedIndexAdmin.wrapVersionedIndex(rootDir);
    try {
      index.createVersion("INITIAL_STATE");
      Assert.fail("created a version twice");
    } catch (IllegalStateException expected) {
    }
    try {
      VersionedIndexAdmin.deleteVersion(index, "none");
      Assert.fail("deleted a version that does not exist");
    } catch (MetaTrackerException expected) {
    }
    // Later changes of versions still open the version data
    String v1 = VersionedIndexAdmin.createVersion(index);
    VersionedIndexAdmin.deleteVersion(index, v1);
    Assert.assertEquals(Arrays.asList("INITIAL_STATE"), index.getVersionNames());
  }
}
