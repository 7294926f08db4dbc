package com.ibm.metatracker.client;

import com.ibm.jaql.json.type.JsonRecord;
import com.ibm.jaql.json.type.JsonValue;
import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.helpers.MetaTrackerConfig;
import com.ibm.metatracker.main.JobGraphState;
import com.ibm.metatracker.server.RESTAPIResponse;
import com.ibm.metatracker.server.ReturnCode;
import com.ibm.metatracker.util.JSONUtils;
import com.ibm.metatracker.util.LoggerUtils;

import java.io.File;
import java.net.HttpURLConnection;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.logging.Log;
import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.Resource;
import org.apache.wink.client.RestClient;
import org.apache.wink.common.internal.MultivaluedMapImpl;

/**
 * Command-line client: each run makes one REST call to the server at url_ and prints the result on
 * stdout. Any failure ends the process with exit status 1.
 */
public class MetaTrackerCmdLine
{
	private String url_;
	private Log log_ = LoggerUtils.getMTLogger(MetaTrackerCmdLine.class);

	static final String usage =
			  "metatracker [-version] [[<url>] <option>]\n"
			+ "url:\n"
			+ "  -url [http://server:port]  this may be specified alternatively via METATRACKER_URL environment variable\n"
			+ "option:\n"
			+ "  -status\n"
			+ "  -status [graph id]\n"
			+ "  -addGraph [graph file]\n"
			+ "  -pauseGraph [graph id]\n"
			+ "  -resumeGraph [graph id]\n"
			+ "  -killGraph [graph id]\n"
			+ "  -version\n";

	/**
	 * submits a job graph (JSON file describing job graph) to Metatracker server and prints returned job graph id on stdout.
	 *
	 * @param graphFileName name of the job graph file to submit
	 * @throws Exception propagates the errors
	 */
	public void addGraph(String graphFileName) throws Exception
	{
		File inputFile = new File(graphFileName);
		JsonValue jobGraphJson = JSONUtils.fileToJSON(inputFile);
		String jobGraphStr = jobGraphJson.toString();

		// The file is parsed to JSON before any request is made, so a file that does not parse
		// fails here without contacting the server.
		String URL = url_ + "/addGraph";
		String graphID = makeRESTCallWithPost(URL, jobGraphStr).getResultJson().toString();

		log_.info(String.format("Submitted job graph and got id '%s'\n", graphID));
		System.out.println(graphID);
	}

	/**
	 * stops the specified job graph id
	 *
	 * @param graphid string, job graph id
	 * @throws Exception propagates the errors
	 */
	public void killGraph(String graphid) throws Exception
	{
		String URL = url_ + "/stopGraph";
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl<String, String>();
		queryParams.add("graphID", graphid);
		// The result is discarded; the call is made for its effect and for the checks in
		// makeRESTCall, which throw, so the line below prints only after the server accepted the
		// request.
		makeRESTCall(URL, null, queryParams).getResultJson();

		String stateOutput = String.format("Graph ID: %s  Stopped", graphid);
		System.out.println(stateOutput);
	}

	/**
	 * pauses the specified job graph id
	 *
	 * @param graphid string, job graph id
	 * @throws Exception propagates the errors
	 */
	public void pauseGraph(String graphid) throws Exception
	{
		String URL = url_ + "/pauseGraph";
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl<String, String>();
		queryParams.add("graphID", graphid);
		makeRESTCall(URL, null, queryParams).getResultJson();

		String stateOutput = String.format("Graph ID: %s  Pausing", graphid);
		System.out.println(stateOutput);
	}

	/**
	 * resumes the specified job graph id
	 *
	 * @param graphid string, job graph id
	 * @throws Exception propagates the errors
	 */
	public void resumeGraph(String graphid) throws Exception
	{
		String URL = url_ + "/resumeGraph";
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl<String, String>();
		queryParams.add("graphID", graphid);
		makeRESTCall(URL, null, queryParams).getResultJson();

		String stateOutput = String.format("Graph ID: %s  Resumed", graphid);
		System.out.println(stateOutput);
	}

	/**
	 * prints the status of the specified job graph id
	 *
	 * @param graphid string, job graph id
	 * @return string returned status
	 * @throws Exception propagates the errors
	 */
	public String status(String graphid) throws Exception
	{
		String URL = url_ + "/getGraphStatus";
		MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl<String, String>();
		queryParams.add("graphID", graphid);
		// The cast requires the server result to be a JSON record, else ClassCastException.
		JsonRecord statusRecord = (JsonRecord) makeRESTCall(URL, null, queryParams).getResultJson();

		String stateStr = JSONUtils.getStrVal(statusRecord, "State");
		// valueOf throws IllegalArgumentException for a state name not in JobGraphState; run then
		// prints that message and exits 1.
		JobGraphState state = JobGraphState.valueOf(stateStr);
		String stateOutput = String.format("Graph ID: %s \nState: %s", graphid, state.toString());
		System.out.println(stateOutput);

		return stateStr;

	}

	/**
	 * prints the status of the currently running job graphs
	 *
	 * @throws Exception propagates the errors
	 */
	public void status() throws Exception
	{
		String URL = url_ + "/getActiveJobGraphIDs";
		RESTAPIResponse responseObj = makeRESTCall(URL);

		System.out.println("Active Job Graphs = " + responseObj.getResultJson());
	}


