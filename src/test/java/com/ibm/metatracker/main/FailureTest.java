/*
 * Runs failing stub graphs under different restart limits and failure policies, then inspects the
 * crash dumps they leave. graph() builds a producer p that feeds a job f, which fails
 * stub_num_failures times. The first test waits for the graphs to settle and counts dumps per
 * graph by the name in each dump's header. It then re-runs one dump through RepeatFailedJob with
 * System.err captured. The second test kills the child process of a long-sleeping job once it has
 * begun logging.
 */
package com.ibm.metatracker.main;

import com.ibm.metatracker.api.RepeatFailedJob;
import com.ibm.metatracker.statemgr.StateMgrConstants;
import com.ibm.metatracker.util.JSONUtils;
import com.ibm.metatracker.util.StateStoreTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.Assert;
import org.junit.Test;

/**
 * Failing stub jobs: restarts up to max_restarts, then FAILED or PAUSED by policy; every failed run
 * leaves a crash dump that RepeatFailedJob runs again.
 */
public class FailureTest extends StateStoreTest {

  /**
   * Single quotes are turned into double quotes afterwards, so no argument may hold a quote. For
   * example, graph("recover", 2, 2, "fail") allows three runs of f, which fails twice and succeeds
   * on the third.
   */
  static String graph(String name, int maxRestarts, int failures, String policy) {
    return ("{'name':'" + name + "','jobs':["
        + "{'job_id':'p','job_type':'stub','input_dirs':[],'output_dirs':['out'],'variables':{},'trigger':{'type':'once','params':{}}},"
        + "{'job_id':'f','job_type':'stub','input_dirs':['in'],'output_dirs':['out'],'max_restarts':" + maxRestarts
        + ",'failure_handling_policy':'" + policy + "','variables':{'stub_num_failures':" + failures
        + "},'trigger':{'type':'data','params':{}}}],"
        + "'links':[{'source':{'type':'temporary','job':'p','dir':'out'},'dest':[{'type':'temporary','job':'f','dir':'in'}]},"
        + "{'source':{'type':'temporary','job':'f','dir':'out'},'dest':[{'type':'permanent','path':'" + name + "','policy':'replace'}]}]}")
        .replace('\'', '"');
  }

  @Test
  public void failedJobsRestartThenFailOrPause() throws Exception {
    startTest();
    MetaTracker mt = makeMetaTracker();
    mt.start();
    // fail: 1 restart against 5 failures gives two failed runs and FAILED. pause: 0 restarts gives
    // one run, then PAUSED. recover: two failed runs, then success.
    String fail = mt.addGraph(JSONUtils.parseJSONString(graph("fail", 1, 5, "fail")));
    String pause = mt.addGraph(JSONUtils.parseJSONString(graph("pause", 0, 5, "pause")));
    String recover = mt.addGraph(JSONUtils.parseJSONString(graph("recover", 2, 2, "fail")));
    // Waits up to 60 × 1 s, but only on fail and recover; pause is checked once after the loop.
    for (int i = 0; i < 60; i++) {
      Thread.sleep(1000);
      if (mt.getGraphStatus(fail).getState() == JobGraphState.FAILED
          && mt.getGraphStatus(recover).getState() == JobGraphState.SUCCEEDED) break;
    }
    Assert.assertEquals(JobGraphState.FAILED, mt.getGraphStatus(fail).getState());
    Assert.assertEquals(JobGraphState.PAUSED, mt.getGraphStatus(pause).getState());
    Assert.assertEquals(JobGraphState.SUCCEEDED, mt.getGraphStatus(recover).getState());
    mt.shutdown();

    // One dump per failed run, laid out as the dump header says.
    Map<String, Integer> dumps = new HashMap<String, Integer>();
    File failDump = null;
    // Each subdirectory of the crash dump root holds one failed run.
    for (File dump : new File(getCurCrashDumpRoot().toUri().getPath()).listFiles()) {
      String conf = new String(Files.readAllBytes(new File(dump, StateMgrConstants.CRASH_DUMP_JSON_FILE_NAME).toPath()));
      // The dump config opens with a "// " header naming the runner script and must still parse as
      // JSON below.
      Assert.assertTrue(conf, conf.startsWith("// ") && conf.contains(StateMgrConstants.CRASH_DUMP_RUNNER_SCRIPT));
      JSONUtils.parseJSONString(conf);
      Assert.assertTrue(new File(dump, StateMgrConstants.CRASH_DUMP_INPUT_ROOT_NAME + "/in").isDirectory());
      Assert.assertTrue(new File(dump, StateMgrConstants.CRASH_DUMP_ACTUAL_WORKING_DIR_NAME).isDirectory());
      Assert.assertTrue(new File(dump, StateMgrConstants.CRASH_DUMP_ACTUAL_OUTPUT_ROOT_NAME + "/out").isDirectory());
      // (?s) lets .* span lines. If the header pattern does not match, replaceAll returns the
      // whole config, which then becomes the key.
      String name = conf.replaceAll("(?s).*in job graph '(\\w+)'.*", "$1");
      dumps.put(name, dumps.containsKey(name) ? dumps.get(name) + 1 : 1);
      // The last fail dump seen is kept; both of that graph's dumps come from failed runs.
      if ("fail".equals(name)) failDump = dump;
    }
    Assert.assertEquals(Integer.valueOf(2), dumps.get("fail"));
    Assert.assertEquals(Integer.valueOf(1), dumps.get("pause"));
    Assert.assertEquals(Integer.valueOf(2), dumps.get("recover"));

    // Re-run the failed instance from its dump; it fails again and says so.
    PrintStream err = System.err;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    // Output is auto-flushed; the finally block restores stderr even if main throws.
    System.setErr(new PrintStream(captured, true));
    try {
      RepeatFailedJob.main(new String[] { failDump.getPath() });
    } finally {
      System.setErr(err);
    }
    Assert.assertTrue(captured.toString(), captured.toString().contains("Final job instance state is {State: FAILED}"));
  }

  @Test
  public void crashedChildFailsItsJob() throws Exception {
    startTest();
    MetaTracker mt = makeMetaTracker();
    mt.start();
    // A single stub job that sleeps 60 s with max_restarts 0, so killing it cannot lead to a
    // retry.
    String id = mt.addGraph(JSONUtils.parseJSONString(("{'name':'crash','jobs':[{'job_id':'c','job_type':'stub','input_dirs':[],"
        + "'output_dirs':[],'max_restarts':0,'variables':{'stub_sleep_ms':60000},'trigger':{'type':'once','params':{}}}],'links':[]}")
        .replace('\'', '"')));
    // Once the child has logged RUNNING, it is killed as a crash would end it.
    File log = null;
    // Waits at most 120 × 250 ms = 30 s for a non-empty log.json anywhere under the working root.
    for (int i = 0; i < 120 && (null == log || 0 == log.length()); i++) {
      Thread.sleep(250);
      try (Stream<java.nio.file.Path> files = Files.walk(new File(getCurWorkingRoot().toUri().getPath()).toPath())) {
        // Path.endsWith compares whole name elements, so only a file named exactly log.json
        // matches.
        log = files.filter(f -> f.endsWith("log.json")).map(java.nio.file.Path::toFile).findFirst().orElse(null);
      }
    }
    Assert.assertNotNull(log);
    // Forcibly ends every child process of this JVM, not only the job's.
    ProcessHandle.current().children().forEach(ProcessHandle::destroyForcibly);
    Assert.assertEquals(JobGraphState.FAILED, finalState(mt, id));
    mt.shutdown();
  }
}
