package com.ibm.metatracker.lucene;

import java.io.IOException;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexCommit;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;

/**
 * One version of one versioned index, as named by a version handle (see
 * {@link VersionedIndexAdmin#createIndexVersion(String)}); read-only or writeable.
 */
public class IndexVersion {
  private VersionedIndexImpl index;
  private String versionName;
  private boolean writeable;

  IndexVersion(VersionedIndexImpl index, String versionName, boolean writeable) {
    this.index = index;
    this.versionName = versionName;
    this.writeable = writeable;
  }

  public String getVersionName() {
    return versionName;
  }

  public boolean isWriteable() {
    return writeable;
  }

  /** The index commit that holds this version. */
  private IndexCommit getCommit() throws IOException {
    if (false == index.versionExists(versionName)) {
      throw new IOException(String.format("Index %s has no version '%s'", index.getName(), versionName));
    }
    return index.openRODelPolicy().getSnapshot(versionName);
  }

  /** Opens a read-only reader on this version. */
  public IndexReader makeIndexReaderRO() throws IOException {
    return IndexReader.open(getCommit());
  }

  /**
   * Opens a writer that starts from this version; what it commits becomes the index's current
   * state, which {@link VersionedIndexAdmin#createVersion(VersionedIndex)} makes a new version of.
   * @param cfg the writer's settings, or null for the defaults
   */
  public IndexWriter makeIndexWriter(IndexWriterConfig cfg) throws IOException {
    if (false == writeable) {
      throw new IOException(String.format("Version '%s' of index %s is read-only", versionName, index.getName()));
    }
    if (null == cfg) {
      cfg = new IndexWriterConfig(VersionedIndexConstants.REQUIRED_LUCENE_VERSION,
          new StandardAnalyzer(VersionedIndexConstants.REQUIRED_LUCENE_VERSION));
    }
    return VersionedIndexAdmin.openWriter(index, getCommit(), cfg);
  }
}