	/**
	 * makes the REST call to the server using HTTP GET, or HTTP POST when post data is given
	 *
	 * @param URL full REST API url where the request is made
	 * @param postData JSON data to post (null for a GET request)
	 * @param queryParams query parameters associated with REST API call (null for none)
	 * @return RESTAPIResponse object corresponding to the server response
	 * @throws Exception exception may occur at any stage of REST call
	 */
	private RESTAPIResponse makeRESTCall(String URL, String postData, MultivaluedMap<String, String> queryParams) throws Exception
	{
		// note this needs wink-client.jar

		RestClient client = new RestClient();
		Resource submitResource = client.resource(URL);

		if (queryParams != null)
		{
			submitResource.queryParams(queryParams);
		}

		ClientResponse submitResponse;
		// A non-null body selects POST with a JSON content type; null selects GET.
		if (postData != null)
		{
			submitResponse = submitResource.contentType("application/json").post(postData);
		}
		else
		{
			submitResponse = submitResource.get();
		}

		// Three checks in order: HTTP status 200, then response message "OK", then the ReturnCode
		// inside the body. Each failure throws MetaTrackerException.
		if (HttpURLConnection.HTTP_OK != submitResponse.getStatusCode())
		{
			throw new MetaTrackerException("Got HTTP response code %d for %s call", submitResponse.getStatusCode(), URL);
		}

		String messageStr = submitResponse.getMessage();
		log_.info(String.format("Fetched URL %s with params %s and got server response '%s'\n", URL, queryParams == null ? "null" : queryParams.toString(), messageStr));
		if (!"OK".equals(messageStr))
		{
			Exception e = new MetaTrackerException(messageStr);
			log_.error(e);
			throw new MetaTrackerException(e);
		}

		String responseStr = submitResponse.getEntity(String.class);
		log_.info(String.format("Response to REST call is '%s'\n", responseStr));

		RESTAPIResponse responseObj = new RESTAPIResponse(responseStr);
		// A 200 "OK" reply can still carry a server-side failure, so the server's error message
		// and stack trace are logged before throwing.
		if (ReturnCode.SUCCESS != responseObj.getReturnCode())
		{
			log_.error(String.format("Got return value %s for %s call; error message is %s\nstack trace is %s",
					responseObj.getReturnCode(), URL, responseObj.getErrorMsg(), responseObj.getStackTraceStr()));
			throw new MetaTrackerException(responseObj.getErrorMsg());
		}
		return responseObj;
	}

	/**
	 * make REST call without post data and query parameters
	 */
	private RESTAPIResponse makeRESTCall(String url) throws Exception
	{
		return makeRESTCall(url, null, null);
	}

	/**
	 * make REST call with post data
	 */
	private RESTAPIResponse makeRESTCallWithPost(String url, String postData) throws Exception
	{
		return makeRESTCall(url, postData, null);
	}

	/**
	 * prints the current version on stdout
	 */
	public void version()
	{
		System.out.println(MetaTrackerConfig.getVersion());
	}

	/**
	 * Returns a copy without the first element; srcArray must have at least one element, else the
	 * new array size is negative.
	 */
	private String[] shift(String[] srcArray)
	{
		String[] shifted = new String[srcArray.length - 1];
		System.arraycopy(srcArray, 1, shifted, 0, srcArray.length - 1);
		return shifted;
	}

	/**
	 * Logs the message, prints the usage text and exits with status 1, so the return statements
	 * after its calls are never reached.
	 */
	public void fail(String message)
	{
		log_.fatal(message);
		System.out.println(usage);
		System.exit(1);
	}

	/**
	 * main entry method
	 *
	 * @param args command line arguments
	 */
	public void run(String[] args)
	{
		try {
			if (args.length > 0) {
				String url;

				// -version counts only when it is the sole argument; with anything after it, it
				// falls through to the usage error.
				if (args[0].equals("-version") && args.length == 1) {
					version();
					return;
				}

				if (args[0].equals("-url")) {
					if (args.length >= 3) {
						args = shift(args);
						url = args[0];
						args = shift(args);
					} else {
						fail(usage);
						return;
					}
				} else {
					// Without -url, the address comes from METATRACKER_URL; if it is unset, url
					// stays null and the usage is printed.
					url = System.getenv("METATRACKER_URL");
				}

				if(url == null) {
					fail(usage);
					return;
				}
				url_ = url;

				// user-specified job graph id could have spaces, so join the remaining arguments back together
				if (args[0].equals("-status") && args.length > 1) {
					StringBuilder sb = new StringBuilder();
					// e.g. "-status my graph 1" gives the id "my graph 1".
					for (int i = 1; i < args.length; i++) {
						sb.append(args[i]);
						if (i != args.length - 1) {
							sb.append(" ");
						}
					}
					status(sb.toString());
					return;
				} else if (args[0].equals("-status") && args.length == 1) {
					status();
					return;
				} else if (args[0].equals("-addGraph") && args.length == 2) {
					addGraph(args[1]);
					return;
				} else if (args[0].equals("-killGraph") && args.length == 2) {
					killGraph(args[1]);
					return;
				} else if (args[0].equals("-pauseGraph") && args.length == 2) {
					pauseGraph(args[1]);
					return;
				} else if (args[0].equals("-resumeGraph") && args.length == 2) {
					resumeGraph(args[1]);
					return;
				}
			}
		} catch (Exception e) {
			// The full trace goes to the log; the user sees only the message.
			log_.fatal(this, e);
			System.out.println(e.getMessage());
			System.exit(1);
		}

		// Reached with no arguments, an unknown option or a wrong argument count.
		fail(usage);
		return;

	}

	public static void main(String[] args) {
		MetaTrackerCmdLine cmd = new MetaTrackerCmdLine();
		cmd.run(args);
	}
}
