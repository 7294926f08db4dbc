/*
 * Exercises the graph REST endpoints over HTTP, and the JSON reply that RESTAPIResponse parses.
 * GET calls go through call, which asserts status 200 and leaves success or failure to the return
 * code in the body. Uploads to /addGraph go through post. Tests that start graphs take the graph
 * id from the reply and poll its state through waitFor.
 */
package com.ibm.metatracker.server;

import com.ibm.jaql.json.type.JsonArray;
import com.ibm.jaql.json.type.JsonRecord;
import com.ibm.jaql.json.type.JsonString;
import com.ibm.jaql.json.type.JsonValue;
import com.ibm.metatracker.util.JSONUtils;
import com.ibm.metatracker.util.RESTTestHarness;

import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.Resource;
import org.apache.wink.client.RestClient;
import org.junit.Assert;
import org.junit.Test;

/**
 * Graph lifecycle calls of the REST API, served by the web app the build stages in build/staging.
 */
public class RESTAPITest extends RESTTestHarness {

  /** Two stub jobs, the second fed by the first; %d is the sleep of each job in ms. */
  static final String GRAPH = "{ \"name\": \"restStubs\", \"jobs\": [\n"
      + "  { \"job_id\": \"first\", \"job_type\": \"%s\", \"input_dirs\": [], \"output_dirs\": [\"out\"],\n"
      + "    \"variables\": { \"stub_sleep_ms\": %d }, \"trigger\": { \"type\": \"once\", \"params\": { \"start_time\": \"now\" } } },\n"
      + "  { \"job_id\": \"second\", \"job_type\": \"stub\", \"input_dirs\": [\"in\"], \"output_dirs\": [],\n"
      + "    \"variables\": { \"stub_sleep_ms\": %d }, \"trigger\": { \"type\": \"data\", \"params\": {} } } ],\n"
      + "  \"links\": [ { \"source\": { \"type\": \"temporary\", \"job\": \"first\", \"dir\": \"out\" },\n"
      + "    \"dest\": [ { \"type\": \"temporary\", \"job\": \"second\", \"dir\": \"in\" } ] } ] }";

  /**
   * Query arguments come as name, value pairs, so an odd count runs past the end of query. HTTP
   * 200 is expected even for failed calls, because their failure is carried in the body's return
   * code.
   */
  private RESTAPIResponse call(String path, String... query) throws Exception {
    Resource r = new RestClient().resource(getBaseURL() + path);
    for (int i = 0; i < query.length; i += 2)
      r.queryParam(query[i], query[i + 1]);
    ClientResponse resp = r.get();
    Assert.assertEquals(200, resp.getStatusCode());
    return new RESTAPIResponse(resp.getEntity(String.class));
  }

  private RESTAPIResponse post(String contentType, String body) throws Exception {
    Resource r = new RestClient().resource(getBaseURL() + "/addGraph");
    String s = r.contentType(contentType).post(String.class, body);
    // Any textarea tags around the reply are removed, so a wrapped reply and a plain one parse
    // alike.
    return new RESTAPIResponse(s.replace("<textarea>", "").replace("</textarea>", ""));
  }

  private String state(String id) throws Exception {
    return JSONUtils.getStrVal((JsonRecord) call("/getGraphStatus", "graphID", id).getResultJson(), "State");
  }

  private void waitFor(String id, String wanted) throws Exception {
    // Polls at most 60 times, 500 ms apart, about 30 seconds in all. On a timeout, the final
    // assertion reports the last state seen.
    for (int i = 0; i < 60 && false == wanted.equals(state(id)); i++)
      Thread.sleep(500);
    Assert.assertEquals(wanted, state(id));
  }

  @Test
  public void responsesParseBackWithQuotesAndNewlines() throws Exception {
    // Quotes, a backslash and a newline must each survive being escaped into the reply and parsed
    // back.
    String s = "job \"a\" in C:\\logs\n";
    Assert.assertEquals(s, new RESTAPIResponse(RESTAPIResponse.success(s)).getResultJson().toString());
    Assert.assertEquals(s, new RESTAPIResponse(RESTAPIResponse.failure("%s", s)).getErrorMsg());
    Assert.assertEquals(s, new RESTAPIResponse(RESTAPIResponse.failure(new Exception(), "%s", s)).getErrorMsg());
  }

