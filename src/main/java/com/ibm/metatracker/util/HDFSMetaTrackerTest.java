/*
 * Adapts the MetaTrackerTest harness so working data goes to an HDFS filesystem from
 * FileSystemFactory, while expected results and a per-test local output directory stay on the
 * local filesystem. createWorkingFileSystem sets fsRootDir and mtWorkFileSystem; setHarnessPaths
 * builds the harness output directory from fsRootDir, so it needs createWorkingFileSystem to have
 * run first. startTest then derives the per-test directories from the calling method's name and
 * recreates them empty, and tearDown shuts down the embedded Derby database and closes the cached
 * filesystems.
 */
package com.ibm.metatracker.util;

import java.io.IOException;
import java.net.URI;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.After;

public class HDFSMetaTrackerTest extends MetaTrackerTest {
    protected FileSystem mtWorkFileSystem;

    /*
     * testCaseRootDir is used to scope the actual and expected output dirs
     * for different test cases.
     */
    protected Path testCaseRootDir = null;
    protected Path curLocalOutputDir = null;
    protected Path fsRootDir;

    public HDFSMetaTrackerTest() throws Exception {
        // Uses the inherited localFS, so the superclass constructor must already have set it; this
        // qualified working directory anchors the local paths built in startTest.
        testCaseRootDir = localFS.makeQualified(new Path("."));
    }

    /**
     * Create and set the distributed filesystem.
     * @return
     */
    @Override
    protected FileSystem createWorkingFileSystem() throws Exception {
        FileSystem miniClusterFS = FileSystemFactory.INSTANCE.getFileSystemFor(URI.create("hdfs:///"));
        // A relative path, so it resolves against the cluster filesystem's working directory.
        fsRootDir = miniClusterFS.makeQualified(new Path("metatracker"));
        mtWorkFileSystem = miniClusterFS;

        // Swaps the inherited localFS for the factory's local instance.
        localFS = FileSystemFactory.INSTANCE.getFileSystemFor(URI.create("file:///"));

        return miniClusterFS;
    }


    @Override
    protected void setHarnessPaths(FileSystem fs, String harnessName) throws Exception {
        Path outputDir = new Path(fsRootDir, "regression/actual");
        // Uses the curHarnessName field, not the harnessName parameter.
        Path harnessOutputPath = new Path(outputDir, curHarnessName);
        harnessOutputDir = fs.makeQualified(harnessOutputPath);
        if (false == fs.exists(harnessOutputPath)) {
            fs.mkdirs(harnessOutputPath);
        }

        URI localFSUri = URI.create("file:///");
        FileSystem localFS = FileSystemFactory.INSTANCE.getFileSystemFor(localFSUri);
        Path harnessExpectedPath = new Path("regression/expected", curHarnessName);
        // Qualified against the local filesystem, so expected results are read from the local
        // working directory.
        harnessExpectedDir = localFS.makeQualified(harnessExpectedPath);
    }


    @Override
    protected void startTest() throws Exception {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // stack[0] is startTest itself and stack[1] its caller, so a test method named dfsTest
        // gives curPrefix "dfsTest" and curOutputDir harnessOutputDir/dfsTest.
        String callingMethodName = stack[1].getMethodName();

        log.info(String.format("Starting test case %s.%s()\n",
                this.getClass().getName(), callingMethodName));

        curPrefix = callingMethodName;
        curOutputDir = new Path(harnessOutputDir, curPrefix);

        // Name database dirs so they're easy to read.
        curdbRootDir = new Path(harnessOutputDir, curPrefix);

        // Relative paths of the local output and expected dirs.
        Path relOutputPath = new Path("regression/actual");
        Path testCaseOutputPath = new Path(relOutputPath, curHarnessName);
        Path relCurOutputDir = new Path(testCaseOutputPath, curPrefix);
        Path relExpectedPath = new Path("regression/expected");
        Path testCaseExpectedPath = new Path(relExpectedPath, curHarnessName);
        Path relCurExpectedDir = new Path(testCaseExpectedPath, curPrefix);

        // With harness H and test dfsTest these give ./regression/expected/H/dfsTest and
        // ./regression/actual/H/dfsTest under the local working directory.
        curExpectedDir = new Path(testCaseRootDir, relCurExpectedDir.toString());
        curLocalOutputDir = new Path(testCaseRootDir, relCurOutputDir.toString());

        // The embedded database lives in the local output dir.
        curdbRootDir = curLocalOutputDir;

        cleanOutputDir();

        if (FSUtils.exists(curLocalOutputDir)) {
            FSUtils.delete(curLocalOutputDir, true);
        }
        // The local output directory is always recreated empty, so nothing from an earlier run of
        // the same test survives.
        FSUtils.mkdirs(curLocalOutputDir);

        if (FSUtils.exists(curdbRootDir)) {
            FSUtils.delete(curdbRootDir, true);
        }
        FSUtils.mkdirs(curdbRootDir);

        startTestHook();
    }


    protected FileSystem getWorkFileSystem() {
        return mtWorkFileSystem;
    }


    @Override
    public Path getCurWorkingRoot() {
        // Lives under curLocalOutputDir, so startTest's wipe clears it too.
        Path ret = new Path(curLocalOutputDir, "workingDirs");
        return ret;
    }


    @Override
    public Path getCurCollectedLogsRoot() {
        Path ret = new Path(curLocalOutputDir, "logs");
        return ret;
    }


    public @After void tearDown() throws Exception {

        try {
            // Derby reports a successful shutdown of all databases by throwing SQLException, so
            // the empty catch is expected.
            DriverManager.getConnection("jdbc:derby:;shutdown=true");
        } catch (SQLException e) {
        }

        try {
            FileSystemFactory.INSTANCE.closeAll();
        }
        catch (IOException e) {
            System.err.println("Could not close the filesystems properly.");
            e.printStackTrace();
        }

        System.gc();
    }
}
