/*
 * Builds one link from its JSON description: the "source" record becomes a single endpoint and
 * each record in the "dest" array becomes a destination, all through parseEndpoint, which picks an
 * endpoint class from the record's "type" string. Job-bound kinds look their job name up in the
 * supplied jobs map, and permanent kinds resolve their path under permRoot. Callers then read the
 * link through its getters and through the startsAt and counting methods, which test the runtime
 * class of the endpoints.
 */
package com.ibm.metatracker.link;

import com.ibm.jaql.json.type.JsonArray;
import com.ibm.jaql.json.type.JsonRecord;
import com.ibm.jaql.json.type.JsonString;
import com.ibm.metatracker.exception.ErrorParsingJobDescException;
import com.ibm.metatracker.exception.JSONException;
import com.ibm.metatracker.exception.MetaTrackerException;
import com.ibm.metatracker.job.Job;
import com.ibm.metatracker.util.JSONUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.hadoop.fs.Path;

public class Link {
	
	public static final JsonString LINK_SRC_FIELD_NAME = new JsonString("source");
	public static final JsonString LINK_DEST_FIELD_NAME = new JsonString("dest");
	
	/**
	 * The "type" key and its five accepted values; parseEndpoint maps each value to one endpoint
	 * class.
	 */
	public static final String ENDPT_TYPE_FIELD_NAME = "type";
	public static final String ENDPT_TYPE_TEMPORARY = "temporary";
	public static final String ENDPT_TYPE_PERMANENT = "permanent";
	public static final String ENDPT_TYPE_VERSION = "version";
	public static final String ENDPT_TYPE_BOOSTRAP = "bootstrap";
	public static final String ENDPT_TYPE_LATEST = "latest";
	
	/**
	 * Which of these keys a record may carry depends on its type, as the checkRecordFields calls
	 * in parseEndpoint show; the version name comes from the "name" key.
	 */
	public static final String ENDPT_JOB_FIELD_NAME = "job";
	public static final String ENDPT_DIR_FIELD_NAME = "dir";
	public static final String ENDPT_PATH_FIELD_NAME = "path";
	public static final String ENDPT_VERSION_FIELD_NAME = "name";
	public static final String ENDPT_STORE_NAME_FIELD_NAME = "store_name";
	
	/**
	 * Read only for permanent destinations; permanent sources get PermEndpointPolicy.SOURCE
	 * instead.
	 */
	public static final String ENDPT_POLICY_FIELD_NAME = "policy";
	
	private Endpoint src;
	private ArrayList<Endpoint> dests = new ArrayList<Endpoint>();

