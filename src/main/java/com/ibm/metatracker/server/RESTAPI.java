/*
 * Exposes MetaTracker operations as HTTP endpoints: each handler turns query parameters or a
 * request body into one MetaTracker call and returns a JSON string built by
 * RESTAPIResponse.success or RESTAPIResponse.failure. Errors are reported inside that string
 * rather than as HTTP error statuses. Most handlers get the shared MetaTracker from the servlet
 * context attribute named by REST_MT_ATTR_NAME, so that attribute has to be set before requests
 * arrive. The multipart variants of /addGraph and /pushDirs wrap the JSON reply in a textarea and
 * return it as HTML, for form posts made through an iframe.
 */
package com.ibm.metatracker.server;

import static com.ibm.metatracker.server.RESTAPIConstants.REST_MT_ATTR_NAME;

import com.ibm.jaql.json.parser.ParseException;
import com.ibm.jaql.json.type.JsonArray;
import com.ibm.jaql.json.type.JsonString;
import com.ibm.jaql.json.type.JsonValue;
import com.ibm.metatracker.exception.ErrorCreatingVersionedStoreException;
import com.ibm.metatracker.exception.ErrorDeletingVersionedStoreException;
import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.logs.GraphLogsStructure;
import com.ibm.metatracker.main.JobGraphState;
import com.ibm.metatracker.main.JobGraphStatus;
import com.ibm.metatracker.main.MetaTracker;
import com.ibm.metatracker.main.VersionedStoreType;
import com.ibm.metatracker.util.JSONUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.wink.common.model.multipart.BufferedInMultiPart;

/**
 * RESTful API for metatracker
 *
 */
@Path("/") 
public class RESTAPI 
{
	/**
	 * JAX-RS selects this /addGraph handler for JSON bodies and the multipart handler further down
	 * for form posts; the graph ID assigned by MetaTracker.addGraph is the success payload.
	 */
	@Path("/addGraph") 
	@POST
	@Consumes("application/json")
	@Produces(MediaType.APPLICATION_JSON)
	public String addGraph(@Context ServletContext context, byte[] jsonBytes)
	{
		// Get the metatracker object
		MetaTracker mt = getMetaTracker(context);

		try 
		{
			// With a named charset that the JVM supports, the String constructor replaces
			// malformed byte sequences with the replacement character instead of throwing, so bad
			// bytes surface later as a parse error if at all.
			String jsonStr = new String(jsonBytes, "UTF-8");
			JsonValue json = JSONUtils.parseJSONString(jsonStr);		
			String graphID = mt.addGraph(json);
			return RESTAPIResponse.success(graphID);
		}
		catch (UnsupportedEncodingException e)
		{
			return RESTAPIResponse.failure(e, "Job graph not in UTF-8 encoding");
		}
		catch (ParseException e)
		{
			return RESTAPIResponse.failure(e, "Can't parse json");								
		}
		catch (MetaTrackerException e)
		{
			return RESTAPIResponse.failure(e, "Error adding job graph");
		}
	}

	/**
	 * The new value travels as a raw string, and changeJobVariable declares ParseException, so any
	 * parsing of the value happens there and its failure is reported separately from other
	 * MetaTracker errors.
	 */
	@Path("/changeVariable") 
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public String changeVariable(	@Context ServletContext context, 
									@QueryParam("graphID") String graphID, 
									@QueryParam("jobID") String jobID, 
									@QueryParam("varName") String varName, 
									@QueryParam("value") String newValue)
	{
		// Get the metatracker object
		MetaTracker mt = getMetaTracker(context);

		try
		{
			mt.changeJobVariable(graphID, jobID, varName, newValue);
		}
		catch (MetaTrackerException e)
		{
			return RESTAPIResponse.failure(e, "Error changing variable '%s' in job '%s' of job graph with ID '%s'", varName, jobID, graphID);
		}
		catch (ParseException e)
		{
			return RESTAPIResponse.failure(e, "Could not parse new value for variable '%s'", varName);
		}

		// Commands with no result reply with an empty success payload, and the other command
		// endpoints below do the same.
		return RESTAPIResponse.success("");
	}

