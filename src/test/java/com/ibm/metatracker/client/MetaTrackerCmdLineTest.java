/*
 * Tests the command-line client by running it as a child process against the test web app and
 * comparing its stdout and exit code. Between client calls, the test polls the graph status over
 * REST until the graph reaches the state the next step needs.
 */
package com.ibm.metatracker.client;

import com.ibm.jaql.json.type.JsonRecord;
import com.ibm.metatracker.util.FileUtils;
import com.ibm.metatracker.util.JSONUtils;
import com.ibm.metatracker.util.RESTTestHarness;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.wink.client.RestClient;
import org.junit.Assert;
import org.junit.Test;

/**
 * The command-line client, run in a child JVM (it ends with System.exit) against the web app.
 */
public class MetaTrackerCmdLineTest extends RESTTestHarness {

  /**
   * Set by each client call, so it must be read right after the call it describes.
   */
  private int exitCode;

  /** Runs the client with METATRACKER_URL set to envURL (unset when null); returns its stdout. */
  private String client(String envURL, String... args) throws Exception {
    // Reuses the running JVM and its class path, so the child process loads the same classes as
    // the test.
    List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), MetaTrackerCmdLine.class.getName()));
    cmd.addAll(Arrays.asList(args));
    // Standard error is discarded, so only standard output is compared; stdout is read to end of
    // stream before waitFor.
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD);
    // Drops any inherited address, so only envURL or a -url argument can supply one.
    pb.environment().remove("METATRACKER_URL");
    if (null != envURL)
      pb.environment().put("METATRACKER_URL", envURL);
    Process p = pb.start();
    String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
    exitCode = p.waitFor();
    return out;
  }

  private void waitFor(String id, String wanted) throws Exception {
    String state = null;
    // Polls every 500 ms, at most 80 times (about 40 seconds); if the state never matches, the
    // assertion below fails showing the last state seen.
    for (int i = 0; i < 80 && false == wanted.equals(state); i++) {
      Thread.sleep(500);
      JsonRecord status = (JsonRecord) responseToJson(new RestClient().resource(getBaseURL()
          + "/getGraphStatus").queryParam("graphID", id).get(), "/getGraphStatus");
      state = JSONUtils.getStrVal(status, "State");
    }
    Assert.assertEquals(wanted, state);
  }

  @Test
  public void clientSubmitsPausesResumesAndKills() throws Exception {
    startTest();
    String url = getBaseURL();
    // Before any graph is added, the status lists no active graphs.
    Assert.assertEquals("Active Job Graphs = []\n", client(url, "-status"));

    // The example graph, with shorter sleeps, runs through a pause to the end.
    File shortGraph = new File(getCurOutputDir().toUri().getPath(), "short.json");
    FileWriter w = new FileWriter(shortGraph);
    w.write(FileUtils.fileToString(new File("examples/stub-graph.json")).replace("15000", "5000"));
    w.close();
    // Here the address comes only from the -url flag, since the environment variable is unset; the
    // trimmed output is the new graph's ID.
    String id = client(null, "-url", url, "-addGraph", shortGraph.getPath()).trim();
    Assert.assertEquals(0, exitCode);
    waitFor(id, "RUNNING");
    Assert.assertTrue(client(url, "-pauseGraph", id).contains("Pausing"));
    waitFor(id, "PAUSED");
    Assert.assertTrue(client(url, "-status", id).endsWith("State: PAUSED\n"));
    Assert.assertTrue(client(url, "-resumeGraph", id).contains("Resumed"));
    waitFor(id, "SUCCEEDED");
    Assert.assertTrue(client(url, "-status", id).endsWith("State: SUCCEEDED\n"));

    // The unmodified graph keeps its long sleeps, so it is still running when the kill arrives.
    String id2 = client(url, "-addGraph", "examples/stub-graph.json").trim();
    waitFor(id2, "RUNNING");
    Assert.assertTrue(client(url, "-killGraph", id2).contains("Stopped"));
    waitFor(id2, "CANCELED");
    // Resuming a canceled graph is refused with exit code 1.
    client(url, "-resumeGraph", id2);
    Assert.assertEquals(1, exitCode);
  }

  @Test
  public void clientRefusesBadUse() throws Exception {
    // -version needs no server address.
    Assert.assertTrue(client(null, "-version").startsWith("version: unknown"));
    Assert.assertEquals(0, exitCode);
    // No address, then a wrong argument count: usage and exit 1.
    Assert.assertTrue(client(null, "-status").startsWith(MetaTrackerCmdLine.usage));
    Assert.assertEquals(1, exitCode);
    Assert.assertTrue(client("http://localhost:1", "-addGraph").startsWith(MetaTrackerCmdLine.usage));
    Assert.assertEquals(1, exitCode);
    // A graph file that does not parse fails before any connection is tried.
    File bad = File.createTempFile("bad", ".json");
    bad.deleteOnExit();
    FileWriter w = new FileWriter(bad);
    w.write("{ \"name\": ");
    w.close();
    String out = client("http://localhost:1", "-addGraph", bad.getPath());
    Assert.assertEquals(1, exitCode);
    // The output serves as the failure message.
    Assert.assertFalse(out, out.contains("Connect") || out.startsWith(MetaTrackerCmdLine.usage));
  }
}
