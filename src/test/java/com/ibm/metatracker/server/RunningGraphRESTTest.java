/*
 * Calls RESTAPI methods in-process on a MetaTracker from the test harness, through a
 * ServletContext proxy that hands out that tracker. Each test starts a one-job graph with
 * startGraph and acts on it through the API. It then checks the JSON replies or the collected
 * logs, where waitForInstances counts finished instances. After each test the tracker is shut down
 * and then Derby, so the next test opens its own state store.
 */
package com.ibm.metatracker.server;

import com.ibm.jaql.json.type.JsonRecord;
import com.ibm.jaql.json.type.JsonString;
import com.ibm.metatracker.main.MetaTracker;
import com.ibm.metatracker.util.FSUtils;
import com.ibm.metatracker.util.JSONUtils;
import com.ibm.metatracker.util.MetaTrackerTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletContext;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.wink.common.internal.MultivaluedMapImpl;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/**
 * Jobs users run against a running graph through the REST API (RESTAPI over MetaTracker):
 * changing variables, switching triggers, pushing directories and reading logs.
 */
public class RunningGraphRESTTest extends MetaTrackerTest {

  /**
   * Repeats every 60 s without end, starting now; each instance sleeps 3000 ms unless the variable
   * is changed.
   */
  static final String TICK_JOB = "{ \"job_id\": \"tick\", \"job_type\": \"stub\", \"input_dirs\": [],"
      + " \"output_dirs\": [], \"variables\": { \"stub_sleep_ms\": 3000 }, \"trigger\": { \"type\": \"periodic\","
      + " \"params\": { \"start_time\": \"now\", \"interval_sec\": 60, \"num_iterations\": \"infinity\" } } }";
  static final String EAT_JOB = "{ \"job_id\": \"eat\", \"job_type\": \"stub\", \"input_dirs\": [\"in\"],"
      + " \"output_dirs\": [], \"variables\": {}, \"trigger\": { \"type\": \"data\", \"params\": {} } }";

