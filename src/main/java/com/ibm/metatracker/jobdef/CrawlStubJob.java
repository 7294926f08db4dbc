package com.ibm.metatracker.jobdef;

import com.ibm.jaql.json.type.JsonString;
import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.job.JavaJobInstance;
import com.ibm.metatracker.util.PathUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;

/**
 * The job copies a Web crawl from an input directory into the output directory.
 * 
 * If the trigger count variable is set, each run copies the entry of the 
 * segments directory at that position (in name order).  If that entry is
 * not available yet, then nothing happens.
 * 
 **********************************************************************
 */
public class CrawlStubJob extends JavaJobInstance
{
  /** The name of the property that holds the crawler configuration. */
  public static final String CRAWL_CFG_VAR = "crawler.cfg";

  /** The name of the job. */
  public static final String JOB_TYPE_STR="crawl_stub";

  /** The input directory. */
  public static final String INPUT_DIR_NAME = "input";
  
  /** The output directory that this downloaded input is written to. */
  public static final String OUTPUT_DIR_NAME = "output";

  /** The name of the property that contains the name of the directory underneath the input
   * directory that contains the segments directories.  This is optional.        
   */
  public static final String VAR_SEGMENTS_DIR = "segments_dir";

  /** The name of the property that contains the name of the directory underneath the output
   * directory to hold the downloaded input crawl.  This is optional, the 
   * contents of the entire downloaded input directory will be stored in it.
   */
  public static final String VAR_OUTPUT_PREFIX = "output_dir";
  
  /** The name of the property that is set to "true" if we're copying the contents of the
   * the input segments directory or "false" if we're copying the directories
   * themselves.
   */
  public static final String VAR_CONTENTS_ONLY = "contents_only";

  /** Set to "false" if we're copying over the files.  Otherwise,
   * we copy just the directories themselves to the target location.
   */
  public static final String VAR_ONLY_COPY_DIRS = "only_copy_dirs";
  
  /** The string value for the name of the variable that contains the 
   * iteration count number.
   */ 
  public static final String ITERATION_NUMBER_VAR_NAME = "trigger_count";

  /** Should we log informational messages? */
  private final static boolean infoEnabled = false;
  
  /** Should we log debugging messages? */
  private final static boolean debugEnabled = false;
  
  /** Should we log low-level messages? */
  private final static boolean traceEnabled = false;

  protected String[] getCommands() throws MetaTrackerException
  {
    return super.getCommands();
  }

