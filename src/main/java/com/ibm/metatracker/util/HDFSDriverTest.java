/*
 * A JUnit test built on the distributed-filesystem harness of its superclass. dfsTest calls
 * startTest to prepare its per-test output directory, checks that both filesystems and that
 * directory exist, fills the directory with fake segment directories of ten randomly sized files
 * each, and prints recursive listings before and after. tearDown replaces the superclass version
 * and only closes the cached filesystems; main runs the same sequence outside JUnit.
 */
package com.ibm.metatracker.util;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSTestUtil;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Boilerplate for constructing fully distributed unit tests using the provided mini cluster.
 */
public class HDFSDriverTest extends HDFSMetaTrackerTest {

    public static final String HDFS_ROOT_PATH = "/metatracker";
    public static final String LOCAL_TEST_DIR = ".";

    public static final File INPUTS_DIR = new File("testdata/jaqlHdfsFlowTests");
        public static final File FLOW_CONFIG_FILE = new File(INPUTS_DIR, "jaqlHdfsFlow.json");
        public static final File JAQL_HOME = new File("lib/Jaql-0.5");
        public final String ENCODING = "UTF-8";


    public HDFSDriverTest() throws Exception {
    }


    public @Before void setUp() throws Exception {
    }

    /**
     * Unseeded, so the fake file sizes differ from run to run.
     */
    static final Random generator = new Random();

    public @Test void dfsTest() throws Exception {
        // startTest reads its caller's method name from the stack, so it must be called directly
        // from here; the output directory then ends in "dfsTest".
        startTest();

        Assert.assertNotNull(getLocalFileSystem());
        Assert.assertNotNull(getWorkFileSystem());

        Path testPath = getCurOutputDir();

        System.err.println("**** Starting Point.");
        System.err.println("**** ls -R " + testPath);
        System.err.println(lsr(testPath));

        Assert.assertTrue("Test harness did not create " + getCurOutputDir(), FSUtils.exists(testPath));

        System.err.println("**** Creating fake segments.");
        createFakeSegements(2, testPath, getWorkFileSystem());

        System.err.println("**** ls -R " + testPath);
        System.err.println(lsr(testPath));

        endTest();
    }


    private void createFakeSegements(int howMany, Path directory, FileSystem fs) throws IOException {
        for (int i = 0; i < howMany; i++) {
            // Segment directories are named after the current time.
            String filename = String.format("seg%d", System.currentTimeMillis());
            Path fakeSegmentDir = new Path(directory, filename);
            fs.mkdirs(fakeSegmentDir);
            createFakeDocuments(10, fakeSegmentDir, fs);
        }

    }


    /**
     * Replaces the superclass body, so the Derby shutdown and System.gc call there do not run for
     * this class.
     */
    @Override
    public void tearDown() throws Exception {
        try {
            FileSystemFactory.INSTANCE.closeAll();
        }
        catch (IOException e) {
            System.err.println("Could not close the filesystems properly.");
            e.printStackTrace();
        }
    }


    private static final String FAKE_FILENAME_PREFIX = "fakeDocument_";

    private void createFakeDocuments(int howMany, Path directory, FileSystem fs) throws IOException {
        for (int i = 0; i < howMany; i++) {
            // Zero-padded to three digits, e.g. i = 7 gives "fakeDocument_007", so the names sort
            // in creation order.
            String seq = String.format("%03d", i);
            Path fakeDoc = new Path(directory, FAKE_FILENAME_PREFIX + seq);
            // Each file gets 0 to 4095 bytes, replication factor 1 and random contents from seed
            // 0.
            DFSTestUtil.createFile(fs, fakeDoc, generator.nextInt(4096), (short) 1, 0);
        }
    }


    /**
     * Same order JUnit would use: construct, setUp, the test, then tearDown.
     */
    public static void main(String[] args) throws Exception {
        HDFSDriverTest test = new HDFSDriverTest();
        test.setUp();
        test.dfsTest();
        test.tearDown();
    }
}