	/**
	 * The source is parsed before any destination, so a bad source fails first, and any failing
	 * destination aborts the whole link. A dest element that cannot be read or is not a record is
	 * rethrown as an unchecked RuntimeException, not a MetaTrackerException. An empty dest array
	 * gives a link with no destinations.
	 */
	public Link(JsonRecord json, HashMap<String, Job> jobs, Path permRoot)  throws MetaTrackerException {
		JsonRecord srcRecord = JSONUtils.getRecordVal(json, LINK_SRC_FIELD_NAME);
		src = parseEndpoint(srcRecord, jobs, permRoot, false);
		
		JsonArray destsArray = (JsonArray) json.get(LINK_DEST_FIELD_NAME);
		
		for (int j = 0; j < destsArray.count(); j++) {
			JsonRecord destRecord;
			try {
				destRecord = (JsonRecord) destsArray.get(j);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			dests.add(parseEndpoint(destRecord, jobs, permRoot, true));
		}
	}
	
	public Endpoint getSrc() {
		return src;
	}

	/**
	 * Returns the internal list itself, so a caller's changes show up in this link.
	 */
	public ArrayList<Endpoint> getDests() {
		return dests;
	}
	
	public boolean startsAtPermDir() {
		return src instanceof PermEndpoint;
	}
	
	public boolean startsAtTempDir() {
		return src instanceof TempEndpoint;
	}
	
	public boolean startsAtVersion() {
		return src instanceof VersionEndpoint;
	}
	
	public boolean startsAtLatestVersion() {
		return src instanceof LatestVersionEndpoint;
	}
	
	public boolean startsAtBootstrap() {
		return src instanceof BootstrapEndpoint;
	}
	
	/**
	 * Counts destinations that are temporary job directories; for example, dests [temporary,
	 * permanent, temporary] give 2.
	 */
	public int getNumTempDests() {
		int count = 0;
		for (Endpoint e : dests) {
			if(e instanceof TempEndpoint)
				count ++;
		}
		return count;
	}

	/**
	 * Example: a permanent source "in" with one permanent destination "out" prints Permanent
	 * directory 'in'==>[Permanent directory 'out'].
	 */
	public String toString() {
		return getSrc().toString() + "==>" + getDests().toString();
	}

	/**
	 * Each branch hands the keys allowed for its kind to JSONUtils.checkRecordFields before it
	 * builds the endpoint. Because the comparisons put the constant first, a null type matches no
	 * branch and reaches the final error.
	 */
	private Endpoint parseEndpoint(JsonRecord record, HashMap<String, Job> jobs, Path permRoot, boolean isDest) throws ErrorParsingJobDescException, JSONException {
		String typeStr;
		
		if (null == record)
			throw new NullPointerException("Tried to parse a null pointer as a link endpoint");

		/* 
		 * read type for the endpoint 
		 */
		
		typeStr = JSONUtils.getStrVal(record, ENDPT_TYPE_FIELD_NAME);
		
		if (ENDPT_TYPE_PERMANENT.equals(typeStr)) {
			String path = JSONUtils.getStrVal(record, ENDPT_PATH_FIELD_NAME);
			PermEndpointPolicy policy;
						
			// A destination must name a policy, and fromStr accepts only "replace" or "merge"; a
			// source takes SOURCE, whose string is null.
			if(isDest) {
				JSONUtils.checkRecordFields(record, new String[] { ENDPT_TYPE_FIELD_NAME, ENDPT_PATH_FIELD_NAME, ENDPT_POLICY_FIELD_NAME });
				String policyStr = JSONUtils.getStrVal(record, ENDPT_POLICY_FIELD_NAME);
				policy = PermEndpointPolicy.fromStr(policyStr);
			} else {
				JSONUtils.checkRecordFields(record, new String[] { ENDPT_TYPE_FIELD_NAME, ENDPT_PATH_FIELD_NAME });
				policy = PermEndpointPolicy.SOURCE;
			}
			
			return new PermEndpoint(path, policy, permRoot);
		}
		
		if (ENDPT_TYPE_TEMPORARY.equals(typeStr)) {
			JSONUtils.checkRecordFields(record, new String[] { ENDPT_TYPE_FIELD_NAME, ENDPT_JOB_FIELD_NAME, ENDPT_DIR_FIELD_NAME });
			String jobId = JSONUtils.getStrVal(record, ENDPT_JOB_FIELD_NAME);
			String dirName = JSONUtils.getStrVal(record, ENDPT_DIR_FIELD_NAME);
			
			// If the job name is not a key of the jobs map, parsing fails here rather than
			// creating an endpoint without a job.
			if (false == jobs.containsKey(jobId))
				throw new ErrorParsingJobDescException(String.format("Unknown job name '%s' in link endpoint", jobId));
				
			Job job = jobs.get(jobId);
			
			return new TempEndpoint(job, dirName);
		}
		
		if (ENDPT_TYPE_VERSION.equals(typeStr)) {
			JSONUtils.checkRecordFields(record, new String[] { ENDPT_TYPE_FIELD_NAME, ENDPT_JOB_FIELD_NAME, ENDPT_VERSION_FIELD_NAME });
			String jobId = JSONUtils.getStrVal(record, ENDPT_JOB_FIELD_NAME);
			String versionName = JSONUtils.getStrVal(record, ENDPT_VERSION_FIELD_NAME);
			
			if (false == jobs.containsKey(jobId))
				throw new ErrorParsingJobDescException(String.format("Unknown job name '%s' in version endpoint", jobId));
				
			Job job = jobs.get(jobId);
			
			return new VersionEndpoint(job, versionName);
		}
		
		// Bootstrap and latest endpoints name only a store and need no job lookup.
		if (ENDPT_TYPE_BOOSTRAP.equals(typeStr)) {
			JSONUtils.checkRecordFields(record, new String[] { ENDPT_TYPE_FIELD_NAME, ENDPT_STORE_NAME_FIELD_NAME });
			String storeName = JSONUtils.getStrVal(record, ENDPT_STORE_NAME_FIELD_NAME);
			return new BootstrapEndpoint(storeName);
		}
		
		if (ENDPT_TYPE_LATEST.equals(typeStr)) {
			JSONUtils.checkRecordFields(record, new String[] { ENDPT_TYPE_FIELD_NAME, ENDPT_STORE_NAME_FIELD_NAME });
			String storeName = JSONUtils.getStrVal(record, ENDPT_STORE_NAME_FIELD_NAME);
			return new LatestVersionEndpoint(storeName);
		}
		
		throw new ErrorParsingJobDescException(String.format("Unknown link endpoint type '%s'", typeStr));
	}
}
