package com.ibm.metatracker.util;

import com.ibm.metatracker.main.JobGraphState;
import com.ibm.metatracker.main.MetaTracker;
import com.ibm.metatracker.main.StubGraphTest;

import java.net.URI;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/**
 * Runs the HDFSDriverTest harness (dfsTest), and the stub graph of StubGraphTest with its output and
 * permanent roots on hdfs:/// (the in-process mini cluster). Job processes reach that cluster
 * through util.DefaultHadoopClient, hence HADOOP_HOME in the surefire configuration.
 */
public class HDFSRootsTest extends HDFSDriverTest {

  public HDFSRootsTest() throws Exception {
  }

  @After
  public void shutdownDerby() {
    try {
      DriverManager.getConnection("jdbc:derby:;shutdown=true");
    } catch (SQLException e) {
      // Derby reports a clean shutdown as an exception
    }
  }

  @Test
  public void stubGraphOnHdfsRoots() throws Exception {
    startTest();
    Properties roots = new Properties();
    roots.setProperty("metatracker.output.dir.root", "hdfs:///hdfsRootsTest/outputDirs");
    roots.setProperty("metatracker.perm.dir.root", "hdfs:///hdfsRootsTest/permanentDirs");
    MetaTracker mt = makeMetaTracker(roots);
    mt.start();
    String id = mt.addGraph(JSONUtils.parseJSONString(StubGraphTest.GRAPH));
    waitForGraphCompletion(mt, id);
    Assert.assertEquals(JobGraphState.SUCCEEDED, mt.getGraphStatus(id).getState());
    mt.shutdown();
    FileSystem hdfs = FileSystemFactory.INSTANCE.getFileSystemFor(URI.create("hdfs:///"));
    Assert.assertTrue(hdfs.exists(new Path("/hdfsRootsTest/permanentDirs/result")));
  }
}
