/*
 * Opens a read-only reader on a versioned index. It passes the path text, stripped of any "file:"
 * prefix, to VersionedIndexAdmin and wraps that call's failures in an IOException.
 */
package com.ibm.metatracker.io;

import com.ibm.metatracker.lucene.IndexVersion;
import com.ibm.metatracker.lucene.VersionedIndexAdmin;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.lucene.index.IndexReader;

public class VersionedLuceneInputFormat extends LuceneInputFormatBase {

  @Override
  protected IndexReader makeReader(Path path)
    throws IOException
  {
    String handleStr = path.toString();
    final String FILE_PREFIX = "file:";
    // "file:/data/idx" becomes "/data/idx" before it is used as a handle.
    if (handleStr.startsWith(FILE_PREFIX))
      handleStr = handleStr.substring(FILE_PREFIX.length());
    IndexVersion version;
    try {
      version = VersionedIndexAdmin.createIndexVersion(handleStr);
    } catch (Exception e) {
      throw new IOException("Error opening index version", e);
    }
    return version.makeIndexReaderRO();
  }
}
