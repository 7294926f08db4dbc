/*
 * Starts one tracker, submits seven small graphs, one per trigger type or option, and lets them
 * run together. A polling loop samples the maxlive graph's running instances and records when the
 * cron graph succeeds. Every graph but disabled is then waited to its end state, and instance
 * counts are read from the collected logs. Finally the graph logs are searched for the trigger
 * variables handed to the instances.
 */
package com.ibm.metatracker.trigger;

import com.ibm.metatracker.job.JobInstance;
import com.ibm.metatracker.main.JobGraphState;
import com.ibm.metatracker.main.MetaTracker;
import com.ibm.metatracker.main.MetaTrackerConstants;
import com.ibm.metatracker.util.JSONUtils;
import com.ibm.metatracker.util.StateStoreTest;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.junit.Assert;
import org.junit.Test;

/**
 * One graph per trigger type, run side by side through MetaTracker: each ends SUCCEEDED with the
 * number of instances its parameters call for, and hands its instances the trigger variables.
 */
public class TriggerTypesTest extends StateStoreTest {

  static String job(String id, String in, String out, String vars, String trigger) {
    // Builds one job in single-quote JSON; graph swaps the quotes once the whole text is
    // assembled.
    return "{'job_id':'" + id + "','job_type':'stub','input_dirs':[" + in + "],'output_dirs':[" + out
        + "],'variables':{" + vars + "},'trigger':" + trigger + "}";
  }

  static String graph(String name, String jobs, String links) {
    return ("{'name':'" + name + "','jobs':[" + jobs + "],'links':[" + links + "]}").replace('\'', '"');
  }

  static final String PERIODIC_2 = "{'type':'periodic','params':{'start_time':'now','interval_sec':1,'num_iterations':'2'}}";
  static final String FEED = "{'source':{'type':'temporary','job':'p','dir':'out'},'dest':[{'type':'temporary','job':'d','dir':'in'}]}";

  /** Distinct job instances of a graph, from the log directories collected for them. */
  int instances(String graphID, String jobName) throws Exception {
    Set<String> ids = new HashSet<String>();
    for (FileStatus st : localFS.listStatus(new Path(getCurCollectedLogsRoot(), graphID))) {
      String name = st.getPath().getName();
      // Several entries of one instance share the name up to the last dot. Stripping that suffix
      // and collecting the names in a set counts each instance once.
      if (name.startsWith(jobName + ".")) ids.add(name.substring(0, name.lastIndexOf('.')));
    }
    return ids.size();
  }

  String graphLog(String graphID) throws Exception {
    return new String(Files.readAllBytes(new File(new Path(getCurCollectedLogsRoot(), graphID + ".log").toUri().getPath()).toPath()));
  }

  @Test
  public void everyTriggerTypeStartsItsInstances() throws Exception {
    startTest();
    MetaTracker mt = makeMetaTracker();
    mt.start();
    long submitted = System.currentTimeMillis();
    Map<String, String> ids = new LinkedHashMap<String, String>();
    // Each row holds a name, its jobs and an optional link. The data and coalescing rows pair a
    // producer p, run twice by PERIODIC_2, with a consumer d fed through FEED.
    String[][] graphs = {
      {"once", job("a", "", "", "", "{'type':'once','params':{'start_time':'+1'}}")},
      {"periodic", job("a", "", "", "", "{'type':'periodic','params':{'start_time':'now','interval_sec':1,'num_iterations':'3'}}")},
      {"cron", job("a", "", "", "", "{'type':'cron','params':{'schedule':'* * * * *','num_iterations':'1'}}")},
      {"data", job("p", "", "'out'", "", PERIODIC_2) + "," + job("d", "'in'", "", "", "{'type':'data','params':{}}"), FEED},
      {"coalescing", job("p", "", "'out'", "", PERIODIC_2) + ","
          + job("d", "'in'", "", "", "{'type':'coalescing','params':{'min_input_count':[{'dir':'in','count':2}]}}"), FEED},
      {"maxlive", job("a", "", "", "'stub_sleep_ms':1000",
          "{'type':'periodic','params':{'start_time':'now','interval_sec':0,'num_iterations':'2','max_live_instances':1}}")},
      {"disabled", job("a", "", "", "", "{'type':'once','params':{'start_disabled':true}}")},
    };
    for (String[] g : graphs) {
      ids.put(g[0], mt.addGraph(JSONUtils.parseJSONString(graph(g[0], g[1], g.length > 2 ? g[2] : ""))));
    }

    int maxLive = 0;
    long cronDone = 0;
    // Runs at most 90 one-second rounds and ends early once the cron graph has succeeded. That
    // moment later bounds the cron instance's triggered time.
    for (int i = 0; i < 90 && cronDone == 0; i++) {
      Thread.sleep(1000);
      Collection<JobInstance> live = mt.getGraphStatus(ids.get("maxlive")).getRunningJobInfo();
      // Sampled once a second, so maxLive is the largest count seen at those moments.
      if (null != live) maxLive = Math.max(maxLive, live.size());
      if (JobGraphState.SUCCEEDED == mt.getGraphStatus(ids.get("cron")).getState()) cronDone = System.currentTimeMillis();
    }
    for (String name : ids.keySet()) {
      boolean disabled = "disabled".equals(name);
      // The disabled graph stays RUNNING, and finalState keeps polling while a graph is RUNNING.
      // Its state is therefore read once instead.
      Assert.assertEquals(name, disabled ? JobGraphState.RUNNING : JobGraphState.SUCCEEDED,
          disabled ? mt.getGraphStatus(ids.get(name)).getState() : finalState(mt, ids.get(name)));
    }
    mt.shutdown();

    Assert.assertEquals(1, instances(ids.get("once"), "a"));
    Assert.assertEquals(3, instances(ids.get("periodic"), "a"));
    Assert.assertEquals(1, instances(ids.get("cron"), "a"));
    // The data trigger starts one d per output of p, two in all. The coalescing trigger waits
    // until in holds two inputs and runs once on both.
    Assert.assertEquals(2, instances(ids.get("data"), "d"));
    Assert.assertEquals(1, instances(ids.get("coalescing"), "d"));
    // With interval 0 and 1000 ms sleeps, max_live_instances 1 holds the second instance back
    // until the first ends.
    Assert.assertEquals(2, instances(ids.get("maxlive"), "a"));
    Assert.assertEquals(1, maxLive);
    Assert.assertFalse(localFS.exists(new Path(getCurCollectedLogsRoot(), ids.get("disabled"))));

    // trigger_count 2 together with a prev_triggered_time shows the variables handed to the second
    // periodic instance.
    Assert.assertTrue(graphLog(ids.get("periodic")).matches(
        "(?s).*job_variables=\\{\"prev_triggered_time\": \"[-0-9: ]+\", \"trigger_count\": \"2\", \"triggered_time\": .*"));
    // The cron instance is handed the time it was triggered: after the graph was submitted, and
    // not a slot still to come.
    Matcher m = Pattern.compile("\"triggered_time\": \"([-0-9: ]+)\"").matcher(graphLog(ids.get("cron")));
    Assert.assertTrue(m.find());
    long triggered = MetaTrackerConstants.DATE_FORMAT.parse(m.group(1)).getTime();
    Assert.assertTrue(m.group(1), triggered > submitted && triggered <= cronDone);
  }
}