	@Path("/commitStoreChanges") 
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public String commitStoreChanges(@Context ServletContext context, @QueryParam("name") String name, @QueryParam("versionStr") String versionStr)
	{
		// Get the metatracker object
		MetaTracker mt = getMetaTracker(context);

		try
		{
			mt.commitStoreChanges(name, versionStr);
		}
		catch (MetaTrackerException e)
		{
			return RESTAPIResponse.failure(e, "Error committing changes to store '%s'", name);
		}

		return RESTAPIResponse.success("");
	}
	
	/**
	 * Store types are addressed by their enum constant names, which
	 * /getAvailableVersionedStoreTypes lists.
	 */
	@Path("/createVersionedStore") 
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public String createVersionedStore(@Context ServletContext context, @QueryParam("name") String name, @QueryParam("storeType") String storeType)
	{
		// Get the metatracker object
		MetaTracker mt = getMetaTracker(context);
		
		VersionedStoreType storeTypeEnum;
		
		// Translate the storeType string to an enum
		try
		{
			// valueOf is case-sensitive and needs an exact constant name; an unknown name throws
			// IllegalArgumentException and a missing parameter (null) throws NullPointerException,
			// and the Throwable catch turns both into a failure response.
			storeTypeEnum = VersionedStoreType.valueOf(storeType);
		}
		catch (Throwable t)
		{
			return RESTAPIResponse.failure(t, "Error parsing store type string '%s'", storeType);
		}

		try
		{
			mt.createVersionedStore(name, storeTypeEnum);
		}
		catch (ErrorCreatingVersionedStoreException e)
		{
			return RESTAPIResponse.failure(e, "Error creating versioned store '%s'", name);
		}
		
		return RESTAPIResponse.success("");
	}
	
	@Path("/dropVersionedStore") 
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public String dropVersionedStore(@Context ServletContext context, @QueryParam("name") String name)
	{
		// Get the metatracker object
		MetaTracker mt = getMetaTracker(context);
		
		try
		{
			mt.dropVersionedStore(name);
		}
		catch (ErrorDeletingVersionedStoreException e)
		{
			return RESTAPIResponse.failure(e, "Error dropping versioned store '%s'", name);
		}
		
		return RESTAPIResponse.success("");
	}
	
	@Path("/getActiveJobGraphIDs") 
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public String getActiveJobGraphIDs(@Context ServletContext context)
	{
		// Get the metatracker object
		MetaTracker mt = getMetaTracker(context);

		// The ID list is converted to a JSON array so the payload is an array even when there are
		// no active graphs.
		List<String> ids = mt.getActiveJobGraphIDs();
		return RESTAPIResponse.success(JSONUtils.listToArray(ids));
	}
	
	@Path("/getGraphStatus") 
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public String getGraphStatus(@Context ServletContext context, @QueryParam("graphID") String graphID)
	{
		// Get the metatracker object
		MetaTracker mt = getMetaTracker(context);
		
		JobGraphStatus status;
		
		try
		{
			status = mt.getGraphStatus(graphID);
		}
		catch (MetaTrackerException e)
		{
			return RESTAPIResponse.failure(e, "Error getting status for graph graph with ID '%s'", graphID);
		}
		
		// A null status is not an exception from MetaTracker, so it gets its own failure message
		// here and status.toJSON is never called on null.
		if (null == status)
		{
			return RESTAPIResponse.failure("No status available for job graph with ID '%s'\n", graphID);
		}

		return RESTAPIResponse.success(status.toJSON());
	}

	@Path("/getLatestStoreVersion") 
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public String getLatestStoreVersion(@Context ServletContext context, @QueryParam("name") String name, @QueryParam("readOnly") boolean readOnly)
	{
		// Get the metatracker object
		MetaTracker mt = getMetaTracker(context);
		
		String handleStr;
		
		try
		{
			handleStr = mt.getLatestStoreVersion(name, readOnly);
		}
		catch (MetaTrackerException e)
		{
			return RESTAPIResponse.failure(e, "Error fetching latest version of store '%s'", name);
		}
		
		return RESTAPIResponse.success(handleStr);
	}

