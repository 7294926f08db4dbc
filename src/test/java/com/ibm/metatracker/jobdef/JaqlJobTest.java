/*
 * Checks jaql jobs both inside a running tracker and on their own. The first test writes a script
 * into this test's output directory and runs two copies of one graph: one names that script and
 * one names a file that does not exist. It then checks that the first copy succeeds, that the
 * second fails, and reads the first copy's collected stdout logs for the input dirs and variables
 * the job defined. The second test drives a JaqlJob directly with fixed directory sets and checks
 * that input metadata reaches the output when the propagation variable is on.
 */
package com.ibm.metatracker.jobdef;

import com.ibm.jaql.json.type.JsonString;
import com.ibm.jaql.json.type.JsonValue;
import com.ibm.metatracker.job.JobState;
import com.ibm.metatracker.main.JobGraphState;
import com.ibm.metatracker.main.MetaTracker;
import com.ibm.metatracker.statemgr.DirMetaData;
import com.ibm.metatracker.util.FileUtils;
import com.ibm.metatracker.util.JSONUtils;
import com.ibm.metatracker.util.StateStoreTest;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.stream.Stream;

import org.junit.Assert;
import org.junit.Test;

/**
 * Jaql jobs run through the stand-in shell stubs/jaql/bin/jaql.
 */
public class JaqlJobTest extends StateStoreTest {

  /**
   * Builds a graph in which the once-triggered stub job src feeds its out dir to the
   * data-triggered jaql job jq over a temporary link, and jq's out dir replaces the permanent dir
   * named after the graph. scriptsRoot and script are pasted into JSON string literals as they
   * are. With max_restarts 0, one failed jq run ends the graph. The vars assertion below expects
   * {"greeting": "hello"} alone, so adding variables here changes that expected text.
   */
  static String graph(String name, String scriptsRoot, String script) {
    return "{ \"name\": \"" + name + "\", \"jobs\": [\n"
        + "  { \"job_id\": \"src\", \"job_type\": \"stub\", \"input_dirs\": [], \"output_dirs\": [\"out\"],\n"
        + "    \"variables\": {}, \"trigger\": { \"type\": \"once\", \"params\": { \"start_time\": \"now\" } } },\n"
        + "  { \"job_id\": \"jq\", \"job_type\": \"jaql\", \"input_dirs\": [\"in\"], \"output_dirs\": [\"out\"],\n"
        + "    \"max_restarts\": 0, \"variables\": { \"jaql.home\": \"stubs/jaql\", \"jaql.hadoop.mode\": \"local\",\n"
        + "      \"jvm.flags\": \"-Xmx64m\", \"jaql.files.root\": \"" + scriptsRoot + "\",\n"
        + "      \"jaql.files.list\": [\"" + script + "\"], \"greeting\": \"hello\" },\n"
        + "    \"trigger\": { \"type\": \"data\", \"params\": {} } } ],\n"
        + "  \"links\": [\n"
        + "  { \"source\": { \"type\": \"temporary\", \"job\": \"src\", \"dir\": \"out\" },\n"
        + "    \"dest\": [ { \"type\": \"temporary\", \"job\": \"jq\", \"dir\": \"in\" } ] },\n"
        + "  { \"source\": { \"type\": \"temporary\", \"job\": \"jq\", \"dir\": \"out\" },\n"
        + "    \"dest\": [ { \"type\": \"permanent\", \"path\": \"" + name + "\", \"policy\": \"replace\" } ] } ] }";
  }

  @Test
  public void jaqlGraphWritesVarsFile() throws Exception {
    startTest();
    // The script directory is also the value passed as jaql.files.root.
    File scripts = FileUtils.pathToFile(getCurOutputDir());
    FileWriter w = new FileWriter(new File(scripts, "script.jaql"));
    // The script only names $MetaTrackerJaqlVars; the assertions below look for that variable's
    // definition in the run's stdout.
    w.write("$MetaTrackerJaqlVars;\n");
    // The writer is closed before any graph is added, so the script is fully on disk when a job
    // reads it.
    w.close();
    MetaTracker mt = makeMetaTracker();
    mt.start();
    String ok = mt.addGraph(JSONUtils.parseJSONString(graph("ok", scripts.getPath(), "script.jaql")));
    // none.jaql is never created, so this graph is expected to end FAILED.
    String missing = mt.addGraph(JSONUtils.parseJSONString(graph("missing", scripts.getPath(), "none.jaql")));
    Assert.assertEquals(JobGraphState.SUCCEEDED, finalState(mt, ok));
    Assert.assertEquals(JobGraphState.FAILED, finalState(mt, missing));
    mt.shutdown();

    // The working dir goes once the instance completes; the stand-in's stdout log keeps the vars file.
    String out = "";
    // Files.walk keeps directory handles open until the stream is closed, hence
    // try-with-resources. Matching "ok_" keeps the missing graph's logs out of the text.
    try (Stream<Path> s = Files.walk(FileUtils.pathToFile(getCurCollectedLogsRoot()).toPath())) {
      // A Stream has no for-each, so s::iterator is cast to Iterable; the stream is traversed
      // once.
      for (Path p : (Iterable<Path>) s::iterator) {
        if (p.toString().contains("ok_") && p.toString().endsWith(".stdout.log")) {
          out += new String(Files.readAllBytes(p), "UTF-8");
        }
      }
    }
    Assert.assertTrue(out, out.contains("$MetaTrackerInputDirs = {\"in\": \"file:"));
    Assert.assertTrue(out, out.contains("$MetaTrackerJaqlVars = {\"greeting\": \"hello\"};"));
  }

  @Test
  public void propagatesInputDirMetadata() throws Exception {
    // The initializer block of an anonymous subclass sets the job up from inside the class: one
    // input "in" at /in tagged source=crawl and one output "out" at /out, with no tracker or
    // graph.
    JaqlJob job = new JaqlJob() {
      {
        setDefaultLogForTests();
        HashMap<String, DirMetaData> in = makeDirSet("in", new org.apache.hadoop.fs.Path("/in"));
        in.get("in").put("source", new JsonString("crawl"));
        setInputDirs(in);
        setOutputDirs(makeDirSet("out", new org.apache.hadoop.fs.Path("/out")));
      }
    };
    HashMap<String, JsonValue> vars = new HashMap<String, JsonValue>();
    vars.put(JaqlJob.PROPAGATE_DIR_META_VAR, new JsonString("true"));
    job.setVars(vars);
    // updateStatusForExit(0) reports a zero exit code without starting any process.
    Assert.assertEquals(JobState.COMPLETE, job.updateStatusForExit(0).getState());
    // The source tag put on the input must now be in the metadata queued for "out".
    Assert.assertEquals("crawl", job.getMetadataToAdd().get("out").get("source").toString());
  }
}
