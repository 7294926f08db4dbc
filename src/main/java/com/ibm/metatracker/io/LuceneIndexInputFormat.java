package com.ibm.metatracker.io;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.fs.Path;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Hadoop InputFormat for working explicitly with Lucene indexes, as
 * opposed to VersionedLuceneInputFormat, which opens indexes through
 * their versioned handles.
 * 
 */
public class LuceneIndexInputFormat extends LuceneInputFormatBase {

  @Override
  protected IndexReader makeReader(Path path) throws IOException {
    File indexDirFile = pathToFile(path);
    Directory indexDir = FSDirectory.open(indexDirFile);
    boolean readOnly = true;
    // Opened read-only; the caller owns the returned reader.
    IndexReader reader = IndexReader.open(indexDir, readOnly);
    return reader;
  }

  /**
   * Convert a Hadoop-style path (URI) to a File.  Only paths on the
   * local filesystem (or paths without a scheme) are accepted.
   */
  private static File pathToFile(Path p) {
    URI uri = p.toUri();
    String scheme = uri.getScheme();
    // A path with no scheme, such as /data/idx, is taken as local, and file:/data/idx maps to the
    // same File; any other scheme, such as hdfs, is rejected.
    if (!"file".equals(scheme) && null != scheme)
      throw new RuntimeException(String.format("Can't convert %s to a File",
                                               p));
    return new File(uri.getPath());
  }
}