  private MetaTracker mt;
  private final RESTAPI api = new RESTAPI();
  /**
   * getAttribute returns the current mt whatever name is asked, and every other method returns
   * null. The lambda reads the field on each call, so replacing mt mid-test reaches the API.
   */
  private final ServletContext ctx = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] { ServletContext.class }, (proxy, method, args) -> "getAttribute".equals(method.getName()) ? mt : null);

  @After
  public void shutdown() throws Exception {
    // Derby is shut down in finally, so the store closes even when mt.shutdown throws.
    try {
      mt.shutdown();
    } finally {
      try {
        DriverManager.getConnection("jdbc:derby:;shutdown=true");
      } catch (SQLException e) {
        // Derby reports a clean shutdown as an exception
      }
    }
  }

  private String startGraph(String job, boolean start) throws Exception {
    mt = makeMetaTracker();
    if (start)
      mt.start();
    return mt.addGraph(JSONUtils.parseJSONString("{ \"name\": \"g\", \"jobs\": [" + job + "], \"links\": [] }"));
  }

  /**
   * A reply counts as a success when the quoted word SUCCESS appears anywhere in its text.
   */
  private static boolean ok(String response) {
    return response.contains("\"SUCCESS\"");
  }

  /** Waits until the collected logs hold n finished instances of the job. */
  private void waitForInstances(String graphID, String job, int n) throws Exception {
    Path dir = new Path(getCurCollectedLogsRoot(), graphID);
    // Polls up to 240 times, 250 ms apart, about 60 seconds in all. A log directory not yet
    // created counts as zero.
    for (int i = 0; i < 240; i++) {
      int count = 0;
      if (FSUtils.exists(dir))
        for (FileStatus s : FSUtils.listStatus(dir))
          if (s.getPath().getName().startsWith(job + "."))
            count++;
      if (count >= n) {
        // Reaching n is not enough: extra instances fail the test here too.
        Assert.assertEquals(n, count);
        return;
      }
      Thread.sleep(250);
    }
    Assert.fail("Fewer than " + n + " instances of " + job + " ran");
  }

  @Test
  public void changeVariable() throws Exception {
    startTest();
    // Not started, so no instance runs before the variable is changed.
    String id = startGraph(TICK_JOB, false);
    Assert.assertTrue(api.changeVariable(ctx, id, "tick", "stub_sleep_ms", "{bad").contains("Could not parse"));
    Assert.assertTrue(ok(api.changeVariable(ctx, id, "tick", "stub_sleep_ms", "1234")));

    // The change is kept by the state store: a restarted server applies it to the next instance.
    try {
      // The store is closed and a new tracker is opened on the same DB root, so the 1234 checked
      // afterwards can only come from what the store kept.
      DriverManager.getConnection("jdbc:derby:;shutdown=true");
    } catch (SQLException e) {
    }
    mt = new MetaTracker(new File(getCurDBRoot().toUri().getPath()));
    mt.start();
    String instances = "";
    // Polls up to 120 times, 250 ms apart, until the listing holds an instance.
    for (int i = 0; i < 120 && false == instances.contains("jobId"); i++) {
      Thread.sleep(250);
      instances = api.getJobInstances(ctx, id, "tick");
    }
    Assert.assertTrue(instances, instances.contains("\"stub_sleep_ms\": 1234"));
  }

  @Test
  public void triggerDisabled() throws Exception {
    startTest();
    String id = startGraph(EAT_JOB, true);
    MultivaluedMapImpl<String, String> form = new MultivaluedMapImpl<String, String>();
    form.add("graphID", id);
    form.add("jobName", "eat");
    form.add("disabled", "true");
    // The form variant takes the same three values as form fields. The flag is then polled for up
    // to 10 seconds.
    Assert.assertTrue(ok(api.setTriggerDisabledDos(form, ctx)));
    for (int i = 0; i < 40 && false == api.getTriggerDisabled(ctx, id, "eat").contains("\"true\""); i++)
      Thread.sleep(250);
    Assert.assertTrue(api.getTriggerDisabled(ctx, id, "eat").contains("\"true\""));

    Path dir = new Path(getCurOutputDir(), "d");
    FSUtils.mkdirs(dir);
    Assert.assertTrue(ok(api.pushLocalDirectories(ctx, id, "eat", "in", false, "[\"" + dir + "\"]")));
    Thread.sleep(4000);
    // While the trigger is disabled, the pushed directory starts nothing, so after 4 seconds the
    // graph still has no collected logs directory.
    Assert.assertFalse(FSUtils.exists(new Path(getCurCollectedLogsRoot(), id)));

    Assert.assertTrue(ok(api.setTriggerDisabled(ctx, id, "eat", false)));
    // Re-enabling alone, with no new push, lets the directory pushed earlier start one instance.
    waitForInstances(id, "eat", 1);
    Assert.assertTrue(api.getTriggerDisabled(ctx, id, "eat").contains("\"false\""));
  }

  @Test
  public void pushDirs() throws Exception {
    startTest();
    String id = startGraph(EAT_JOB, true);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ZipOutputStream zip = new ZipOutputStream(bytes);
    // Two top-level directories, a and b, with files below them; one instance is expected per
    // top-level directory.
    for (String name : new String[] { "a/", "a/f1", "b/", "b/sub/f2" })
      zip.putNextEntry(new ZipEntry(name));
    zip.close();
    Assert.assertTrue(ok(api.pushDirectories(ctx, id, "eat", "in", new ByteArrayInputStream(bytes.toByteArray()))));
    waitForInstances(id, "eat", 2);

    bytes = new ByteArrayOutputStream();
    zip = new ZipOutputStream(bytes);
    zip.putNextEntry(new ZipEntry("../outside/f"));
    zip.close();
    // An entry that leads out of the target through .. is refused.
    Assert.assertTrue(api.pushDirectories(ctx, id, "eat", "in", new ByteArrayInputStream(bytes.toByteArray()))
        .contains("does not name a path inside"));
    Assert.assertTrue(api.pushLocalDirectories(ctx, id, "eat", "nope", true, "[]").contains("InvalidInputDirName"));

    Path p1 = new Path(getCurOutputDir(), "p1");
    Path p2 = new Path(getCurOutputDir(), "p2");
    FSUtils.mkdirs(new Path(p1, "x"));
    FSUtils.mkdirs(new Path(p2, "y"));
    String paths = "[\"" + p1 + "\", \"" + p2 + "\"]";
    // Each push of the two paths adds two instances, so the totals go from 2 to 4 to 6, with the
    // flag true and then false.
    Assert.assertTrue(ok(api.pushLocalDirectories(ctx, id, "eat", "in", true, paths)));
    waitForInstances(id, "eat", 4);
    Assert.assertTrue(ok(api.pushLocalDirectories(ctx, id, "eat", "in", false, paths)));
    waitForInstances(id, "eat", 6);
    String graphLog = api.getGraphLog(ctx, id, 0, 0);
    Assert.assertTrue(graphLog.contains(p1 + "\"") && graphLog.contains(p2 + "\""));
    // p1's content is still in place after both pushes.
    Assert.assertTrue(FSUtils.exists(new Path(p1, "x")));

    FSUtils.mkdirs(new Path(getCurPermRoot(), "w/sub"));
    // wipePermDir empties w but keeps w itself.
    mt.wipePermDir("w");
    Assert.assertEquals(0, FSUtils.listStatus(new Path(getCurPermRoot(), "w")).length);
  }

  @Test
  public void logs() throws Exception {
    startTest();
    String id = startGraph(EAT_JOB, true);
    Path dir = new Path(getCurOutputDir(), "d");
    FSUtils.mkdirs(dir);
    Assert.assertTrue(ok(api.pushLocalDirectories(ctx, id, "eat", "in", false, "[\"" + dir + "\"]")));
    waitForInstances(id, "eat", 1);

    List<String> lines = Files.readAllLines(new File(getCurCollectedLogsRoot().toUri().getPath(), id + ".log").toPath());
    String sep = System.getProperty("line.separator");
    Assert.assertEquals(lines.get(1) + sep + lines.get(2) + sep, api.getGraphLog(ctx, id, 2, 3));

    String structure = api.getGraphLogsStructure(ctx, id);
    Assert.assertTrue(ok(structure));
    JsonRecord tree = (JsonRecord) JSONUtils.parseJSONString(structure);
    // Finds the path of an eat instance's stdout.log in the Result tree. Bounds 0 and 0 must then
    // return that whole file.
    Matcher m = Pattern.compile("\"path\": \"([^\"]*/eat\\.[^\"]*stdout\\.log)\"")
        .matcher(tree.get(new JsonString("Result")).toString());
    Assert.assertTrue(structure, m.find());
    String text = new String(Files.readAllBytes(new File(new Path(m.group(1)).toUri().getPath()).toPath()));
    Assert.assertEquals(text, api.getJobInstanceLog(ctx, m.group(1), 0, 0));
  }
}
