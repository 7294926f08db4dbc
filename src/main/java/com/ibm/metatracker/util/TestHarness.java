package com.ibm.metatracker.util;

import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.main.MetaTrackerConstants;
import com.ibm.metatracker.statemgr.DirMetaData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedList;

import junitx.framework.FileAssert;

import org.apache.commons.logging.Log;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.PropertyConfigurator;

/**
 * Basic test harness to enable testing with per-test-method directories for
 * out, logs, jobconf, etc.
 * 
 */

public class TestHarness
{

    // TODO: move logging configurations here so we can parameterize the appender settings and any other useful logging settings

    protected Log log;
	
    // Setup the MetaTracker output directories
    protected String curHarnessName = null;
    
    // Path to curHarnessName output directory (and metadata tracking directory).
    // subdir of "regression/actual" 
    protected Path harnessOutputDir = null;

    // Path to curHarnessName expected directory
    // subdir of "regression/expected"
    protected Path harnessExpectedDir = null;
    
    /**
     * This path is relative, so it resolves against the process working directory.
     */
    public static final String OUTPUT_DIR = "regression/actual";
    public static final String EXPECTED_DIR = "regression/expected";

    public static final int TRUNCATE_LEN_KCHAR = 100;    // size (in 1024 chars) output and expected files are truncated for comparison

    protected String curPrefix = null;
    // TODO: refactor curOutputDir to curTestOutputDir and curdbRootDir to harnessTestDbRootDir because they change when starting a new test
    protected Path curOutputDir = null;
    
    // Tracks the root directory of the MetaTracker database
    protected Path curdbRootDir = null;

    // Path to an "expected" output directory fragment for the current test
    // Subdir of "regression/expected"
    protected Path curExpectedDir = null;

    /*
     * Local filesystem for holding input files, job configs, etc.
     */
    protected FileSystem localFS = null;