  /** 
   * Called by the job when it is time to run. This job copies a crawl 
   * directory into the output directory.
   * 
   * One parameter to the job is <code>VAR_CONTENTS_ONLY</code> which contains
   * a boolean value that determines if we just copy over the contents of the input 
   * directory (making the new folder in the output) or if we copy over the
   * folder from the input crawl directory.  In other words, suppose that the value of <code>VAR_OUTPUT_PREFIX</code>
   * variable was "MyTest". Consider the local directory "local/crawl" that has files and folders in that. 
   * If the <code>VAR_CONTENTS_ONLY</code> is set to true, we would copy over "./MyTest/A", "MyTest/B", "./MyTest/C"
   * if 'local/crawl" contained only the "A", "B", and "C" folders.
   *   
   * If <code>VAR_CONTENTS_ONLY</code> is set to false, then we'd copy over files into 
   * the directories "./MyTest/crawl/A", "./MyTest/crawl/B", "./MyTest/crawl/C").
   * 
   * @param outFS is the filesystem used by this job
   * 
   * @throws MetaTrackerException if something bad happens
   */
  protected void run(FileSystem outFS) throws MetaTrackerException 
  {
    Path inDir = getInputDir(INPUT_DIR_NAME);
    Path outDir = getOutputDir(OUTPUT_DIR_NAME);
    
    // fail if there is no output path
    try {
        if ( false == outFS.exists(outDir) ) {
            throw new MetaTrackerException(String.format("Output directory %s does not exist", outDir));
        }
    }
    catch (IOException ioe) {
        throw new MetaTrackerException(ioe);
    }

    // An empty name here means the input directory itself holds the segments.
    String segmentsDirName = "";
	if ( isVariableSet(VAR_SEGMENTS_DIR) ) {
		JsonString segDirVar = (JsonString) getVariable(VAR_SEGMENTS_DIR);
		segmentsDirName = (segDirVar==null)?"":segDirVar.toString();
	}
	
	// An empty prefix means the crawl is copied straight into the output directory.
	String outDirPrefixName = "";
	if ( isVariableSet(VAR_OUTPUT_PREFIX) ) {
		JsonString outputPrefixVar = (JsonString) getVariable(VAR_OUTPUT_PREFIX);
		outDirPrefixName = (outputPrefixVar==null)?"":outputPrefixVar.toString();
	}

	boolean contentsOnly = false;
	if ( isVariableSet(VAR_CONTENTS_ONLY) ) {
		JsonString contentsOnlyVar = (JsonString) getVariable(VAR_CONTENTS_ONLY);
		if ( contentsOnlyVar != null ) {
			// Any value other than "true", in any case, leaves this false.
			contentsOnly = Boolean.parseBoolean( contentsOnlyVar.toString() );
		}
	}

	// Defaults to true, so top-level files in the segments directory are skipped unless this is
	// set to "false".
	boolean onlyCopyDirs = true;
	if ( isVariableSet(VAR_ONLY_COPY_DIRS) ) {
		onlyCopyDirs = getBooleanVariable(VAR_ONLY_COPY_DIRS);
	}
	
    Path segmentsDir = segmentsDirName.length()==0 ? inDir : new Path(inDir, segmentsDirName);

	// fail if there is no input segments directory
    try {
        // exists is checked first because getFileStatus throws on a missing path.
        if ( false == outFS.exists(segmentsDir) || 
                false == outFS.getFileStatus(segmentsDir).isDir() ) {
            throw new MetaTrackerException("Cannot open input segments directory '" + 
                    segmentsDir.toString() + "'.");
        }
    }
    catch (IOException ioe) {
        throw new MetaTrackerException(ioe);
    }

    try {

        /* The "trigger_count" selects the nth child file in sorted order in the
         * input segments directory.
         */
        JsonString triggCountVar = isVariableSet(ITERATION_NUMBER_VAR_NAME) ? 
                (JsonString) getVariable(ITERATION_NUMBER_VAR_NAME) : null;

        /* No trigger count, so copy the whole segments directory. */
        if ( null == triggCountVar ) {
            Path outCrawlDir = outDirPrefixName.length()==0 ? outDir : new Path(outDir, outDirPrefixName); 
            // create the output crawl directory
            outFS.mkdirs(outCrawlDir);
            processFiles(outFS, segmentsDir, outCrawlDir, contentsOnly, onlyCopyDirs);
        }
        else {		
            
            /* Trigger count is already set, so we're going to look at the nth node
             * in the input segments directory and see if it is present.
             * In this case, the job gets rerun over and over.
             */
            
            /* List the files that contains the segments directory.  Then
             * sort them in ascending order, ordered by the file name.
             */
            FileStatus[] inDirFiles = outFS.listStatus(segmentsDir, new PathFilter() {
                    // Hidden entries and "CVS" are dropped so they never take up an index
                    // position.
                    public boolean accept(Path p) {
                        String name = p.getName();
                        return false == name.startsWith(".") && false == name.equals("CVS");
                    }
                });

            /* Sort the files. */
            Arrays.sort(inDirFiles, new FileStatusComp());

            /* Current file index. */
            int fileIndex = Integer.parseInt(triggCountVar.toString());
            // An index past the last entry does nothing and creates no directory, so a later run
            // can pick the entry up once it appears. A non-numeric trigger count throws here and
            // is reported through the catch below.
            if ( inDirFiles.length > fileIndex ) {
                Path outCrawlDir = outDirPrefixName.length()==0 ? outDir : new Path(outDir, outDirPrefixName); 
                // create the output crawl directory
                outFS.mkdirs(outCrawlDir);
                
                // The entry keeps its own name, e.g. segments/seg2 becomes outCrawlDir/seg2/...
                if ( false == contentsOnly ) {
                    /* We're going to copy over the entry itself, not just its contents.
                     * The entry can be a file or a directory.
                     */
                    copyDirectory(outFS, inDirFiles[fileIndex].getPath(), outCrawlDir);
                }
                else {

                    /* Copy each child of the entry into the output directory. */
                    for ( FileStatus childStatus : outFS.listStatus(inDirFiles[fileIndex].getPath()) ) {        
                        
                        // A count of 0 means an empty directory or one that could not be created;
                        // either way it is only logged.
                        int count = copyDirectory(outFS, childStatus.getPath(), outCrawlDir);
                        if ( 0 == count ) {
                           System.out.println( String.format("CrawlStubJob:" +
                           "\t%s is empty", childStatus.getPath()) );
                        }
                        
                    }
                }
            }
        }
    }
    catch(Exception e) {
        throw new MetaTrackerException(e);
    }

  }
  
