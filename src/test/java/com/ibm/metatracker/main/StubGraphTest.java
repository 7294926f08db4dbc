/*
 * Runs the two-stub GRAPH in two ways. First it runs to SUCCEEDED, and the test checks that the
 * permanent result dir exists. Then both jobs are made to sleep 60 s, and the test pauses the
 * graph and stops it. Each test starts its own MetaTracker and shuts it down at the end.
 */
package com.ibm.metatracker.main;

import com.ibm.metatracker.util.JSONUtils;
import com.ibm.metatracker.util.StateStoreTest;


import org.apache.hadoop.fs.Path;
import org.junit.Assert;
import org.junit.Test;

/**
 * A graph of two stub jobs: the first feeds the second through a temporary link, the second writes
 * a permanent directory.
 */
public class StubGraphTest extends StateStoreTest {

  /**
   * first runs once at start. second fires on data from first's out over a temporary link, and its
   * out replaces the permanent dir result.
   */
  public static final String GRAPH = "{ \"name\": \"twoStubs\",\n"
      + "  \"jobs\": [\n"
      + "    { \"job_id\": \"first\", \"job_type\": \"stub\", \"input_dirs\": [], \"output_dirs\": [\"out\"],\n"
      + "      \"variables\": {}, \"trigger\": { \"type\": \"once\", \"params\": { \"start_time\": \"now\" } } },\n"
      + "    { \"job_id\": \"second\", \"job_type\": \"stub\", \"input_dirs\": [\"in\"], \"output_dirs\": [\"out\"],\n"
      + "      \"variables\": {}, \"trigger\": { \"type\": \"data\", \"params\": {} } } ],\n"
      + "  \"links\": [\n"
      + "    { \"source\": { \"type\": \"temporary\", \"job\": \"first\", \"dir\": \"out\" },\n"
      + "      \"dest\": [ { \"type\": \"temporary\", \"job\": \"second\", \"dir\": \"in\" } ] },\n"
      + "    { \"source\": { \"type\": \"temporary\", \"job\": \"second\", \"dir\": \"out\" },\n"
      + "      \"dest\": [ { \"type\": \"permanent\", \"path\": \"result\", \"policy\": \"replace\" } ] } ] }";

  @Test
  public void twoStubsReachSucceeded() throws Exception {
    startTest();
    MetaTracker mt = makeMetaTracker();
    mt.start();
    String id = mt.addGraph(JSONUtils.parseJSONString(GRAPH));
    // Blocks until the graph completes, through the StateStoreTest helper.
    waitForGraphCompletion(mt, id);
    Assert.assertEquals(JobGraphState.SUCCEEDED, mt.getGraphStatus(id).getState());
    // result is resolved under this test's permanent root.
    Assert.assertTrue(localFS.exists(new Path(getCurPermRoot(), "result")));
    mt.shutdown();
  }

  @Test
  public void pausedGraphCanBeKilled() throws Exception {
    startTest();
    MetaTracker mt = makeMetaTracker();
    mt.start();
    // The replace hits both jobs' "variables": {}, so every job sleeps 60 s and the graph stays
    // alive long enough to pause it.
    String id = mt.addGraph(JSONUtils.parseJSONString(GRAPH.replace("\"variables\": {}", "\"variables\": { \"stub_sleep_ms\": 60000 }")));
    mt.pauseGraph(id, true);
    // Polls at most 60 × 250 ms = 15 s for PAUSED.
    for (int i = 0; i < 60 && JobGraphState.PAUSED != mt.getGraphStatus(id).getState(); i++) {
      Thread.sleep(250);
    }
    Assert.assertEquals(JobGraphState.PAUSED, mt.getGraphStatus(id).getState());
    mt.stopGraph(id);
    // Waits at most 15 s for the graph to leave PAUSED.
    for (int i = 0; i < 60 && JobGraphState.PAUSED == mt.getGraphStatus(id).getState(); i++) {
      Thread.sleep(250);
    }
    // A stopped paused graph must end CANCELED, not FAILED.
    Assert.assertEquals(JobGraphState.CANCELED, mt.getGraphStatus(id).getState());
    mt.shutdown();
  }
}
