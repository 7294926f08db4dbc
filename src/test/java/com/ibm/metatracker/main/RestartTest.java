package com.ibm.metatracker.main;

import com.ibm.metatracker.util.JSONUtils;
import com.ibm.metatracker.util.StateStoreTest;

import java.io.File;
import java.nio.file.Files;

import org.apache.derby.jdbc.EmbeddedDataSource;
import org.apache.hadoop.fs.Path;
import org.junit.Assert;
import org.junit.Test;

/**
 * A periodic graph stopped between iterations goes on after the scheduler is started again on the
 * same state store, here through a Derby EmbeddedDataSource; shutdown() cancels running graphs. A
 * graph whose start was canceled is still canceled after a restart.
 */
public class RestartTest extends StateStoreTest {

  static String periodic(String name, String iterations, int interval) {
    return ("{'name':'" + name + "','jobs':[{'job_id':'a','job_type':'stub','input_dirs':[],'output_dirs':[],"
        + "'variables':{'x':1},'trigger':{'type':'periodic','params':{'start_time':'now','interval_sec':" + interval
        + ",'num_iterations':'" + iterations + "'}}}],'links':[]}").replace('\'', '"');
  }

  @Test
  public void graphsSurviveARestart() throws Exception {
    startTest();
    MetaTracker mt = makeMetaTracker();
    mt.start();
    String id = mt.addGraph(JSONUtils.parseJSONString(periodic("per", "3", 4)));
    String forever = mt.addGraph(JSONUtils.parseJSONString(periodic("forever", "infinity", 1000)));
    Thread.sleep(2500);
    Assert.assertEquals(JobGraphState.RUNNING, mt.getGraphStatus(id).getState());
    mt.stop();

    // Between the two runs, with no scheduler, a variable change is stored as pending.
    EmbeddedDataSource ds = new EmbeddedDataSource();
    ds.setDatabaseName(new File(getCurDBRoot().toUri().getPath(), "MetaTrackerState").getPath());
    MetaTracker idle = new MetaTracker(ds);
    idle.changeJobVariable(id, "a", "x", "2");
    idle.__getStateMgr().shutdown();

    MetaTracker mt2 = new MetaTracker(ds);
    mt2.start();
    for (int i = 0; i < 30 && JobGraphState.RUNNING == mt2.getGraphStatus(id).getState(); i++) {
      Thread.sleep(1000);
    }
    Assert.assertEquals(JobGraphState.SUCCEEDED, mt2.getGraphStatus(id).getState());
    Assert.assertEquals(JobGraphState.RUNNING, mt2.getGraphStatus(forever).getState());
    mt2.shutdown();
    Assert.assertEquals(JobGraphState.CANCELED, new MetaTracker(ds).getGraphStatus(forever).getState());

    String log = new String(Files.readAllBytes(new File(new Path(getCurCollectedLogsRoot(), id + ".log").toUri().getPath()).toPath()));
    Assert.assertTrue(log.contains("\"trigger_count\": \"2\""));
    Assert.assertTrue(log.contains("\"x\": 2"));
  }

  @Test
  public void canceledStartStaysCanceled() throws Exception {
    startTest();
    MetaTracker first = makeMetaTracker();
    first.start();
    first.createVersionedStore("s", VersionedStoreType.LUCENE);
    first.stop();
    File db = new File(getCurDBRoot().toUri().getPath());
    MetaTracker mt = new MetaTracker(db);
    String id = mt.addGraph(JSONUtils.parseJSONString(("{'name':'boot','jobs':[{'job_id':'a','job_type':'stub','input_dirs':[],"
        + "'output_dirs':[],'versioned_stores':{'store':{'type':'lucene','read_only':true}},'variables':{},"
        + "'trigger':{'type':'once','params':{}}}],'links':[],'version_links':[{'source':{'type':'bootstrap','store_name':'s'},"
        + "'dest':[{'type':'version','job':'a','name':'store'}]}]}").replace('\'', '"')));
    // The store is dropped before the scheduler starts the graph, so the start is canceled.
    mt.dropVersionedStore("s");
    mt.start();
    Assert.assertEquals(JobGraphState.CANCELED, finalState(mt, id));
    mt.stop();
    Assert.assertEquals(JobGraphState.CANCELED, new MetaTracker(db).getGraphStatus(id).getState());
  }
}
