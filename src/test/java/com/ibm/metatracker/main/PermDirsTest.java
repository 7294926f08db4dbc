/*
 * Pre-seeds the permanent dirs rep and mer with old.txt. It then runs a graph in which stub w,
 * which sleeps 1.5 s, writes to rep (replace) and mer (merge), while stub r, which also sleeps 1.5
 * s and has a once trigger with allow_inputs, reads rep as a permanent source. While the graph
 * runs, the test counts RUNNING instances every 200 ms and fails if both jobs run at once.
 * Afterwards it checks that rep lost old.txt, that mer kept it, and that the graph log shows rep's
 * path as r's input.
 */
package com.ibm.metatracker.main;

import com.ibm.metatracker.job.JobInstance;
import com.ibm.metatracker.job.JobState;
import com.ibm.metatracker.util.JSONUtils;
import com.ibm.metatracker.util.StateStoreTest;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;

import org.apache.hadoop.fs.Path;
import org.junit.Assert;
import org.junit.Test;

/**
 * A job writes two permanent directories, one replaced and one merged, while another reads the
 * replaced one as a permanent source; the locks keep the two from running together.
 */
public class PermDirsTest extends StateStoreTest {

  /**
   * Written with single quotes, then turned into JSON by replacing them with double quotes.
   */
  static final String GRAPH = ("{'name':'perm','jobs':["
      + "{'job_id':'w','job_type':'stub','input_dirs':[],'output_dirs':['out'],'variables':{'stub_sleep_ms':1500},'trigger':{'type':'once','params':{}}},"
      + "{'job_id':'r','job_type':'stub','input_dirs':['in'],'output_dirs':[],'variables':{'stub_sleep_ms':1500},'trigger':{'type':'once','params':{'allow_inputs':true}}}],"
      + "'links':[{'source':{'type':'temporary','job':'w','dir':'out'},'dest':[{'type':'permanent','path':'rep','policy':'replace'},{'type':'permanent','path':'mer','policy':'merge'}]},"
      + "{'source':{'type':'permanent','path':'rep'},'dest':[{'type':'temporary','job':'r','dir':'in'}]}]}").replace('\'', '"');

  @Test
  public void permanentDirsAreReplacedOrMergedUnderLocks() throws Exception {
    startTest();
    MetaTracker mt = makeMetaTracker();
    File perm = new File(getCurPermRoot().toUri().getPath());
    for (String d : new String[] { "rep", "mer" }) {
      new File(perm, d).mkdirs();
      new File(perm, d + "/old.txt").createNewFile();
    }
    mt.start();
    String id = mt.addGraph(JSONUtils.parseJSONString(GRAPH));
    // Polls at most 150 × 200 ms = 30 s.
    for (int i = 0; i < 150; i++) {
      Collection<JobInstance> live = mt.getGraphStatus(id).getRunningJobInfo();
      int running = 0;
      // getRunningJobInfo can return null; that counts as nothing running.
      if (null != live) {
        for (JobInstance ji : live) {
          if (JobState.RUNNING == ji.getStatus().getState()) running++;
        }
      }
      Assert.assertTrue("reader and writer ran together", running < 2);
      if (JobGraphState.SUCCEEDED == mt.getGraphStatus(id).getState()) break;
      Thread.sleep(200);
    }
    Assert.assertEquals(JobGraphState.SUCCEEDED, mt.getGraphStatus(id).getState());
    mt.shutdown();

    Assert.assertTrue(new File(perm, "rep").isDirectory());
    // Replace dropped the old contents of rep.
    Assert.assertFalse(new File(perm, "rep/old.txt").exists());
    // Merge kept the file already in mer.
    Assert.assertTrue(new File(perm, "mer/old.txt").exists());
    // The graph's collected log is "<graph id>.log" under the collected-logs root.
    String log = new String(Files.readAllBytes(new File(new Path(getCurCollectedLogsRoot(), id + ".log").toUri().getPath()).toPath()));
    // r's input_dirs maps "in" to the permanent rep path itself.
    Assert.assertTrue(log.contains("input_dirs={\"in\": \"" + new Path(getCurPermRoot(), "rep")));
  }
}