    protected TestHarness() {
        curHarnessName = getClass().getSimpleName();

        // Configuring log4j here is not the way to do this in the long run, but in the short run there are a lot of
        // places that can load a log4j configuration and we want to ensure ours is loaded first here.
        File f = new File(MetaTrackerConstants.METATRACKER_LOG4J_FILE);
        if (f.exists()) {
            // Configure log4j if the configuration is found.  Otherwise, log a warning.
            PropertyConfigurator.configure(MetaTrackerConstants.METATRACKER_LOG4J_FILE);
            log = LoggerUtils.getMTTestLogger(curHarnessName);
            log.info("TestHarness read logging configuration from " + f.getAbsolutePath());
        }
        else {
            log = LoggerUtils.getMTTestLogger(curHarnessName);            
            log.warn("Could not find the MetaTracker log4j configuration file at " + f.getAbsolutePath());            
        }

        try {
            // The checked exception is wrapped as unchecked so subclass constructors need not
            // declare it; any failure aborts construction.
            setHarnessPaths(createWorkingFileSystem(), curHarnessName);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    protected FileSystem createWorkingFileSystem() throws Exception
    {
        URI localFSUri = URI.create("file:///");
        FileSystem localFS =  FileSystemFactory.INSTANCE.getFileSystemFor(localFSUri);
        // Kept in the field so getLocalFileSystem returns the same instance; subclasses overriding
        // this should do the same.
        this.localFS = localFS;
        return localFS;
    }

    protected void setHarnessPaths(FileSystem fs, String harnessName) throws Exception {
        // test outputs stuff here and local FS always lives in the current working directory

        // Set up harness' output dir, creating it if it does not exist
        Path harnessOutputPath = new Path(OUTPUT_DIR, curHarnessName);
        // Qualifying once fixes the directory against the working directory, and all per-test
        // paths are built under it.
        harnessOutputDir = fs.makeQualified(harnessOutputPath);
        if (false == fs.exists(harnessOutputPath)) {
            fs.mkdirs(harnessOutputPath);
        }

        // set up harness' expected dir, DO NOT MAKE DIR
        Path harnessExpectedPath = new Path(EXPECTED_DIR, curHarnessName);
        // The expected dir is never created; a missing one only fails later, in
        // compareAgainstExpected or truncateExpectedFiles.
        harnessExpectedDir = fs.makeQualified(harnessExpectedPath);
    }

    /**
     * Call this method at the beginning of each test
     * 
     */
    protected void startTest() throws Exception {

        // Determine which test called us!
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // Only a direct call from the test method gives the test's name; calling startTest through
        // a helper names the output directories after the helper.
        String callingMethodName = stack[1].getMethodName();   // frame 0 is this method, frame 1 is the invoking test method

        if (log.isInfoEnabled()) {
            log.info(String.format("Starting test case %s.%s()", this.getClass().getName(), callingMethodName));
        }
        
        // Set up test output environment
        curPrefix = callingMethodName;

        // contains test results for each test in each test harness...
        curOutputDir = new Path(harnessOutputDir, curPrefix);
        
        // The MetaTracker metadata database is in OUTPUT_DIR/$HARNESS_NAME/$CUR_TEST_METHOD_NAME/
        curdbRootDir = new Path(harnessOutputDir, curPrefix);
        
        curExpectedDir = new Path(harnessExpectedDir, curPrefix);

        // Each test case has its own MetaTracker metadata database
        cleanOutputDir();

        // The hook runs after the cleanup, so anything it writes into the output dir is kept for
        // the test.
        startTestHook();
	}
    
    
    /** 
     * Override this method to add your own test initialization.
     * @throws Exception 
     */
    protected void startTestHook() throws Exception {
    }
    
    /**
     * Call this method at the end of each test
     * 
     */
    protected final void endTest()
    {
        // curdbRootDir and curExpectedDir are not cleared and still point at the last test.
        curPrefix = null;
        curOutputDir = null;
        endTestHook();
    }
    
    /** 
     * Override this method to add your own test finalizers.
     */
    protected void endTestHook() {
        // default is no-op.
    }
    
    // TODO: can we support ability to run test meths with output to System.out rather than file?

    /**
     * Returns the name prefix of the current test (the calling test method name)
     * 
     */
    public String getCurPrefix() {
        return curPrefix;
    }

    public Path getCurOutputDir() {
        return curOutputDir;
    }

    protected Path getdbRootDir()
    {
        return curdbRootDir;
    }

    // -------------------------------------------------
    protected FileSystem getLocalFileSystem()
    {
        return localFS;
    }
    // -------------------------------------------------
	
    /**
     * Compares the contents of output files against expected files, for all files in a directory
     * 
     * @param truncate whether output files are truncated before comparison
     * @throws Exception 
     */
    public void compareAgainstExpected(boolean truncate) throws Exception {
    	
    	// Compare files
    	LinkedList<String> q = new LinkedList<String>();   // initialize a working queue with a directory fragment for the current test
    	File curExpectedDirFile = FSUtils.PathToFile(curExpectedDir);
        File[] expectedFiles = curExpectedDirFile.listFiles();

        // listFiles returns null when the path is missing or is not a directory.
        if (null == expectedFiles) {
        	throw new Exception("Expected dir " + curExpectedDir + " does not exist");
        }
    	
        for (File file : expectedFiles) {
            String name = file.getName();
            // Exclude hidden files (starting with ".")
            if (false == name.startsWith(".")) {
                q.add(file.getName());
            }
        }

    	// TODO: add support for directories to FSUtils	
    	File expectedDir = FSUtils.PathToFile(curExpectedDir);
    	// Only files that exist in the expected tree are checked; extra output files are ignored,
    	// and an empty expected dir passes.
    	while (q.size() > 0) {
    		String relPath = q.removeFirst();
    		File expectedFile = new File(expectedDir, relPath);

            if (expectedFile.isDirectory()) {
                File[] children = expectedFile.listFiles();
                
                for (File child : children) {
                    String name = child.getName();
                    // Exclude hidden files (starting with ".")
                    if (false == name.startsWith(".")) {
                        // Hidden entries are skipped at every level, not just the top one.
                        String childPath = relPath + File.separator + name;
                        q.add(childPath);
                    }
                }
            }
            else {
                // it's a file
                compareAgainstExpected(relPath, truncate);
            }
    	}
    }
    /* NOTE:  curExpectedDir must be set in startTest()! */

    /**
     * Truncates all of the files in the expected output directory to a size that is easily compared in diff and gitk!
     * 
     */
    public void truncateExpectedFiles() throws Exception {
        File[] expectedFiles = FSUtils.PathToFile(curExpectedDir).listFiles();
        if (null == expectedFiles) {
            throw new Exception("Expected dir " + curExpectedDir + " does not exist");
        }
        
        // Only top-level files are truncated; files in subdirectories keep their full length.
        for (File f: expectedFiles) {
            if (f.isFile())
                truncateFile(f);
        }
    }

    
    public void compareAgainstExpected(String filename, boolean truncate) throws IOException, Exception {
		File outputFile   = new File(FSUtils.PathToFile(curOutputDir), filename);
		File expectedFile = new File(FSUtils.PathToFile(curExpectedDir), filename);

		// If we're comparing against truncated expected files, then truncate the output file(s)
		// rather than trying to compare non-truncated output against truncated expected out.
		if (truncate) truncateFile(outputFile);

        if (log.isInfoEnabled())
            log.info(String.format("Comparing output file %s against expected output...", filename));

		FileAssert.assertEquals(expectedFile, outputFile);  // junit assertEquals!
    }



    /** 
     * Utility method used to generate a Map containing one DirMetaData Object, used by several tests
     */
    protected static HashMap<String, DirMetaData> makeDirSet(String dirName, Path path) throws MetaTrackerException {
        HashMap<String, DirMetaData> ret = new HashMap<String, DirMetaData>(); 
        // The map always holds exactly one entry, keyed by dirName.
        ret.put(dirName, DirMetaData.makeDummy(path));
        return ret;
    }
    
    /**
     * Deletes any old output and creates the output "dir"
     * 
     * @throws Exception
     */
    protected void cleanOutputDir() throws Exception
    {
        // The delete is recursive, so every test starts with an empty output dir; curOutputDir
        // must already be set by startTest.
        if (FSUtils.exists(curOutputDir)) {
            FSUtils.delete(curOutputDir, true);
        }
        FSUtils.mkdirs(curOutputDir);
    }
    

    /**
     * Truncates a file to TRUNCATE_LEN_KCHAR number of 1024 char chunks
     * 
     * @param origFile
     * @throws IOException
     */
    private static void truncateFile(File origFile) throws IOException {
        
        // Limits are counted in chars, not bytes: 100 * 1024 gives a 102400-char buffer, so a
        // multi-byte UTF-8 file can be longer than 102400 bytes on disk.
        char[] buf = new char[TRUNCATE_LEN_KCHAR * 1024];  // 100 * 1024 char buffer
        InputStreamReader in = new InputStreamReader(new FileInputStream(origFile), "UTF-8");
        int nread = in.read(buf);
        in.close();
        
        // We don't want to write the file back if the read was smaller than the truncation length;
        // in that case the input file was smaller than the truncation length and is left unchanged.
        if (nread < buf.length) return;
        
        OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(origFile), "UTF-8");
        // The whole buffer is written, so a file that is rewritten ends up exactly
        // TRUNCATE_LEN_KCHAR * 1024 chars long.
        out.write(buf);
        out.close();
    }
}