	@Path("/getTriggerDisabled") 
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public String getTriggerDisabled(@Context ServletContext context, @QueryParam("graphID") String graphID, @QueryParam("jobName") String jobName)
	{
		// Get the metatracker object
		MetaTracker mt = getMetaTracker(context);
		
		try
		{
			boolean disabled = mt.getTriggerDisabled(graphID, jobName);
			return RESTAPIResponse.success(Boolean.toString(disabled));
		}
		catch (MetaTrackerException e)
		{
			return RESTAPIResponse.failure(e, "Error retrieving disabled flag of job '%s' in graph '%s'", jobName, graphID);
		}
	}

	@Path("/pauseGraph") 
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public String pauseGraph(@Context ServletContext context, @QueryParam("graphID") String graphID, @QueryParam("stopImmediately") Boolean stopImmediately)
	{
		// Get the metatracker object
		MetaTracker mt = getMetaTracker(context);
		
		// stopImmediately is boxed so that an absent parameter can be detected; absence is treated
		// as a non-immediate pause.
		if (stopImmediately == null) {
			stopImmediately = false;
		}
		
		try
		{
			mt.pauseGraph(graphID, stopImmediately);
		}
		catch (MetaTrackerException e)
		{
			return RESTAPIResponse.failure(e, "Error pausing job graph with ID '%s'", graphID);
		}
		
		return RESTAPIResponse.success("");
	}

	/**
	 * The octet-stream body is read as a zip archive; wrapping it in a ZipInputStream lets
	 * MetaTracker iterate its entries, and the stream is not closed in this method.
	 */
	@Path("/pushDirs") 
	@POST
	@Consumes("application/octet-stream")
	@Produces(MediaType.APPLICATION_JSON)
	public String pushDirectories(	@Context ServletContext context, 
									@QueryParam("graphID") String graphID,
									@QueryParam("jobName") String jobName, 
									@QueryParam("inputName") String inputName,
									InputStream zipData)
	{
		// Get the metatracker object
		MetaTracker mt = getMetaTracker(context);
		ZipInputStream zipStream = new ZipInputStream(zipData);

		try
		{
			mt.pushDirectories(graphID, jobName, inputName, zipStream);
		}
		catch (MetaTrackerException e)
		{
			return RESTAPIResponse.failure(e, "Error pushing directory contents to input '%s' of job '%s' in graph '%s'", inputName, jobName, graphID);
		}
		
		return RESTAPIResponse.success("");
	}

	@Path("/pushLocalDirs") 
	@POST
	@Consumes("application/json")
	@Produces(MediaType.APPLICATION_JSON)
	public String pushLocalDirectories(	@Context ServletContext context, 
										@QueryParam("graphID") String graphID,
										@QueryParam("jobName") String jobName, 
										@QueryParam("inputName") String inputName,
										@QueryParam("copy") Boolean copy,
										String pathsJsonStr)
	{
		// If no option is specified, then copy by default
		if (null == copy)
		{
			// copy is boxed for the same reason as stopImmediately in pauseGraph, so only an
			// explicit copy=false disables copying.
			copy = true;
		}
		
		// Get the metatracker object
		MetaTracker mt = getMetaTracker(context);

		try
		{		
			// Translate the Json that came in into a string array
			JsonValue pathsJson = JSONUtils.parseJSONString(pathsJsonStr);
			JsonArray pathsArray = JSONUtils.castToArray(pathsJson);
	
			// count() returns a long, so the array size is cast to int before the Hadoop Path
			// array is allocated.
			org.apache.hadoop.fs.Path paths[] = new org.apache.hadoop.fs.Path[(int)pathsArray.count()];
			int i = 0;
			for (JsonValue jsonValue : pathsArray)
			{
				// A non-string element makes the cast fail; that exception, like a parse error or
				// a MetaTracker error, is caught by the single Exception handler and gets the same
				// message.
				JsonString jsonStr = JSONUtils.castToString(jsonValue);
				paths[i++] = new org.apache.hadoop.fs.Path(jsonStr.toString());
			}
			
			mt.pushDirectories(graphID, jobName, inputName, paths, copy);
		}
		catch (Exception e)
		{
			return RESTAPIResponse.failure(e, "Error pushing directory contents to input '%s' of job '%s' in graph '%s'", inputName, jobName, graphID);
		}
		
		return RESTAPIResponse.success("");
	}

