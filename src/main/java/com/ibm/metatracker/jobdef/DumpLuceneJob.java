package com.ibm.metatracker.jobdef;

import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.job.JavaJobInstance;
import com.ibm.metatracker.job.JobState;
import com.ibm.metatracker.job.JobStatus;
import com.ibm.metatracker.lucene.IndexVersion;
import com.ibm.metatracker.lucene.VersionedIndexAdmin;
import com.ibm.metatracker.util.FileUtils;
import com.ibm.metatracker.util.LoggerUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.IOUtils;
import org.apache.lucene.util.Version;

/**
 * This job dumps a versioned Lucene index store into a plain
 * Lucene index in the output directory, using a single
 * Lucene index writer.
 **********************************************************************
 */
public class DumpLuceneJob extends JavaJobInstance
{
  /** The logger used for this job. */
  protected final Log processLog = LoggerUtils.getMTLogger(DumpLuceneJob.class);

  /** The name of the job. */
  public static final String JOB_TYPE_STR = "dump_lucene_store";  

  /** The name of the property that has the Lucene index. */
  public static final String STORE_NAME = "store";

  /** The name of the output variable that has the dump of the Lucene index. */
  public static final String OUTPUT_DIR_NAME = "output";

  /** 
   * Called when it is time to run this job. 
   * 
   * @param fs is the filesystem used by this job
   * @throws MetaTrackerException if anything bad happens
   */
  protected void run(FileSystem fs) throws MetaTrackerException
  {
    IndexReader reader = null;
    Directory outDir = null;
    IndexWriter writer = null;
    try {

      // 1. Open the input and output directories.
    	logStatusUpdate( makeStatus("Opening input and output directories.") );
      String uri = getVersionURI(STORE_NAME);
      IndexVersion handle = VersionedIndexAdmin.createIndexVersion(uri);
      reader = handle.makeIndexReaderRO();

      Path outDirPath = getOutputDir(OUTPUT_DIR_NAME);
      // FSDirectory needs a java.io.File, so the output path is turned into a local file.
      File outDirFile = FileUtils.pathToFile(outDirPath);
      outDir = FSDirectory.open(outDirFile);

      // No analyzer is given; addIndexes with readers merges content that is already indexed. The
      // default open mode appends to an existing index in the output directory.
      IndexWriterConfig cfg = new IndexWriterConfig(Version.LUCENE_31, null);
      writer = new IndexWriter(outDir, cfg);

      // 2. Dump.
      logStatusUpdate( makeStatus("Starting dump.") );
      // All documents of the versioned index are merged into the single output index.
      writer.addIndexes( new IndexReader[] { reader } );
      // The reader has to stay open until addIndexes returns.
      reader.close();

      // 3. Clean up.
      logStatusUpdate( makeStatus("Closing writer.") );
      // Commit makes the merged documents visible to readers of the output directory before the
      // writer is closed.
      writer.commit();
      writer.close();
      
      logStatusUpdate( makeStatus("Done.") );
    }
    catch (Exception e) {
      throw new MetaTrackerException(e);
    }
    finally {
      // Closes what a failure above left open, so the writer gives up its lock on the output
      // directory, and the output directory itself; what is already closed is skipped.
      try {
        IOUtils.closeWhileHandlingException(writer, reader, outDir);
      } catch (IOException e) {
        // Not thrown: closeWhileHandlingException drops the errors of closing.
      }
    }
  }
  
  /** Builds a running status whose "msg" property is the formatted message. */
  protected static JobStatus makeStatus(String format, Object... args) {
    JobStatus ret = new JobStatus(JobState.RUNNING);
    // The message goes through String.format, so a literal '%' must be written as "%%".
    ret.setProperty("msg", String.format(format, args));
    return ret;
  }

}
