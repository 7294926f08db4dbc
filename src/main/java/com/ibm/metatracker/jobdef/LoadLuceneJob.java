/*
 * Copies every document of a Lucene index, read from the job's "input" directory, into a newly
 * created version of the "store" versioned store. run opens a writer on the new version and a
 * reader on the input, adds the reader's index to the writer, then commits, reporting a status
 * before each step. Any exception is wrapped in MetaTrackerException, and the finally block closes
 * whatever is still open.
 */
package com.ibm.metatracker.jobdef;

import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.job.JavaJobInstance;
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
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.IOUtils;

/**
 * Simple copy of on Lucene index into another.
 */
public class LoadLuceneJob extends JavaJobInstance {
    protected final Log processLog = LoggerUtils.getMTLogger(LoadLuceneJob.class);
    
    public static final String JOB_TYPE_STR = "load_lucene_store";
    /**
     * Names passed to getVersionURI and getInputDir; the job definition must declare a store and
     * an input directory under these names.
     */
    public static final String STORE_NAME = "store";
    public static final String INPUT_DIR_NAME = "input";

    @Override
    protected void run(FileSystem fs) throws MetaTrackerException {
        IndexWriter writer = null;
        Directory inDir = null;
        IndexReader reader = null;
        try {
            logStatusUpdate(DumpLuceneJob.makeStatus("Opening input and output directories."));

            String uri = getVersionURI(STORE_NAME);
            // A fresh index version is created at the store's URI, so the load writes to a new
            // version rather than changing an existing one.
            IndexVersion handle = VersionedIndexAdmin.createIndexVersion(uri);
            writer = handle.makeIndexWriter(null);
            
            Path inDirPath = getInputDir(INPUT_DIR_NAME);
            
            File inDirFile = FileUtils.pathToFile(inDirPath);
            // The Hadoop Path is converted to a local File, so the input index must be reachable
            // on the local file system.
            inDir = FSDirectory.open(inDirFile);
            
            reader = IndexReader.open(inDir);
            logStatusUpdate(DumpLuceneJob.makeStatus("Starting load."));

            
            // addIndexes copies the whole input index into the writer; the reader is closed right
            // after because it is no longer needed.
            writer.addIndexes(new IndexReader[] {reader});
            
            reader.close();
            
            logStatusUpdate(DumpLuceneJob.makeStatus("Closing writer."));

            // Commit comes before close, so the added documents are made durable in the new
            // version before the writer is released.
            writer.commit();
            writer.close();
            
            logStatusUpdate(DumpLuceneJob.makeStatus("Done."));
        } catch (Exception e) {
            // Lucene, IO and runtime failures alike leave as MetaTrackerException with the cause
            // attached.
            throw new MetaTrackerException(e);
        } finally {
            // Closes what a failure above left open, so the writer gives up the store's write
            // lock, and the input directory itself; what is already closed is skipped.
            try {
                IOUtils.closeWhileHandlingException(writer, reader, inDir);
            } catch (IOException e) {
                // Not thrown: closeWhileHandlingException drops the errors of closing.
            }
        }
    }
}