	@Path("/resumeGraph") 
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public String resumeGraph(@Context ServletContext context, @QueryParam("graphID") String graphID)
	{
		// Get the metatracker object
		MetaTracker mt = getMetaTracker(context);
		
		try
		{
			mt.resumeGraph(graphID);			
		}
		catch (MetaTrackerException e)
		{
			return RESTAPIResponse.failure(e, "Error resuming job graph with ID '%s'", graphID);
		}

		return RESTAPIResponse.success("");
	}
	
	/**
	 * The disabled flag is a primitive boolean, so omitting it sets the trigger to enabled
	 * (false).
	 */
	@Path("/setTriggerDisabled") 
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public String setTriggerDisabled(@Context ServletContext context, @QueryParam("graphID") String graphID, @QueryParam("jobName") String jobName, @QueryParam("disabled") boolean disabled)
	{
		// Get the metatracker object
		MetaTracker mt = getMetaTracker(context);
		
		try
		{
			mt.setTriggerDisabled(graphID, jobName, disabled);
		}
		catch (MetaTrackerException e)
		{
			return RESTAPIResponse.failure(e, "Error retrieving disabled flag of job '%s' in graph '%s'", jobName, graphID);
		}
		
		return RESTAPIResponse.success("");
	}

	@Path("/stopGraph") 
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public String stopGraph(@Context ServletContext context, @QueryParam("graphID") String graphID)
	{
		// Get the metatracker object
		MetaTracker mt = getMetaTracker(context);
		
		try
		{
			mt.stopGraph(graphID);
		}
		catch (MetaTrackerException e)
		{
			return RESTAPIResponse.failure(e, "Error stopping job graph with ID '%s'", graphID);
		}
		
		return RESTAPIResponse.success("");
	}

	@Path("/unpinStoreVersion") 
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public String unpinStoreVersion(@Context ServletContext context, @QueryParam("name") String name, @QueryParam("versionStr") String versionStr)
	{
		// Get the metatracker object
		MetaTracker mt = getMetaTracker(context);

		try
		{
			mt.unpinStoreVersion(name, versionStr);
		}
		catch (MetaTrackerException e)
		{
			return RESTAPIResponse.failure(e, "Error unpinning version of store '%s'", name);
		}

		return RESTAPIResponse.success("");
	}

	@Path("/unpinAllVersions") 
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public String unpinAllVersions(@Context ServletContext context, @QueryParam("name") String name)
	{
		// Get the metatracker object
		MetaTracker mt = getMetaTracker(context);

		try
		{
			mt.unpinAllVersions(name);
		}
		catch (MetaTrackerException e)
		{
			return RESTAPIResponse.failure(e, "Error unpinning versions of store '%s'", name);
		}

		return RESTAPIResponse.success("");
	}
	
	@Path("/getAvailableVersionedStoreTypes") 
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public String getAvailableVersionedStoreType(@Context ServletContext context)
	{
		// The list comes straight from the enum without touching MetaTracker, so its order is the
		// enum's declaration order.
		ArrayList<String> ret = new ArrayList<String>();
		
		for (VersionedStoreType type : VersionedStoreType.values())
			ret.add(type.toString());
		
		
		return RESTAPIResponse.success(JSONUtils.listToArray(ret));
	}
	
	
	@Path("/getJobInfo") 
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public String getJobInfo(@Context ServletContext context, @QueryParam("graphID") String graphID, @QueryParam("jobName") String jobName)
	{
		// Get the metatracker object
		MetaTracker mt = getMetaTracker(context);
		
		// The value from getJobInfo is returned unchanged as the success payload.
		JsonValue ret = null;
		
		try
		{
			 ret = mt.getJobInfo(graphID, jobName);
		}
		catch (MetaTrackerException e)
		{
			return RESTAPIResponse.failure(e, "Error getting the job %s for the graph '%s'", jobName, graphID);
		}
		
		return RESTAPIResponse.success(ret);
	}
	