  @Test
  public void graphRunsAndIsListedByState() throws Exception {
    startTest();
    Assert.assertTrue(getWarExists());
    runJobGraph(JSONUtils.parseJSONString(String.format(GRAPH, "stub", 0, 0)));

    // Given a state, the endpoint returns an array. Without one it returns a record keyed by state
    // name, whose SUCCEEDED entry must equal that array.
    JsonArray succeeded = (JsonArray) call("/getJobGraphByState", "state", "SUCCEEDED").getResultJson();
    Assert.assertEquals(1, succeeded.count());
    JsonRecord all = (JsonRecord) call("/getJobGraphByState").getResultJson();
    Assert.assertEquals(succeeded.toString(), all.get(new JsonString("SUCCEEDED")).toString());
    Assert.assertEquals(0, ((JsonArray) call("/getActiveJobGraphIDs").getResultJson()).count());
    // An unknown state name gives an ERROR return code, not an HTTP error.
    Assert.assertEquals(ReturnCode.ERROR, call("/getJobGraphByState", "state", "NOPE").getReturnCode());
    Assert.assertEquals("[\"LUCENE\"]", call("/getAvailableVersionedStoreTypes").getResultJson().toString());
  }

  @Test
  public void pauseResumeAndStopRunningGraph() throws Exception {
    startTest();
    // The first job sleeps 60000 ms, so the graph stays running while it is inspected, paused and
    // stopped. The reply's result is the graph id.
    String id = post("application/json", String.format(GRAPH, "stub", 60000, 0)).getResultJson().toString();
    waitFor(id, "RUNNING");
    JsonArray jobs = (JsonArray) call("/getJobs", "graphID", id).getResultJson();
    Assert.assertEquals(2, jobs.count());
    JsonRecord info = (JsonRecord) call("/getJobInfo", "graphID", id, "jobName", "second").getResultJson();
    Assert.assertEquals("second", JSONUtils.getStrVal(info, "name"));
    JsonArray instances = (JsonArray) call("/getJobInstances", "graphID", id, "jobName", "first").getResultJson();
    Assert.assertEquals(1, instances.count());

    // Stopping immediately kills the sleeping job; otherwise the graph waits for it in PAUSING.
    call("/pauseGraph", "graphID", id, "stopImmediately", "true");
    waitFor(id, "PAUSED");
    Assert.assertEquals(ReturnCode.SUCCESS, call("/resumeGraph", "graphID", id).getReturnCode());
    waitFor(id, "RUNNING");
    call("/pauseGraph", "graphID", id, "stopImmediately", "false");
    // Three seconds is far less than the job's 60-second sleep, so the graph cannot have left
    // PAUSING yet.
    Thread.sleep(3000);
    Assert.assertEquals("PAUSING", state(id));
    // Stop is accepted from PAUSING and ends in CANCELED, and resume is refused from CANCELED.
    Assert.assertEquals(ReturnCode.SUCCESS, call("/stopGraph", "graphID", id).getReturnCode());
    waitFor(id, "CANCELED");
    Assert.assertEquals(ReturnCode.ERROR, call("/resumeGraph", "graphID", id).getReturnCode());
  }

  @Test
  public void badGraphsAreRefusedAndFormUploadWorks() throws Exception {
    startTest();
    RESTAPIResponse syntax = post("application/json", "{ \"name\": ");
    Assert.assertEquals("Can't parse json", syntax.getErrorMsg());
    RESTAPIResponse type = post("application/json", String.format(GRAPH, "nosuch", 0, 0));
    Assert.assertEquals(ReturnCode.ERROR, type.getReturnCode());
    // A well-formed graph with an unknown job type fails, and the stack trace carried in the reply
    // names the exception.
    Assert.assertTrue(type.getStackTraceStr().contains("UnsupportedJobTypeException"));

    // One form field, jsonBytes, sits between XyZ boundaries with CRLF line ends; %s is the graph
    // text.
    String form = "--XyZ\r\nContent-Disposition: form-data; name=\"jsonBytes\"\r\n\r\n%s\r\n--XyZ--\r\n";
    String multipart = "multipart/form-data; boundary=XyZ";
    Assert.assertEquals(ReturnCode.ERROR, post(multipart, String.format(form, "[ 1,")).getReturnCode());
    JsonValue id = post(multipart, String.format(form, String.format(GRAPH, "stub", 0, 0))).getResultJson();
    // Only the form-uploaded graph is active, so none of the refused uploads left an active graph.
    Assert.assertEquals("[\"" + id + "\"]", call("/getActiveJobGraphIDs").getResultJson().toString());
  }
}