  /**
   * Compares the file names of two FileStatus objects.  Used to quickly
   * sort them.
   */
  private static class FileStatusComp implements Comparator<FileStatus> {
    public int compare(FileStatus o1, FileStatus o2) {
        // Plain String order, so "seg10" sorts before "seg2" and the trigger count indexes into
        // that order.
        return o1.getPath().getName().compareTo(o2.getPath().getName());
    }
  }

  /**
   * Copies the files in the segments directory into the output directory.
   * 
   * @param fs is the filesystem used
   * @param segmentsDir is the input segments directory 
   * @param outDir is the directory where the files are copied to
   * @param contentsOnly set to true if we're copying individual files and
   * not directories themselves on input segments
   * @param onlyCopyDirs indicates if we should not copy the top level files
   * in the source directory (we only take directories)
   *  
   * @throws Exception for any IO problem.
   */
  private void processFiles(FileSystem fs, Path segmentsDir, Path outDir, boolean contentsOnly,
          boolean onlyCopyDirs) throws Exception
  {
      // The caller creates outDir before calling; this guards direct callers.
      if ( false == fs.exists(outDir) ) {
          throw new MetaTrackerException(String.format(
                  "Output directory '%s' does not exist.", outDir) );
      }
      
      FileStatus[] files = fs.listStatus( segmentsDir );
      for (FileStatus fileStatus : files ) {      
          if ( ! fileStatus.isDir() ) {                          
              // copy files only if we're told to do so
              if ( false == onlyCopyDirs ) {
                  // Only the top-level files are affected by onlyCopyDirs; files inside
                  // directories are always copied.
                  PathUtils.copyFile(fileStatus.getPath(), new Path(outDir, fileStatus.getPath().getName()));   
              }
          }
          
          else {
              if ( false == contentsOnly ) {
                  /* We're going to copy over the directory itself, not just the contents
                   * of the directory.
                   */
                  copyDirectory(fs, fileStatus.getPath(), outDir);
              }
              else {
                  // Flattens one level: the children of each directory go straight into outDir
                  // without the directory's own name.
                  for ( FileStatus childStatus : fs.listStatus(fileStatus.getPath()) ) {        
                      copyDirectory(fs, childStatus.getPath(), outDir);
                  }
              }
          } // else it is a directory
      } // end for every file in the input directory (may be directories or files)
  }
  
  /**
   * Copy all the files given by the target of "inFile" to the "outputParentDir".
   * This calls itself recursively for files contained inside directories.
   * 
   * @param fs is the filesystem to use
   * @param inFile is the name of the input file to copy to the output
   * @param outputParentDir is the parent directory that contains this value
   * @return the number of files copied 
   * @throws IOException for any IO errors.
   */
  private int copyDirectory(FileSystem fs, 
		  Path inFile, 
          Path outputParentDir) throws IOException 
  {
      
      // The parent is created on demand; if that fails, nothing is copied and 0 is returned.
      if ( false == fs.exists(outputParentDir) ) {
    	  if ( false == fs.mkdirs(outputParentDir) ) {
    		  System.err.println("Could not create the output directory " + outputParentDir);
    		  return 0;
    	  }
      }
      
      // A plain file is copied byte for byte, replacing any file of the same name, and counts as
      // one.
      if ( false == fs.getFileStatus(inFile).isDir() ) {

          String filename = inFile.getName();
          Path outFile = new Path(outputParentDir, filename);
          
          FSDataInputStream fis = fs.open(inFile);
          FSDataOutputStream fos = fs.create(outFile);
          
          byte[] buffer = new byte[4096];
          int bytesRead=0;
          // read returns -1 at end of stream; every chunk in between is written out in full.
          while( (bytesRead=fis.read(buffer)) != -1 )
              fos.write(buffer, 0, bytesRead);
          fos.close();
          fis.close();
          
          return 1;
      }
      else {
    	  
          if ( fs.getFileStatus(inFile).isDir() ) {
              Path outputDir = new Path(outputParentDir, inFile.getName());
              
              if ( false == fs.mkdirs(outputDir) ) {
            	  System.err.println("Could not create the output directory " + outputDir);
            	  return 0;
              }
            
              // Only files are counted, so a tree of empty directories returns 0.
              int count = 0;
              FileStatus[] files = fs.listStatus( inFile );
              
              for (FileStatus fileStatus : files ) {
                  int howMany = copyDirectory(fs, fileStatus.getPath(), outputDir);
                  count += howMany;
              }
              
              return count;
          }
    	  
      }

      return 0;
  }
}