	@Path("/getJobs") 
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public String getJobs(@Context ServletContext context, @QueryParam("graphID") String graphID)
	{
		// Get the metatracker object
		MetaTracker mt = getMetaTracker(context);
		
		List<JsonValue> ret = null;
		
		try
		{
			 // The JsonValue list is wrapped into one JSON array payload by
			 // JSONUtils.JsonValuelistToArray.
			 ret = mt.getJobs(graphID);
		}
		catch (MetaTrackerException e)
		{
			return RESTAPIResponse.failure(e, "Error getting jobs for the graph '%s'", graphID);
		}
		
		return RESTAPIResponse.success(JSONUtils.JsonValuelistToArray(ret));
	}
	
	@Path("/getJobGraphByState") 
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public String getJobGraphByState(@Context ServletContext context, @QueryParam("state") String state)
	{
		// Get the metatracker object
		MetaTracker mt = getMetaTracker(context);
		
		
		try
		{
			JobGraphState st;
			// Without a state parameter, the no-argument getJobGraphIDsByState result is returned
			// as is; with one, only the IDs of graphs in that single state are returned.
			if(state == null)
				return RESTAPIResponse.success(mt.getJobGraphIDsByState());
			else
			{
				// Unknown state names are reported as invalid below
				try
				{
					st = JobGraphState.valueOf(state);
				}
				catch (IllegalArgumentException e)
				{
					// Setting st to null sends the request to the failure branch below rather than
					// letting IllegalArgumentException escape the handler.
					st = null;
				}
			}
			
			if(st != null)
				return RESTAPIResponse.success(JSONUtils.listToArray(mt.getJobGraphIDsByState(st)));
			else
				return RESTAPIResponse.failure("The state provided is not a valid state");
		}
		catch (MetaTrackerException e)
		{
			return RESTAPIResponse.failure(e, "Error getting graphs for the state '%s'", state);
		}
	}

	@Path("/getJobInstances") 
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public String getJobInstances(@Context ServletContext context, @QueryParam("graphID") String graphID, @QueryParam("jobName") String jobName)
	{
		// Get the metatracker object
		MetaTracker mt = getMetaTracker(context);
		
		List<JsonValue> ret;
		
		try
		{
			 ret = mt.getJobInstances(graphID, jobName);
		}
		catch (MetaTrackerException e)
		{
			return RESTAPIResponse.failure(e, "Error getting jobs Instances for the graph '%s'", graphID);
		}
		
		return RESTAPIResponse.success(JSONUtils.JsonValuelistToArray(ret));
	}
	
	@Path("/getStoresNames") 
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public String getStoresName(@Context ServletContext context)
	{
		// Get the metatracker object
		MetaTracker mt = getMetaTracker(context);
		
		List<JsonValue> ret;
		
		try
		{
			 ret = mt.getStoresName();
		}
		catch (Exception e)
		{
			// The caught exception is not passed to failure here, so its details do not appear in
			// the reply.
			return RESTAPIResponse.failure("Error getting the stores name");
		}
		
		return RESTAPIResponse.success(JSONUtils.JsonValuelistToArray(ret));
	}
	
