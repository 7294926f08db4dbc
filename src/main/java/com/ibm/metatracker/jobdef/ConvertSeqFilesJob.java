package com.ibm.metatracker.jobdef;

import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.job.JavaJobInstance;

import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;

/**
 * Job to convert a bunch of sequence files into text files in the
 * output directory.
 **********************************************************************
 */
public class ConvertSeqFilesJob extends JavaJobInstance
{
  /** how this class is referenced to in the job definition file */
  public static final String JOB_TYPE_STR="convert_seq_files";

  /** the input directory */
  public static final String INPUT_DIR_NAME = "in";
  
  /** the output directory */
  public static final String OUTPUT_DIR_NAME = "out";
  
  /** the filesystem used by the output */
  protected FileSystem outFS = null;

  /** 
   * called by the job when it is time to run the job
   */
  protected void run(FileSystem outFS) throws MetaTrackerException 
  {
    // Kept in a field so processFiles uses this one filesystem both to read the input tree and to
    // write the output tree.
    this.outFS = outFS;
	Path inDir = getInputDir(INPUT_DIR_NAME);
	Path outDir = getOutputDir(OUTPUT_DIR_NAME);
    
	// fail if there is no output path
	try {
		if ( false == outFS.exists(outDir) ) {
			throw new MetaTrackerException(String.format("Output directory %s does not exist", outDir));
		}
	} catch (IOException e) {
		// A failure to check is reported the same way as a missing directory.
		throw new MetaTrackerException(String.format("Output directory %s does not exist", outDir));
	}

    try {
        processFiles(inDir, outDir);
    } catch (Exception e) {
        throw new MetaTrackerException(e);
    }
  }
  
  private void processFiles(Path inDir, Path outDir) throws Exception
  {
	for ( FileStatus fileStatus : outFS.listStatus( inDir ) ) {
		Path inFile = fileStatus.getPath();

		// Only non-empty, non-hidden plain files are opened as sequence files; an empty file has
		// no sequence file header to read.
		if ( false == fileStatus.isDir() && '.' != inFile.getName().charAt(0) && fileStatus.getLen()>0 ) {
			// try to read the file as a sequence file
			SequenceFile.Reader reader = new SequenceFile.Reader(outFS, inFile, outFS.getConf());

			try {
				Text key = new Text();
				Text val = new Text();
				while ( reader.next(key, val) ) {
					// use the key as file name and the val as file contents
					String filename = key.toString() + ".txt";
					String fileContents = val.toString();

					// write the file contents to output dir file
					Path outFile = new Path(outDir, filename);
					// A key holding "/" or ".." can resolve to a path outside outDir; the job then
					// fails with an IOException.
					if ( false == isInsideDir(outDir, outFile) ) {
						throw new IOException(String.format("Output file %s is not inside output directory %s", outFile, outDir));
					}
					FSDataOutputStream out = outFS.create(outFile);
					try {
						// Text holds UTF-8, and the text files keep it
						out.write( fileContents.getBytes("UTF-8") );
					} finally {
						out.close();
					}
				}
			} finally {
				reader.close();
			}
		}
	}

	// Subdirectories are handled in a second pass, after every file at this level, each mirrored
	// as a same-named directory under outDir.
	for ( FileStatus fileStatus : outFS.listStatus( inDir ) ) {
		Path subdir = fileStatus.getPath();
		if ( fileStatus.isDir() && '.' != subdir.getName().charAt(0) ) {
			Path outSubdir = new Path(outDir, subdir.getName());
			outFS.mkdirs(outSubdir);
			processFiles(subdir, outSubdir);
		}
	}
  }

  private static boolean isInsideDir(Path dir, Path file)
  {
	URI base = dir.toUri();
	URI target = file.toUri();
	// String.valueOf turns a null scheme or authority into "null", so two paths that both lack one
	// compare equal.
	if ( false == String.valueOf(base.getScheme()).equals(String.valueOf(target.getScheme()))
			|| false == String.valueOf(base.getAuthority()).equals(String.valueOf(target.getAuthority())) ) {
		return false;
	}
	// The trailing slash keeps "/out" from matching "/outside/a.txt"; only "/out/..." passes.
	String basePath = base.getPath().endsWith("/") ? base.getPath() : base.getPath() + "/";
	return target.getPath().startsWith(basePath);
  }
}