	@Path("/getStoreVersions") 
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public String getStoreVersions(@Context ServletContext context, @QueryParam("storeName") String storeName)
	{
		// Get the metatracker object
		MetaTracker mt = getMetaTracker(context);
		
		List<String> ret;
		
		try
		{
			 ret = mt.getStoreVersions(storeName);
		}
		catch (Exception e)
		{
			// Any exception from getStoreVersions, checked or not, becomes a failure response; the
			// version strings are returned as a JSON array.
			return RESTAPIResponse.failure(e, "Error getting the stores name");
		}
		
		return RESTAPIResponse.success(JSONUtils.listToArray(ret));
	}
	
	
	/**
	 * Function to interact with iframe from html file
	 */
	@Path("/addGraph") 
	@POST
	@Consumes("multipart/form-data")
	@Produces(MediaType.TEXT_HTML)
	public String addGraph(	@Context ServletContext context, BufferedInMultiPart inMP)
	{

		// The reply is HTML holding the JSON response inside a textarea, and each failure message
		// is built without the exception, so no cause details reach the page.
		String response = "";
		// Get the metatracker object
		MetaTracker mt = getMetaTracker(context);		
		try 
		{
			Map<String, String> params = RESTAPIUtils.getAllParameters(inMP); 
			// The form field named jsonBytes carries the graph JSON as text; exceptions other than
			// the three listed types, such as those from reading the multipart body, fall through
			// to the final Exception catch.
			String jsonStr = params.get("jsonBytes");
			JsonValue json = JSONUtils.parseJSONString(jsonStr);		
			String graphID = mt.addGraph(json);
			response += "<textarea>"+RESTAPIResponse.success(graphID)+"</textarea>";
		}
		catch (UnsupportedEncodingException e)
		{
			response += "<textarea>"+RESTAPIResponse.failure("Job graph not in UTF-8 encoding")+"</textarea>";
		}
		catch (ParseException e)
		{
			response += "<textarea>"+RESTAPIResponse.failure("Can't parse json")+"</textarea>";								
		}
		catch (MetaTrackerException e)
		{
			response += "<textarea>"+RESTAPIResponse.failure("Error adding job graph")+"</textarea>";
		}
		catch (Exception e)
		{
			response += "<textarea>"+RESTAPIResponse.failure("Error adding job graph")+"</textarea>";
		}
		return response;
	}
	
	/**
	 * Function to use with iframe
	 */
	@Path("/pushDirs") 
	@POST
	@Consumes("multipart/form-data")
	@Produces(MediaType.TEXT_HTML)
	public String pushDirectories(	@Context ServletContext context, BufferedInMultiPart inMP)
	{
		// Get the metatracker object
		MetaTracker mt = getMetaTracker(context);
try
{
		Map<String, String> params = RESTAPIUtils.getAllParameters(inMP);
		// A missing form field makes params.get return null and trim throw NullPointerException,
		// which the catch below turns into the generic failure reply.
		String graphID = params.get("graphID").trim();
		String jobName = params.get("jobName").trim();
		String inputName = params.get("inputName").trim();
		// Get inputStream of the file
		InputStream zipData = RESTAPIUtils.getInputStream(inMP, "zipData");
		// The uploaded zipData part is handled the same way as the octet-stream body of the
		// query-parameter /pushDirs handler.
		ZipInputStream zipStream = new ZipInputStream(zipData);

			mt.pushDirectories(graphID, jobName, inputName, zipStream);
}
catch (Exception e)
{
	return "<textarea>"+RESTAPIResponse.failure("Error pushing directory contents")+"</textarea>";
}
		return "<textarea>"+RESTAPIResponse.success("")+"</textarea>";
	}
	
	/**
	 * On success the log text from MetaTracker is returned as-is and is not wrapped by
	 * RESTAPIResponse; only the error path produces a JSON response. start and end are primitive
	 * longs, so each defaults to 0 when absent.
	 */
	@Path("/getGraphLog") 
	@GET
	@Produces(MediaType.TEXT_HTML)
	public String getGraphLog(	@Context ServletContext context, 
								@QueryParam("graphID") String graphID,
								@QueryParam("start") long start,
								@QueryParam("end") long end
			)
	{
		String ret = "";
		
		// Get the metatracker object
		MetaTracker mt = getMetaTracker(context);
		
		try {
			 ret = mt.getGraphLog(graphID, start, end);
		} catch (MetaTrackerException e) {
			// The stack trace goes to standard error as well as into the failure response.
			e.printStackTrace();
			ret = RESTAPIResponse.failure(e, "Error reading the log of graph '%s'", graphID);
		}
		
		
		return ret;
	}
	
	
	@Path("/getJobInstanceLog") 
	@GET
	@Produces(MediaType.TEXT_HTML)
	public String getJobInstanceLog(	@Context ServletContext context, 
										@QueryParam("path") String path,
										@QueryParam("start") long start,
										@QueryParam("end") long end
			)
	{
		String ret = "";
		
		// Get the metatracker object
		MetaTracker mt = getMetaTracker(context);
		
		try {
			 // The file path comes directly from the query parameter and is passed unchanged to
			 // MetaTracker, which reads the range between start and end.
			 ret = mt.getJobInstanceLog(path, start, end);
		} catch (MetaTrackerException e) {
			e.printStackTrace();
			ret = RESTAPIResponse.failure(e, "Error reading the log file '%s'", path);
		}
		
		
		return ret;
	}
	
	@Path("/getGraphLogsStructure") 
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public String getGraphLogsStructure(@Context ServletContext context, @QueryParam("graphID") String graphID)
	{
		MetaTracker mt = getMetaTracker(context);
		
		GraphLogsStructure gls = null;
		
		try {
			// The graph's log structure is serialized with toJSON into the success payload.
			gls = mt.getGraphLogsStructure(graphID);
			return RESTAPIResponse.success(gls.toJSON());
		} catch (MetaTrackerException e) {
			return RESTAPIResponse.failure(e, "Unable to load the Log Structure for this graph");
		}
	}
	
	
	
	
	/**
	 * Form-encoded variant of setTriggerDisabled that, after changing the flag, replies with the
	 * flag's current value. A missing graphID or jobName gives URLDecoder a null and the resulting
	 * exception is reported as missing parameters. Boolean.parseBoolean never throws and returns
	 * true only for "true" in any letter case, so a missing or misspelled disabled value means
	 * false.
	 */
	@Path("setTriggerDisabledDos")
	@POST
	@Consumes("application/x-www-form-urlencoded")
	@Produces(MediaType.APPLICATION_JSON)
	public String setTriggerDisabledDos(MultivaluedMap<String, String> params, @Context ServletContext context) {

		String graphID = null;
		String jobName = null;
		boolean disabled = false;
		try {
			// The values are URL-decoded again even though the container has already decoded the
			// form fields, so a literal plus sign or percent escape in a value is changed a second
			// time.
			graphID = URLDecoder.decode(params.getFirst("graphID"), "UTF-8");
			// Prints the decoded graph ID to standard error on every call.
			System.err.println(graphID);
			jobName = URLDecoder.decode(params.getFirst("jobName"), "UTF-8");
			disabled = Boolean.parseBoolean(params.getFirst("disabled"));
		} catch (Exception e) { 
			return RESTAPIResponse.failure("Please make sure you set all the parameters.");
		}
		
		// Get the metatracker object
		MetaTracker mt = (MetaTracker) context.getAttribute(REST_MT_ATTR_NAME);
		
		
		try
		{
			mt.setTriggerDisabled(graphID, jobName, disabled);
		}
		catch (MetaTrackerException e)
		{
			return RESTAPIResponse.failure(e, "Error retrieving disabled flag of job '%s' in graph '%s'", jobName, graphID);
		}
		
		// Delegating to getTriggerDisabled re-reads the flag from MetaTracker, so the reply shows
		// the stored state rather than echoing the request.
		return this.getTriggerDisabled(context, graphID, jobName);
	}


	/**
	 * Returns null when no MetaTracker has been stored under REST_MT_ATTR_NAME; the handlers call
	 * methods on the result without checking for null.
	 */
	private MetaTracker getMetaTracker(ServletContext context)
	{
		MetaTracker ret = (MetaTracker) context.getAttribute(REST_MT_ATTR_NAME);
		return ret;
	}
}
